/*
 * Stand-in for Unity's player, which is the host program and not part of this project. It holds
 * only what the plug-in reads: the activity the game runs in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

  public static Activity currentActivity;
}
