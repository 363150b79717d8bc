/*
 * A Unity activity that forwards its onCreate, onNewIntent, onResume and onStop callbacks by
 * reflection to public static methods of the same name and parameter types. Those methods live on
 * JackpotActivityCallback and on any classes registered through manifest meta-data. It also routes
 * runtime permission results to the PermissionRequest singleton as granted, denied, an in-app
 * explanation, or a prompt to open settings. The last refused permission is kept across recreation
 * so the return from settings can recheck it. set, get and remove delegate to an
 * InstanceHolderImpl that invokeMethod creates, so the first lifecycle call must come before them.
 */
package com.mellelia.jackpot;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.google.littleDog.LittleDog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class JackpotActivity extends UnityPlayerNativeActivity implements InstanceHolder {

  /**
   * Request codes. FIRST and FINAL mark the first and the repeated permission request, and decide
   * whether a refusal with rationale becomes an explanation or a denial. SETTINGS marks the return
   * from the settings screen in onActivityResult.
   */
  public static final int REQUEST_PERMISSION_FIRST = 10001;
  public static final int REQUEST_PERMISSION_FINAL = 10002;
  public static final int REQUEST_SETTINGS = 10003;
  /**
   * Bundle key under which mPermission survives activity recreation.
   */
  private static final String PERMISSION_STATE_KEY = "com.mellelia.jackpot.permission";

  private InstanceHolderImpl mInstanceHolderImpl;

  /**
   * Cache for getActivityClasses; null until its first call.
   */
  private ArrayList<Class> mActivityClasses;

  /**
   * Last permission the user refused; it is read back in onActivityResult for REQUEST_SETTINGS.
   */
  private String mPermission;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d("onCreate(Bundle)");

    super.onCreate(savedInstanceState);
    // The Bundle is null on a fresh launch. When it is restored, a settings result arriving after
    // recreation still knows which permission to check.
    if (savedInstanceState != null) {
      mPermission = savedInstanceState.getString(PERMISSION_STATE_KEY);
    }

    // Callbacks receive the same Bundle, which may be null. This first invokeMethod call also
    // creates mInstanceHolderImpl.
    invokeMethod("onCreate", new Class[] { Bundle.class }, new Object[] { savedInstanceState });
    LittleDog.onCreate(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.d("onNewIntent(Intent)");
    super.onNewIntent(intent);

    invokeMethod("onNewIntent", new Class[] { Intent.class }, new Object[] { intent });
  }

	@Override
	protected void onResume()
	{
	    Log.d("onResume()");
		super.onResume();

		// Empty arrays match only static methods that take no parameters, such as public static
		// void onResume().
		invokeMethod("onResume", new Class[0], new Object[0]);
		LittleDog.onResume(this);
	}

  @Override
  protected void onStop() {
    Log.d("onStop()");
    super.onStop();

    invokeMethod("onStop", new Class[0], new Object[0]);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores null when nothing has been refused yet.
    outState.putString(PERMISSION_STATE_KEY, mPermission);
  }

  /**
   * Package-private access to the mUnityPlayer field inherited from UnityPlayerNativeActivity.
   */
  UnityPlayer getUnityPlayer() {
    return mUnityPlayer;
  }

  /**
   * パーミッション要求の結果のハンドリング。
   * requestPermissions を使う場合、対象のActivityで onRequestPermissionsResult をoverrideする
   * shouldShowRequestPermissionRationaleはダイアログでユーザーが「今後表示しない」にチェックして拒否したときだけFALSEが返ってくる
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResult) {

    // 本アプリのパーミッション要求に対する結果かを確認する
    if (requestCode == REQUEST_PERMISSION_FIRST || requestCode == REQUEST_PERMISSION_FINAL) {
      // ユーザーが権限を許諾したのか判断
      if ((grantResult.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED)) {
        // Only the first entry of grantResult is examined, so a multi-permission request counts as
        // granted if its first permission is.
        PermissionRequest.getInstance().handlePermissionGranted();
      } else if (permissions.length == 0) {
        // The request was interrupted and the system gave no answer: the permission is not granted.
        PermissionRequest.getInstance().handlePermissionDenied();
      } else {
        /**
         * ユーザーが権限を許諾しなかった。
         * shouldShowRequestPermissionRationaleで追加で許可を求めるダイアログが表示できるか確認
         * - ユーザーが一度「今後、この確認をしない」にチェックしてしまうと許可ダイアログが2度と表示されなくなる。
         */
        mPermission = permissions[0];
        // The permission is kept in mPermission, and in the saved state, only for the
        // REQUEST_SETTINGS recheck in onActivityResult. Only the first permission of the request
        // is examined.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, mPermission)) {
          // Example: a refusal while rationale can still be shown gives a Normal explanation under
          // REQUEST_PERMISSION_FIRST. The same refusal under REQUEST_PERMISSION_FINAL is a plain
          // denial.
          if (requestCode == REQUEST_PERMISSION_FIRST) {
            PermissionRequest.getInstance().handlePermissionNeedExplain(PermissionExplainType.Normal, mPermission);
          } else if (requestCode == REQUEST_PERMISSION_FINAL) {
            PermissionRequest.getInstance().handlePermissionDenied();
          }
        } else {
          PermissionRequest.getInstance().handlePermissionNeedExplain(PermissionExplainType.OpenSettings, mPermission);
        }
      }
    } else {
      // Request codes that are not this app's go to the base class unchanged.
      super.onRequestPermissionsResult(requestCode, permissions, grantResult);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // REQUEST_SETTINGS is the only handled code; other results end after the super call.
    switch (requestCode) {
    case REQUEST_SETTINGS:
      /**
       * 設定画面からリクエストがきている場合も、再度許可がおりたかをチェック
       */
      int checkPermission = PermissionChecker.checkSelfPermission(getApplicationContext(), mPermission);
      boolean isGranted = (checkPermission == PackageManager.PERMISSION_GRANTED);
      if (isGranted) {
        PermissionRequest.getInstance().handlePermissionGranted();
      } else {
        PermissionRequest.getInstance().handlePermissionDenied();
      }
      break;
    }
  }

  @Override
  public void set(String key, Object value) {
    mInstanceHolderImpl.set(key, value);
  }

  @Override
  public Object get(String key) {
    return mInstanceHolderImpl.get(key);
  }

  @Override
  public void remove(String key) {
    mInstanceHolderImpl.remove(key);
  }

  /**
   * Subclasses can override this to change the default callback classes. It is read once, on the
   * first getActivityClasses call.
   */
  protected Class[] getDefaultClasses() {
    return new Class[] {
      JackpotActivityCallback.class
    };
  }

  /**
   * Built once and cached. The defaults come first, then every class named by a manifest meta-data
   * key whose value equals "com.mellelia.jackpot.JackpotActivityProxy". Classes that cannot be loaded
   * are logged and skipped.
   */
  private List<Class> getActivityClasses() {
    if (mActivityClasses != null) {
      return mActivityClasses;
    }

    // The defaults are copied into a mutable list so that manifest classes can be appended.
    mActivityClasses = new ArrayList<Class>(Arrays.asList(getDefaultClasses()));

    ApplicationInfo appInfo = null;
    try {
      appInfo = getPackageManager()
          .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      // If the package info can't be read, only the defaults are used.
      Log.d(e.getMessage());
    }

    if (appInfo == null || appInfo.metaData == null) {
      return mActivityClasses;
    }

    Set<String> keys = appInfo.metaData.keySet();
    for (String key : keys) {
      // The meta-data key itself is the class name. Example: a key "com.example.MyCallback" with
      // value "com.mellelia.jackpot.JackpotActivityProxy" adds com.example.MyCallback; any other
      // value is skipped.
      Object value = appInfo.metaData.get(key);
      if (!(value instanceof String)
          || !"com.mellelia.jackpot.JackpotActivityProxy".equals(value)) {
        continue;
      }

      try {
        Class clazz = Class.forName(key);
        mActivityClasses.add(clazz);
      } catch (ClassNotFoundException e) {
        Log.d(e.getLocalizedMessage(), e);
      }
    }

    return mActivityClasses;
  }

  /**
   * 登録された各クラスの同名staticメソッドを呼び出す。
   * @param methodName メソッド名
   * @param paramsTypes 引数の型
   * @param params 引数
   */
  private void invokeMethod(String methodName, Class<?>[] paramsTypes, Object[] params) {
    // Created here rather than in a constructor, so it exists from the first forwarded callback
    // onward.
    if (mInstanceHolderImpl == null) {
      mInstanceHolderImpl = new InstanceHolderImpl();
    }

    Method method;

    List<Class> classes = getActivityClasses();

    for (Class<?> clazz : classes) {
      try {
        // getMethod finds public methods only, inherited ones included. A class without the method
        // is logged and skipped, so a class needs only the callbacks it uses.
        method = clazz.getMethod(methodName, paramsTypes);
      } catch (NoSuchMethodException e) {
        Log.d(e.getLocalizedMessage(), e);
        continue;
      }

      try {
        // The null target means only static methods can be called this way.
        method.invoke(null, params);
      } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
        // An exception thrown inside a callback is rethrown unchecked. This stops the loop, so
        // later classes and the rest of the lifecycle method do not run.
        throw new RuntimeException(e);
      }
    }
  }
}
