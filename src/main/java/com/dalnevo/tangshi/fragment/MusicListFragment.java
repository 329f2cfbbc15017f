/*
 * Shows one page of the music list in a pull-to-refresh grid. The page number comes from the index
 * argument. Each onResume empties the adapter and runs LoadingDataTask, which copies that page's
 * nine entries from the list held by MusicListActivity off the UI thread, then adds them to the
 * adapter on the UI thread. The loading widget is the grid's empty view and shows while the
 * adapter holds no items.
 */
package com.dalnevo.tangshi.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velrinix.entity.Music;
import com.velrinix.rpc.MusicRpc;
import com.dalnevo.tangshi.MusicListActivity;
import com.dalnevo.tangshi.R;
import com.dalnevo.tangshi.adapter.MusicListAdapter;
import com.dalnevo.tangshi.widget.WidgetLoadling;

import java.util.ArrayList;
import java.util.List;

public class MusicListFragment extends Fragment {

	private PullToRefreshGridView mPullRefreshGridView;

	private GridView gridView;

	MusicListAdapter adapter = null;

	int index;
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments must contain index; it selects the page.
		index = getArguments().getInt("index");
		mPullRefreshGridView = (PullToRefreshGridView) getView().findViewById(R.id.pull_refresh_grid);
		 gridView = mPullRefreshGridView.getRefreshableView();
		WidgetLoadling loading = new WidgetLoadling(getActivity());
		mPullRefreshGridView.setEmptyView(loading);
		adapter = new MusicListAdapter(getActivity());
		adapter.setPage(index);
		gridView.setAdapter(adapter);
		// The adapter also serves as the grid's item click listener.
		gridView.setOnItemClickListener(adapter);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Clearing first keeps each resume from duplicating entries.
		adapter.clear();
		adapter.notifyDataSetChanged();
		new LoadingDataTask().execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_music_list, container,
				false);
		return root;
	}
	
	private class LoadingDataTask extends AsyncTask<String, Void, MusicRpc> {

		@Override
		protected MusicRpc doInBackground(String... params) {
			MusicRpc temp = new MusicRpc();
			List<Music> datas = new ArrayList<Music>();
			List<Music> ms=MusicListActivity.music;
			// Page index 2 starts at 18; j runs from 0 to 8, so items 18 to 26 are copied, fewer
			// on the last page and none past the end.
			int star=index*9;
			int max=ms.size();
			for (int i = star, j = 0; i < max && j <= 8; i++, j++) {
				datas.add(ms.get(i));
			}
			temp.setDatas(datas);
			return temp;
		}

		@Override
		protected void onPostExecute(MusicRpc result) {
			if (result != null) {
				List<Music> music = result.getDatas();
				for (Music item : music) {
					adapter.add(item);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	

}
