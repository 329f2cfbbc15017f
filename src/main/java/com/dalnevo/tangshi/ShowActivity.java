/*
 * Shows a pull-to-refresh grid of members fetched from MemberDao twelve at a time, ordered by
 * member time. Each time the screen resumes, the list is cleared and page 0 is loaded. Each
 * pull-up then raises the page index and runs another getDatas task, which appends its results to
 * the same adapter. Tapping a member opens ShowActivity2 with that Member, and tapping the header
 * image opens CenterActivity and closes this screen.
 */
package com.dalnevo.tangshi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.baoyi.adapter.ShowAdapter1;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velrinix.dao.MemberDao;
import com.velrinix.entity.Member;
import com.velrinix.rpc.MemberRpc;
import com.dalnevo.tangshi.base.BaseActivity;
import com.dalnevo.tangshi.utils.Constant;
import com.dalnevo.tangshi.utils.RpcUtils2;
import com.dalnevo.tangshi.widget.WidgetLoadling;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;
import com.webimageloader.ext.ImageLoaderApplication;

import java.util.ArrayList;
import java.util.List;

public class ShowActivity extends BaseActivity {
	private ImageView head;
	private PullToRefreshGridView gv;
	ShowAdapter1 adapter;
	private MemberDao md;
	/**
	 * Zero-based page index passed to pageByMemberTime; the background task reads this field when
	 * it runs, not when it is created.
	 */
	private int page = 0;
	/**
	 * Rows asked for per request, and also the size below which a page counts as the last one.
	 */
	int pagesize = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show);
		head = (ImageView) findViewById(R.id.show3_head_img);

		gv = (PullToRefreshGridView) findViewById(R.id.show_photo_main_gv);
		// Only pull-up is allowed, so the gesture always means loading the next page and never
		// reloading from the top.
		gv.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		md = RpcUtils2.getMemberDao();
		ImageLoader imageLoader = ImageLoaderApplication.getLoader(ShowActivity.this);
		ImageHelper imgloader = new ImageHelper(ShowActivity.this, imageLoader);
		imgloader.setFadeIn(true).setLoadingResource(R.drawable.shi_default)
				.setErrorResource(R.drawable.shi_default).load(head, Constant.picurl + getminipicture());
		head.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ShowActivity.this, CenterActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// Starts empty; rows are only added when getDatas finishes.
		ArrayList<Member> all = new ArrayList<Member>();
		adapter = new ShowAdapter1(this, all);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Member m = adapter.get(position);
				Intent intent = new Intent(ShowActivity.this,
						ShowActivity2.class);
				// ShowActivity2 reads this back with getSerializableExtra("user"), so the key must
				// match there.
				intent.putExtra("user", m);
				startActivity(intent);
			}
		});
		new WidgetLoadling(this);

		gv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {

				// Raised before the task starts, so after page 0 has shown rows 0 to 11, the next
				// pull requests page 1.
				page++;
				new getDatas().execute();
			}
		});

	}

	@Override
	protected void onResume() {
		// This also runs right after onCreate, so the first page is loaded here. Each return to
		// this screen clears the list and reloads from page 0, with pull-up on again for the rest.
		page = 0;
		gv.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		adapter.clear();
		new getDatas().execute();
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	class getDatas extends AsyncTask<Integer, Void, MemberRpc> {
		@Override
		protected MemberRpc doInBackground(Integer... params) {
			MemberRpc rpc = null;
			// With no DAO the result stays null, so onPostExecute only ends the refresh spinner
			// and adds nothing.
			if (md != null) {
				rpc = md.pageByMemberTime(pagesize, page);
			}
			return rpc;
		}

		@Override
		protected void onPostExecute(MemberRpc result) {
			super.onPostExecute(result);
			
			gv.setEmptyView(null);
			// Runs whatever the result, so a failed or empty load still ends the pull-up
			// animation.
			gv.onRefreshComplete();
			if (result != null) {
				List<Member> ms = result.getDatas();
					
				// For example, a full page of 12 keeps pull-up on, and a later pull that returns 0
				// rows then turns it off.
				if (ms != null) {
					for (Member member : ms) {
						adapter.add(member);
					}
					adapter.notifyDataSetChanged();
				}
				// a short page means there is nothing more to load
				if (ms != null && ms.size() < pagesize)
					gv.setMode(PullToRefreshBase.Mode.DISABLED);
			}
		}

	}

}
