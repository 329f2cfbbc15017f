/*
 * Server address prefixes and the external-storage folders for offline poem audio and recordings;
 * SAVEDIR ends with a slash so file names can be appended directly.
 */
package com.dalnevo.tangshi.utils;

import android.os.Environment;

public class Constant {
	// 图片与音频文件服务器，后面接文件路径
	public static final String picurl = "http://upload.example:8999/iting";
	public static final String mp3server = "http://upload.example:8999/iting";
	public static final String aliserver = "/";
	// 离线保存的唐诗音频
	public static final String SAVEDIR = Environment.getExternalStorageDirectory() + "/Tangshi/";
	// 录音文件
	public static final String SAVERECOREDDIR = SAVEDIR + "recored/";
}
