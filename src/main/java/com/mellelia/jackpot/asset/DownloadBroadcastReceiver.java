/*
 * Listens for local broadcasts and passes each RequestData found under RequestData.KEY through a
 * DownloadNotifier to the listener given at construction. Intents without extras, or without that
 * extra, are ignored.
 */
package com.mellelia.jackpot.asset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives RequestData that DownloadBroadcastSender puts under the RequestData.KEY extra, and hands
 * it to the listener.
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {

  private static final String RECEIVER_NAME_POSTFIX = ".receiver";

  private DownloadNotifier mNotifier;

  public DownloadBroadcastReceiver(DownloadListener listener) {
    mNotifier = new DownloadNotifier(listener);
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    Bundle bundle = intent.getExtras();

    if (bundle == null) {
      return;
    }

    RequestData requestData = (RequestData)bundle.getSerializable(RequestData.KEY);

    if (requestData == null) {
      return;
    }

    // このメソッド内の処理はメインスレッドを抑制しないこと。
    mNotifier.notify(requestData);
  }

  /***
   * レシーバー名を取得する
   * @param packageName バンドルID
   */
  public static String getReceiverName(String packageName) {
    // Example: package "com.example.app" gives "com.example.app.receiver". The sender's action,
    // the service intent extra and the receiver registration are all built here, so they match.
    StringBuffer buffer = new StringBuffer();
    buffer.append(packageName)
          .append(RECEIVER_NAME_POSTFIX);
    return buffer.toString();
  }
}
