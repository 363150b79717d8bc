package com.mellelia.jackpot.asset;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Flushes the configured file system on a fixed period, but only while it is enabled.
 */
public class FileSystemFlushTimerTask extends TimerTask {

	/**
	 * Each task runs on a Timer of its own, whose thread ends when the task is cancelled.
	 */
	private final Timer mTimer = new Timer();

	public static TimerTask startTimer() {
		FileSystemFlushTimerTask timerTask = new FileSystemFlushTimerTask();
		long interval = TimeUnit.SECONDS.toMillis(DownloadConfig.getInstance().getFileSystemFlushIntervalSeconds());
		// The first run comes after one interval, then every interval. For example, 30 seconds
		// gives 30000 ms.
		timerTask.mTimer.schedule(timerTask, interval, interval);
		return timerTask;
	}

	public static void stopTimer(TimerTask timerTask) {
		if (timerTask != null) {
			// Cancels this task and the Timer it was scheduled on.
			timerTask.cancel();
		}
	}

	@Override
	public boolean cancel() {
		mTimer.cancel();
		return super.cancel();
	}

	@Override
	public void run() {
		if (DownloadConfig.getInstance().getEnableFileSystem()) {
			DownloadConfig.getInstance().getFileSystem().flush();
		}
	}
}
