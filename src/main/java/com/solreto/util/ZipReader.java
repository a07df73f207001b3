/*
 * Reads single entries of one zip file into byte arrays, opening the ZipFile lazily on the first
 * getEntry call and keeping it open for later calls until finish closes it.
 */
package com.solreto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipReader {
	
	private String file;
	private ZipFile zip;
	
	public ZipReader(String file) {
		super();
		this.file = file;
	}
	
	/**
	 * Returns null when the entry is missing, or on an I/O error or interruption, which are only
	 * logged; the archive is left open in every case.
	 */
	public byte[] getEntry(String entry) {
		byte[] result = null;
		try {
			if (zip == null) {
				zip = new ZipFile(file);
			}
			ZipEntry ze = zip.getEntry(entry);
			if (ze != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				InputStream zin = zip.getInputStream(ze);
				byte[] buf = new byte[2048];
				int len;
				while ((len = zin.read(buf, 0, buf.length)) != -1) {
					Thread.sleep(0);
					bos.write(buf, 0, len);
				}
				result = bos.toByteArray();
				zin.close();
				bos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public void finish() {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
			}
		}
	}
	
	
}
