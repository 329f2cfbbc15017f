/*
 * Adapts File items to FileItem rows: creatView builds a fresh FileItem for an item, and update
 * rebinds an existing view to a new file.
 */
package com.dalnevo.tangshi.adapter;

import android.content.Context;
import android.view.View;

import com.baoyi.adapter.ItemListAdapter;
import com.dalnevo.tangshi.widget.FileItem;

import java.io.File;

public class FileAdapter extends ItemListAdapter<File>{

	public FileAdapter(Context _cnt) {
		super(_cnt);
	}

	@Override
	protected void updateView(int position, View view) {
		
	}

	@Override
	protected View update(int position, View view, File item) {
		// The recycled view must be a FileItem, as creatView produces; any other view type throws
		// ClassCastException here.
		FileItem fi = (FileItem) view;
		fi.setFile(item);
		return fi;
	}

	@Override
	protected View creatView(int position, File item) {
		FileItem fi = new FileItem(context);
		fi.setFile(item);
		return fi;
	}

}
