package com.mellelia.jackpot;

/**
 * The game's listener for a runtime permission request (a C# proxy in the game).
 */
public interface PermissionListener {

  void onPermissionGranted();

  /**
   * @param explainType the name of a PermissionExplainType
   * @param permission the denied permission
   */
  void onPermissionNeedExplain(String explainType, String permission);

  void onPermissionDenied();
}
