package com.mellelia.jackpot;

/**
 * Keeps objects by key for as long as the holder lives. FileSystem keeps one instance per id here.
 */
public interface InstanceHolder {

  void set(String key, Object value);

  /**
   * Returns null when nothing is kept under the key.
   */
  Object get(String key);

  void remove(String key);
}
