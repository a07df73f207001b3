package com.solreto.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipHelper {

	private static void ensureDir(String dir) {
		File f = new File(dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
	
	/**
	 * Recursive: children first, since File.delete removes only empty directories.
	 */
	private static void deleteDir(File file) {
	    if (file.isDirectory())
	        for (File child : file.listFiles())
	            deleteDir(child);

	    file.delete();
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	// rejects entries whose path would end up outside the extraction directory
	private static void checkEntryPath(File root, String path) throws IOException {
		String rootPath = root.getCanonicalPath() + File.separator;
		if (!new File(path).getCanonicalPath().startsWith(rootPath)) {
			throw new IOException("Invalid zip entry: " + path);
		}
	}

	/**
	 * estrae il contenuto di un file zip
	 * @param zipFile nome fisico del file zip
	 * @param location nome della directory da usare per estrarre il contenuto del file zip
	 * @return se l'operazione va a buon fine
	 */
	public static boolean unzip(String zipFile, String location) {
		// Entry names are appended directly to location, so it must end with a separator.
		if (!location.endsWith("/")) {
			location += "/";
		}
		boolean result = false;
		File root = null;
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		try {
			FileInputStream fin = new FileInputStream(zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			root = new File(location);
			// Existing contents are wiped so the directory holds only this archive's files.
			if (root.exists()) {
				deleteDir(root);
			}
			root.mkdirs();
			while ((ze = zin.getNextEntry()) != null) {
				// Lets an interrupt surface as InterruptedException, which aborts the extraction
				// through the catch below.
				Thread.sleep(0);
				// Checked before anything is written for the entry.
				checkEntryPath(root, location + ze.getName());
				if (ze.isDirectory()) {
					ensureDir(location + ze.getName());
				} else {
					// An entry may stand in a folder that has no entry of its own.
					ensureDir(new File(location + ze.getName()).getParent());
					fout = new FileOutputStream(location + ze.getName());
					byte[] buf = new byte[4096];
					int len;
					while ((len = zin.read(buf, 0, buf.length)) != -1) {
						Thread.sleep(0);
						fout.write(buf, 0, len);
					}
					fout.close();
					zin.closeEntry();
				}
			}
			zin.close();
			result = true;
		} catch (Exception e) {
			// On any failure, including a rejected entry path, the streams are closed, the partial
			// extraction is removed and false returned.
			close(fout);
			close(zin);
			if (root != null && root.exists()) {
				deleteDir(root);
			}
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * estrae il contenuto di una entry di un file zip
	 * @param zipFile nome fisico del file zip
	 * @param entry nome della entry da estrarre
	 * @return il contenuto estratto, null se la entry non esiste
	 */
	public static byte[] getEntry(String zipFile, String entry) {
		ZipFile zf = null;
		// Stays null when the entry is missing, reading fails or the thread is interrupted.
		byte[] result = null;
		try {
			zf = new ZipFile(zipFile);
			ZipEntry ze = zf.getEntry(entry);
			if (ze != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream zin = zf.getInputStream(ze);
				byte[] buf = new byte[2048];
				int len;
				while ((len = zin.read(buf, 0, buf.length)) != -1) {
					Thread.sleep(0);
					bos.write(buf, 0, len);
				}
				zin.close();
				result = bos.toByteArray();
				bos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
				}
			}
		}
		
		return result;
	}
	
	public static List<String> getAllEntries(String zipFile) {
		// Null only when the file cannot be opened; a later read error returns the names gathered
		// so far.
		List<String> result = null;
		ZipInputStream zin = null;
		try {
			FileInputStream fin = new FileInputStream(zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			result = new ArrayList<String>();
			while ((ze = zin.getNextEntry()) != null) {
				result.add(ze.getName());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(zin);
		}
		
		return result;
	}

}
