/*
 * Tests downloads from request to callback against a MockWebServer on 127.0.0.1. Its dispatcher
 * records each path and Range header, holds gated paths until the test releases them, and answers
 * by path prefix. setUp sets up JackpotActivity and opens the "assets" file system on a temporary
 * folder. It then binds a DownloadService that Robolectric built and initializes UnityBridge with
 * 2 workers and 1 retry. Callbacks land in heard on the main thread, which awaitUntil pumps until
 * a condition holds. tearDown releases every gate, pauses the bridge so that it unbinds, and
 * resets the data offset for the next test.
 */
package com.mellelia.jackpot.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;

import com.mellelia.jackpot.FileSystem;
import com.mellelia.jackpot.JackpotActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

  private static final String FILE_SYSTEM_ID = "assets";
  /**
   * 30000 'x' characters: the char array starts as all '\0', and each one is replaced.
   */
  private static final String BODY = new String(new char[30000]).replace('\0', 'x');

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final MockWebServer server = new MockWebServer();
  /** Requests for these paths wait at the server until their latch is released. */
  private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<String, CountDownLatch>();
  /**
   * Server threads add to these lists while the test thread reads them, hence the synchronized
   * lists.
   */
  private final List<String> arrivals = Collections.synchronizedList(new ArrayList<String>());
  private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
  /**
   * waiting counts the requests held at a gate right now, and mostWaiting keeps its highest value,
   * which shows how many downloads ran at once.
   */
  private final AtomicInteger waiting = new AtomicInteger();
  private final AtomicInteger mostWaiting = new AtomicInteger();
  /**
   * A plain list is enough: the listener runs on the main thread that idle() drives, the same
   * thread that reads it.
   */
  private final List<String> heard = new ArrayList<String>();
  private ServiceController<DownloadService> serviceController;
  private File folder;

  private final DownloadListener listener = new DownloadListener() {
    @Override
    public void onStart(String fileId) {
      heard.add("start " + fileId);
    }

    @Override
    public void onProgress(String fileId, int downloadedBytes, int totalSize) {
      heard.add("progress " + fileId + " " + downloadedBytes + "/" + totalSize);
    }

    @Override
    public void onSuccess(String fileId) {
      heard.add("success " + fileId);
    }

    @Override
    public void onFailure(String fileId, int resultKind, String message, int responseCode) {
      heard.add("failure " + fileId + " " + resultKind + " " + responseCode + " " + message);
    }
  };

  @Before
  public void setUp() throws IOException {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        // The leading "/" is dropped so that the path equals the file id used in requests.
        String path = request.getPath().substring(1);
        arrivals.add(path);
        ranges.add(request.getHeader("Range"));
        CountDownLatch gate = gates.get(path);
        if (gate != null) {
          mostWaiting.accumulateAndGet(waiting.incrementAndGet(), Math::max);
          // The wait is bounded at 20 seconds, so a gate that is never released cannot hold a
          // server thread forever.
          gate.await(20, TimeUnit.SECONDS);
          waiting.decrementAndGet();
        }
        // Prefixes pick the answer: "missing" gets 404, "stall" gets no response, and "part" gets
        // 206 with "TAIL". "partcut" also starts with "part", so it is handled inside that branch,
        // and anything else, such as "whole.bin", gets the full BODY.
        if (path.startsWith("missing")) {
          return new MockResponse().setResponseCode(404);
        } else if (path.startsWith("stall")) {
          return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
        } else if (path.startsWith("part")) {
          MockResponse part = new MockResponse().setResponseCode(206).setBody("TAIL");
          // A cut part breaks off halfway at its first try.
          return path.startsWith("partcut") && Collections.frequency(arrivals, path) == 1
              ? part.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : part;
        }
        return new MockResponse().setBody(BODY);
      }
    });
    // Port 0 lets the system pick a free port; server.url builds the URLs from it.
    server.start(InetAddress.getByName("127.0.0.1"), 0);

    JackpotActivity activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
    // UnityBridge keeps one bridge for the process; each test is a new start of the game's activity.
    DownloadServiceBridge.getInstance(activity);
    folder = temp.newFolder();
    FileSystem.getInstance(FILE_SYSTEM_ID).initialize(FILE_SYSTEM_ID, folder.getPath());

    // Android's part: the service that the bridge starts and binds.
    serviceController = Robolectric.buildService(DownloadService.class).create();
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).setComponentNameAndServiceForBindService(
        new ComponentName(application, DownloadService.class), serviceController.get().onBind(null));

    // In the order the example uses: timeout 5, 2 requests at once, 1 retry, a flush interval of 1
    // second, then the file system id.
    UnityBridge.initialize(listener, 5, 2, 1, 1, FILE_SYSTEM_ID, true);
    // Runs the main looper's pending work before any test asks for a download.
    idle();
  }

  @After
  public void tearDown() throws IOException {
    for (CountDownLatch gate : gates.values()) {
      // Released gates let blocked server threads answer before shutdown.
      gate.countDown();
    }
    // The game leaves: the bridge unbinds, so that the next test's start binds its own service.
    UnityBridge.onApplicationPause(true);
    // Only offsetAsksForTheRestAndAppendsIt sets an offset; this puts it back to 0 for the next
    // test.
    UnityBridge.SetDownloadDataOffset(0);
    server.shutdown();
  }

  @Test
  public void downloadSavesTheFileReportsAndRecordsIt() throws Exception {
    request("a.bin", 0);
    awaitResult("a.bin");

    assertEquals("start a.bin", heard.get(0));
    // The last progress reports the whole body, 30000 of 30000, right before success.
    assertEquals("progress a.bin 30000/30000", heard.get(heard.size() - 2));
    assertEquals("success a.bin", heard.get(heard.size() - 1));
    assertEquals(BODY, new String(Files.readAllBytes(new File(folder, "a.bin").toPath())));
    // The record carries the tag "tag" and version 7 that request() passes.
    assertTrue(readToc().contains("{\"p\":\"a.bin\",\"t\":\"tag\",\"v\":7}"));
  }

  @Test
  public void failuresComeAfterTheRetries() throws IOException {
    // Binding and then closing a socket yields a port that nothing listens on, so gone.bin fails
    // with a refused connection.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    closed.close();
    request("missing.bin", 0);
    UnityBridge.requestDownload("http://127.0.0.1:" + closed.getLocalPort() + "/gone.bin", "gone.bin",
        new File(folder, "gone.bin").getPath(), 0, "tag", 1);
    awaitResult("missing.bin");
    awaitResult("gone.bin");

    // missing.bin arrives twice, once plus its 1 retry, and fails with code 404 and an empty
    // message. gone.bin gets no response, so its code is 0, and its result kind differs from the
    // 404 case.
    assertTrue(heard.contains("failure missing.bin 6 404 "));
    assertEquals(2, Collections.frequency(arrivals, "missing.bin"));
    assertTrue(heard("failure gone.bin 4 0 java.net.ConnectException"));
    // A length of 0 holds whether toc is absent or empty: neither failed download adds a record.
    assertEquals(0, new File(folder, "toc").length());
  }

  @Test
  public void aRequestThatFindsNoServiceIsDroppedAndTheAppGoesOn() {
    List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // On Android an exception that reaches this handler ends the app.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    try {
      // The pause unbinds first, so the request finds no service. The wait ends on either an
      // uncaught exception or the "not yet bound" log line.
      UnityBridge.onApplicationPause(true);
      request("a.bin", 0);
      awaitUntil(() -> !uncaught.isEmpty()
          || ShadowLog.getLogsForTag("Jackpot").toString().contains("not yet bound"));
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }

    // The request is dropped: nothing went uncaught, and nothing reached the server.
    assertEquals(Collections.emptyList(), uncaught);
    assertTrue(arrivals.isEmpty());
  }

  @Test
  public void settingsApplyToLaterDownloads() {
    // With one worker and 2 retries, stall.bin is tried three times, each try running out of time,
    // before after.bin gets its turn; arrivals shows that order.
    UnityBridge.setDownloadTimeout(1);
    UnityBridge.setDownloadRetryCount(2);
    UnityBridge.setDownloadWorkerCount(1);
    request("stall.bin", 0);
    request("after.bin", 0);
    awaitResult("after.bin");

    assertEquals(Arrays.asList("stall.bin", "stall.bin", "stall.bin", "after.bin"), arrivals);
    assertTrue(heard("failure stall.bin 2 0 java.net.SocketTimeoutException"));
  }

  @Test
  public void queueRunsAtMostTheWorkerCountAndTheHighestPriorityNext() {
    // Two requests run and three wait. Releasing a starts d (priority 5); releasing b starts e
    // (3), and c (1) comes last. mostWaiting of 2 shows that no more than the worker count ever
    // ran.
    runTwoAndQueueThree();
    release("a.bin");
    awaitArrivals(3);
    release("b.bin");
    awaitArrivals(4);
    release("c.bin", "d.bin", "e.bin");
    awaitResult("c.bin");

    assertEquals(Arrays.asList("d.bin", "e.bin", "c.bin"), arrivals.subList(2, 5));
    assertEquals(2, mostWaiting.get());
  }

  @Test
  public void cancelStopsTheRunningAndDropsTheWaiting() {
    runTwoAndQueueThree();
    // One running task and one waiting task are cancelled. Once released, a reports a cancelled
    // failure; d is never sent and never heard of. e and c follow by priority, for 4 arrivals in
    // all.
    UnityBridge.cancelDownload("a.bin");
    UnityBridge.cancelDownload("d.bin");
    release("a.bin");
    awaitResult("a.bin");
    awaitArrivals(3);
    release("b.bin", "c.bin", "e.bin");
    awaitResult("c.bin");
    awaitResult("b.bin");
    awaitResult("e.bin");

    assertTrue(heard("failure a.bin 1 0 "));
    assertEquals(Arrays.asList("e.bin", "c.bin"), arrivals.subList(2, 4));
    assertEquals(4, arrivals.size());
    assertFalse(heard.toString().contains("d.bin"));
  }

  @Test
  public void aRequestAgainAfterACancelCanBeCancelledItself() {
    // The second request reuses the id a.bin but fetches b.bin while the first is still held. The
    // later cancel must reach that second task: both results for a.bin are failures.
    gate("a.bin", "b.bin");
    request("a.bin", 0);
    awaitArrivals(1);
    UnityBridge.cancelDownload("a.bin");
    UnityBridge.requestDownload(server.url("/b.bin").toString(), "a.bin",
        new File(folder, "a.bin").getPath(), 0, "tag", 7);
    awaitArrivals(2);
    release("a.bin");
    awaitResult("a.bin");
    UnityBridge.cancelDownload("a.bin");
    release("b.bin");
    awaitUntil(() -> heard.stream().filter(e -> e.matches("(success|failure) a.bin.*")).count() == 2);

    assertFalse(heard.contains("success a.bin"));
  }

  @Test
  public void offsetAsksForTheRestAndAppendsIt() throws IOException {
    Files.write(new File(folder, "part.bin").toPath(), "HEAD".getBytes());
    // With an offset of 4 and "HEAD" already on disk, the request asks for "bytes=4-", and the 206
    // body is appended after the existing bytes.
    UnityBridge.SetDownloadDataOffset(4);
    request("part.bin", 0);
    awaitResult("part.bin");

    assertEquals("bytes=4-", ranges.get(0));
    assertEquals("HEADTAIL", new String(Files.readAllBytes(new File(folder, "part.bin").toPath())));

    // A try that breaks off is asked again from the offset, and its bytes are not kept twice.
    Files.write(new File(folder, "partcut.bin").toPath(), "HEAD".getBytes());
    request("partcut.bin", 0);
    awaitResult("partcut.bin");
    assertEquals("HEADTAIL", new String(Files.readAllBytes(new File(folder, "partcut.bin").toPath())));

    // A server that ignores the range sends the whole file, which replaces the old bytes.
    Files.write(new File(folder, "whole.bin").toPath(), "HEAD".getBytes());
    request("whole.bin", 0);
    awaitResult("whole.bin");
    assertEquals(BODY, new String(Files.readAllBytes(new File(folder, "whole.bin").toPath())));
  }

  @Test
  public void pauseHoldsResultsAndResumeDeliversThem() throws IOException {
    gate("a.bin", "b.bin");
    request("a.bin", 0);
    request("b.bin", 0);
    awaitArrivals(2);
    // After the pause and unbind, the service keeps running in the foreground with a "Tap to
    // cancel" notification.
    UnityBridge.onApplicationPause(true);
    serviceController.unbind();
    final DownloadService service = serviceController.get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Tap to cancel", shadowOf(notification).getContentText());

    release("a.bin");
    // While paused, a finished download still reaches the toc, but the listener hears nothing.
    // After both finish, the foreground ends.
    awaitUntil(() -> tocContains("a.bin"));
    release("b.bin");
    awaitUntil(() -> shadowOf(service).isForegroundStopped());
    assertFalse(heard.contains("success a.bin"));
    assertFalse(heard.contains("success b.bin"));

    // Resuming and rebinding hands over both held results.
    UnityBridge.onApplicationPause(false);
    serviceController.rebind();
    idle();
    assertTrue(heard.containsAll(Arrays.asList("success a.bin", "success b.bin")));
  }

  @Test
  public void aResumeWithoutAPauseStillDeliversEachResultOnce() {
    // A resume without a pause must not double delivery: one request gives exactly one success.
    UnityBridge.onApplicationPause(false);
    request("a.bin", 0);
    awaitResult("a.bin");

    assertEquals(1, Collections.frequency(heard, "success a.bin"));
  }

  @Test
  public void notificationTapCancelsAllAndFlushes() throws IOException {
    UnityBridge.setDownloadWorkerCount(3);
    // A 60-second flush interval keeps the timer from writing the toc during the test, so the
    // finished done.bin is not in it yet.
    UnityBridge.setFileSystemFlushIntervalSecond(60);
    gate("a.bin", "b.bin");
    request("a.bin", 0);
    request("b.bin", 0);
    request("done.bin", 0);
    awaitResult("done.bin");
    UnityBridge.onApplicationPause(true);
    serviceController.unbind();
    assertFalse(tocContains("done.bin"));

    Notification notification = shadowOf(serviceController.get()).getLastForegroundNotification();
    // Sending the notification's saved intent to the service, as a tap would, writes the toc at
    // once and cancels a and b. Their cancelled failures arrive after the resume.
    serviceController.get().onStartCommand(shadowOf(notification.contentIntent).getSavedIntent(), 0, 2);
    assertTrue(tocContains("done.bin"));

    release("a.bin", "b.bin");
    UnityBridge.onApplicationPause(false);
    serviceController.rebind();
    awaitResult("a.bin");
    awaitResult("b.bin");
    assertTrue(heard("failure a.bin 1 0 ") && heard("failure b.bin 1 0 "));
  }

  private void request(String fileId, int priority) {
    // Every request uses tag "tag" and version 7, saves under the temporary folder by file id, and
    // must be accepted.
    assertTrue(UnityBridge.requestDownload(server.url("/" + fileId).toString(), fileId,
        new File(folder, fileId).getPath(), priority, "tag", 7));
  }

  /** a and b run, and c, d and e wait with priorities 1, 5 and 3; each waits at the server. */
  private void runTwoAndQueueThree() {
    gate("a.bin", "b.bin", "c.bin", "d.bin", "e.bin");
    request("a.bin", 0);
    request("b.bin", 0);
    request("c.bin", 1);
    request("d.bin", 5);
    request("e.bin", 3);
    awaitArrivals(2);
  }

  private void gate(String... paths) {
    for (String path : paths) {
      gates.put(path, new CountDownLatch(1));
    }
  }

  private void release(String... paths) {
    for (String path : paths) {
      gates.get(path).countDown();
    }
  }

  private void awaitArrivals(int count) {
    awaitUntil(() -> arrivals.size() >= count);
  }

  private boolean tocContains(String fileId) {
    File toc = new File(folder, "toc");
    try {
      // Matching the quoted id keeps one file id from matching inside a longer one.
      return toc.exists() && readToc().contains("\"" + fileId + "\"");
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  private String readToc() throws IOException {
    return new String(Files.readAllBytes(new File(folder, "toc").toPath()));
  }

  /** A cancel's message depends on where the cancel found the task, so only the start counts. */
  private boolean heard(String eventStart) {
    for (String event : heard) {
      if (event.startsWith(eventStart)) {
        return true;
      }
    }
    return false;
  }

  private void awaitResult(String fileId) {
    // The trailing space after the id keeps "a.bin" from matching a failure of a longer id with
    // the same start.
    awaitUntil(() -> heard.contains("success " + fileId) || heard("failure " + fileId + " "));
  }

  /** Runs the main thread as Android does, until the condition holds. */
  private static void awaitUntil(BooleanSupplier condition) {
    // Fails after 20 seconds; between checks it runs the main looper, then sleeps 5 ms so that the
    // server and worker threads can progress.
    long deadline = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out");
      }
      idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
