/*
 * Shows one entry of a list of Files passed in the starting Intent, with its picture and its
 * audio, and lets the user step to the previous or next entry with arrow buttons or a horizontal
 * fling. play() picks the entry at position, then playAudio() either plays the saved mp3 under
 * Constant.SAVEDIR or starts a DownloadFileTask that saves it and hands the file to setPath().
 * setPath() builds a fresh MediaPlayer and prepares it on a worker thread, and
 * mediaPreparedListener then starts playback, the seek bar and the once-a-second ticker. The
 * downloadTask field marks the one download still allowed to start playback; play() and onStop()
 * clear it. A like checkbox records the member id in the ZanMark collection and raises the
 * member's hit count through the zan task.
 */
package com.dalnevo.tangshi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyi.audio.service.DownloadService;
import com.baoyi.download.DownloadJob;
import com.baoyi.utils.MusicUtils;
import com.baoyi.utils.Utils;
import com.velrinix.dao.MemberDao;
import com.velrinix.entity.Files;
import com.velrinix.entity.Member;
import com.dalnevo.tangshi.base.BaseActivity;
import com.dalnevo.tangshi.utils.Constant;
import com.dalnevo.tangshi.utils.RpcUtils2;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;
import com.webimageloader.ext.ImageLoaderApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class InfosActivity extends BaseActivity {
	private ImageView pic;
	/**
	 * Its getAllzan() collection holds member ids already liked; onCreate checks it so the
	 * checkbox is locked for those members.
	 */
	ZanMark zm=ZanMark.getZanMark();
	private ImageButton left;
	private ImageButton right;
	private SeekBar music_seekbar;// 音乐条
	private GestureDetector gestureDetector;
	private TextView maxtime_tv;
	/**
	 * Raised on each player error or failed setPath, and reset to 0 once setPath has started a
	 * preparing thread.
	 */
	private int failplaysize;
	private TextView nowtime_tv;
	private Uri uri;
	private MediaPlayer myMediaPlayer;
	/**
	 * Last nonzero playback position in milliseconds, copied by countTime and pushed to the seek
	 * bar by works.
	 */
	private int curPosition;
	private ImageButton pauseBtn;// 暂停按钮
	private ImageButton playBtn;// 播放按钮
	RelativeLayout playerLayout;
	private ImageView head;
	ArrayList<Files> all;
	Files files;
	/**
	 * Index into all; the arrows and flings move it only within 0 to all.size() - 1.
	 */
	int position;
	private String url;
	ImageLoader imageLoader;
	/**
	 * Name plus id, the same base file name playAudio and downfile look for under
	 * Constant.SAVEDIR.
	 */
	private String music_name;
	private Handler myHandler = new Handler();
	private CheckBox zan;
	private MemberDao md;
	private Member m;
	private DownloadFileTask downloadTask;
	private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Seeks only for user drags and only while playing; progress is in milliseconds because
		// onPrepared sets the max to the duration in milliseconds.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser && myMediaPlayer != null
					&& myMediaPlayer.isPlaying()) {
				myMediaPlayer.seekTo(progress);
			}
		}
	};

	/**
	 * Reschedules itself every second until init or onStop removes it from myHandler.
	 */
	private Runnable works = new Runnable() {
		public void run() {

			countTime();
			music_seekbar.setProgress(curPosition);
			myHandler.postDelayed(works, 1000);

		}
	};
	private MediaPlayer.OnPreparedListener mediaPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
						init();
						enablebuttons();
						music_seekbar.setMax(myMediaPlayer.getDuration());
						myHandler.sendEmptyMessage(1);
						myMediaPlayer.start();
						setPauseButtonImage();
						maxtime_tv.setText(MusicUtils.makeTimeString(
								InfosActivity.this,
								myMediaPlayer.getDuration() / 1000));
							// When the "iscached" preference is true, downfile also queues the
							// track with DownloadService so a copy is kept.
							SharedPreferences sp = getSharedPreferences(
							"com.iym.imusic_preferences",
							Context.MODE_PRIVATE);
					boolean iscached = sp.getBoolean("iscached", false);
					if (iscached) {
						downfile();
					}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_infos);
		pic = (ImageView) findViewById(R.id.infos_image);
		left = (ImageButton) findViewById(R.id.infos_left);
		right = (ImageButton) findViewById(R.id.infos_right);
		playerLayout=(RelativeLayout) findViewById(R.id.rrrri);
		head = (ImageView) findViewById(R.id.show5_head_img);
		zan=(CheckBox) findViewById(R.id.zan1);
		
		md=RpcUtils2.getMemberDao();
		initWidget();
		// all and m must be in the Intent: a missing m throws at the hit text below, and position
		// defaults to 0.
		all = (ArrayList<Files>) getIntent().getSerializableExtra("all");// 需要跳转的pics
		position = getIntent().getIntExtra("id", 0);// 当前选中的位置
		m=(Member) getIntent().getSerializableExtra("m");
		zan.setText("赞("+m.getHit()+")");		
		gestureDetector = new GestureDetector(new Mygdlinseter());
		pic.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		play();
		head.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InfosActivity.this, CenterActivity.class);
				InfosActivity.this.startActivity(intent);
				InfosActivity.this.finish();
			}
		});
		imageLoader = ImageLoaderApplication.getLoader(this);
		new ImageHelper(this, imageLoader).setFadeIn(true)
				.setLoadingResource(R.drawable.music_item_default)
				.setErrorResource(R.drawable.music_item_default)
				.load(pic, Constant.picurl + all.get(position).getPicurl());
		new ImageHelper(this, imageLoader).setFadeIn(true)
				.setLoadingResource(R.drawable.music_item_default)
				.setErrorResource(R.drawable.music_item_default)
				.load(head, Constant.picurl + getminipicture());
		// A member already in the liked collection shows checked and can't be clicked; otherwise
		// the first click locks it, shows hit + 1 at once and leaves the stored update to the zan
		// task.
		if(zm.getAllzan().contains(m.getId())){
			zan.setChecked(true);
			zan.setClickable(false);
		}else{
			zan.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					zan.setChecked(true);
					zan.setClickable(false);
					zm.getAllzan().add(m.getId());
					zan.setText("赞("+(m.getHit()+1)+")");
					new zan().execute();
					
				}
			});
		}
		// The arrow listeners are attached only when the starting position is inside the list;
		// each pre-increments or pre-decrements position before loading the picture, so play()
		// sees the new entry.
		if (position < all.size() && position >= 0) {
			left.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (position > 0) {
						new ImageHelper(InfosActivity.this, imageLoader)
								.setFadeIn(true)
								.setLoadingResource(R.drawable.music_item_default)
								.setErrorResource(R.drawable.music_item_default)
								.load(pic,
										Constant.picurl
												+ all.get(--position)
														.getPicurl());
						play();
					}
				}
			});
			right.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (position < all.size() - 1) {
						new ImageHelper(InfosActivity.this, imageLoader)
								.setFadeIn(true)
								.setLoadingResource(R.drawable.music_item_default)
								.setErrorResource(R.drawable.music_item_default)
								.load(pic,
										Constant.picurl
												+ all.get(++position)
														.getPicurl());
						play();
					}
				}
			});
		}	
		playBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				doPauseResume();
			}
		});
		pauseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPauseResume();
			}
		});

	}

	public void play() {
		// A download still running for the entry left is saved, but no longer played.
		downloadTask = null;
		// The old player is released before the new entry is chosen, so two tracks never play
		// together.
		relasePlayer();
		files = all.get(position);
		url = all.get(position).getUrl();
		music_name = files.getName() + files.getId();
		System.out.println(url);
		if (url != null && url.length() > 0) {
			playerLayout.setVisibility(View.VISIBLE);
		} else {
			playerLayout.setVisibility(View.INVISIBLE);
		}
		 // A url of one to three characters shows the player bar but plays nothing, since
		 // playAudio runs only for longer urls.
		 if (files != null && url != null
		 && url.length() > 3) {
		 playAudio();
		 }

	}

	/**
	 * 停止的时候也要释放资源
	 */
	@Override
	public void onStop() {
		if (myMediaPlayer != null) {
			relasePlayer();

		}
		myHandler.removeCallbacks(works);
		downloadTask = null;

		super.onStop();
	}

	/**
	 * Toggles play and pause; any exception from the player is swallowed and the buttons keep
	 * their state.
	 */
	private void doPauseResume() {
		try {

			if (myMediaPlayer != null) {
				if (myMediaPlayer.isPlaying()) {
					myMediaPlayer.pause();

				} else {
					myMediaPlayer.start();

				}
				setPauseButtonImage();
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * 设置播放按钮在播放与停止暂停状态下的显示切换
	 */
	private void setPauseButtonImage() {
		try {
			// Shows the pause button while playing and the play button otherwise.
			if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
				enablebuttons();
			} else {
				disablebuttons();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 不可用按钮
	 */
	private void disablebuttons() {
		pauseBtn.setVisibility(View.INVISIBLE);
		playBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * 可用按钮
	 */
	private void enablebuttons() {
		pauseBtn.setVisibility(View.VISIBLE);
		playBtn.setVisibility(View.INVISIBLE);
	}

	private void initWidget() {
		music_seekbar = (SeekBar) findViewById(R.id.infos_music_seekbar);
		nowtime_tv = (TextView) findViewById(R.id.infos_nowTime);
		maxtime_tv = (TextView) findViewById(R.id.infos_maxTime);
		pauseBtn = (ImageButton) findViewById(R.id.infos_music_pause_btn);
		playBtn = (ImageButton) findViewById(R.id.infos_music_play_btn);
	}

	/**
	 * 播放音频
	 */
	private void playAudio() {

		// The local name joins name and id, e.g. name "A" and id 7 give SAVEDIR + "A7.mp3", which
		// is what DownloadFileTask writes when the remote url ends in ".mp3".
		String filesname = Constant.SAVEDIR + files.getName()+files.getId()
				+ ".mp3";
		File file = new File(filesname);
		if (file.exists()) {
			this.url = "file://" + filesname;
			setPath(url);
		} else {
			if (Utils.IsCanUseSdCard()) {
				// The bar and time label are zeroed so the previous entry's progress isn't shown
				// while downloading.
				music_seekbar.setSecondaryProgress(0);
				music_seekbar.setProgress(0);
				nowtime_tv.setText("0:00");
				Toast.makeText(InfosActivity.this, "正在下载文件，等会就播放！", Toast.LENGTH_SHORT).show();
				DownloadJob job = new DownloadJob();
				job.setExtension("mp3");
				job.setPath(Constant.SAVEDIR);
				job.setName(files.getName()+files.getId());
				// The stored url is relative; the server prefix makes it a full address.
				job.setUrl(Constant.mp3server + url);

				downloadTask = new DownloadFileTask(job);
				downloadTask.execute();
			} else {
				Toast.makeText(InfosActivity.this, "SD卡不可用，请稍候再试！",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	public class DownloadFileTask extends AsyncTask<Void, Integer, File> {

		DownloadJob mJob;

		public DownloadFileTask(DownloadJob job) {
			mJob = job;
		}

		/**
		 * 在后台执行
		 * */
		@Override
		public File doInBackground(Void... arg) {
			// An IOException yields null, which onPostExecute skips, so a failed download plays
			// nothing.
			File file = null;
			try {
				file = downloadFile(mJob);
			} catch (IOException e) {
			}
			return file;
		}

		@Override
		public void onPostExecute(File result) {
			super.onPostExecute(result);
			// Only the download of the entry on the screen, while it is shown, is played.
			if (result != null && this == downloadTask) {
				String file = result.getAbsolutePath();
				InfosActivity.this.url = "file://" + file;
				setPath(InfosActivity.this.url);
			}
		}

		public File downloadFile(DownloadJob job) throws IOException {
			String mp3Url = job.getUrl();
			// The extension is taken from the last dot, e.g. ".../x/song.mp3" gives ".mp3", so the
			// saved file ends up with the name playAudio checks for.
			String ext = mp3Url.substring(mp3Url.lastIndexOf("."));
			String path = job.getPath() + job.getName() + ext;
			// Bytes go to a ".temp" file first and are renamed only after the whole stream is
			// read, so a half-written file never carries the name playAudio's exists() check looks
			// for.
			String tempname = job.getPath() + job.getName()+ ".temp";
			Log.i("ada", path);
			Log.i("ada", tempname);
			File tempdown = new File(tempname);
			tempdown.getParentFile().mkdirs();
			URL url = new URL(mp3Url);
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			InputStream is = conn.getInputStream();
			File fileitem = new File(path);
			// The stream is read to its end, whether or not the server sent a content length.
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(tempdown);
				int count = 0;
				byte[] buffer = new byte[1024 * 6];

				while ((count = is.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
				output.flush();
			} finally {
				is.close();
				if (output != null) {
					output.close();
				}
			}
			tempdown.renameTo(fileitem);

			return fileitem;

		}
	}

	public void setPath(String uriString) {

		try {
			// The play button shows until the new player is prepared and onPrepared switches to
			// the pause button.
			disablebuttons();
			uri = Uri.parse(uriString);
			relasePlayer();
			myMediaPlayer = new MediaPlayer();
			myMediaPlayer.setLooping(true);
			myMediaPlayer.setOnPreparedListener(mediaPreparedListener);
			myMediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						// Returning false reports the error as unhandled, so the player calls its
						// completion listener, and none is set here.
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							InfosActivity.this.url = null;
							InfosActivity.this.failplaysize++;						
							return false;
						}
					});
			myMediaPlayer
					.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
						public void onBufferingUpdate(MediaPlayer mp,
								int percent) {

							// Maps the buffered percent onto the bar's millisecond range, e.g. 25
							// percent of a 200000 ms track gives secondary progress 50000.
							int off = (int) ((percent / 100.0f) * music_seekbar
									.getMax());

							music_seekbar.setSecondaryProgress(off);
						}
					});
			myMediaPlayer.setDataSource(InfosActivity.this, uri);
			// The thread prepares this player, even if a step to another entry has replaced the
			// field by then.
			final MediaPlayer player = myMediaPlayer;
			// prepare() blocks on file or network I/O, so it runs on its own thread; the prepared
			// listener is still delivered on the main thread, which created the player.
			Runnable ting = new Runnable() {

				public void run() {
					try {
						player.prepare();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			};
			new Thread(ting).start();
			failplaysize = 0;
		} catch (Exception ex) {
			this.failplaysize++;
			

		}

	}

	public void init() {
		// One ticker at a time: each prepared entry replaces the last one's.
		myHandler.removeCallbacks(works);
		myHandler.postDelayed(works, 1000);
	}

	private void countTime() {
		if (myMediaPlayer != null) {
			// A zero position is skipped so the label keeps its last value while the player is
			// resetting or starting.
			if (myMediaPlayer.getCurrentPosition() != 0) {
				curPosition = myMediaPlayer.getCurrentPosition();
				nowtime_tv.setText(MusicUtils.makeTimeString(
						InfosActivity.this, curPosition / 1000));
			}
			// While paused the label blinks, its visibility flipping on each one-second tick.
			if (myMediaPlayer.isPlaying()) {
				nowtime_tv.setVisibility(View.VISIBLE);
			} else {
				int vis = nowtime_tv.getVisibility();
				nowtime_tv.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
						: View.INVISIBLE);
			}

		}
	}

	// 释放音乐播放
	private void relasePlayer() {
		// reset before release, and the field is nulled so every later null check skips the freed
		// player.
		if (myMediaPlayer != null) {
			myMediaPlayer.reset();
			myMediaPlayer.release();
			myMediaPlayer = null;
		}
	}

	private void downfile() {
		String filesname = Constant.SAVEDIR + music_name + ".mp3";
		File file = new File(filesname);
		// Queues a background download only when no saved copy exists and more than 30 MB are free
		// on the card.
		if (!file.exists() && Utils.readSDCardMB() > 30) {
			Intent intent = new Intent(InfosActivity.this,
					DownloadService.class);
			intent.setAction("add_to_download");
			intent.putExtra("name", music_name);
			intent.putExtra("url", Constant.mp3server+ all.get(position).getUrl());
			intent.putExtra("isfront", false);
			startService(intent);
		}
	}
	class zan extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Writes hit + 1 as a string through MemberDao on a background thread; the local
			// Member is raised only afterwards in onPostExecute.
			md.updateKey(m.getId(),"hit", m.getHit()+1+"");
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			m.setHit(m.getHit()+1);
			
		}
	}
	class Mygdlinseter implements GestureDetector.OnGestureListener {

		/**
		 * Returning true from onDown lets the detector keep the gesture so onFling can fire.
		 */
		public boolean onDown(MotionEvent e) {
			return true;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A rightward swipe of more than 100 px goes to the previous entry, leftward to the
			// next, e.g. down at x 300 and up at x 450 gives 150 and steps back; the fling is
			// consumed even at either end of the list.
			if (e2.getX() - e1.getX() > 100) {
				if (position > 0) {
					new ImageHelper(InfosActivity.this, imageLoader)
							.setFadeIn(true)
							.setLoadingResource(R.drawable.music_item_default)
							.setErrorResource(R.drawable.music_item_default)
							.load(pic,
									Constant.picurl
											+ all.get(--position).getPicurl());
					play();
				}
				return true;
			} else if (e2.getX() - e1.getX() < -100) {
				if (position < all.size() - 1) {
					new ImageHelper(InfosActivity.this, imageLoader)
							.setFadeIn(true)
							.setLoadingResource(R.drawable.music_item_default)
							.setErrorResource(R.drawable.music_item_default)
							.load(pic,
									Constant.picurl
											+ all.get(++position).getPicurl());
					play();
				}
				return true;
			}
			return false;
		}

	}
}
