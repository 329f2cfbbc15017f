/*
 * Turns uploaded files into the same cell layout as ShowAdapter1, showing each file's picture and
 * name through ShowAdapter1.cell.
 */
package com.baoyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dalnevo.tangshi.R;
import com.velrinix.entity.Files;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads shown as picture and name.
 */
public class ShowAdapter2 extends ItemListAdapter<Files> {

	public ShowAdapter2(Context context, List<Files> all) {
		super(context);
		items.addAll(all);
	}

	/**
	 * Returns the live backing list, not a copy, so changes made to it appear after
	 * notifyDataSetChanged.
	 */
	public ArrayList<Files> getdata() {
		return items;
	}

	@Override
	protected View creatView(int position, Files item) {
		return update(position, LayoutInflater.from(context).inflate(R.layout.widget_music_item, null), item);
	}

	@Override
	protected View update(int position, View view, Files item) {
		return ShowAdapter1.cell(context, view, item.getPicurl(), item.getName());
	}

	@Override
	protected void updateView(int position, View view) {
	}
}
