/*
 * Holds one download's parameters, progress counters and outcome as plain fields, and is
 * Serializable so it can travel in a broadcast. The status moves from INIT through STARTED and
 * DOWNLOADING to FINISH, and finish sets FINISH together with a result kind.
 */
package com.mellelia.jackpot.asset;

import java.io.Serializable;

/**
 * State of one download. The same object carries the start, each progress step and the final
 * result, and the sender broadcasts a copy of each.
 */
public class RequestData implements Serializable, Cloneable {

	public static final String KEY = "result";
	/**
	 * isFinished compares only against FINISH; the other values just mark the stage reached.
	 */
	public static final int REQUEST_STATUS_INIT = 0;
	public static final int REQUEST_STATUS_STARTED = 1;
	public static final int REQUEST_STATUS_DOWNLOADING = 2;
	public static final int REQUEST_STATUS_FINISH = 3;

	private String mUrl;
	private String mFileId;
	private String mFilePath;
	private int mPriority;
	private String mTag;
	private int mVersion;
	/**
	 * Set on success to the bytes written by that response, while mTotalSize holds its
	 * Content-Length and stays 0 without that header.
	 */
	private int mSize;
	private String mMessage;
	private int mStatus = REQUEST_STATUS_INIT;
	private int mDownloadedBytes;
	private int mResponseCode;
	/**
	 * Null until some step sets a result, in which case isSucceed returns false.
	 */
	public DownloadResultKind mResultKind;
	private int mTotalSize;

	public DownloadResultKind getResultKind() {
		return mResultKind;
	}
	public void setResultKind(DownloadResultKind resultKind) {
		this.mResultKind = resultKind;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
	public String getFileId() {
		return mFileId;
	}
	public void setFileId(String fileId) {
		this.mFileId = fileId;
	}
	public String getFilePath() {
		return mFilePath;
	}
	public void setFilePath(String filePath) {
		this.mFilePath = filePath;
	}
	public int getPriority() {
		return mPriority;
	}
	public void setPriority(int priority) {
		this.mPriority = priority;
	}
	public String getTag() {
		return mTag;
	}
	public void setTag(String tag) {
		this.mTag = tag;
	}
	public int getVersion() {
		return mVersion;
	}
	public void setVersion(int version) {
		this.mVersion = version;
	}
	public int getSize() {
		return mSize;
	}
	public void setSize(int size) {
		this.mSize = size;
	}
	public String getMessage() {
		return mMessage;
	}
	public void setMessage(String message) {
		this.mMessage = message;
	}
	public int getStatus() {
		return mStatus;
	}
	public void setStatus(int status) {
		this.mStatus = status;
	}
	public int getDownloadedBytes() {
		return mDownloadedBytes;
	}
	public void setDownloadedBytes(int downloadedBytes) {
		this.mDownloadedBytes = downloadedBytes;
	}
	public int getResponseCode() {
		return mResponseCode;
	}
	public void setResponseCode(int responseCode) {
		this.mResponseCode = responseCode;
	}
	public boolean isFinished() {
		return mStatus == REQUEST_STATUS_FINISH;
	}
	public boolean isSucceed() {
		return mResultKind == DownloadResultKind.Succeeded;
	}
	/**
	 * Keeps the current result kind, which is still null if no try set one.
	 */
	public void finish() {
		finish(mResultKind);
	}
	public void finish(DownloadResultKind resultKind) {
		mStatus = REQUEST_STATUS_FINISH;
		mResultKind = resultKind;
	}
	public int getTotalSize() {
		return mTotalSize;
	}
	public void setTotalSize(int totalSize) {
		this.mTotalSize = totalSize;
	}
	/**
	 * A copy of the state as it is now, for a broadcast that is delivered later.
	 */
	@Override
	public RequestData clone() {
		// super.clone copies each field value into a new object, so later changes to the task's
		// object do not show in the copy. The catch cannot run, because the class implements
		// Cloneable.
		try {
			return (RequestData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
