package com.mellelia.jackpot;

import java.util.HashMap;
import java.util.Map;

/**
 * The holder that JackpotActivity delegates to. A value set under a used key replaces the old one.
 */
public class InstanceHolderImpl implements InstanceHolder {

  private final Map<String, Object> mInstances = new HashMap<String, Object>();

  @Override
  public void set(String key, Object value) {
    mInstances.put(key, value);
  }

  @Override
  public Object get(String key) {
    return mInstances.get(key);
  }

  @Override
  public void remove(String key) {
    mInstances.remove(key);
  }
}
