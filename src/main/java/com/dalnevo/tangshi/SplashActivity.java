/*
 * Shows the splash screen, starts two background services, plays the arrow frame animation and
 * opens MainActivity either after five seconds or on a horizontal fling over the image. One shared
 * gohome callback is posted to the handler; the fling path and onDestroy both remove it, so
 * MainActivity is opened once by whichever path runs first. It also stores the display width in
 * the static width field for other code to read.
 */
package com.dalnevo.tangshi;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalnevo.tangshi.base.BaseActivity;
import com.dalnevo.tangshi.service.BuildIdService;
import com.dalnevo.tangshi.service.DownMusicDataService;

public class SplashActivity extends BaseActivity implements GestureDetector.OnGestureListener,
		View.OnTouchListener {

	private Handler handler = new Handler();
	/**
	 * Kept in a field so removeCallbacks can find and cancel the exact instance that was posted.
	 */
	private Runnable gohome = new Runnable() {
		public void run() {
			gohome();
		}
	};
	ImageView imageView, imageviewjiantou;
	/**
	 * Display width in pixels; stays 0 until a SplashActivity has run onCreate.
	 */
	public static int width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		Intent intent = new Intent(SplashActivity.this, BuildIdService.class);
		startService(intent);
		Intent downdata = new Intent(SplashActivity.this,
				DownMusicDataService.class);
		startService(downdata);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageviewjiantou = (ImageView) findViewById(R.id.imageviewjiantou);
		// Being clickable, the view keeps getting the move and up events of a gesture even though
		// onTouch returns false, and the detector needs them to see a fling.
		imageView.setClickable(true);
		detector = new GestureDetector(this);// 定义检测类
		imageView.setOnTouchListener(this);
		final AnimationDrawable animationDrawable = (AnimationDrawable) imageviewjiantou
				.getDrawable();// 动画开始播放
		// Posted rather than started directly, so it runs after onCreate has returned, from the
		// main thread's queue.
		handler.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		});

		// Unless gohomeNo or onDestroy removes this callback first, gohome runs once after 5000 ms.
		handler.postDelayed(gohome, 5000);
		if (iswrite() == -1) {
			Toast.makeText(SplashActivity.this, "请到宝宝中心完善个人资料！",
					Toast.LENGTH_SHORT).show();
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;

	}

	@Override
	protected void onDestroy() {
		// Leaving the splash before the 5 seconds are up opens nothing.
		handler.removeCallbacks(gohome);
		super.onDestroy();
	}

	private void gohome() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	private GestureDetector detector;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Positive for a right-to-left swipe, negative for left-to-right. Down at x=400 and up at
		// x=250 gives 150 > 120, so gohomeNo runs; a 50 px move is ignored.
		float distance = e1.getX() - e2.getX();
		if (distance > 120) {
			gohomeNo();
		} else if (distance < -120) {
			gohomeNo();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch goes to the detector; returning false lets the ImageView's own touch
		// handling run as well.
		detector.onTouchEvent(event);
		return false;
	}

	/**
	 * Removes the pending timer first so that it cannot open a second MainActivity later.
	 */
	public void gohomeNo() {
		handler.removeCallbacks(gohome);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

}
