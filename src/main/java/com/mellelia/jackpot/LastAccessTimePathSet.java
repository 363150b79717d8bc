package com.mellelia.jackpot;

/**
 * A path with its last access time, formatted yyyy/MM/dd HH:mm:ss.
 */
public class LastAccessTimePathSet {

  private String mPath;
  private String mTime;

  public LastAccessTimePathSet(String path, String time) {
    mPath = path;
    mTime = time;
  }

  public String getPath() {
    return mPath;
  }

  public String getTime() {
    return mTime;
  }
}
