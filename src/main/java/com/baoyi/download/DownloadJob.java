/*
 * Mutable holder for one download's source url and target file parts. The provider joins path and
 * name directly, so path must end with a separator.
 */
package com.baoyi.download;

/**
 * One file to download: url into path + name + "." + extension.
 */
public class DownloadJob {
	private String name;
	private String path;
	private String url;
	private String extension;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}
