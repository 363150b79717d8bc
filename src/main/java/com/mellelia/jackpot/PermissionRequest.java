package com.mellelia.jackpot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

/**
 * The game starts each step of a runtime permission request here, on the current activity.
 * JackpotActivity hands each outcome back, and it reaches the listener given with the first request.
 */
public class PermissionRequest {

  private static PermissionRequest sInstance = null;

  private PermissionListener mListener;

  public static synchronized PermissionRequest getInstance() {
    if (sInstance == null) {
      sInstance = new PermissionRequest();
    }
    return sInstance;
  }

  private PermissionRequest() {
  }

  /**
   * The first request. The listener hears its outcome and those of the later steps.
   */
  public void requestPermission(String permission, PermissionListener listener) {
    mListener = listener;
    request(permission, JackpotActivity.REQUEST_PERMISSION_FIRST);
  }

  /**
   * The final request, after the game has explained a Normal denial.
   */
  public void requestPermissionFinal(String permission) {
    request(permission, JackpotActivity.REQUEST_PERMISSION_FINAL);
  }

  /**
   * This app's settings screen, after the game has explained an OpenSettings denial.
   */
  public void openSettings() {
    Activity activity = UnityPlayer.currentActivity;
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", activity.getPackageName(), null));
    activity.startActivityForResult(intent, JackpotActivity.REQUEST_SETTINGS);
  }

  /**
   * An outcome that reaches a process recreated meanwhile has no listener, as its game has asked
   * nothing yet, and is dropped.
   */
  public void handlePermissionGranted() {
    if (mListener != null) {
      mListener.onPermissionGranted();
    }
  }

  public void handlePermissionNeedExplain(PermissionExplainType type, String permission) {
    if (mListener != null) {
      mListener.onPermissionNeedExplain(type.name(), permission);
    }
  }

  public void handlePermissionDenied() {
    if (mListener != null) {
      mListener.onPermissionDenied();
    }
  }

  private void request(String permission, int requestCode) {
    ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[] { permission },
        requestCode);
  }
}
