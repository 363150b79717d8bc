package com.mellelia.jackpot;

/**
 * A path with the tag it was found under.
 */
public class TaggedPathSet {

  private String mTag;
  private String mPath;

  public TaggedPathSet(String tag, String path) {
    mTag = tag;
    mPath = path;
  }

  public String getTag() {
    return mTag;
  }

  public String getPath() {
    return mPath;
  }
}
