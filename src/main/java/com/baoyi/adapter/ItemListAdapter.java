/*
 * Base for list adapters backed by an in-memory list. getView builds a new row through creatView
 * when no recycled row is given, otherwise it refills the recycled row through update, and then it
 * calls updateView on the result. Subclasses fill the protected items list. Because add and clear
 * do not notify observers, callers must call notifyDataSetChanged before the list redraws.
 */
package com.baoyi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter whose rows are built by creatView and refilled by update when recycled.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected final ArrayList<T> items = new ArrayList<T>();

	public ItemListAdapter(Context _cnt) {
		context = _cnt;
	}

	public void add(T item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so a row's id changes when items are inserted or removed
		// before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView == null ? creatView(position, getItem(position))
				: update(position, convertView, getItem(position));
		updateView(position, view);
		return view;
	}

	protected abstract View creatView(int position, T item);

	protected abstract View update(int position, View view, T item);

	protected abstract void updateView(int position, View view);
}
