/*
 * Adapts Music items to MusicItem rows and, as the list's click listener, opens MusicPlayActivity
 * for the tapped song. The row views are created and rebound the same way as file rows. The page
 * index set from outside turns a row position on the current page into a position in the whole
 * list.
 */
package com.dalnevo.tangshi.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.baoyi.adapter.ItemListAdapter;
import com.velrinix.entity.Music;
import com.dalnevo.tangshi.MusicPlayActivity;
import com.dalnevo.tangshi.widget.MusicItem;

public class MusicListAdapter extends ItemListAdapter<Music> implements AdapterView.OnItemClickListener{
	/**
	 * Stays 0 until setPage is called, so clicks then pass the row position unchanged.
	 */
	private int page;
	public MusicListAdapter(Context _cnt) {
		super(_cnt);
	}
	
	public void setPage(int pageindex) {
		this.page = pageindex;
	}
	@Override
	protected void updateView(int position, View view) {

	}

	@Override
	protected View update(int position, View view, Music item) {
		MusicItem mi = (MusicItem) view;
		mi.setMusic(item);
		return view;
	}

	@Override
	protected View creatView(int position, Music item) {
		MusicItem mi = new MusicItem(context);
		mi.setMusic(item);
		return mi;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks on views that are not MusicItem rows are ignored.
		if (view instanceof MusicItem) {
			MusicItem mitem = (MusicItem) view;
			Intent intent = new Intent(context, MusicPlayActivity.class);
			intent.putExtra("music", mitem.getMusic());
			// Each page counts as nine rows, so row 4 on page 2 gives 2*9+4 = 22.
			intent.putExtra("position",page*9+position);
			context.startActivity(intent);
		}
	}
}
