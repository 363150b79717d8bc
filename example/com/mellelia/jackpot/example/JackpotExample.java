package com.mellelia.jackpot.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.mellelia.jackpot.FileSystem;
import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.jackpot.LastAccessTimePathSet;
import com.mellelia.jackpot.asset.DownloadConfig;
import com.mellelia.jackpot.asset.DownloadListener;
import com.mellelia.jackpot.asset.DownloadService;
import com.mellelia.jackpot.asset.UnityBridge;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does a game's part: Android (Robolectric) starts JackpotActivity and the download service, and
 * this opens a file system on a folder, downloads each URL into it with a tag, and prints each
 * callback and then what the file system holds under the tag.
 *
 * Arguments: folder tag url...
 */
@RunWith(RobolectricTestRunner.class)
public class JackpotExample {

  private static final String FILE_SYSTEM_ID = "example";
  /** Robolectric loads this class again in its own class loader, so the arguments go this way. */
  private static final String ARGUMENTS_PROPERTY = "jackpot.example.arguments";

  public static void main(String[] args) {
    if (args.length < 3) {
      System.err.println("arguments: folder tag url...");
      System.exit(2);
    }
    System.setProperty(ARGUMENTS_PROPERTY, String.join("\n", args));
    Result result = JUnitCore.runClasses(JackpotExample.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // Robolectric's threads and the file system's flush timer would keep the JVM running.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws InterruptedException {
    String[] args = System.getProperty(ARGUMENTS_PROPERTY).split("\n");
    String folder = new File(args[0]).getAbsolutePath();
    String tag = args[1];

    Robolectric.buildActivity(JackpotActivity.class).setup();
    FileSystem fileSystem = FileSystem.getInstance(FILE_SYSTEM_ID);
    fileSystem.initialize(FILE_SYSTEM_ID, folder);

    // Android's part: the service that the bridge starts and binds.
    Application application = RuntimeEnvironment.getApplication();
    DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
    shadowOf(application).setComponentNameAndServiceForBindService(
        new ComponentName(application, DownloadService.class), service.onBind(null));

    final Set<String> finished = new HashSet<String>();
    UnityBridge.initialize(new DownloadListener() {
      @Override
      public void onStart(String fileId) {
        System.out.println("onStart " + fileId);
      }

      @Override
      public void onProgress(String fileId, int downloadedBytes, int totalSize) {
        System.out.println("onProgress " + fileId + " " + downloadedBytes + "/" + totalSize);
      }

      @Override
      public void onSuccess(String fileId) {
        System.out.println("onSuccess " + fileId);
        finished.add(fileId);
      }

      @Override
      public void onFailure(String fileId, int resultKind, String message, int responseCode) {
        System.out.println("onFailure " + fileId + " kind " + resultKind + " code " + responseCode
            + " " + message);
        finished.add(fileId);
      }
    }, DownloadConfig.DEFAULT_REQUEST_TIMEOUT, DownloadConfig.DEFAULT_MAX_REQUEST_COUNT,
        DownloadConfig.DEFAULT_MAX_RETRY_COUNT,
        DownloadConfig.DEFAULT_FILE_SYSTEM_FLUSH_INTERVAL_SECONDS, FILE_SYSTEM_ID, true);
    shadowOf(Looper.getMainLooper()).idle();

    Set<String> fileIds = new HashSet<String>();
    for (int i = 2; i < args.length; i++) {
      String fileId = args[i].substring(args[i].lastIndexOf('/') + 1);
      fileIds.add(fileId);
      UnityBridge.requestDownload(args[i], fileId, folder + "/" + fileId, 0, tag, 1);
    }
    // The main thread runs as Android's would until every download has its result.
    while (!finished.containsAll(fileIds)) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }

    System.out.println("files tagged " + tag + ": " + fileSystem.getCountByTag(tag) + ", "
        + fileSystem.getUsedSizeByTag(tag) + " bytes");
    for (LastAccessTimePathSet set : fileSystem.getLastAccessTimeByTag(tag).getLastAccessTimePathSets()) {
      System.out.println("  " + set.getPath() + " " + set.getTime());
    }
  }
}
