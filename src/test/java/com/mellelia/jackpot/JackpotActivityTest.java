/*
 * Tests JackpotActivity in two ways. First, application meta-data names classes whose static
 * lifecycle methods the activity calls next to JackpotActivityCallback's, and the test checks
 * which calls and log lines follow. Second, the activity serves as the holder that
 * FileSystem.getInstance keeps one instance per id in.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JackpotActivityTest {

  private static final String PROXY = "com.mellelia.jackpot.JackpotActivityProxy";

  @Test
  public void lifecycleReachesDefaultAndRegisteredClasses() {
    Application application = RuntimeEnvironment.getApplication();
    Bundle metaData = new Bundle();
    // Three entries: a loadable class mapped to PROXY, a name that loads no class, and this test
    // class mapped to another value. Only RegisteredActivityClass records calls.
    metaData.putString(RegisteredActivityClass.class.getName(), PROXY);
    metaData.putString("com.mellelia.jackpot.NoSuchClass", PROXY);
    metaData.putString(JackpotActivityTest.class.getName(), "another value");
    shadowOf(application.getPackageManager())
        .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
    // calls is static, so it is cleared first; otherwise calls from an earlier run in the same
    // process would count.
    RegisteredActivityClass.calls.clear();

    ActivityController<JackpotActivity> controller = Robolectric.buildActivity(JackpotActivity.class);
    // setup runs create, start and resume; then come a new intent, pause and stop.
    // RegisteredActivityClass has no onNewIntent, so it records three calls.
    controller.setup().newIntent(new Intent()).pause().stop();

    assertEquals(Arrays.asList("onCreate", "onResume", "onStop"), RegisteredActivityClass.calls);
    List<String> logs = messages("Jackpot");
    assertTrue(logs.containsAll(Arrays.asList("JackpotActivityCallback.onCreate(Bundle)",
        "JackpotActivityCallback.onNewIntent(Intent)", "JackpotActivityCallback.onResume()",
        "JackpotActivityCallback.onStop()")));
    // A name that loads no class is logged as the bare name, and the missing method is logged with
    // its full signature.
    assertTrue(logs.contains("com.mellelia.jackpot.NoSuchClass"));
    assertTrue(logs.contains(RegisteredActivityClass.class.getName() + ".onNewIntent(android.content.Intent)"));
    // The "LittleDog" tag holds exactly two messages, for onCreate and onResume, each with the
    // activity's class name; nothing is logged there for the new intent or the stop.
    assertEquals(Arrays.asList("onCreate " + JackpotActivity.class.getName(),
        "onResume " + JackpotActivity.class.getName()), messages("LittleDog"));
  }

  @Test
  public void fileSystemIsKeptOncePerIdByTheActivity() {
    JackpotActivity activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();

    // The same id gives the same instance, stored in the activity under FILE_SYSTEM_PREFIX plus
    // the id. Once that key is removed, the next getInstance makes a new one.
    FileSystem first = FileSystem.getInstance("first");

    assertSame(first, FileSystem.getInstance("first"));
    assertSame(first, activity.get(FileSystem.FILE_SYSTEM_PREFIX + "first"));
    assertNotSame(first, FileSystem.getInstance("second"));
    activity.remove(FileSystem.FILE_SYSTEM_PREFIX + "first");
    assertNotSame(first, FileSystem.getInstance("first"));
  }

  private static List<String> messages(String tag) {
    List<String> messages = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      messages.add(item.msg);
    }
    return messages;
  }
}
