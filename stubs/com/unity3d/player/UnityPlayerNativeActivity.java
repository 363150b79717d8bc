/*
 * Stand-in for Unity's activity, which is the host program and not part of this project. Once
 * created it holds a player and is the current activity, as the plug-in expects.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {

  protected UnityPlayer mUnityPlayer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mUnityPlayer = new UnityPlayer();
    UnityPlayer.currentActivity = this;
  }
}
