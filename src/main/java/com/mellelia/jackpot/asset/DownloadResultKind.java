/*
 * Outcome of a download; each value carries the integer that onFailure reports, from 0 for
 * Succeeded to 7 for UnknownError.
 */
package com.mellelia.jackpot.asset;

/**
 * ダウンロードの成否に関する定数
 */
public enum DownloadResultKind {
  Succeeded(0),
  Canceled(1),
  Timeout(2),
  DiskFull(3),
  IOError(4),
  NetworkError(5),
  ErrorResponse(6),
  UnknownError(7);

  private int mKind;

  DownloadResultKind(int kind) {
    this.mKind = kind;
  }

  public int getKindInt() {
    return mKind;
  }
}
