/*
 * Started service that begins one mp3 download for each "add_to_download" intent. It builds a
 * DownloadJob from the name and url extras and hands it to the application's download provider on
 * a new thread, which keeps the network and file work off the main thread.
 */
package com.baoyi.audio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baoyi.download.DownloadJob;
import com.dalnevo.tangshi.BaoyiApplication;
import com.dalnevo.tangshi.utils.Constant;

/**
 * "add_to_download" saves the mp3 at "url" as Constant.SAVEDIR + "name" + ".mp3".
 */
public class DownloadService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and any other action are ignored.
		if (intent != null && "add_to_download".equals(intent.getAction())) {
			final DownloadJob job = new DownloadJob();
			job.setName(intent.getStringExtra("name"));
			job.setUrl(intent.getStringExtra("url"));
			job.setPath(Constant.SAVEDIR);
			job.setExtension("mp3");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BaoyiApplication.getInstance().getProvider().download(job);
					} catch (Exception e) {
						// Failures are only printed, and the sender of the intent is not told.
						e.printStackTrace();
					}
				}
			}).start();
		}
		return START_NOT_STICKY;
	}
}
