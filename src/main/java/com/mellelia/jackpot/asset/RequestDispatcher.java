package com.mellelia.jackpot.asset;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Runs at most the configured number of downloads at once and queues the rest by priority. The
 * subclass is told when nothing is running or waiting.
 */
public abstract class RequestDispatcher {
	
	private DownloadBroadcastSender mSender;
	
	/** Running tasks by FileID. */
	private Map<String, DownloadTask> mRunningTaskList = new ConcurrentHashMap<String, DownloadTask>();
	/** Queue of standby tasks. */
	private PriorityBlockingQueue<RequestData> mWaitingList = new PriorityBlockingQueue<RequestData>(30,
			new Comparator<RequestData>() {
				@Override
				public int compare(RequestData lhs, RequestData rhs) {
					// Higher priority goes first: of priorities 5 and 1, 5 is taken first. The
					// order among equal priorities is not defined.
					return rhs.getPriority() - lhs.getPriority();
				}
			});
	/** FileIDs canceled before their request started. */
	private Set<String> mCancelSet = Collections.synchronizedSet(new HashSet<String>());

	public RequestDispatcher(DownloadBroadcastSender sender) {		
		this.setSender(sender);		
	}

	public DownloadBroadcastSender getSender() {
		return mSender;
	}

	public void setSender(DownloadBroadcastSender sender) {
		this.mSender = sender;
	}

	public void add(RequestData data) {
		// Locks on the map so that the size check and the put cannot interleave with finish().
		synchronized (mRunningTaskList) {
			
			// Add to mRunningTaskList if it didn't reach the limit.
			if (mRunningTaskList.size() < DownloadConfig.getInstance().getMaxRequestCount()) {
				mRunningTaskList.put(data.getFileId(), execute(data, mSender));
			} else {
				mWaitingList.add(data);
			}
		}
	}
	
	private DownloadTask execute(RequestData data, DownloadBroadcastSender sender) {
		DownloadTask task = new DownloadTask(data, sender) {
            @Override
            protected void postFinish() {
            	// Runs on the main thread once the task's result or cancel has been sent.
            	RequestDispatcher.this.finish(this);
            }
        };
        
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        return task;
	}
	
	private void finish(DownloadTask task) {
		RequestData data = task.getRequestData();

		synchronized (mRunningTaskList) {
			// Frees the slot first, so nextRequest can fill it. A cancelled task's slot may hold a
			// new request for the same FileID by now, which stays.
			if (mRunningTaskList.get(data.getFileId()) == task) {
				mRunningTaskList.remove(data.getFileId());
			}
			
			// Start the request which is in waiting list. 
			this.nextRequest();
		}
		
		// If all completed, call overrided method.
		if (isAllCompleted()) {
			this.postAllCompleted();
		}
	}

	/**
	 * Cancel running task(or push to canceling list) by FileID.
	 * @param fileId FileID
	 */
	public synchronized void cancel(String fileId) {
		DownloadTask task = mRunningTaskList.get(fileId);
		if (task == null) {
			// No running task found; skip it when it leaves the waiting list.
			if (!mCancelSet.contains(fileId)) {
				mCancelSet.add(fileId);
			}
		} else {
			// The task's onCancelled still runs later and calls finish, which starts the next
			// waiting request.
			task.cancel(true);
			mRunningTaskList.remove(fileId);
		}
	}
	
	/**
	 * Start the request which is in waiting list. 
	 */
	private synchronized void nextRequest() {
		int requestCount = DownloadConfig.getInstance().getMaxRequestCount();
		if ((mRunningTaskList.size() < requestCount) && !mWaitingList.isEmpty()) {
			// poll takes the highest priority first; the queue's iterator has no order.
			for (RequestData data = mWaitingList.poll(); data != null; data = mWaitingList.poll()) {
				String fileId = data.getFileId();
				// A FileID canceled while waiting is dropped here, and its mark is cleared so a
				// later request with that id can run.
				if(mCancelSet.contains(fileId)){
					mCancelSet.remove(fileId);
				} else {
					mRunningTaskList.put(data.getFileId(), execute(data, mSender));
				}
				// Stops taking from the queue once the limit is reached again.
				if (!(mRunningTaskList.size() < requestCount)) {
					break;
				}
			}
		}
	}

	/**
	 * Clear all of request list and stop and clear all of running tasks.
	 */
	public void cancelAll() {
		synchronized(this) {
			// Cleared first, so tasks that finish during this loop find nothing to start.
			mWaitingList.clear();
			for (Iterator<String> ite = mRunningTaskList.keySet().iterator(); ite.hasNext(); ) {
				// Cancel, then remove running task.
				String fileId = ite.next();
				cancel(fileId);
				ite.remove();
			}
		}
	}
	
	/**
	 * Check if mRunningTaskList and mWaitingList are emptied.
	 * @return true if no task is running or waiting
	 */
	public synchronized boolean isAllCompleted() {
		return mRunningTaskList.isEmpty() && mWaitingList.isEmpty();
	}
	
	/**
	 * The method to be called after completed all of request.
	 */
	protected abstract void postAllCompleted();
}
