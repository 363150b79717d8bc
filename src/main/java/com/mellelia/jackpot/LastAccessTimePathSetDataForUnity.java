package com.mellelia.jackpot;

import java.util.List;

/**
 * Paths with their last access times, handed to the game.
 */
public class LastAccessTimePathSetDataForUnity {

  private List<LastAccessTimePathSet> mLastAccessTimePathSets;

  public LastAccessTimePathSetDataForUnity(List<LastAccessTimePathSet> lastAccessTimePathSets) {
    mLastAccessTimePathSets = lastAccessTimePathSets;
  }

  public List<LastAccessTimePathSet> getLastAccessTimePathSets() {
    return mLastAccessTimePathSets;
  }
}
