/*
 * Static entry points for Unity scripts, each forwarding its arguments unchanged to one
 * DownloadServiceBridge. The bridge is fetched with UnityPlayer.currentActivity when the class is
 * first initialized, so the first call must come after Unity has set that activity.
 */
package com.mellelia.jackpot.asset;

import com.unity3d.player.UnityPlayer;

public class UnityBridge {

	/**
	 * Fetched once, so a later change of the current activity does not reach it.
	 */
	private static final DownloadServiceBridge sBridge = DownloadServiceBridge.getInstance(UnityPlayer.currentActivity);

	public static void initialize(DownloadListener listener, int downloadTimeout, int downloadWorkerCount, int downloadRetryCount,
			int fileSystemFlushIntervalSeconds, String fileSystemId, boolean enableFileSystem) {
		sBridge.initialize(listener, downloadTimeout, downloadWorkerCount, downloadRetryCount,
				            fileSystemFlushIntervalSeconds, fileSystemId, enableFileSystem);
	}

	/**
	 * Returns whatever the bridge returns for this request.
	 */
	public static boolean requestDownload(String url, String fileId, String filePath, int priority,
			String tag, int version) {
		return sBridge.requestDownload(url, fileId, filePath, priority, tag, version);
	}

	public static void cancelDownload(String fileId) {
		sBridge.cancelDownload(fileId);
	}

	public static void onApplicationPause(boolean pauseStatus) {
		sBridge.onApplicationPause(pauseStatus);
	}
	
	public static void setDownloadTimeout(int downloadTimeout) {
		sBridge.setDownloadTimeout(downloadTimeout);
	}

	public static void setDownloadWorkerCount(int downloadWorkerCount) {
		sBridge.setDownloadWorkerCount(downloadWorkerCount);
	}

	public static void setDownloadRetryCount(int downloadRetryCount) {
		sBridge.setDownloadRetryCount(downloadRetryCount);
	}

	public static void setFileSystemFlushIntervalSecond(int fileSystemFlushIntervalSecond) {
		sBridge.setFileSystemFlushIntervalSeconds(fileSystemFlushIntervalSecond);
	}
	
	public static void SetDownloadDataOffset(int downloadDataOffset) {
		sBridge.SetDownloadDataOffset(downloadDataOffset);
	}
}
