/*
 * A list row that holds a File and shows a shortened form of its name in a TextView inflated from
 * widget_file.
 */
package com.dalnevo.tangshi.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevo.tangshi.R;

import java.io.File;

public class FileItem extends LinearLayout{
	private File file;
	TextView fileData;
	public FileItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.widget_file, this);
		fileData = (TextView) findViewById(R.id.fileData);
	}
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
		fileData.setText(getFileNeedName(file));
	}
	// 去掉文件名前12个字符和扩展名
	private String getFileNeedName(File file){
		// For example, "abcdefghijklsong.mp3" becomes "song". The name must be longer than 12
		// characters and have a dot at index 12 or later, or substring throws
		// StringIndexOutOfBoundsException.
		return file.getName().substring(12, file.getName().lastIndexOf("."));
	}
}
