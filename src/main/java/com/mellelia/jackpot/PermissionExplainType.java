package com.mellelia.jackpot;

/**
 * Why the game is asked to explain a denied permission.
 */
public enum PermissionExplainType {
  /**
   * The first request was denied; the final request may still show the system dialog.
   */
  Normal,
  /**
   * The system dialog can no longer appear; only this app's settings screen is left.
   */
  OpenSettings
}
