/*
 * Shows the locally stored music records as pages of nine, one tab per page, under a header image
 * that opens CenterActivity. Each onResume empties the pager and starts LoadingDataTask, which
 * reads every record from MusicLocalDao on a background thread. Its onPostExecute stores the list
 * in the static `music` field and adds one MusicListFragment per page, passing the page index as
 * an argument. MusicPlayActivity later reads that same static list by position.
 */
package com.dalnevo.tangshi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velrinix.entity.Music;
import com.velrinix.rpc.MusicRpc;
import com.dalnevo.tangshi.adapter.MainFragmentPagerAdapter;
import com.dalnevo.tangshi.base.BaseFragmentActivity;
import com.dalnevo.tangshi.dao.MusicLocalDao;
import com.dalnevo.tangshi.fragment.MusicListFragment;
import com.dalnevo.tangshi.utils.Constant;
import com.dalnevo.tangshi.widget.TabPageIndicator;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;
import com.webimageloader.ext.ImageLoaderApplication;

import java.util.List;

public class MusicListActivity extends BaseFragmentActivity {
	/**
	 * Static so MusicPlayActivity can pick a record by index. Each successful load replaces it,
	 * and it is null until the first load finishes.
	 */
	public static List<Music> music;

	public MainFragmentPagerAdapter adapter;
	ViewPager viewPager;
	private ImageView show_head_img;
	TabPageIndicator tabPageIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_list);
		adapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		show_head_img = (ImageView) findViewById(R.id.show_head_img);
		tabPageIndicator = (TabPageIndicator) findViewById(R.id.tabPageIndicator);
		viewPager.setAdapter(adapter);
		tabPageIndicator.setViewPager(viewPager);

		ImageLoader imageLoader = ImageLoaderApplication.getLoader(this);
		ImageHelper helper = new ImageHelper(this, imageLoader)
				.setFadeIn(true).setLoadingResource(R.drawable.shi_default)
				.setErrorResource(R.drawable.shi_default);
		helper.load(show_head_img, Constant.picurl + getminipicture());

		show_head_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MusicListActivity.this, CenterActivity.class);
				startActivity(intent);

				// Finishing removes this screen from the back stack, so pressing back from
				// CenterActivity does not return here.
				MusicListActivity.this.finish();

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the pages at once so old pages do not stay visible while the reload runs.
		// notifyDataSetChanged is needed for the pager to drop them.
		adapter.clear();
		adapter.notifyDataSetChanged();
		new LoadingDataTask().execute();

	}

	/**
	 * Returns a new MusicRpc holding all local records. If the DAO throws, setDatas is skipped and
	 * the error is not reported.
	 */
	private MusicRpc down() {
		MusicRpc temp = new MusicRpc();

		try {
			MusicLocalDao dao = new MusicLocalDao(this);
			List<Music> datas = dao.all();
			temp.setDatas(datas);

		} catch (Exception e) {
		}

		return temp;

	}

	private class LoadingDataTask extends AsyncTask<String, Void, MusicRpc> {

		@Override
		protected MusicRpc doInBackground(String... params) {
			return down();

		}

		@Override
		protected void onPostExecute(MusicRpc result) {
			if (result != null) {
				music = result.getDatas();
				if (music != null && music.size() > 0) {
					int size = music.size();
					// Ceiling division by nine. For example, 20 records give 20/9 = 2 with
					// remainder 2, so there are 3 pages holding 9, 9 and 2.
					int maxpage = size / 9;
					if (size % 9 != 0) {
						maxpage++;
					}

					// A task that ends after another one replaces its pages instead of adding to them.
					adapter.clear();
					for (int i = 0; i < maxpage; i++) {
						MusicListFragment f = new MusicListFragment();
						Bundle bundle = new Bundle();
						// The fragment receives only its zero-based page index. The tab title is
						// one-based, so page 0 shows as "1".
						bundle.putInt("index", i);
						f.setArguments(bundle);
						adapter.add("" + (i + 1), f);
					}
					adapter.notifyDataSetChanged();
					// Binds the indicator again after the adapter changes, so the tabs match the
					// new page count.
					tabPageIndicator.setViewPager(viewPager);
				} else {
					// A null or empty list leaves the pager empty, as it was cleared in onResume.
					Toast.makeText(MusicListActivity.this, "系统正在加载数据，请稍候再试。",
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(MusicListActivity.this, "获取数据失败",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

}
