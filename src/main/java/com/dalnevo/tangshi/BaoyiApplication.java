/*
 * Application object that runs first in the process. It keeps itself in a static field and creates
 * one download provider; getInstance returns null until onCreate has run.
 */
package com.dalnevo.tangshi;

import com.baoyi.download.DownloadProvider;
import com.baoyi.download.DownloadProviderImpl;
import com.webimageloader.ext.ImageLoaderApplication;

public class BaoyiApplication extends ImageLoaderApplication {

	public static String TAG = "baoyi";
	
	DownloadProvider downloadProvider;
	
	private static BaoyiApplication instance;

	public static BaoyiApplication getInstance() {
		return instance;
	}

	public DownloadProvider getProvider() {
		return downloadProvider;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		downloadProvider = new DownloadProviderImpl();
	}

}
