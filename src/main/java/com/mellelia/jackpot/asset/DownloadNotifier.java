/*
 * Maps each received RequestData to one DownloadListener callback according to its status: start,
 * progress, or finish with success or failure. The listener can be replaced with setListener. It
 * must be non-null when notify runs, because every handled branch calls it directly.
 */
package com.mellelia.jackpot.asset;

/***
 * アセットダウンロードのブロードキャスト受信時のステータス通知を行うクラス
 */
public class DownloadNotifier {

  private DownloadListener mListener;

  /***
   * コンストラクタ
   * @param listener アセットダウンロードリスナー
   */
  public DownloadNotifier(DownloadListener listener) {
    mListener = listener;
  }

  /***
   * アセットダウンロードリスナー設定
   * @param listener アセットダウンロードリスナー
   */
  public void setListener(DownloadListener listener) {
    mListener = listener;
  }

  /***
   * アセットダウンロードにおける各状態の通知処理
   * @param requestData リクエストデータ
   */
  public void notify(RequestData requestData) {

    String id =  requestData.getFileId();

    // A status other than these three is dropped without a callback.
    switch(requestData.getStatus()) {
      case RequestData.REQUEST_STATUS_STARTED:
        // アセットダウンロード開始時
        mListener.onStart(id);
        break;

      case RequestData.REQUEST_STATUS_DOWNLOADING:

        // アセットダウンロードの状態更新時
        if(requestData.getDownloadedBytes() > 0) {
          mListener.onProgress(
            requestData.getFileId(),
            requestData.getDownloadedBytes(),
            requestData.getTotalSize());
        }

        break;

      case RequestData.REQUEST_STATUS_FINISH:

        // アセットダウンロード成功時
        if (requestData.isSucceed()) {
          mListener.onSuccess(id);

        } else { // アセットダウンロード失敗時
          // Failures report the numeric kind (for example 4 for IOError), an empty string instead
          // of a null message, and the response code.
          mListener.onFailure(
            id,
            requestData.getResultKind().getKindInt(),
            requestData.getMessage() == null ? "" : requestData.getMessage(),
            requestData.getResponseCode());
          }

        break;

      default:
        break;
    }
  }
}
