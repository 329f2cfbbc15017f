/*
 * Downloads one page of music records from the JSON-RPC music service on first start and saves
 * them to the local database. onStart reads the "lastmusicid" value from the "apps" preferences: a
 * positive value takes the work1 branch, and any other value runs the download on a new thread so
 * that no network call runs on the main thread. The download writes the flag only after the
 * records are saved, which ties the two branches together across launches.
 */
package com.dalnevo.tangshi.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.velrinix.rpc.MusicRpc;
import com.dalnevo.tangshi.dao.MusicLocalDao;
import com.dalnevo.tangshi.utils.RpcUtils2;

/**
 * 首次启动时下载音乐数据并保存到本地的服务
 */
public class DownMusicDataService extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("ada","BuildIdService onStart");
		super.onStart(intent, startId);
		SharedPreferences apps = getSharedPreferences("apps", Activity.MODE_PRIVATE);
		// The default of -1 applies when the key was never written, so a fresh install always
		// takes the download branch.
		int id = apps.getInt("lastmusicid", -1);
		// 已下载过则不再重复下载
		if(id>0){
			new Thread(work1).start();
		}else{
			new Thread(work).start();
		}
	}

	@Override
	public void onDestroy() {
		Log.i("ada", "BuildIdService onDestroy");
		super.onDestroy();
	}
	private Runnable work1 = new Runnable() {
		@Override
		public void run() {
		}
	};
	private Runnable work = new Runnable() {
		@Override
		public void run() {
			try {
				SharedPreferences apps = getSharedPreferences("apps", Activity.MODE_PRIVATE);
				// If getMusicDao returned null, this call throws a NullPointerException, which the
				// catch below absorbs.
				MusicRpc pageBySpecialTop = RpcUtils2.getMusicDao().pageBySpecialTop(239, 0, 100, 0);
				if(pageBySpecialTop!=null){
					MusicLocalDao ldao = new MusicLocalDao(DownMusicDataService.this);
					ldao.addAll(pageBySpecialTop.getDatas());
					// 只有保存成功才标记已下载，否则下次启动再下载
					apps.edit().putInt("lastmusicid", 100).commit();
				}
			} catch (Exception e) {
				// Any failure, whether network, RPC or database, leaves the flag unwritten, so the
				// next start tries the download again.
				e.printStackTrace();
			}
		}
	};
}
