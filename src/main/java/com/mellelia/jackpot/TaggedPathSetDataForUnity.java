/*
 * Wraps the list of tag and path pairs that a removal by tags hands to the game; the constructor
 * keeps the given list, and the getter returns it.
 */
package com.mellelia.jackpot;

import java.util.List;

/**
 * Tagged paths handed to the game.
 */
public class TaggedPathSetDataForUnity {

  private List<TaggedPathSet> mTaggedPathSets;

  public TaggedPathSetDataForUnity(List<TaggedPathSet> taggedPathSets) {
    mTaggedPathSets = taggedPathSets;
  }

  public List<TaggedPathSet> getTaggedPathSets() {
    return mTaggedPathSets;
  }
}
