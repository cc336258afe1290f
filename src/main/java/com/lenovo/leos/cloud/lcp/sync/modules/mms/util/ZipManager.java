package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs the part files of a message into one zip for upload or the SD card, and unpacks them
 * again on restore.
 */
public class ZipManager {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Zips src (a file, or a folder with everything below it, named relative to the folder) into
	 * the file dest.
	 */
	public void createZip(String src, String dest) throws IOException {
		File source = new File(src);
		if (!source.exists()) {
			throw new FileNotFoundException(src);
		}
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
		try {
			if (source.isDirectory()) {
				addDirectory(zos, source, "");
			} else {
				addFile(zos, source, source.getName());
			}
		} finally {
			zos.close();
		}
	}

	private void addDirectory(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				addDirectory(zos, child, prefix + child.getName() + "/");
			} else {
				addFile(zos, child, prefix + child.getName());
			}
		}
	}

	private void addFile(ZipOutputStream zos, File file, String name) throws IOException {
		zos.putNextEntry(new ZipEntry(name));
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			copy(in, zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}

	/**
	 * Unpacks the zip file src into the folder dest, creating it. Entries that would land outside
	 * dest are refused.
	 */
	public void releaseZipToFile(String src, String dest) throws IOException {
		File destDir = new File(dest);
		if (!destDir.exists() && !destDir.mkdirs()) {
			throw new IOException("cannot create " + dest);
		}
		String destPath = destDir.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(src)));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				if (!target.getCanonicalPath().startsWith(destPath)) {
					throw new IOException("zip entry outside target: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					copy(zis, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
