package com.mellelia.jackpot.asset;

/**
 * The game's listener for downloads (a C# proxy in the game). DownloadNotifier calls it on the main
 * thread.
 */
public interface DownloadListener {

  void onStart(String fileId);

  void onProgress(String fileId, int downloadedBytes, int totalSize);

  void onSuccess(String fileId);

  /**
   * @param resultKind the number of a DownloadResultKind
   * @param message the error's text, or "" when there is none
   * @param responseCode the last HTTP status, or 0 when no response came
   */
  void onFailure(String fileId, int resultKind, String message, int responseCode);
}
