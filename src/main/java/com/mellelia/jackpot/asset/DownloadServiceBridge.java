/*
 * A singleton front end through which callers set download options, start and bind
 * DownloadService, and queue or cancel downloads. initialize writes DownloadConfig, starts the
 * service and binds it, which also registers the local receiver that turns broadcasts into
 * listener callbacks. While the service is not yet connected, each request or cancel is handed to
 * a new thread that waits up to ten seconds for onServiceConnected. onApplicationPause drops the
 * binding and receiver on pause and restores both on resume.
 */
package com.mellelia.jackpot.asset;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mellelia.jackpot.FileSystem;
import com.mellelia.jackpot.Log;
import com.unity3d.player.UnityPlayer;

public class DownloadServiceBridge {

  private static DownloadServiceBridge sInstance = null;

  private Context mContext = null;
  private DownloadListener mListener = null;
  private DownloadService mBoundService;
  private boolean mIsBoundService;
  private DownloadBroadcastReceiver mDownloadBroadcastReceiver = null;
  private ServiceConnection mConnection = null;
  /**
   * onServiceConnected notifies on this lock, and waitServiceBound waits on it.
   */
  private Object mWaitingServiceBoundLock;

  /**
   * 10000 ms, so a queued request or cancel waits at most ten seconds for the connection.
   */
  private static final int WAIT_BIND_SERVICE_MSEC = 10000;

  public static synchronized DownloadServiceBridge getInstance(Context context) {

    if (sInstance == null) {
      sInstance = new DownloadServiceBridge();
    }
    // The context is replaced on every call; binding, unbinding and receiver registration use the
    // latest one.
    sInstance.mContext = context;
    return sInstance;
  }

  private DownloadServiceBridge() {
    mWaitingServiceBoundLock = new Object();
  }

  /***
   * 初期化
   * @param timeout
   */
  public void initialize(DownloadListener listener,
    int timeout,
    int maxWorkerNum,
    int maxRetryNum,
    int maxFileSystemFlushIntervalSeconds,
    String fileSystemId,
    boolean enableFileSystem) {

    // アセットダウンロードリスナー設定
    mListener = listener;

    //この処理はDownloadServiceの他の処理より先に行う必要がある
    setDownloadTimeout(timeout);
    // Each of these setters writes the DownloadConfig singleton.
    setDownloadWorkerCount(maxWorkerNum);
    setDownloadRetryCount(maxRetryNum);
    setFileSystemFlushIntervalSeconds(maxFileSystemFlushIntervalSeconds);
    setEnableFileSystem(enableFileSystem);
    // The FileSystem is looked up only when enabled; otherwise whatever the config already holds
    // is left in place.
    if (enableFileSystem) {
      setFileSystemId(fileSystemId);
    }

    // サービスを開始
    DownloadService.startService(this.mContext);

    // サービスをバインド
    bindService();
  }

  /***
   * アセットダウンロード要求を出す
   * @param url アセットのダウンロード元URL
   * @param fileId アセットの識別ID
   * @param filePath アセット保存先のFilePath
   * @param priority アセットのダウンロードの優先度
   * @param tag アセットのタグ
   * @param version アセットのバージョン
   * @return リクエストの可否
   */
  public boolean requestDownload(
      String url,
      String fileId,
      String filePath,
      int priority,
      String tag,
      int version) {

    // The request is built before the connection check, so both paths queue the same object.
    final RequestData request = new RequestData();
    request.setFileId(fileId);
    request.setFilePath(filePath);
    request.setUrl(url);
    request.setPriority(priority);
    request.setTag(tag);
    request.setVersion(version);

    if (isConnectedService()) {
      // When connected, the request is added on the UI thread of Unity's current activity.
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        public void run() {
          mBoundService.addRequest(request);
        }
      });

    } else {
      // サービスがバインドされていないとき
      new Thread(new Runnable() {
        public void run() {
          // Waits up to WAIT_BIND_SERVICE_MSEC for onServiceConnected. If the service is still
          // unbound, MissingDownloadServiceException is thrown on this thread, logged, and the
          // request is dropped.
          try {
            waitServiceBound();
            mBoundService.addRequest(request);
          } catch (MissingDownloadServiceException e) {
            Log.e(e.getMessage(), e);
          }
        }
      }).start();
    }

    // Always true, even when the request is later dropped and logged for a missing service.
    return true;
  }

  /***
   * アセットダウンロードキャンセル
   * @param fileId
   */
  public void cancelDownload(final String fileId) {
    if (isConnectedService()) {
      // Unlike requestDownload, the connected case cancels on the caller's own thread.
      mBoundService.cancelDownload(fileId);

    } else {
      // サービスがバインドされていないとき
      new Thread(new Runnable() {
        public void run() {
          try {
            waitServiceBound();
            mBoundService.cancelDownload(fileId);
          } catch (MissingDownloadServiceException e) {
            Log.e(e.getMessage(), e);
          }
        }
      }).start();
    }
  }

  /***
   * アプリの状態通知
   * @param pauseStatus アプリのポーズ状態
   */
  public void onApplicationPause(boolean pauseStatus) {

    // サービスが生存しているとき
    if (mBoundService != null) {
      // Forwarded before the binding is dropped, so the service records the pause and goes to the
      // foreground while still bound.
      mBoundService.onApplicationPause(pauseStatus);
    }

    if (pauseStatus) { // ポーズ時はバインドを保持しない
      unbindService();
    } else { // ポーズ解除時はバインド
      bindService();
    }
  }

  /*****
   *  ダウンロードタイムアウトを設定する
   */
  public void setDownloadTimeout(int timeout) {
    DownloadConfig.getInstance().setRequestTimeout(timeout);
  }

  /*****
   * ダウンロードの多重数を設定する
   */
  public void setDownloadWorkerCount(int workerCount) {
    DownloadConfig.getInstance().setMaxRequestCount(workerCount);
  }

  /*****
   * ダウンロードの再試行回数を指定する
   */
  public void setDownloadRetryCount(int retryCount) {
    DownloadConfig.getInstance().setMaxRetryCount(retryCount);
  }

  public void setFileSystemFlushIntervalSeconds(int fileSystemFlushIntervalSeconds) {
    DownloadConfig.getInstance().setFileSystemFlushIntervalSeconds(fileSystemFlushIntervalSeconds);
  }

  public void setFileSystemId(String fileSystemId) {
    DownloadConfig.getInstance().setFileSystem(FileSystem.getInstance(fileSystemId));
  }

  public void setEnableFileSystem(boolean enableFileSystem) {
    DownloadConfig.getInstance().setEnableFileSystem(enableFileSystem);
  }

  public void SetDownloadDataOffset(int offset) {
    DownloadConfig.getInstance().setDownloadDataOffset(offset);
  }

  /***
   * サービスバインド済みかを判定
   * @return バインド済みか否か
   */
  private boolean isConnectedService() {
    // mIsBoundService only says bindService was accepted. mBoundService arrives later, in
    // onServiceConnected, so both are required.
    return mIsBoundService && (mBoundService != null);
  }

  /***
   * サービスをバインド
   */
  private synchronized void bindService() {

    // サービスがアンバインドなとき
    if (!mIsBoundService) {
      // サービスコネクションを作成
      mConnection = new ServiceConnection() {
        // Setting mBoundService and calling notifyAll under the lock wakes any thread blocked in
        // waitServiceBound.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
          synchronized (mWaitingServiceBoundLock) {
            mBoundService =
              ((DownloadService.ServiceBinder) service).getService();
            mWaitingServiceBoundLock.notifyAll();
          }
        }

        // mBoundService is left unchanged when the service disconnects.
        public void onServiceDisconnected(ComponentName className) {
        }
      };

      // Records whether the bind request was accepted, not whether the connection has arrived.
      mIsBoundService = DownloadService.bindService(mContext, mConnection);
    }

    // Registered already: a second registration would hand each result to the listener twice.
    if (mDownloadBroadcastReceiver != null) {
      return;
    }

    // 受信レシーバーを生成する
    mDownloadBroadcastReceiver = getReceiver();
    // カスタムインテントレシーバーの名前の後方に".receiver"を付加
    String name = DownloadBroadcastReceiver.getReceiverName(mContext.getPackageName());
    // 受信レシーバーを登録
    LocalBroadcastManager.getInstance(mContext)
      .registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(name));
  }

  /***
   * サービスをアンバインド
   */
  private void unbindService() {

    if (mContext != null) {

      // アンバインド
      if (mConnection != null) {
        mContext.unbindService(mConnection);
        // Clearing the connection and the flag lets the next bindService create a fresh
        // connection. mBoundService keeps its old reference.
        mConnection = null;
        mIsBoundService = false;
      }
      // アセットダウンロードレシーバを登録解除
      if (mDownloadBroadcastReceiver != null) {
        LocalBroadcastManager.getInstance(mContext)
          .unregisterReceiver(mDownloadBroadcastReceiver);
        // Cleared so that bindService registers a new receiver on resume.
        mDownloadBroadcastReceiver = null;
      }
    }
  }

  /***
   * アセットダウンロードレシーバを生成
   * @return アセットダウンロードレシーバ
   */
  private DownloadBroadcastReceiver getReceiver() {
    if (mDownloadBroadcastReceiver == null) {
      mDownloadBroadcastReceiver =
        new DownloadBroadcastReceiver(mListener);
    }
    return mDownloadBroadcastReceiver;
  }

  /***
   * サービスバインド待ち(タイムアウトあり)
   */
  private void waitServiceBound() {

    synchronized (mWaitingServiceBoundLock) {
      try {
        // A connection that came before this wait has notified already.
        if (!isConnectedService()) {
          // The wait ends on notifyAll, on timeout or spuriously, and the check below runs in
          // every case.
          mWaitingServiceBoundLock.wait(WAIT_BIND_SERVICE_MSEC);
        }

        if (!isConnectedService()) {
          // Callers catch this exception, log it and drop their request or cancel.
          throw new MissingDownloadServiceException(
            "the download service is not yet bound");
        }
      } catch (InterruptedException ie) {
        // Restores the interrupt flag so the thread's owner can still see it; nothing is thrown to
        // the caller.
        Thread.currentThread().interrupt();
      }
    }
  }
}
