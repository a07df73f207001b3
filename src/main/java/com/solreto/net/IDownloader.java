/*
 * The three request styles Downloader implements: callback, to-file and blocking.
 */
package com.solreto.net;

public interface IDownloader {

	void get(String url, IDownloadListener l);

	Thread getToFile(String url, String file, IDownloadListener l);

	DownloadResult getSync(String url);
}
