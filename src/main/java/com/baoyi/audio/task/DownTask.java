package com.baoyi.audio.task;

import android.os.AsyncTask;

import com.dalnevo.tangshi.utils.RpcUtils2;

/**
 * Tells the music server that the poem with the given id is being saved offline.
 */
public class DownTask extends AsyncTask<Integer, Void, Void> {

	@Override
	protected Void doInBackground(Integer... params) {
		try {
			RpcUtils2.getMusicDao().down(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
