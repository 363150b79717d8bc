/*
 * Downloads one file for a RequestData on a background thread with OkHttp and reports its state
 * through a DownloadBroadcastSender. onPreExecute marks the request started and sends it.
 * doInBackground asks for the file from the configured byte offset and retries up to the
 * configured count, while saveResource writes the body to disk and sends throttled progress.
 * onPostExecute or onCancelled sends the final state, then finish drops the sender and calls the
 * subclass's postFinish. Every step changes the same RequestData object, and one OkHttpClient in a
 * static field serves all tasks.
 */
package com.mellelia.jackpot.asset;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

abstract class DownloadTask extends AsyncTask<Void, Long, RequestData> {
	private DownloadBroadcastSender mSender;

	private RequestData mRequestData = null;
	private static OkHttpClient sHttpClient = null;
	
	/**
	 * Minimum gap between progress sends, so a fast download sends at most about 15 per second
	 * (1000 / 66).
	 */
	private final long PROGRESS_INTERVAL_TIME_MILLIS = 66L;

	public DownloadTask(RequestData data, DownloadBroadcastSender sender) {
		mRequestData = data;
		mSender = sender;
	}

	public RequestData getRequestData() {
		return mRequestData;
	}

	/**
	 * Every lifecycle step dereferences both fields, so this is only for a task that has ended or
	 * will not run.
	 */
	public void clear() {
		mSender = null;
		mRequestData = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mRequestData.setStatus(RequestData.REQUEST_STATUS_STARTED);
		mSender.send(mRequestData);
	}

	@Override
	protected RequestData doInBackground(Void... params) {

		try {
			// With a max retry count of 2 the loop makes at most three tries: tryCount 0, 1 and 2.
			int maxRetryCount = DownloadConfig.getInstance().getMaxRetryCount();
			for (int tryCount = 0; tryCount <= maxRetryCount; tryCount++) {
				// Read again on each try, so an offset of 1000 gives "bytes=1000-", and an offset
				// of 0 asks for the whole file.
				String range = String.format("bytes=%d-", DownloadConfig.getInstance().getDownloadDataOffset());

				// Rebuilt on each try so the currently configured timeout applies.
				OkHttpClient client = this.getHttpClient();
				
				try {					
					Request request = new Request.Builder()
							.url(mRequestData.getUrl())
							.header("Range", range)
							.get()
							.build();
					
					Response response = client.newCall(request).execute();
					
					// execute blocks until the headers arrive, so a cancel made meanwhile is
					// caught here and the body is never read.
					if (isCancelled()) {
						response.close();
						mRequestData.setResultKind(DownloadResultKind.Canceled);
						return mRequestData;
					}
					
					// Recorded before the checks below, so error results also carry the HTTP
					// status.
					mRequestData.setResponseCode(response.code());
					
					if (response.body() == null) {
						mRequestData.setResultKind(DownloadResultKind.NetworkError);
					} else if(!response.isSuccessful()) {
						response.close();
						mRequestData.setResultKind(DownloadResultKind.ErrorResponse);
					} else{
						mRequestData = saveResource(response);
					}
					
				} catch (java.net.SocketTimeoutException ex) {
					mRequestData.setMessage(ex.toString());
					mRequestData.setResultKind(DownloadResultKind.Timeout);
				} catch (java.net.UnknownHostException ex) {
					mRequestData.setMessage(ex.toString());
					mRequestData.setResultKind(DownloadResultKind.NetworkError);
				} catch (IOException ex) {
					mRequestData.setMessage(ex.toString());
					if (ex.getMessage() != null && ex.getMessage().matches(".*No space left on device.*")) {
						mRequestData.setResultKind(DownloadResultKind.DiskFull);						
					} else {						
						mRequestData.setResultKind(DownloadResultKind.IOError);
					}
				} catch (Exception ex) {
					mRequestData.setMessage(ex.toString());
					mRequestData.setResultKind(DownloadResultKind.UnknownError);
				}
				// Only saveResource marks the request finished, so each failure above leads to
				// another try until the count runs out.
				if (mRequestData.isFinished() || (tryCount >= maxRetryCount)) {
					break;
				}
			}
		
		} finally {			
			// Marks the request finished with whatever result kind the last try left, so the state
			// sent afterwards is a finished one.
			mRequestData.finish();
		}
		return mRequestData;
	}


	private RequestData saveResource(Response response) throws IOException {
		InputStream is = null;
		OutputStream os = null;

		File targetFile = new File(mRequestData.getFilePath());
		File parentDir = new File(targetFile.getParent());

		// If mkdirs fails, opening the file below throws an IOException, which doInBackground
		// reports.
		if (!parentDir.isDirectory()) {
			parentDir.mkdirs();
		}

		try {
			mRequestData.setStatus(RequestData.REQUEST_STATUS_DOWNLOADING);
			mRequestData.setTotalSize(0);
			// Header names are matched in any case. If it is missing, the total stays 0.
			for (int i = 0; i < response.headers().size(); i++) {
				if ("Content-Length".equalsIgnoreCase(response.headers().name(i))) {
					// With a 206 this is the size of the part, not of the whole file. A value that
					// is not a number, or exceeds the int range, throws NumberFormatException,
					// which doInBackground reports as UnknownError.
					mRequestData.setTotalSize(Integer.parseInt(response.headers().value(i)));
					break;
				}
			}

			boolean append = false;
			int offset = DownloadConfig.getInstance().getDownloadDataOffset();
			// A positive offset appends to the existing file when the server answers the Range
			// request with a part (206). An offset of 0, or a whole file in answer, overwrites it.
			if (offset > 0 && response.code() == HttpURLConnection.HTTP_PARTIAL) {
				append = true;
			}
			
			is = new BufferedInputStream(response.body().byteStream());
			FileOutputStream fileStream = new FileOutputStream(targetFile, append);
			os = new BufferedOutputStream(fileStream);
			if (append) {
				// The part starts at the offset, so what an earlier try appended after it goes.
				fileStream.getChannel().truncate(offset);
			}

			long beforeProgressTimeMillis = System.currentTimeMillis();
			// Counts only this response's bytes, not the offset, so progress and final size are
			// relative to the offset when appending.
			int currentBytes = 0;
			int beforeProgressBytes = 0;
			byte[] buf = new byte[4096];

			while (true) {
				int b = is.read(buf);
				if (b == -1) {
					break;
				}

				// Checked after each read, so a cancel stops writing within one 4096-byte chunk.
				if (isCancelled()) {
					mRequestData.finish(DownloadResultKind.Canceled);
					return mRequestData;
				}

				os.write(buf, 0, b);
				currentBytes += b; 
				mRequestData.setDownloadedBytes(currentBytes);
				long currentTimeMillis = System.currentTimeMillis();

				// A read 70 ms after the last send triggers a send; one at 50 ms waits for a later
				// chunk.
				if (currentBytes > 0 && currentTimeMillis - beforeProgressTimeMillis > PROGRESS_INTERVAL_TIME_MILLIS) {
					mSender.send(mRequestData);
					beforeProgressBytes = currentBytes;
					beforeProgressTimeMillis = currentTimeMillis;
				}
			}
			
			os.flush();

			// Sends the bytes the throttle held back, so listeners see the full count before the
			// final result.
			if (currentBytes != beforeProgressBytes) {
				mSender.send(mRequestData);
			}

			mRequestData.finish(DownloadResultKind.Succeeded);
			mRequestData.setSize(currentBytes);
			mRequestData.setMessage(null);
			
			// The file system only records the id, tag and version after the whole body has been
			// written.
			if (DownloadConfig.getInstance().getEnableFileSystem()) {
				DownloadConfig.getInstance().getFileSystem().modify(
						mRequestData.getFileId(),
						mRequestData.getTag(),
						mRequestData.getVersion());
			}
		} finally {
			// Closing the buffered streams also closes the response body stream and the
			// FileOutputStream.
			if (is != null) {
				is.close();
			}

			if (os != null) {
				os.close();
			}
		}
		return mRequestData;
	}

	@Override
	protected void onCancelled(RequestData requestData) {
		super.onCancelled(requestData);

		// AsyncTask calls this instead of onPostExecute once the task was cancelled, so the result
		// is Canceled even if the download had already completed.
		mRequestData.finish(DownloadResultKind.Canceled);
		mSender.send(mRequestData);

		finish();
	}

	@Override
	protected void onPostExecute(RequestData data) {
		super.onPostExecute(data);

		mSender.send(data);

		finish();
	}

	/**
	 * Each call derives a new client from the last one, with the timeout in seconds applied to
	 * connect, read and write; clients built by newBuilder share the connection pool and
	 * dispatcher.
	 */
	private OkHttpClient getHttpClient() {
		if (sHttpClient == null) {
			sHttpClient = new OkHttpClient();
		}
		
		int timeout = DownloadConfig.getInstance().getRequestTimeout();
		
		sHttpClient = sHttpClient.newBuilder().connectTimeout(timeout, TimeUnit.SECONDS)
				                .readTimeout(timeout, TimeUnit.SECONDS)
				                .writeTimeout(timeout, TimeUnit.SECONDS).build();

		return sHttpClient;
	}

	/**
	 * mRequestData is kept, so postFinish can still read it through getRequestData.
	 */
	protected void finish() {
		mSender = null;

		postFinish();
	}

	/**
	 * The dispatcher's version frees this task's slot and starts the next waiting request.
	 */
	protected abstract void postFinish();
}
