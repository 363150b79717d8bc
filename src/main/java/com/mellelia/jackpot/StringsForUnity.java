package com.mellelia.jackpot;

/**
 * Strings handed to the game, such as the paths that a removal dropped.
 */
public class StringsForUnity {

  private String[] mStrings;

  public StringsForUnity(String[] strings) {
    mStrings = strings;
  }

  public String[] getStrings() {
    return mStrings;
  }
}
