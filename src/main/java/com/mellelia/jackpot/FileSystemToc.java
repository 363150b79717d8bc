/*
 * Holds the in-memory table of contents as a map from path to entry. modify stores a copy keyed by
 * the entry's own path, so each key matches its entry's getPath. getEntries returns the live map
 * itself, which is why callers that remove entries while iterating copy it first.
 */
package com.mellelia.jackpot;

import java.util.HashMap;
import java.util.Map;

public class FileSystemToc {

        private String mFormatVersion;
        private Map<String, FileSystemEntry> mEntries;

        public FileSystemToc() {
                mFormatVersion = "1";
                mEntries = new HashMap<String, FileSystemEntry>();
        }

        public String getFormatVersion() {
                return mFormatVersion;
        }
        public Map<String, FileSystemEntry> getEntries() {
                return mEntries;
        }
        /**
         * Returns a copy. An unlisted path passes null to the copy constructor and throws, so
         * callers check contains first.
         */
        public FileSystemEntry getFileSystemEntry(String path) {
                return new FileSystemEntry(mEntries.get(path));
        }

        /**
         * Re-stores a fresh copy of the entry already held under path; an unlisted path throws the
         * same way.
         */
        public void setFileSystemEntry(String path)
        {
                modify(mEntries.get(path));
        }

        public void modify(FileSystemEntry entry) {
                mEntries.put(entry.getPath(), new FileSystemEntry(entry));
        }
        public boolean contains(String path) {
                return mEntries.containsKey(path);
        }
        /**
         * Returns whether the path was listed before removal; removing an unlisted path changes
         * nothing.
         */
        public boolean remove(String path) {
                if(mEntries.containsKey(path)) {
                        mEntries.remove(path);
                        return true;
                } else {
                        return false;
                }
        }

        public void clear() {
                mEntries.clear();
        }

        public int getCount() {
                return mEntries.size();
        }
}
