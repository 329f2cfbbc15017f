/*
 * Static helpers that show a short toast and report whether external storage is mounted and how
 * much of it is free.
 */
package com.baoyi.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

public class Utils {

	public static void showMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean IsCanUseSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Free space on the external storage, in MB. */
	public static long readSDCardMB() {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The cast to long comes before the multiplication, so the product cannot overflow int;
		// for example, 500000 blocks of 4096 bytes give 1953 MB.
		return (long) sf.getAvailableBlocks() * sf.getBlockSize() / 1024 / 1024;
	}
}
