/*
 * Mutable record of one toc entry, holding a relative path, a tag and an integer version; the
 * no-argument constructor gives an empty path and tag with version 0. FileSystemToc stores copies,
 * and getFileSystemEntry returns a copy, so changing that returned object leaves the stored entry
 * unchanged.
 */
package com.mellelia.jackpot;

public class FileSystemEntry {

        private String mPath;
        private String mTag;
        private int mVersion;

        public FileSystemEntry() {
                mPath = "";
                mTag = "";
        }

        public FileSystemEntry(String path, String tag, int version) {
                mPath = path;
                mTag = tag;
                mVersion = version;
        }

        /**
         * Copies all three fields; the argument must not be null.
         */
        public FileSystemEntry(FileSystemEntry entry) {
                mPath = entry.getPath();
                mTag = entry.getTag();
                mVersion = entry.getVersion();
        }

        public String getPath() {
                return mPath;
        }
        public void setPath(String path) {
                mPath = path;
        }
        public String getTag() {
                return mTag;
        }
        public void setTag(String tag) {
                mTag = tag;
        }
        public int getVersion() {
                return mVersion;
        }
        public void setVersion(int version) {
                mVersion = version;
        }
}
