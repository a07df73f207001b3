/*
 * JUnit base for Robolectric app tests: each test starts a ContentServer on the stubs data folder,
 * routes HTTP to it by proxy properties and calls PublicationStore.removeAll, while waitFor and
 * settle let tests block until background downloads and main looper work are done.
 */
package com.raldanex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import newsstand.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the content server stand-in for each test and points the JVM's proxy setting at it, so
 * the fixed hosts the app names reach it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ContentServer server;

	@Before
	public void startServer() throws Exception {
		server = new ContentServer(new File("stubs/data"));
		int port = server.start();
		// The JVM's HttpURLConnection honours these properties, so requests for any http host go
		// to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		PublicationStore.removeAll();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds, as the app's download threads post their
	 * UI work there.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 20 s, idling the main looper first so posted UI work has run
		// before each check.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	/** Waits until the app's download threads have ended and the main looper is idle. */
	public static void settle() throws Exception {
		waitFor("the download threads", new Callable<Boolean>() {
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					// Threads created without a name are called Thread-N, as Downloader's are; any
					// such live thread keeps the wait going.
					if (t.getName().startsWith("Thread-")) {
						return false;
					}
				}
				return shadowOf(Looper.getMainLooper()).isIdle();
			}
		});
	}
}
