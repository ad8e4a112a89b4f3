/*
 * Extracts every entry of a zip archive into the directory that holds the archive, rebuilding each
 * entry's relative path beneath it.
 */
package com.dorvotra.powerapp.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压缩工具
 */
public class ZipUtils {

	/**
	 * 把压缩包解压到它所在的目录
	 *
	 * @param zipFile 压缩包路径
	 */
	public static void decompress(String zipFile) throws Exception {
		// getAbsoluteFile comes first, so a bare name such as "a.zip" still has a parent (the
		// working directory) instead of null.
		File dir = new File(zipFile).getAbsoluteFile().getParentFile();
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are made here because a file entry can come before, or without,
				// its directory entry.
				out.getParentFile().mkdirs();
				InputStream is = zip.getInputStream(entry);
				FileOutputStream os = new FileOutputStream(out);
				byte[] buff = new byte[4096];
				int nRead;
				while ((nRead = is.read(buff)) > 0) {
					os.write(buff, 0, nRead);
				}
				os.close();
				is.close();
			}
		} finally {
			// The archive is closed even when an entry fails; the exception still reaches the
			// caller.
			zip.close();
		}
	}
}
