/*
 * Callbacks for Downloader; only onSuccess must be implemented, the rest default to doing nothing.
 */
package com.solreto.net;

public interface IDownloadListener {

	default void onStart() {
	}

	void onSuccess(byte[] data);

	default void onProgress(long current, long total) {
	}

	default void onFailure(int status) {
	}

	default void onFinish() {
	}
}
