/*
 * Stand-in for the LittleDog SDK, an outside library that can't be had here. It only logs the
 * activity events it is told about.
 */
package com.google.littleDog;

import android.app.Activity;
import android.util.Log;

public class LittleDog {

  private static final String TAG = "LittleDog";

  public static void onCreate(Activity activity) {
    Log.d(TAG, "onCreate " + activity.getClass().getName());
  }

  public static void onResume(Activity activity) {
    Log.d(TAG, "onResume " + activity.getClass().getName());
  }
}
