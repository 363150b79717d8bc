/*
 * Tests FileSystem against a real folder. Each test sets up JackpotActivity, takes the "assets"
 * instance, initializes it on a "store" folder under a temporary root, and records three files
 * with given sizes, tags, versions and modified times. The tests then check four things: the saved
 * toc and its reload, queries that mix records with what is on disk, used sizes in bytes, and last
 * access times taken from modified times. Removals are checked last. Every file is written before
 * it is recorded, because modify refuses a path with no file.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

  /**
   * Epoch milliseconds set as the files' modified times. The expected time strings are formatted
   * from these values, not written out.
   */
  private static final long TIME_A = 1700000000000L;
  private static final long TIME_B = 1710000000000L;

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private File base;
  private FileSystem fileSystem;

  @Before
  public void setUp() throws IOException {
    // getInstance keeps its instances in the activity, as JackpotActivityTest checks, so the
    // activity is set up before the file system is fetched.
    Robolectric.buildActivity(JackpotActivity.class).setup();
    base = new File(temp.getRoot(), "store");
    fileSystem = FileSystem.getInstance("assets");
    // The "store" folder is not created here; the mkdirs call in record creates it along with any
    // subfolder.
    fileSystem.initialize("assets", base.getPath());
    // a.bin (3 bytes) and b.bin (5 bytes) are maps; c.bin (7 bytes) is a sound.
    record("a.bin", 3, "maps", 1, TIME_A);
    record("dir/b.bin", 5, "maps", 2, TIME_B);
    record("c.bin", 7, "sounds", 1, TIME_B);
  }

  @Test
  public void recordsAreSavedAndReadBackWithoutVanishedFiles() throws Exception {
    // The file was never written, so modify answers false and adds no record; the toc below still
    // holds three records.
    assertFalse(fileSystem.modify("never-written.bin", "maps", 1));
    // flush writes "toc" in the base folder as JSON: "f" holds "1", and "es" holds one object per
    // record with "p" path, "t" tag and "v" version.
    assertTrue(fileSystem.flush());

    JSONObject toc = new JSONObject(new String(Files.readAllBytes(new File(base, "toc").toPath())));
    assertEquals("1", toc.getString("f"));
    JSONArray records = toc.getJSONArray("es");
    assertEquals(3, records.length());
    JSONObject b = null;
    for (int i = 0; i < records.length(); i++) {
      if ("dir/b.bin".equals(records.getJSONObject(i).getString("p"))) {
        b = records.getJSONObject(i);
      }
    }
    assertEquals("maps", b.getString("t"));
    assertEquals(2, b.getInt("v"));

    // After a dispose, initialize reads the toc again. c.bin is deleted in between, so the reload
    // keeps 2 records and drops c.bin.
    fileSystem.dispose();
    assertTrue(new File(base, "c.bin").delete());
    fileSystem.initialize("assets", base.getPath());

    assertEquals(2, fileSystem.getCount());
    assertEquals(2, fileSystem.getVersion("dir/b.bin"));
    assertFalse(fileSystem.isContains("c.bin", false));
    // A flush after the reload, then a fresh initialize, still gives 2, so the dropped record is
    // not written back.
    fileSystem.flush();
    fileSystem.dispose();
    fileSystem.initialize("assets", base.getPath());
    assertEquals(2, fileSystem.getCount());
  }

  @Test
  public void queriesAnswerFromTheTocAndTheDisk() {
    assertEquals(-1, fileSystem.getVersion("unknown.bin"));
    // With true, an untracked path gives "". With false, the path is joined to the base folder
    // whether or not it is tracked.
    assertEquals("", fileSystem.getFullPath("unknown.bin", true));
    assertEquals(base.getPath() + "/unknown.bin", fileSystem.getFullPath("unknown.bin", false));
    assertEquals(base.getPath() + "/dir/b.bin", fileSystem.getFullPath("dir/b.bin", true));

    // isContains with false answers from the records alone, so deleted c.bin still counts. With
    // true, the file must also be on disk.
    assertTrue(new File(base, "c.bin").delete());
    assertTrue(fileSystem.isContains("c.bin", false));
    assertFalse(fileSystem.isContains("c.bin", true));
    assertTrue(fileSystem.isContains("a.bin", true));

    // The answer is true for an untracked path, for a version above the recorded one (a.bin at 1,
    // asked 2) and for a recorded file gone from disk (c.bin). It is false only for a.bin at its
    // own version.
    assertTrue(fileSystem.verifyNeedUpdate("unknown.bin", 1));
    assertTrue(fileSystem.verifyNeedUpdate("a.bin", 2));
    assertTrue(fileSystem.verifyNeedUpdate("c.bin", 1));
    assertFalse(fileSystem.verifyNeedUpdate("a.bin", 1));

    assertEquals(3, fileSystem.getCount());
    assertEquals(2, fileSystem.getCountByTag("maps"));
    // "maps" appears twice yet counts once: 2 maps plus 1 sound gives 3, not 5.
    assertEquals(3, fileSystem.getCountByTags(new String[] { "maps", "sounds", "maps" }));
  }

  @Test
  public void usedSizesCountTrackedFilesOnDisk() {
    // An untracked path gives -1, while a tracked file gone from disk gives 0 (see below). Sizes
    // are byte lengths: maps 3+5=8, and all three 3+5+7=15. A repeated tag is not added twice, and
    // an empty tag array gives 0.
    assertEquals(-1, fileSystem.getUsedSize("unknown.bin"));
    assertEquals(5, fileSystem.getUsedSize("dir/b.bin"));
    assertEquals(8, fileSystem.getUsedSizeByTag("maps"));
    assertEquals(15, fileSystem.getUsedSizeByTags(new String[] { "maps", "sounds", "maps" }));
    assertEquals(0, fileSystem.getUsedSizeByTags(new String[0]));
    assertEquals(15, fileSystem.getUsedSizeAll());

    // a.bin stays recorded but adds nothing: maps drop from 8 to 5, and the total from 15 to 12.
    assertTrue(new File(base, "a.bin").delete());
    assertEquals(0, fileSystem.getUsedSize("a.bin"));
    assertEquals(5, fileSystem.getUsedSizeByTag("maps"));
    assertEquals(12, fileSystem.getUsedSizeAll());
  }

  @Test
  public void lastAccessTimesAreTheFilesModifiedTimes() {
    // The pattern is the one LastAccessTimePathSet's comment gives, applied to the times that
    // record sets.
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
    String timeA = format.format(TIME_A);
    String timeB = format.format(TIME_B);

    assertEquals(timeA, fileSystem.getLastAccessTime("a.bin"));
    // The result's order is not fixed, so times() and sorted() both sort the path and time strings
    // before comparing.
    assertEquals(sorted("a.bin " + timeA, "dir/b.bin " + timeB),
        times(fileSystem.getLastAccessTimeByTag("maps")));
    assertEquals(sorted("a.bin " + timeA, "c.bin " + timeB, "dir/b.bin " + timeB),
        times(fileSystem.getLastAccessTimeByTags(new String[] { "sounds", "maps", "sounds" })));

    // A recorded file that is gone from disk gets a null time and is left out of
    // getLastAccessTimeAll.
    assertTrue(new File(base, "a.bin").delete());
    assertNull(fileSystem.getLastAccessTime("a.bin"));
    assertEquals(sorted("c.bin " + timeB, "dir/b.bin " + timeB),
        times(fileSystem.getLastAccessTimeAll()));
  }

  @Test
  public void removalsDeleteFilesAndRecords() throws IOException {
    // stray.bin exists on disk but has no record. remove still deletes it but answers false; only
    // a.bin, which is recorded, gives true.
    File stray = new File(base, "stray.bin");
    Files.write(stray.toPath(), new byte[1]);
    assertFalse(fileSystem.remove("stray.bin"));
    assertFalse(stray.exists());
    assertTrue(fileSystem.remove("a.bin"));
    assertFalse(new File(base, "a.bin").exists());

    // A null tag removes nothing. "maps" now holds only dir/b.bin, since a.bin was removed above.
    assertEquals(0, fileSystem.getRemoveByTag(null).getStrings().length);
    assertArrayEquals(new String[] { "dir/b.bin" }, fileSystem.getRemoveByTag("maps").getStrings());
    assertFalse(new File(base, "dir/b.bin").exists());

    record("d.bin", 1, "voices", 1, TIME_A);
    record("e.bin", 1, "maps", 1, TIME_A);
    // Each removed record comes back with its tag. e.bin is in "maps", so it stays; the pairs are
    // sorted because their order is not fixed.
    List<String> removed = new ArrayList<String>();
    for (TaggedPathSet set : fileSystem.getRemoveByTags(new String[] { "voices", "sounds" })
        .getTaggedPathSets()) {
      removed.add(set.getTag() + " " + set.getPath());
    }
    assertEquals(sorted("sounds c.bin", "voices d.bin"), sorted(removed.toArray(new String[0])));

    // e.bin leaves the disk but keeps its record, while f.bin is added. Only e.bin's record is
    // dropped and reported, leaving f.bin alone.
    assertTrue(new File(base, "e.bin").delete());
    record("f.bin", 1, "maps", 1, TIME_A);
    assertArrayEquals(new String[] { "e.bin" }, fileSystem.getRemoveNotExistFiles().getStrings());
    assertEquals(1, fileSystem.getCount());

    fileSystem.flush();
    // clear after a flush deletes the tracked files as well as the toc itself.
    fileSystem.clear();
    assertEquals(0, fileSystem.getCount());
    assertFalse(new File(base, "f.bin").exists());
    assertFalse(new File(base, "toc").exists());
  }

  /**
   * Writes size zero bytes, then sets the modified time, then records the file. modify must come
   * last, since it answers false for an absent file.
   */
  private void record(String path, int size, String tag, int version, long time) throws IOException {
    File file = new File(base, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[size]);
    assertTrue(file.setLastModified(time));
    assertTrue(fileSystem.modify(path, tag, version));
  }

  private static List<String> times(LastAccessTimePathSetDataForUnity data) {
    List<String> times = new ArrayList<String>();
    for (LastAccessTimePathSet set : data.getLastAccessTimePathSets()) {
      times.add(set.getPath() + " " + set.getTime());
    }
    Collections.sort(times);
    return times;
  }

  private static List<String> sorted(String... items) {
    List<String> list = new ArrayList<String>();
    Collections.addAll(list, items);
    Collections.sort(list);
    return list;
  }
}
