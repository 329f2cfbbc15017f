/*
 * Copies a URL's bytes into a local file in 8 KB chunks.
 */
package com.baoyi.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writes into a .temp file first, so only a finished download gets the final name.
 */
public class DownloadProviderImpl implements DownloadProvider {

	@Override
	public void download(DownloadJob job) throws IOException {
		File file = new File(job.getPath() + job.getName() + "." + job.getExtension());
		// The temp name drops the extension: name "a" with extension "mp3" writes a.temp, which
		// later becomes a.mp3.
		File temp = new File(job.getPath() + job.getName() + ".temp");
		temp.getParentFile().mkdirs();
		InputStream in = new URL(job.getUrl()).openStream();
		OutputStream out = new FileOutputStream(temp);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
		// If the rename fails, the complete data stays in the .temp file and the failure is
		// reported as an IOException.
		if (!temp.renameTo(file)) {
			throw new IOException("cannot rename " + temp);
		}
	}
}
