/*
 * Immutable pair of a status and the body bytes, as getSync returns it; a failed result carries
 * null data.
 */
package com.solreto.net;

/**
 * Status values as in android.app.DownloadManager: 8 successful, 16 failed.
 */
public class DownloadResult {

	public static final int STATUS_SUCCESSFUL = 8;
	static final int STATUS_FAILED = 16;

	private int status;
	private byte[] data;

	public DownloadResult(int status, byte[] data) {
		this.status = status;
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	public byte[] getData() {
		return data;
	}
}
