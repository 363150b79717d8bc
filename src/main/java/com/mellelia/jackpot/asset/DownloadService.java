/*
 * An Android service that owns the RequestDispatcher and the DownloadBroadcastSender it reports
 * through. Clients start and bind it with the static helpers, then call addRequest and
 * cancelDownload on the bound instance. When the app pauses, the sender holds finished results. If
 * requests remain, the service goes to the foreground with a tap-to-cancel notification and starts
 * the file-system flush timer. Resuming, or the dispatcher reporting that all requests are done,
 * undoes this. Binding or rebinding releases the held results.
 */
package com.mellelia.jackpot.asset;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.util.TimerTask;

public class DownloadService extends Service {

  private static final String NOTIFICATION_CANCEL_EXTRA_KEY = "notification_cancel";
  public static final String RECEIVER_NAME_EXTRA_KEY = "receiver_name";
  /**
   * A fixed id, so each startForeground call reuses the same notification.
   */
  private static final int NOTIFICATION_ID = 1;

  private RequestDispatcher mDispatcher;
  private DownloadBroadcastSender mSender = null;
  private final IBinder mBinder = new ServiceBinder();
  private DownloadConfig mConfig;
  /**
   * The last flush timer started. It is handed to stopTimer before a new one starts, when the app
   * resumes and when all downloads complete.
   */
  private TimerTask mFileSystemFlushTimerTask = null;

  /***
   * アセットダウンロードサービス開始
   * @param context
   * @return ComponentName
   */
  public static ComponentName startService(Context context) {
    Intent intent = createIntent(context);
    return context.startService(intent);
  }

  /***
   * バインド
   * @param context コンテキスト
   * @param connection サービスコネクション
   * @return バインドの成否
   */
  public static boolean bindService(Context context, ServiceConnection connection) {
    Intent intent = createIntent(context);
    return context.bindService(intent, connection,
      Context.BIND_AUTO_CREATE);
  }

  /***
   * インテント生成
   * @param context コンテキスト
   * @return インテント
   */
  private static Intent createIntent(Context context) {
    Intent intent = new Intent(context, DownloadService.class);
    // put the name of the receiver to pass via Intent extras
    String name = DownloadBroadcastReceiver.getReceiverName(context.getPackageName());
    intent.putExtra(RECEIVER_NAME_EXTRA_KEY, name);
    return intent;
  }

  /* Constructor *
   *============= */
  public DownloadService() {
    // The sender gets this service as its Context, for the package name and LocalBroadcastManager.
    mSender = new DownloadBroadcastSender(this);
    mDispatcher = new RequestDispatcher(mSender) {
      @Override
      protected void postAllCompleted() {
        stopForeground(true);
        if (DownloadConfig.getInstance().getEnableFileSystem()) {
          FileSystemFlushTimerTask.stopTimer(mFileSystemFlushTimerTask);
          DownloadConfig.getInstance().getFileSystem().flush();
        }
      }
    };
    mConfig = DownloadConfig.getInstance();
  }

  /* Android standard methods for service *
   *====================================== */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only the notification's PendingIntent sets this extra; a plain start falls through to
    // START_NOT_STICKY.
    boolean isNotificationCancel = intent.getBooleanExtra(NOTIFICATION_CANCEL_EXTRA_KEY, false);
    if (isNotificationCancel) {
      if (mDispatcher != null && !mDispatcher.isAllCompleted()) {
        mDispatcher.cancelAll();
      }
      if (DownloadConfig.getInstance().getEnableFileSystem()) {
        DownloadConfig.getInstance().getFileSystem().flush();
      }
    }

    super.onStartCommand(intent, flags, startId);
    // If the process is killed, the system does not recreate this service on its own.
    return Service.START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The bridge calls onApplicationPause(false) before binding again, so the pause is already
    // cleared here and held results go out.
    mSender.sendWaitingBroadcast();

    return mBinder;
  }

  @Override
  public void onRebind(Intent intent) {

    mSender.sendWaitingBroadcast();

    super.onRebind(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    super.onUnbind(intent);
    // Returning true makes the system call onRebind, rather than onBind, when a client binds
    // again, so held results are released on that path too.
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /* Public method for binder *
   *========================== */
  public class ServiceBinder extends Binder {
    public DownloadService getService() {
      return DownloadService.this;
    }
  }

  /**
   * synchronized, so concurrent addRequest calls reach the dispatcher one at a time.
   */
  public synchronized void addRequest(RequestData requestData) {
    mDispatcher.add(requestData);
  }

  public void cancelDownload(String fileId) {
    mDispatcher.cancel(fileId);
  }

  /* Public method for application onPause/onResume *
   *================================================ */
  public void onApplicationPause(boolean pause) {
    if (mSender != null) {
      mSender.setPause(pause);
    }

    if (pause) {
      // 終了してないキューがあるのみforegroundに変更
      if (mDispatcher != null && !mDispatcher.isAllCompleted()) {
        // Only when requests are still pending; with none pending, the service does not enter the
        // foreground.
        startForeground(NOTIFICATION_ID, createDownloadingNotification());
      }
      if (DownloadConfig.getInstance().getEnableFileSystem()) {
        startFileSystemFlushTimer();
      }
    } else {
      // foregroundを解除
      stopForeground(true);
      if (DownloadConfig.getInstance().getEnableFileSystem()) {
        FileSystemFlushTimerTask.stopTimer(mFileSystemFlushTimerTask);
      }
    }
  }

  private Notification createDownloadingNotification() {
    Intent intent = new Intent(this, DownloadService.class);
    intent.putExtra(NOTIFICATION_CANCEL_EXTRA_KEY, true);
    // FLAG_ONE_SHOT lets the intent be sent once. A tap runs onStartCommand with the cancel extra,
    // which cancels pending downloads and flushes.
    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
      PendingIntent.FLAG_ONE_SHOT);

    Notification.Builder builder = new Notification.Builder(this)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()).toString())
      .setContentText(getString(R.string.com_mellelia_jackpot_asset_taptocancel))
      .setWhen(System.currentTimeMillis())
      .setContentIntent(pendingIntent)
      .setOngoing(true);

    Notification notification;
    // Builder.build exists from API 16; older versions use getNotification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      notification = builder.build();
    } else {
      notification = builder.getNotification();
    }

    return notification;
  }

  private void startFileSystemFlushTimer() {
    // The timer starts only while something is still downloading, and the previous timer is
    // stopped before a new one starts.
    if (DownloadConfig.getInstance().getEnableFileSystem() &&
      !mDispatcher.isAllCompleted()) {
      FileSystemFlushTimerTask.stopTimer(mFileSystemFlushTimerTask);
      mFileSystemFlushTimerTask = FileSystemFlushTimerTask.startTimer();
    }
  }
}
