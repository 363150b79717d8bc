/*
 * Holds the download settings in one process-wide instance. These cover the parallel request
 * count, retry count, request timeout, file-system flush interval, whether a FileSystem is used
 * and which one, and a download data offset. DownloadServiceBridge writes them, and its initialize
 * does so before starting DownloadService. DownloadService reads the file-system settings. The
 * fields are neither volatile nor synchronized.
 */
package com.mellelia.jackpot.asset;

import com.mellelia.jackpot.FileSystem;

public class DownloadConfig {

  public static final int DEFAULT_MAX_REQUEST_COUNT = 5;
  public static final int DEFAULT_MAX_RETRY_COUNT = 3;
  public static final int DEFAULT_REQUEST_TIMEOUT = 300;
  public static final int DEFAULT_FILE_SYSTEM_FLUSH_INTERVAL_SECONDS = 10;

  private static DownloadConfig instance = new DownloadConfig();

  /**
   * Package-private, so classes in this package can read or write these fields without the
   * accessors.
   */
  int mMaxRequestCount = DEFAULT_MAX_REQUEST_COUNT;
  int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
  int mRequestTimeout = DEFAULT_REQUEST_TIMEOUT;
  int mFileSystemFlushIntervalSeconds = DEFAULT_FILE_SYSTEM_FLUSH_INTERVAL_SECONDS;
  /**
   * False by default, so no FileSystem is touched unless it is enabled.
   */
  private boolean mEnableFileSystem;

  /**
   * Null until setFileSystem is called. DownloadService calls flush on it whenever
   * mEnableFileSystem is true, so enabling it needs a file system set as well.
   */
  private FileSystem mFileSystem;

  private int mDownloadDataOffset = 0;

  private DownloadConfig() {
  }

  public static DownloadConfig getInstance() {
    return instance;
  }

  public int getMaxRequestCount() {
    return mMaxRequestCount;
  }

  public void setMaxRequestCount(int maxRequestCount) {
    this.mMaxRequestCount = maxRequestCount;
  }

  public int getMaxRetryCount() {
    return mMaxRetryCount;
  }

  public void setMaxRetryCount(int maxRetryCount) {
    this.mMaxRetryCount = maxRetryCount;
  }

  public int getRequestTimeout() {
    return mRequestTimeout;
  }

  public void setRequestTimeout(int requestTimeout) {
    this.mRequestTimeout = requestTimeout;
  }

  public int getFileSystemFlushIntervalSeconds() {
    return mFileSystemFlushIntervalSeconds;
  }

  public void setFileSystemFlushIntervalSeconds(int fileSystemFlushIntervalSeconds) {
    this.mFileSystemFlushIntervalSeconds = fileSystemFlushIntervalSeconds;
  }

  public FileSystem getFileSystem() {
    return mFileSystem;
  }

  public void setFileSystem(FileSystem fileSystem) {
    this.mFileSystem = fileSystem;
  }

  public boolean getEnableFileSystem() {
    return mEnableFileSystem;
  }

  public void setEnableFileSystem(boolean enableFileSystem) {
    this.mEnableFileSystem = enableFileSystem;
  }

  public int getDownloadDataOffset() {
    return mDownloadDataOffset;
  }

  public void setDownloadDataOffset(int downloadDataOffset) {
    this.mDownloadDataOffset = downloadDataOffset;
  }
}
