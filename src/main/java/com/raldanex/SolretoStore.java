/*
 * Static file helpers for the stores. They read and write whole files and report failure as null
 * or false instead of throwing, check and create directories, and pick unique temp file names in
 * the cache directory.
 */
package com.raldanex;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the app's own storage.
 */
public class SolretoStore {

	/**
	 * Raised on each try and never reset, so two names made within the same millisecond still
	 * differ.
	 */
	private static int tempCount = 0;

	public static boolean existDir(String path) {
		return new File(path).isDirectory();
	}

	public static void ensureDir(String path) {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static synchronized String getTempFile() {
		File dir = SolretoApp.getInstance().getCacheDir();
		File file;
		// Loops until no file has the name; the name is reserved only by being returned, and the
		// file itself is not created.
		do {
			tempCount++;
			file = new File(dir, "download_" + System.currentTimeMillis() + "_" + tempCount
					+ ".tmp");
		} while (file.exists());
		return file.getPath();
	}

	/**
	 * The file's bytes, or null when it can't be read.
	 */
	static byte[] readFile(File file) {
		// Missing paths and directories give null, as do read errors.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Null data writes nothing.
	 */
	static boolean writeFile(File file, byte[] data) {
		if (data == null) {
			return false;
		}
		// Creates missing parent folders first, so saving a thumb works before the magazines
		// folder exists.
		ensureDir(file.getParent());
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
