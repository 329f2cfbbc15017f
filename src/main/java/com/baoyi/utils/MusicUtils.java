package com.baoyi.utils;

import android.content.Context;

public class MusicUtils {

	/** Formats seconds as m:ss, e.g. 95 gives "1:35". */
	public static String makeTimeString(Context context, long secs) {
		return String.format("%d:%02d", secs / 60, secs % 60);
	}
}
