/*
 * Turns a list of members into cells that show each member's small picture and nickname. The
 * constructor copies the given list into items. Creating a row and recycling one both end in the
 * static cell method, which ShowAdapter2 also uses for uploads.
 */
package com.baoyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevo.tangshi.R;
import com.dalnevo.tangshi.utils.Constant;
import com.velrinix.entity.Member;
import com.webimageloader.ext.ImageHelper;
import com.webimageloader.ext.ImageLoaderApplication;

import java.util.ArrayList;

/**
 * Members shown as avatar and nickname.
 */
public class ShowAdapter1 extends ItemListAdapter<Member> {

	public ShowAdapter1(Context context, ArrayList<Member> all) {
		super(context);
		items.addAll(all);
	}

	public Member get(int position) {
		return getItem(position);
	}

	@Override
	protected View creatView(int position, Member item) {
		// A new row is inflated without a parent and then filled exactly like a recycled one, so
		// both cases share one path.
		return update(position, LayoutInflater.from(context).inflate(R.layout.widget_music_item, null), item);
	}

	@Override
	protected View update(int position, View view, Member item) {
		return cell(context, view, item.getMinpicture(), item.getNickname());
	}

	@Override
	protected void updateView(int position, View view) {
	}

	/** Fills a widget_music_item cell with the picture at Constant.picurl + path and the text. */
	static View cell(Context context, View view, String path, String text) {
		// The image goes through the app-wide loader, with the default drawable shown while
		// loading and on error; the URL is the server prefix joined directly to the stored path.
		new ImageHelper(context, ImageLoaderApplication.getLoader(context)).setFadeIn(true)
				.setLoadingResource(R.drawable.shi_default).setErrorResource(R.drawable.shi_default)
				.load((ImageView) view.findViewById(R.id.imageView), Constant.picurl + path);
		((TextView) view.findViewById(R.id.textView)).setText(text);
		// The layout's isread marker is always hidden in these cells.
		view.findViewById(R.id.isread).setVisibility(View.GONE);
		return view;
	}
}
