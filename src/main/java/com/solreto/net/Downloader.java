/*
 * All requests go through open(), which sets timeouts and adds the stored token. get() reads a
 * whole body into memory, getToFile() streams into a file with progress and returns its thread so
 * the caller can interrupt it, and getSync() blocks the caller. The asynchronous calls end with
 * onFinish after one of onSuccess or onFailure, except that a stopped file download skips
 * onFailure.
 */
package com.solreto.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.raldanex.AccountStore;

/**
 * Plain HttpURLConnection requests; each asynchronous call runs on its own thread and calls its
 * listener on that thread.
 */
public class Downloader implements IDownloader {

	private static Downloader instance;

	public static synchronized Downloader getInstance() {
		if (instance == null) {
			instance = new Downloader();
		}
		return instance;
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 15 s to connect and 30 s between reads; a timeout surfaces as an IOException and so as
		// status -1.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (AccountStore.isLoggedIn()) {
			// Every request made while logged in carries the token in X-Token.
			conn.setRequestProperty("X-Token", AccountStore.getToken());
		}
		return conn;
	}

	private static boolean isOk(int status) {
		return status >= 200 && status < 300;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public void get(final String url, final IDownloadListener l) {
		new Thread(new Runnable() {
			public void run() {
				l.onStart();
				// Stays -1 when the connection fails before any response; otherwise it is the HTTP
				// code passed to onFailure.
				int status = -1;
				byte[] data = null;
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					status = conn.getResponseCode();
					if (isOk(status)) {
						InputStream in = conn.getInputStream();
						try {
							data = readAll(in);
						} finally {
							in.close();
						}
					}
				} catch (IOException e) {
					status = -1;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// A 2xx answer with an empty body still gives an empty array, and so onSuccess.
				if (data != null) {
					l.onSuccess(data);
				} else {
					l.onFailure(status);
				}
				l.onFinish();
			}
		}).start();
	}

	public Thread getToFile(final String url, final String file, final IDownloadListener l) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				l.onStart();
				int status = -1;
				boolean done = false;
				boolean stopped = false;
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					status = conn.getResponseCode();
					if (isOk(status)) {
						// getContentLength is -1 when the server sends no length, so onProgress
						// can get a total of -1.
						long total = conn.getContentLength();
						InputStream in = conn.getInputStream();
						OutputStream out = new FileOutputStream(file);
						try {
							byte[] buffer = new byte[8192];
							long current = 0;
							int n;
							while ((n = in.read(buffer)) != -1) {
								// Checked after each read, so an interrupt takes effect within one
								// 8 KB chunk, and that chunk is not written.
								if (Thread.currentThread().isInterrupted()) {
									stopped = true;
									break;
								}
								out.write(buffer, 0, n);
								current += n;
								l.onProgress(current, total);
							}
							done = !stopped;
						} finally {
							out.close();
							in.close();
						}
					}
				} catch (IOException e) {
					status = -1;
					// An IOException raised while the thread is interrupted counts as a stop, not
					// a failure.
					stopped = Thread.currentThread().isInterrupted();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				if (done) {
					// onSuccess gets null here; the data is in the file.
					l.onSuccess(null);
				} else {
					// Any unfinished file, partial or from a non-2xx answer, is deleted; a stop
					// then calls only onFinish.
					new File(file).delete();
					if (!stopped) {
						l.onFailure(status);
					}
				}
				l.onFinish();
			}
		});
		thread.start();
		return thread;
	}

	public DownloadResult getSync(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (isOk(conn.getResponseCode())) {
				InputStream in = conn.getInputStream();
				try {
					return new DownloadResult(DownloadResult.STATUS_SUCCESSFUL, readAll(in));
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Non-2xx answers and IOExceptions both end here, so the caller cannot tell them apart.
		return new DownloadResult(DownloadResult.STATUS_FAILED, null);
	}
}
