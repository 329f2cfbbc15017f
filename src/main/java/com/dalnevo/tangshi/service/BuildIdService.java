/*
 * When started, asks the member service for an id tied to this device's ANDROID_ID, unless the
 * "apps" preferences already hold "userid". The request runs on its own thread, and only a
 * positive id is saved.
 */
package com.dalnevo.tangshi.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.provider.Settings;

import com.dalnevo.tangshi.utils.RpcUtils2;
import com.velrinix.rpc.MemberRpcSerializable;

/**
 * 没有会员id时，向服务器为本机申请一个新的会员id，保存为 "userid"
 */
public class BuildIdService extends Service {
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		SharedPreferences apps = getSharedPreferences("apps", Activity.MODE_PRIVATE);
		// Once an id is stored, later starts make no request.
		if (!apps.contains("userid")) {
			new Thread(work).start();
		}
	}

	private Runnable work = new Runnable() {
		@Override
		public void run() {
			try {
				String deviceid = Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);
				MemberRpcSerializable rpc = RpcUtils2.getMemberDao().buildId(deviceid);
				if (rpc != null && rpc.getMemberid() > 0) {
					SharedPreferences apps = getSharedPreferences("apps", Activity.MODE_PRIVATE);
					// commit writes synchronously on this worker thread. A null reply, or an id of
					// zero or less, stores nothing, so the next start asks again.
					apps.edit().putInt("userid", rpc.getMemberid()).commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
