package com.mellelia.jackpot.asset;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Flushes the configured file system on a fixed period, but only while it is enabled.
 */
public class FileSystemFlushTimerTask extends TimerTask {

	public static TimerTask startTimer() {
		TimerTask timerTask = new FileSystemFlushTimerTask();
		long interval = TimeUnit.SECONDS.toMillis(DownloadConfig.getInstance().getFileSystemFlushIntervalSeconds());
		Timer timer = new Timer();
		// The first run comes after one interval, then every interval. For example, 30 seconds
		// gives 30000 ms.
		timer.schedule(timerTask, interval, interval);
		return timerTask;
	}

	public static void stopTimer(TimerTask timerTask) {
		if (timerTask != null) {
			// Cancels only this task. The Timer it was scheduled on is not cancelled here.
			timerTask.cancel();
		}
	}

	@Override
	public void run() {
		if (DownloadConfig.getInstance().getEnableFileSystem()) {
			DownloadConfig.getInstance().getFileSystem().flush();
		}
	}
}
