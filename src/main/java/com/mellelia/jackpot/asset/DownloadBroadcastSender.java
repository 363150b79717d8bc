/*
 * Turns RequestData updates into local broadcasts sent to DownloadBroadcastReceiver's action.
 * While paused, finished results are held in a synchronized set instead of being sent, and
 * sendWaitingBroadcast releases them once the pause has been cleared. Start and progress updates
 * are sent at once regardless of pause.
 */
package com.mellelia.jackpot.asset;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DownloadBroadcastSender {

  private Context mContext = null;
  private Set<RequestData> mWaitingSet = null;
  /**
   * volatile so that a value written by setPause is visible to send on other threads.
   */
  private volatile boolean mWaitingSending;

  public DownloadBroadcastSender(Context context) {
    mWaitingSet = Collections.synchronizedSet(new HashSet<RequestData>());
    mContext = context;
    mWaitingSending = false;
  }

  public void setContext(Context context) {
    mContext = context;
  }

  // ポーズ中は終了通知のみ送信を保留する
  public void send(RequestData requestData) {
    if(requestData.isFinished()) {
      if(mWaitingSending) {
        // The held results form a set, so RequestData objects that are equal under its equals are
        // held once.
        mWaitingSet.add(requestData);
      }else{
        sendBroadcast(requestData);
      }
    } else {
      sendBroadcast(requestData);
    }
  }

  public void setPause(boolean pause) {
    mWaitingSending = pause;
  }

  // サービスのバインド時に呼ばれる
  public void sendWaitingBroadcast() {
    // Does nothing while still paused; the held results stay until a call after setPause(false).
    if(!mWaitingSending) {
      // Locked, so that a result held meanwhile on another thread is neither missed nor cleared.
      synchronized (mWaitingSet) {
        for (RequestData requestData : mWaitingSet) {
          send(requestData);
        }
        mWaitingSet.clear();
      }
    }
  }

  private void sendBroadcast(RequestData requestData) {
    Intent broadcastIntent = new Intent();
    // A copy, since the task goes on changing the same RequestData before this is delivered.
    broadcastIntent.putExtra(RequestData.KEY, requestData.clone());
    // レシーバー名をアクションに設定
    broadcastIntent.setAction(DownloadBroadcastReceiver.getReceiverName(mContext.getPackageName()));

    // LocalBroadcastManager keeps delivery inside this process.
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
  }
}
