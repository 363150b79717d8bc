/*
 * Runs PermissionRequest through JackpotActivity under Robolectric. Each permission request shows
 * up as an activity started for result, and answerRequest replies to it as the system dialog
 * would. The listener's callbacks go to heard in order, and each test compares that order. The
 * flows cover a grant at the first request, an interrupted request, and a Normal explanation
 * followed by a final denial. They also cover an OpenSettings explanation whose settings results
 * follow the real permission state, and a settings result that arrives after the activity is
 * recreated.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

  private static final String CAMERA = Manifest.permission.CAMERA;

  /**
   * Filled only by the listener, in call order, which is the order the assertions expect.
   */
  private final List<String> heard = new ArrayList<String>();
  private ActivityController<JackpotActivity> controller;
  private JackpotActivity activity;

  private final PermissionListener listener = new PermissionListener() {
    @Override
    public void onPermissionGranted() {
      heard.add("granted");
    }

    @Override
    public void onPermissionNeedExplain(String explainType, String permission) {
      heard.add(explainType + " " + permission);
    }

    @Override
    public void onPermissionDenied() {
      heard.add("denied");
    }
  };

  @Before
  public void setUp() {
    // Each test gets a new activity, but PermissionRequest is one instance for the process;
    // requestPermission replaces its listener, so each test hears only its own outcomes.
    controller = Robolectric.buildActivity(JackpotActivity.class).setup();
    activity = controller.get();
  }

  @Test
  public void grantedAtTheFirstRequest() {
    PermissionRequest.getInstance().requestPermission(CAMERA, listener);
    answerRequest(JackpotActivity.REQUEST_PERMISSION_FIRST, PackageManager.PERMISSION_GRANTED);

    assertEquals(Arrays.asList("granted"), heard);
  }

  @Test
  public void interruptedRequestIsDenied() {
    PermissionRequest.getInstance().requestPermission(CAMERA, listener);
    // The system answers an interrupted request with empty arrays.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    // RESULT_CANCELED with null data carries no names or grant results, and the activity reports
    // this as a plain denial.
    shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

    assertEquals(Arrays.asList("denied"), heard);
  }

  @Test
  public void deniedOnceThenExplainedThenDeniedAtTheFinalRequest() {
    // When a rationale should be shown, the first denial asks for a Normal explanation. Without
    // one, as in the next test, it asks for OpenSettings.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);

    PermissionRequest.getInstance().requestPermission(CAMERA, listener);
    answerRequest(JackpotActivity.REQUEST_PERMISSION_FIRST, PackageManager.PERMISSION_DENIED);
    // The final request uses its own request code, and a denial there ends in onPermissionDenied
    // rather than a second explanation.
    PermissionRequest.getInstance().requestPermissionFinal(CAMERA);
    answerRequest(JackpotActivity.REQUEST_PERMISSION_FINAL, PackageManager.PERMISSION_DENIED);

    assertEquals(Arrays.asList("Normal " + CAMERA, "denied"), heard);
  }

  @Test
  public void deniedForGoodThenSettingsDecideByThePermissionState() {
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);

    PermissionRequest.getInstance().requestPermission(CAMERA, listener);
    answerRequest(JackpotActivity.REQUEST_PERMISSION_FIRST, PackageManager.PERMISSION_DENIED);
    // Both returns from settings carry RESULT_CANCELED. The first gives "denied" and the second,
    // after the grant, gives "granted", so the outcome follows the permission's state and not the
    // result code.
    returnFromSettings();
    shadowOf(activity.getApplication()).grantPermissions(CAMERA);
    returnFromSettings();

    assertEquals(Arrays.asList("OpenSettings " + CAMERA, "denied", "granted"), heard);
  }

  @Test
  public void settingsResultReachesTheGameAfterTheActivityIsRecreated() {
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);

    PermissionRequest.getInstance().requestPermission(CAMERA, listener);
    answerRequest(JackpotActivity.REQUEST_PERMISSION_FIRST, PackageManager.PERMISSION_DENIED);
    PermissionRequest.getInstance().openSettings();
    // The recreated activity is a new object, yet the singleton still holds the listener, so the
    // settings result reaches the game.
    activity = controller.recreate().get();
    shadowOf(activity.getApplication()).grantPermissions(CAMERA);
    // The result is handed straight to the new activity's onActivityResult.
    shadowOf(activity).callOnActivityResult(JackpotActivity.REQUEST_SETTINGS, Activity.RESULT_CANCELED, null);

    assertEquals(Arrays.asList("OpenSettings " + CAMERA, "granted"), heard);
  }

  /** The system dialog: it answers the request that the activity made. */
  private void answerRequest(int expectedCode, int grantResult) {
    // Checks that the pending request carries the expected code, then sends the system's answer:
    // the permission names and grant results as extras, with RESULT_OK.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(expectedCode, request.requestCode);
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { CAMERA })
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grantResult });
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
  }

  /** The settings screen that the game opened: the user leaves it. */
  private void returnFromSettings() {
    // Also checks what openSettings started: the app details action, with a package URI for this
    // app and the REQUEST_SETTINGS code.
    PermissionRequest.getInstance().openSettings();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(JackpotActivity.REQUEST_SETTINGS, settings.requestCode);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
    assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.intent.getData());
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
  }
}
