/*
 * Keeps a per-id table of contents (toc) of files under a base directory, each entry holding a
 * relative path, a tag and a version. It answers size, count, timestamp and staleness queries by
 * checking those paths on disk. getInstance hands out one instance per id from the current Unity
 * activity, and initialize must run before any other call, because it sets the base path, loads
 * the toc from its JSON file and drops entries whose files are missing. Queries hold the shared
 * read lock, while mutators hold the write lock and mark the toc unsaved until flushCore writes it
 * back as JSON.
 */
package com.mellelia.jackpot;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSystem {
    /**
     * Name of the toc file inside the base directory; initialize turns it into mTocFilePath.
     */
    private final String TOC_FILE_NAME = "toc";
    public static final String FILE_SYSTEM_PREFIX = "FileSystem_";
    /**
     * Readers share the read lock, and a SimpleDateFormat can't format on two threads at once, so
     * it is used only through formatTime.
     */
    private final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    /**
     * A fair lock hands the lock out roughly in arrival order, so a steady stream of readers does
     * not hold off a waiting writer indefinitely.
     */
    private final ReadWriteLock LOCK = new ReentrantReadWriteLock(true);
    private final Lock READ_LOCK = LOCK.readLock();
    private final Lock WRITE_LOCK= LOCK.writeLock();

    /**
     * Null before initialize and after dispose; every query dereferences it, and only modify
     * reloads it when it is null.
     */
    private FileSystemToc mToc;
    private String mTocFilePath;
    private String mBasePath;
    private String mId;
    /**
     * Set by dispose so that a second dispose skips the flush.
     */
    private boolean mDisposed;
    /**
     * True when the toc file on disk matches mToc; each change sets it false and flushCore sets it
     * back to true.
     */
    private boolean mSaved;

    /**
     * Takes no lock. mSaved starts true, so entries pruned by removeNotExistFilesCore are what can
     * make the first flush write.
     */
    public void initialize(String id, String basePath) {
        mId = id;
        mBasePath = basePath;
        mTocFilePath = getFullPathCore(TOC_FILE_NAME);
        mDisposed = false;
        mSaved = true;
        loadToc();
        removeNotExistFilesCore();
    }

    /**
     * The unlocked check skips locking when already disposed, and it is repeated under the write
     * lock because another thread may have disposed in between; pending changes are flushed before
     * the toc is dropped.
     */
    public void dispose(){
        if (!mDisposed) {
            WRITE_LOCK.lock();
            try {
                if (! mDisposed) {
                    flushCore();
                }
                mToc = null;
                mDisposed = true;
            } finally {
                WRITE_LOCK.unlock();
            }
        }
    }

    /**
     * Synchronized on the class so two callers with the same id cannot both create an instance.
     * The current activity must implement InstanceHolder, and instances are stored under the
     * prefix plus id, e.g. id "main" under "FileSystem_main". The returned instance still needs
     * initialize.
     */
    public static synchronized FileSystem getInstance(String id) {
        InstanceHolder holder = (InstanceHolder)UnityPlayer.currentActivity;
        if (holder.get(FILE_SYSTEM_PREFIX + id) == null) {
            holder.set(FILE_SYSTEM_PREFIX + id, new FileSystem());
        }
        return (FileSystem)holder.get(FILE_SYSTEM_PREFIX + id);
    }

    private FileSystem() {
    }

    /**
     * Returns -1 for a path not in the toc; a listed path returns its stored version even if its
     * file is gone.
     */
    public int getVersion(String path) {
        READ_LOCK.lock();
        try
        {
            if (! mToc.contains(path))
            {
                return -1;
            }

            FileSystemEntry entry = mToc.getFileSystemEntry(path);
            return entry.getVersion();
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }
    /**
     * With strictly set, an unlisted path yields an empty string; otherwise the path is joined to
     * the base directory whether or not it is listed or exists.
     */
    public String getFullPath(String path, boolean strictly) {
        READ_LOCK.lock();
        try
        {
            if (strictly)
            {
                if (! mToc.contains(path))
                {
                    return "";
                }
            }
            return getFullPathCore(path);
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * Three outcomes: -1 when the path is not listed, 0 when it is listed but its file is missing,
     * and otherwise the file's length in bytes.
     */
    public long getUsedSize(String path){
        READ_LOCK.lock();
        try
        {
            if (! mToc.contains(path))
            {
                return -1;
            }

            FileSystemEntry entry = mToc.getFileSystemEntry(path);
            String fullPath = getFullPathCore(entry.getPath());
            File file = new File(fullPath);
            if (!file.exists()) {
                return 0;
            }
            return file.length();
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * tag is the receiver of equals, so it must not be null; entries whose tag is null just don't
     * match. Missing files are logged and add nothing.
     */
    public long getUsedSizeByTag(String tag){
        READ_LOCK.lock();
        try
        {
            long size = 0;
            for (Map.Entry<String, FileSystemEntry> entry: mToc.getEntries().entrySet()) {

                if(tag.equals(entry.getValue().getTag())) {
                    String fullPath = getFullPathCore(entry.getValue().getPath());
                    File file = new File(fullPath);
                    if (file.exists()) {
                        size = size + file.length();
                    } else {
                        Log.d(mId + entry + "Cannot find file. FullPath: " + fullPath);
                    }
                }
            }
            return size;
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * A null or empty array returns 0 without locking. The inner loop stops only after adding an
     * existing file, and keeps scanning after a missing one. So with tags {"a","a"}, a missing
     * file tagged "a" is logged twice, while each existing file is counted once.
     */
    public long getUsedSizeByTags(String[] tags){
        if ((tags != null) && (tags.length > 0)) {
            READ_LOCK.lock();
            try
            {
                long size = 0;
                for (Map.Entry<String, FileSystemEntry> entry: mToc.getEntries().entrySet()) {
                    for(String searchTag : tags){
                        if(searchTag.equals(entry.getValue().getTag())){
                            String fullPath = getFullPathCore(entry.getValue().getPath());
                            File file = new File(fullPath);
                            if (file.exists()) {
                                size = size + file.length();
                                break;
                            } else {
                                Log.d(mId + entry + "Cannot find file. FullPath: " + fullPath);
                            }
                        }
                    }

                }
                return size;
            }
            finally
            {
                READ_LOCK.unlock();
            }
        } else {
            return 0;
        }
    }

    /**
     * Sums the lengths of every listed file present on disk; missing ones are logged and skipped.
     */
    public long getUsedSizeAll() {
        READ_LOCK.lock();
        try {
            long size = 0;
            for (Map.Entry<String, FileSystemEntry> entry : mToc.getEntries().entrySet()) {
                String fullPath = getFullPathCore(entry.getValue().getPath());
                File file = new File(fullPath);
                if (file.exists()) {
                    size = size + file.length();
                } else {
                    Log.d(mId + entry + "Cannot find file. FullPath: " + fullPath);
                }
            }
            return size;
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * The path must be listed, since getFileSystemEntry on an unlisted path dereferences null. The
     * value is the file's last-modified time, formatted by formatTime; null means the listed file
     * is missing.
     */
    public String getLastAccessTime(String path){
        READ_LOCK.lock();
        try
        {
            FileSystemEntry entry = mToc.getFileSystemEntry(path);
            String fullPath = getFullPathCore(entry.getPath());
            File file = new File(fullPath);
            if (file.exists()) {
                return formatTime(file.lastModified());
            } else {
                Log.d(mId + entry + "Cannot find file. FullPath: " + fullPath);
                return null;
            }
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * Collects the path and formatted modification time for each existing file with this tag;
     * missing files are logged and left out. tag must not be null.
     */
    public LastAccessTimePathSetDataForUnity getLastAccessTimeByTag(String tag){
        READ_LOCK.lock();
        try
        {
            List<LastAccessTimePathSet> results = new ArrayList<LastAccessTimePathSet>();
            for (Map.Entry<String, FileSystemEntry> entry: mToc.getEntries().entrySet()) {
                if(tag.equals(entry.getValue().getTag())) {
                    String fullPath = getFullPathCore(entry.getValue().getPath());
                    File file = new File(fullPath);
                    if (file.exists()) {
                        results.add(new LastAccessTimePathSet(entry.getValue().getPath(), formatTime(file.lastModified())));
                    } else {
                        Log.d(mId + entry + "Cannot find file. FullPath: " + fullPath);
                    }
                }
            }
            return new LastAccessTimePathSetDataForUnity(results);
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * Unlike getUsedSizeByTags, the inner loop breaks on the first matching tag whether or not the
     * file exists, so each entry yields at most one result or one log line.
     */
    public LastAccessTimePathSetDataForUnity getLastAccessTimeByTags(String[] tags){
        READ_LOCK.lock();
        try
        {
            List<LastAccessTimePathSet> results = new ArrayList<LastAccessTimePathSet>();
            for (Map.Entry<String, FileSystemEntry> entry: mToc.getEntries().entrySet()) {

                for(String tag : tags){
                    if(tag.equals(entry.getValue().getTag())) {
                        String fullPath = getFullPathCore(entry.getValue().getPath());
                        File file = new File(fullPath);
                        if (file.exists()) {
                            results.add(new LastAccessTimePathSet(entry.getValue().getPath(), formatTime(file.lastModified())));
                            break;
                        } else {
                            Log.d(mId + entry + "Cannot find file. FullPath: " + fullPath);
                            break;
                        }
                    }
                }
            }
            return new LastAccessTimePathSetDataForUnity(results);
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * Same result shape as the tag queries, but over every entry regardless of tag.
     */
    public LastAccessTimePathSetDataForUnity getLastAccessTimeAll() {
        READ_LOCK.lock();
        try {
            List<LastAccessTimePathSet> results = new ArrayList<LastAccessTimePathSet>();
            for (Map.Entry<String, FileSystemEntry> entry : mToc.getEntries().entrySet()) {
                String fullPath = getFullPathCore(entry.getValue().getPath());
                File file = new File(fullPath);
                if (file.exists()) {
                    results.add(new LastAccessTimePathSet(entry.getValue().getPath(), formatTime(file.lastModified())));
                } else {
                    Log.d(mId + entry + "Cannot find file. FullPath: " + fullPath);
                }
            }
            return new LastAccessTimePathSetDataForUnity(results);
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    public int getCount() {
        READ_LOCK.lock();
        try
        {
            return mToc.getCount();
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * Counts toc entries only; whether their files exist is not checked.
     */
    public int getCountByTag(String tag){
        READ_LOCK.lock();
        try
        {
            int count = 0;
            for (Map.Entry<String, FileSystemEntry> entry: mToc.getEntries().entrySet()) {
                if(tag.equals(entry.getValue().getTag())) {
                    count = count + 1;
                }
            }
            return count;
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * The break counts an entry once even when several of the given tags equal its tag.
     */
    public int getCountByTags(String[] tags){
        READ_LOCK.lock();
        try
        {
            int count = 0;
            for (Map.Entry<String, FileSystemEntry> entry: mToc.getEntries().entrySet()) {

                for(String tag : tags){
                    if(tag.equals(entry.getValue().getTag())) {
                        count = count + 1;
                        break;
                    }
                }
            }
            return count;
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * Non-strict asks only the toc, while strict also requires the file to exist.
     */
    public boolean isContains(String path, boolean strictly) {
        READ_LOCK.lock();
        try
        {
            if (!mToc.contains(path)) {
                return false;
            }

            if (!strictly) {
                return true;
            }

            FileSystemEntry entry = mToc.getFileSystemEntry(path);
            String fullPath = getFullPathCore(entry.getPath());
            File file = new File(fullPath);
            return (file.exists());
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * True when the caller must fetch again: the path is unlisted, the stored version differs, or
     * the file is missing. Example: stored version 3, asked with 3 and the file present gives
     * false; asked with 4 gives true.
     */
    public boolean verifyNeedUpdate(String path, int version) {
        READ_LOCK.lock();
        try
        {
            if (! mToc.contains(path))
            {
                return true;
            }
            FileSystemEntry entry = mToc.getFileSystemEntry(path);
            if (entry.getVersion() != version)
            {
                return true;
            }
            String fullPath = getFullPathCore(entry.getPath());
            File file = new File(fullPath);
            return (!file.exists());
        }
        finally
        {
            READ_LOCK.unlock();
        }
    }

    /**
     * The file must already be on disk. The entry is then added, or replaces the one with the same
     * path, so a later call with a new tag or version overwrites both. The change stays in memory
     * until flush or dispose.
     */
    public boolean modify(String path, String tag, int version) {
        WRITE_LOCK.lock();
        try {
            String fullPath = getFullPathCore(path);
            File file = new File(fullPath);
            if (!file.exists()) {
                Log.d("[" + mId + "]" + "Cannot find file. FullPath: " + fullPath);
                return false;
            }

            // Rebuilds the toc from the toc file when dispose has nulled it.
            if (mToc == null) {
                loadToc();
            }
            mToc.modify(new FileSystemEntry(path, tag, version));
            mSaved = false;
            return true;
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Deletes the file even when the path is unlisted. The return value reports only whether a toc
     * entry was removed, and the result of delete is not checked.
     */
    public boolean remove(String path) {
        WRITE_LOCK.lock();
        boolean result = false;
        try {
            if(mToc.contains(path)) {
                FileSystemEntry entry = mToc.getFileSystemEntry(path);
                result = mToc.remove(entry.getPath());
                if (result) {
                    mSaved = false;
                }
            }
            String fullPath = getFullPathCore(path);
            File file = new File(fullPath);
            if (file.exists()) {
                file.delete();
            }
        } finally {
            WRITE_LOCK.unlock();
        }
        return result;
    }

    /**
     * A null tag removes nothing and returns an empty array. The result lists only paths whose toc
     * entry this call removed, while any matching file is deleted either way.
     */
    public StringsForUnity getRemoveByTag(String tag) {
        WRITE_LOCK.lock();
        try {
            List<String> results = new ArrayList<>();
            // Iterate over a copy since entries are removed from the toc inside the loop
            Map<String, FileSystemEntry> copied = new HashMap<>(mToc.getEntries());
            for (Map.Entry<String, FileSystemEntry> entry : copied.entrySet()) {
                if(tag == null){
                    continue;
                }

                if (tag.equals(entry.getValue().getTag())) {
                    String path = entry.getValue().getPath();
                    if (mToc.remove(path)) {
                        results.add(path);
                        mSaved = false;
                    }
                    String fullPath = getFullPathCore(path);
                    File file = new File(fullPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            return new StringsForUnity(results.toArray(new String[0]));
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Each removed entry is reported with the first tag in array order that equals its tag; the
     * break stops checking further tags for that entry.
     */
    public TaggedPathSetDataForUnity getRemoveByTags(String[] tags) {
        WRITE_LOCK.lock();
        try {
            List<TaggedPathSet> results = new ArrayList<>();
            // Iterate over a copy since entries are removed from the toc inside the loop
            Map<String, FileSystemEntry> copied = new HashMap<>(mToc.getEntries());
            for (Map.Entry<String, FileSystemEntry> entry : copied.entrySet()) {
                for (String tag: tags) {
                    if (tag.equals(entry.getValue().getTag())) {
                        String path = entry.getValue().getPath();
                        if (mToc.remove(path)) {
                            results.add(new TaggedPathSet(tag, entry.getValue().getPath()));
                            mSaved = false;
                        }
                        String fullPath = getFullPathCore(path);
                        File file = new File(fullPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        break;
                    }
                }
            }
            return new TaggedPathSetDataForUnity(results);
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Takes the write lock around the same pruning that initialize does, returning the paths
     * dropped from the toc.
     */
    public StringsForUnity getRemoveNotExistFiles() {
        WRITE_LOCK.lock();
        try {
            return removeNotExistFilesCore();
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Deletes every listed file, empties the toc and deletes the toc file. mSaved goes false, so
     * the next flush writes a toc file again with an empty es array.
     */
    public void clear() {
        WRITE_LOCK.lock();
        try {
            for (Map.Entry<String, FileSystemEntry> entry : mToc.getEntries().entrySet()) {
                String fullPath = getFullPathCore(entry.getValue().getPath());
                File file = new File(fullPath);
                if (file.exists()) {
                    file.delete();
                }
            }
            mToc.clear();
            mSaved = false;
            File tocFile = new File(mTocFilePath);
            if (tocFile.exists()) {
                tocFile.delete();
            }
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Returns true at once when nothing is pending, and otherwise whether the write succeeded.
     */
    public boolean flush() {
        WRITE_LOCK.lock();
        try
        {
            return flushCore();
        }
        finally
        {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Runs without taking the lock; it is called from initialize and from modify under the write
     * lock.
     */
    private void  loadToc() {
        File file = new File(mTocFilePath);
        if (file.exists()) {
            try {
                // Any failure here, including an empty or malformed file or a record lacking p, t
                // or v, is caught and logged and the whole file is ignored.
                FileSystemToc toc = JsonDeserialize(file);
                // Entries are copied into a new toc only when at least one was read; otherwise
                // mToc is left untouched and the null check below supplies an empty one.
                if (toc != null && toc.getCount() > 0) {
                    mToc = new FileSystemToc();
                    for (Map.Entry<String, FileSystemEntry> e : toc.getEntries().entrySet()){
                        mToc.modify(e.getValue());
                    }
                }
            } catch (Exception e) {
                Log.e(e.getMessage(), e);
            }
        } else {
            // A missing toc file is created empty, along with its directories, and the toc starts
            // empty.
            createFolderAndFile();
        }
        if(mToc == null) {
            mToc = new FileSystemToc();
        }
    }

    /**
     * The caller must hold the write lock or be in initialize. It iterates a copy because entries
     * are removed from mToc inside the loop, and every path whose file is missing is both reported
     * and unlisted.
     */
    private StringsForUnity removeNotExistFilesCore() {
        List<String> results = new ArrayList<>();
        Map<String, FileSystemEntry> copied = new HashMap<>(mToc.getEntries());
        for(Map.Entry<String, FileSystemEntry> entry : copied.entrySet()) {
            String fullPath = getFullPathCore(entry.getValue().getPath());
            File file = new File(fullPath);
            if (!file.exists()) {
                results.add(entry.getValue().getPath());
                if (mToc.remove(entry.getValue().getPath())) {
                    mSaved = false;
                }
            }
        }
        return new StringsForUnity(results.toArray(new String[0]));
    }

    private String formatTime(long time) {
        synchronized (SDF) {
            return SDF.format(time);
        }
    }

    /**
     * A null path gives the base directory itself. Otherwise base and path are joined with "/",
     * e.g. base "/data/files" and "img/a.png" give "/data/files/img/a.png".
     */
    private String getFullPathCore(String path) {
        if (path != null && path != "") {
            return mBasePath + "/" + path;
        } else {
            return mBasePath;
        }
    }
    /**
     * Returns true without writing when nothing changed; otherwise the whole toc is rewritten as
     * one JSON object. mSaved is set whatever the outcome, so the return value is the only report
     * of a failed write.
     */
    private boolean flushCore() {
        if (mSaved){
            return true;
        }
        boolean success = true;
        File file = new File(mTocFilePath);
        try {
            JSONObject jsonObject = JsonSerialize();
            FileWriter filewriter = new FileWriter(file);
            BufferedWriter bufferedWriter = new BufferedWriter(filewriter);
            PrintWriter printWriter = new PrintWriter(bufferedWriter);
            printWriter.write(jsonObject.toString());
            printWriter.close();
            // PrintWriter keeps its write errors to itself until asked.
            if (printWriter.checkError()) {
                success = false;
            }
        } catch (Exception e) {
            success = false;
            Log.e(e.getMessage(), e);
        }
        mSaved = true;
        return success;
    }

    /**
     * Splits the toc path on "/" and creates each directory level in turn, parent first, because
     * mkdir makes only one level. The last segment is the toc file itself.
     */
    public void createFolderAndFile() {
        // Example: "/data/x/toc" splits into "", "data", "x", "toc", and targetPath grows to
        // "/data", "/data/x", then "/data/x/toc". A path with no "/" has one part, so nothing is
        // created.
        String[] pathParts = mTocFilePath.split("/");
        if (pathParts.length > 1) {
            String targetPath = pathParts[0];
            for (int pathPartIndex = 1; pathPartIndex < pathParts.length; pathPartIndex++) {
                targetPath = targetPath + "/" + pathParts[pathPartIndex];
                File file = new File(targetPath);
                if (!file.exists()) {
                    if(pathPartIndex == pathParts.length - 1){
                        try {
                            file.createNewFile();
                        }catch (Exception e) {
                            Log.e(e.getMessage(), e);
                        }
                    } else {
                        file.mkdir();
                    }
                }
            }
        }
    }

    /**
     * Writes the format "f" as "1" and the entries under "es", each as p (path), t (tag) and v
     * (version); JsonDeserialize reads back only es.
     */
    JSONObject JsonSerialize() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        for (Map.Entry<String, FileSystemEntry> e : mToc.getEntries().entrySet()){
            JSONObject jsonOneData = new JSONObject();
            jsonOneData.put("p",  e.getValue().getPath());
            jsonOneData.put("t",  e.getValue().getTag());
            jsonOneData.put("v",  e.getValue().getVersion());
            jsonArray.put(jsonOneData);
        }

        jsonObject.put("f",  "1");
        jsonObject.put("es", jsonArray);
        return jsonObject;
    }

    /**
     * Reads the whole file into one buffer sized by available() and decodes it with the platform
     * default charset. Records go through modify, so a later record with the same path replaces an
     * earlier one. getString and getInt throw JSONException for a missing key, which loadToc
     * catches.
     */
    FileSystemToc JsonDeserialize(File file) throws JSONException, IOException {

        FileSystemToc toc = new FileSystemToc();

        FileInputStream input = new FileInputStream(file);
        int size = input.available();
        byte[] buffer = new byte[size];
        input.read(buffer);
        input.close();
        String json = new String(buffer);

        JSONObject jsonObject = new JSONObject(json);
        JSONArray jsonArray = jsonObject.getJSONArray("es");

        for(int i=0; i<jsonArray.length(); i++){
            JSONObject jsonOneRecord = jsonArray.getJSONObject(i);
            FileSystemEntry entry = new FileSystemEntry (jsonOneRecord.getString("p"),jsonOneRecord.getString("t"), jsonOneRecord.getInt("v"));
            toc.modify(entry);
        }
        return toc;
    }
}
