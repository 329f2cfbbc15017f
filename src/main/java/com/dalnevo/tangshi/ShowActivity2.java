/*
 * Shows one member's profile, with nickname, message and like count, above a pull-to-refresh grid
 * of that member's files loaded from FilesDao nine at a time. The Member comes from the "user"
 * extra. Resuming clears the grid and reloads from page 0, and each pull-up appends the next page.
 * The like box checks the member id against the ZanMark collection. On the first like it locks
 * itself, records the id, and sends the raised count to the server through MemberDao in a
 * background task.
 */
package com.dalnevo.tangshi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyi.adapter.ShowAdapter2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velrinix.dao.FilesDao;
import com.velrinix.dao.MemberDao;
import com.velrinix.entity.Files;
import com.velrinix.entity.Member;
import com.velrinix.rpc.FilesRpc;
import com.dalnevo.tangshi.base.BaseActivity;
import com.dalnevo.tangshi.utils.Constant;
import com.dalnevo.tangshi.utils.RpcUtils2;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;
import com.webimageloader.ext.ImageLoaderApplication;

import java.util.ArrayList;

public class ShowActivity2 extends BaseActivity {
	private ImageView head;
	private PullToRefreshGridView gv;
	private TextView name, info;
	private CheckBox zan;

	private Member m = null;
	private ArrayList<Files> all = null;
	private FilesDao fd;
	private MemberDao md;
	private int page = 0;
	private int userid = 0;
	ShowAdapter2 adapter2 = null;
	/**
	 * Its getAllzan() collection decides below whether the like box is still usable, and a new
	 * like adds the member id to it.
	 */
	ZanMark zm=ZanMark.getZanMark();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show2);
		// Set by ShowActivity when a grid item is tapped.
		m = (Member) getIntent().getSerializableExtra("user");

		head = (ImageView) findViewById(R.id.show4_head_img);
		zan = (CheckBox) findViewById(R.id.zan);
		name = (TextView) findViewById(R.id.show2_name);
		info = (TextView) findViewById(R.id.show2_info);
		gv = (PullToRefreshGridView) findViewById(R.id.show_photo_main_gv);
		gv.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

		fd = RpcUtils2.getFilseDao();
		md=RpcUtils2.getMemberDao();
		all = new ArrayList<Files>();
		adapter2 = new ShowAdapter2(this, all);
		gv.setAdapter(adapter2);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(ShowActivity2.this,
						InfosActivity.class);
				// The position is an index into the adapter's current data, which is sent
				// alongside so InfosActivity can start at the tapped file.
				intent.putExtra("id", position);
				intent.putExtra("all", adapter2.getdata());
				intent.putExtra("m", m);
				startActivity(intent);
			}
		});

		gv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Raised before loading, so the task asks for the next block of nine.
				page++;
				new getDatas().execute();
			}
		});

		ImageLoader imageLoader = ImageLoaderApplication
				.getLoader(ShowActivity2.this);
		ImageHelper imgloader = new ImageHelper(ShowActivity2.this, imageLoader);
		imgloader.setFadeIn(true)
				.setLoadingResource(R.drawable.shi_default)
				.setErrorResource(R.drawable.shi_default);
		imgloader.load(head, Constant.picurl + getminipicture());

		head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ShowActivity2.this, CenterActivity.class);
				startActivity(intent);
				finish();
			}
		});
		if(zm.getAllzan().contains(m.getId())){
			zan.setChecked(true);
			zan.setClickable(false);
			
		}else{
			zan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checking and disabling at once keeps a second tap from sending another
					// update.
					zan.setChecked(true);
					zan.setClickable(false);
					zm.getAllzan().add(m.getId());
					// Only the label shows the new count; m keeps its old hit. For example, a hit
					// of 5 shows "赞(6)" here, and the task also sends "6".
					zan.setText("赞("+(m.getHit()+1)+")");
					new zan().execute();
				}
			});
		}
		if (m != null) {
			// This runs after the listener is set up, so before any tap the label shows the stored
			// count.
			zan.setText("赞("+m.getHit()+")");
			name.setText(m.getNickname());
			info.setText(m.getMessages());
		}
	}

	class zan extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Sends the count as it was when the member was loaded, plus one, as a string value
			// for the "hit" key.
			md.updateKey(m.getId(), "hit", ""+(m.getHit()+1));
			return null;
		}
		
	}
	
	@Override
	protected void onResume() {
		// Clears before reloading, so returning from InfosActivity does not duplicate the files
		// already shown.
		adapter2.clear();
		page = 0;
		new getDatas().execute();
		super.onResume();
	}

	class getDatas extends AsyncTask<Integer, Void, FilesRpc> {
		@Override
		protected FilesRpc doInBackground(Integer... params) {
			FilesRpc rpc = null;
			if (fd != null) {
				// Nine files per page for this member id, at the current page index.
				rpc = fd.pageByUser(0, m.getId(), 9, page);
			}
			return rpc;
		}

		@Override
		protected void onPostExecute(FilesRpc result) {
			super.onPostExecute(result);
			gv.setEmptyView(null);
			gv.onRefreshComplete();
			if (result != null) {
				// Holds only the page just fetched; the rows that build up across pages live in
				// the adapter.
				all = (ArrayList<Files>) result.getDatas();
				if (all != null) {
					for (Files file : all) {
						adapter2.add(file);
					}
					adapter2.notifyDataSetChanged();
					gv.setAdapter(adapter2);
				}
			}
		}
	}
}
