/*
 * A grid or list cell that shows one Music entry: a cover image, its name and a read marker.
 * setMusic does the binding: it picks a thumbnail size from the screen width stored in
 * SplashActivity, shows or hides the marker, and starts an asynchronous image load through the
 * application's shared ImageLoader. The layout views are looked up once in the constructor and
 * reused on every later bind.
 */
package com.dalnevo.tangshi.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrinix.entity.Music;
import com.dalnevo.tangshi.R;
import com.dalnevo.tangshi.SplashActivity;
import com.dalnevo.tangshi.utils.Constant;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;
import com.webimageloader.ext.ImageLoaderApplication;
import com.webimageloader.transformation.ScaleTransformation;

public class MusicItem extends LinearLayout {
	private Music music;
	private ImageView imageView;
	private TextView textView;
	ImageView isread;

	public MusicItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.widget_music_item, this);
		imageView = (ImageView) findViewById(R.id.imageView);
		textView = (TextView) findViewById(R.id.textView);
		isread = (ImageView) findViewById(R.id.isread);

	}

	public Music getMusic() {
		return music;
	}

	public void setMusic(Music music) {
		this.music = music;

		ImageLoader loader = ImageLoaderApplication.getLoader(getContext());
		ScaleTransformation scale;
		// The size is scaled to a third of the screen width minus a margin, so a width of 900
		// gives 290 by 290. Widths of 300 or less use a fixed 97 by 97.
		if (SplashActivity.width > 300) {
			scale = new ScaleTransformation(SplashActivity.width / 3 - 10, SplashActivity.width / 3 - 10);
		} else {
			scale = new ScaleTransformation(97, 97);
		}

		// Only the value 1 shows the marker. Every other value hides it, and GONE frees the space
		// it would take.
		if (music.getIsread() == 1) {
			isread.setVisibility(VISIBLE);
		} else {
			isread.setVisibility(GONE);
		}

		// The full URL is the configured base plus the entry's pic path. The default drawable
		// shows while loading and again if the load fails.
		new ImageHelper(getContext(), loader).setFadeIn(true).setLoadingResource(R.drawable.music_item_default)
				.setErrorResource(R.drawable.music_item_default).load(imageView, Constant.picurl + music.getPic(), scale);

		System.out.println(music.getUrl());
		System.out.println(Constant.picurl + music.getPic());
		textView.setText(music.getName());
	}
}
