package com.baoyi.download;

import java.io.IOException;

public interface DownloadProvider {

	/** Downloads the job's url into path + name + "." + extension. */
	void download(DownloadJob job) throws IOException;
}
