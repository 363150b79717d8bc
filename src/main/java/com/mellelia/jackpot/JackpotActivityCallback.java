package com.mellelia.jackpot;

import android.content.Intent;
import android.os.Bundle;

/**
 * The default class whose public static lifecycle methods JackpotActivity calls. Each one logs the
 * call.
 */
public class JackpotActivityCallback {

  public static void onCreate(Bundle savedInstanceState) {
    Log.d("JackpotActivityCallback.onCreate(Bundle)");
  }

  public static void onNewIntent(Intent intent) {
    Log.d("JackpotActivityCallback.onNewIntent(Intent)");
  }

  public static void onResume() {
    Log.d("JackpotActivityCallback.onResume()");
  }

  public static void onStop() {
    Log.d("JackpotActivityCallback.onStop()");
  }
}
