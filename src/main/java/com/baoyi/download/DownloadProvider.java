package com.baoyi.download;

import java.io.File;
import java.io.IOException;

public interface DownloadProvider {

	/** Downloads the job's url and returns the saved file. */
	File download(DownloadJob job) throws IOException;
}
