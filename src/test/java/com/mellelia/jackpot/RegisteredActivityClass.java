package com.mellelia.jackpot;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that a game registers in its manifest. It has no onNewIntent(Intent), which the activity
 * skips.
 */
public class RegisteredActivityClass {

  static final List<String> calls = new ArrayList<String>();

  public static void onCreate(Bundle savedInstanceState) {
    calls.add("onCreate");
  }

  public static void onResume() {
    calls.add("onResume");
  }

  public static void onStop() {
    calls.add("onStop");
  }
}
