/*
 * Plays one record from MusicListActivity.music, chosen by the "position" extra, and back and
 * forward step through its neighbours. setMusic fills the views and calls playAudio. playAudio
 * plays a local mp3 under Constant.SAVEDIR if one exists, and otherwise streams from
 * Constant.mp3server. setPath builds a new looping MediaPlayer for each track and prepares it on a
 * separate thread. The prepared listener starts playback and the one-second `works` ticker, which
 * moves the seek bar and the time text; onResume and onPause start and stop that ticker. Buffering
 * above 90 percent, or the "iscached" preference, queues a download through DownloadService.
 */
package com.dalnevo.tangshi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyi.audio.service.DownloadService;
import com.baoyi.audio.task.DownTask;
import com.baoyi.doamin.CheckWork;
import com.baoyi.utils.MusicUtils;
import com.baoyi.utils.Utils;
import com.velrinix.entity.Music;
import com.dalnevo.tangshi.base.BaseActivity;
import com.dalnevo.tangshi.dao.MusicLocalDao;
import com.dalnevo.tangshi.utils.Constant;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;
import com.webimageloader.ext.ImageLoaderApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MusicPlayActivity extends BaseActivity {
	private ImageView music_pic;
	private ImageView headimg;
	private TextView music_title;
	private TextView music_art;
	private TextView music_simplelyric;
	private SeekBar music_seekbar;
	private TextView nowtime_tv;
	private TextView maxtime_tv;
	private ImageButton backBtn;
	private ImageButton forwardBtn;
	private ImageButton pauseBtn;
	private ImageButton playBtn;
	private ImageButton music_detail;
	private Button downBtn;
	private ImageView learnedFlagImg;
	private ImageButton soundRecoredBtn;

	private List<Music> musicList;

	private Music music;
	/**
	 * Index into musicList. It is -1 when the intent has no "position" extra.
	 */
	private int position;
	private CheckBox learnedCb;

	private MediaPlayer myMediaPlayer;
	private Uri uri;
	private Handler myHandler = new Handler();

	/**
	 * Last nonzero playback position in milliseconds. Each tick copies it to the seek bar.
	 */
	private int curPosition;

	private int musicid; // 当前音乐的id

	private ImageLoader imageLoader;

	private String music_name;
	private String url;

	/**
	 * Incremented on a player error or a setup exception, and reset to 0 once preparation has been
	 * handed to the thread.
	 */
	private int failplaysize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_play);
		imageLoader = ImageLoaderApplication.getLoader(this);
		initWidget();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The ticker may run before any player exists; countTime does nothing while myMediaPlayer
		// is null.
		myHandler.postDelayed(works, 1000L);
	}

	@Override
	protected void onPause() {
		if (myHandler != null) {
			myHandler.removeCallbacks(works);
		}
		super.onPause();

	}

	@Override
	protected void onStop() {
		// Pauses playback when the screen is hidden and shows the play button, so the user must
		// resume by hand.
		if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
			myMediaPlayer.pause();
			disablebuttons();
		}

		super.onStop();

	}

	@Override
	protected void onDestroy() {
		relasePlayer();
		super.onDestroy();
	}

	CheckWork checked = new CheckWork();

	private void initData() {
		ImageHelper helper = new ImageHelper(this.getApplicationContext(),
				imageLoader).setFadeIn(true)
				.setLoadingResource(R.drawable.headimg)
				.setErrorResource(R.drawable.headimg);
		helper.load(headimg, Constant.picurl + this.getminipicture());

		headimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MusicPlayActivity.this, CenterActivity.class);
				startActivity(intent);

				MusicPlayActivity.this.finish();

			}
		});

		Intent intten = this.getIntent();
		if (null != intten) {
			position = intten.getIntExtra("position", -1);
			musicList = MusicListActivity.music;
			// Depends on MusicListActivity having already loaded the static list.
			music = musicList.get(position);
			if (music != null) {
				setMusic();
				playBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doPauseResume();
					}
				});
				pauseBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doPauseResume();
					}
				});
				backBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						backMusic();

					}
				});
				forwardBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nextMusic();

					}
				});

				// Opens the lyric dialog only on ACTION_UP. Returning false lets the button's
				// normal touch handling continue.
				music_detail.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							LayoutInflater inflate = LayoutInflater
									.from(MusicPlayActivity.this);
							View view = inflate.inflate(
									R.layout.dialog_music_detail, null);
							TextView musicDetail = (TextView) view
									.findViewById(R.id.music_detail_tv);
							musicDetail.setText(music.getLyric());
							Dialog dialog = new Dialog(MusicPlayActivity.this,
									R.style.Theme_CustomDialog); // 使用Theme_CustomDialog样式的对话框
							dialog.setContentView(view); // 设置自定义对话框界面
							dialog.setCanceledOnTouchOutside(true);
							dialog.show();
							break;
						}
						return false;
					}
				});
				music_detail.setFocusable(true);
				music_detail.setFocusableInTouchMode(true);

				music_seekbar.setOnSeekBarChangeListener(seekbarChangeListener);
				soundRecoredBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MusicPlayActivity.this,
								SoundRecoredActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("music", music);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

				learnedCb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MusicLocalDao mld = new MusicLocalDao(
								MusicPlayActivity.this);
						// Flips isread in memory and then saves it. The flag image and checkbox
						// change only when update returns true.
						if (music.getIsread() == 0) {
							music.setIsread(1);
						} else {
							music.setIsread(0);
						}

						boolean flag = mld.update(music);
						if (flag) {
							if (music.getIsread() == 0) {
								learnedFlagImg.setVisibility(View.GONE);
								learnedCb.setChecked(false);
							} else {
								learnedFlagImg.setVisibility(View.VISIBLE);
								learnedCb.setChecked(true);
							}
						}
					}
				});

			}

		}
	}

	private void nextMusic() {
		// Stops at the last entry with a message. Otherwise it moves one step and restarts
		// playback through setMusic.
		if (position == musicList.size() - 1) {
			Utils.showMessage(MusicPlayActivity.this, "已经是最后一首唐诗了");
			return;
		} else {
			position++;
			if (position < musicList.size()) {
				music = musicList.get(position);
				setMusic();
			}
		}
	}

	private void backMusic() {
		// Stops at index 0 with a message, mirroring nextMusic.
		if (position == 0) {
			Utils.showMessage(MusicPlayActivity.this, "已经是第一首唐诗了");
			return;
		} else {
			position--;
			if (position >= 0) {
				music = musicList.get(position);
				setMusic();
			}
		}
	}

	private void setMusic() {
		ImageHelper helper = new ImageHelper(this.getApplicationContext(),
				imageLoader).setFadeIn(true)
				.setLoadingResource(R.drawable.music_item_default)
				.setErrorResource(R.drawable.music_item_default);
		helper.load(music_pic, Constant.picurl + music.getPic());
		music_title.setText("【" + music.getName() + "】");
		music_art.setText("作者：" + music.getArtist());
		music_simplelyric.setText(music.getSimeplelyric());
		musicid = music.getId();
		music_name = music.getName();
		url = music.getUrl();
		if (music.getIsread() == 0) {
			learnedFlagImg.setVisibility(View.GONE);
			learnedCb.setChecked(false);
		} else {
			learnedFlagImg.setVisibility(View.VISIBLE);
			learnedCb.setChecked(true);
		}

		// Every record change starts fresh playback, so back and forward both replace the current
		// player.
		playAudio();
	}

	private void downMusic() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			DownTask downTask = new DownTask();
			downTask.execute(musicid);

			// Takes the extension from the last dot of url; for example, "a/poem.mp3" gives
			// ".mp3". downmp3 runs only when that name does not yet exist in the Tangshi folder on
			// external storage.
			String ext = url.substring(url.lastIndexOf("."));
			String f = Environment.getExternalStorageDirectory() + "/Tangshi/"
					+ music_name + ext;
			File file = new File(f);
			if (!file.exists()) {
				downmp3(true);
			}
		}
	}

	/**
	 * Toggles between pause and start, then swaps the visible button to match the new state.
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
		} catch (Exception e) {

		}
	}

	private void initWidget() {
		headimg = (ImageView) findViewById(R.id.headimg);
		music_pic = (ImageView) findViewById(R.id.music_pic);
		music_title = (TextView) findViewById(R.id.music_title);
		music_art = (TextView) findViewById(R.id.music_art);
		music_simplelyric = (TextView) findViewById(R.id.music_simplelyric);
		music_seekbar = (SeekBar) findViewById(R.id.music_seekbar);
		nowtime_tv = (TextView) findViewById(R.id.nowTime);
		maxtime_tv = (TextView) findViewById(R.id.maxTime);
		backBtn = (ImageButton) findViewById(R.id.music_back_btn);
		forwardBtn = (ImageButton) findViewById(R.id.music_forward_btn);
		pauseBtn = (ImageButton) findViewById(R.id.music_pause_btn);
		playBtn = (ImageButton) findViewById(R.id.music_play_btn);
		music_detail = (ImageButton) findViewById(R.id.music_detail);
		downBtn = (Button) findViewById(R.id.music_download);
		downBtn.setVisibility(View.GONE);
		learnedFlagImg = (ImageView) findViewById(R.id.learned_flag);
		soundRecoredBtn = (ImageButton) findViewById(R.id.sound_recorder);
		learnedCb = (CheckBox) findViewById(R.id.learned);
	}

	private void playAudio() {
		// The local file is named after the record, so a name "X" is looked up as Constant.SAVEDIR
		// + "X.mp3".
		String files = Constant.SAVEDIR + music_name + ".mp3";
		File file = new File(files);
		if (file.exists()) {
			url = "file://" + files;
			setPath(url);
		} else {
			// Resets progress and time before streaming, because the new stream starts from zero.
			music_seekbar.setSecondaryProgress(0);
			music_seekbar.setProgress(0);
			nowtime_tv.setText("0:00");
			setPath(Constant.mp3server + url);
		}
	}

	public void setPath(String uriString) {
		try {
			// Shows the play button until onPrepared swaps it back.
			disablebuttons();
			uri = Uri.parse(uriString);
			// The old player must be released before the field is overwritten, or it would keep
			// playing with no reference left to stop it.
			relasePlayer();
			myMediaPlayer = new MediaPlayer();
			// Looping makes the track repeat, so playback does not stop by itself at the end.
			myMediaPlayer.setLooping(true);
			myMediaPlayer.setOnPreparedListener(mediaPreparedListener);
			myMediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						public boolean onError(MediaPlayer player, int i, int j) {
							url = null;
							failplaysize++;
							return false;
						}
					});
			myMediaPlayer
					.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
						@Override
						public void onBufferingUpdate(MediaPlayer mp,
								int percent) {
							// Converts the buffered percent to seek-bar units. For example, 50
							// percent of a max of 120000 ms gives 60000.
							int secondaryProgress = (int) ((percent / 100.0f) * music_seekbar
									.getMax());
							music_seekbar.setSecondaryProgress(secondaryProgress);
							// This runs on every buffering update above 90, so downMusic can be
							// called several times for one track.
							if (percent > 90) {
								downMusic();
							}
						}
					});
			myMediaPlayer.setDataSource(this, uri);

			// The thread prepares this player, even if back or forward has replaced the field by then.
			final MediaPlayer player = myMediaPlayer;
			Runnable ting = new Runnable() {
				public void run() {
					try {
						// prepare blocks, so it runs off the UI thread. The prepared listener is
						// delivered on the looper of the thread that created the player, which is
						// the UI thread here.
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
		} catch (Exception e) {
			failplaysize++;
		}

	}

	private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Seeks only for user drags while playing. Progress units are milliseconds, because
			// onPrepared sets max to the duration.
			if (fromUser && (myMediaPlayer != null)
					&& myMediaPlayer.isPlaying()) {
				myMediaPlayer.seekTo(progress);
			}
		}
	};
	// 开始
	public void init() {
		// One ticker at a time: the one from onResume is replaced, not joined.
		myHandler.removeCallbacks(works);
		myHandler.postDelayed(works, 1000L);
	}

	// 记录时间进度
	private Runnable works = new Runnable() {
		@Override
		public void run() {
			countTime();
			music_seekbar.setProgress(curPosition);
			// Reposts itself every second until onPause or init removes it.
			myHandler.postDelayed(works, 1000L);
		}
	};

	private void countTime() {
		if (myMediaPlayer != null) {
			// A position of 0 is skipped, so curPosition keeps the last real value, for example
			// right after a new player is created.
			if (myMediaPlayer.getCurrentPosition() != 0) {
				curPosition = myMediaPlayer.getCurrentPosition();
				nowtime_tv.setText(MusicUtils.makeTimeString(this,
						curPosition / 1000));
			}
			if (myMediaPlayer.isPlaying()) {
				nowtime_tv.setVisibility(View.VISIBLE);
			} else {
				// While not playing, the time text toggles visibility on each tick and so blinks
				// once every two seconds.
				int vis = nowtime_tv.getVisibility();
				nowtime_tv.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
						: View.INVISIBLE);
			}
		}
	}

	private void downfile() {
		String files = Constant.SAVEDIR + music_name + ".mp3";
		File file = new File(files);
		// Queues a background download only when no local copy exists and Utils.readSDCardMB
		// returns more than 30.
		if (!file.exists() && Utils.readSDCardMB() > 30L) {
			Intent intent = new Intent(this, DownloadService.class);
			intent.setAction("add_to_download");
			intent.putExtra("name", music.getName());
			intent.putExtra("url", getmp3Path());
			intent.putExtra("isfront", false);
			startService(intent);
		}
	}

	private MediaPlayer.OnPreparedListener mediaPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			init();
			enablebuttons();
			// Sets the bar maximum to the duration in milliseconds, so seekTo(progress) and
			// setProgress(curPosition) use the same units.
			music_seekbar.setMax(myMediaPlayer.getDuration());
			myHandler.sendEmptyMessage(1);
			myMediaPlayer.start();
			setPauseButtonImage();
			maxtime_tv.setText(MusicUtils.makeTimeString(
					MusicPlayActivity.this,
					myMediaPlayer.getDuration() / 1000));

			SharedPreferences sharederences = getSharedPreferences(
					"com.iym.imusic_preferences", Activity.MODE_PRIVATE);
			// The "iscached" preference defaults to false, so without it no automatic download is
			// queued after preparation.
			boolean iscached = sharederences.getBoolean("iscached", false);

			if (iscached) {
				downfile();
			}
		}
	};

	// 获得下载文件的 URL
	public String getmp3Path() {
		return Constant.mp3server + url;
	}

	private void setPauseButtonImage() {
		try {
			if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
				enablebuttons();
			} else {
				disablebuttons();
			}
		} catch (Exception e) {

		}
	}

	private void relasePlayer() {
		if (myMediaPlayer != null) {
			// Resets before releasing and then clears the field, so the null checks elsewhere
			// treat the player as gone.
			myMediaPlayer.reset();
			myMediaPlayer.release();
			myMediaPlayer = null;
		}
	}

	/**
	 * isshowmsg decides whether a missing SD card produces a toast. downMusic passes true.
	 */
	private void downmp3(boolean isshowmsg) {
		if (Utils.IsCanUseSdCard()) {
			Intent downloadintent = new Intent(this, DownloadService.class);
			downloadintent.setAction("add_to_download");
			downloadintent.putExtra("name", music.getName());
			// Builds the url from the record itself rather than the url field, so later changes to
			// that field do not affect it.
			downloadintent.putExtra("url", Constant.mp3server + music.getUrl());
			downloadintent.putExtra("isfront", false);
			startService(downloadintent);
		} else if (isshowmsg) {
			Toast.makeText(this, "sd卡不可用,请检查你的sd卡", Toast.LENGTH_LONG).show();
		}

	}

	private void disablebuttons() {
		pauseBtn.setVisibility(View.INVISIBLE);
		playBtn.setVisibility(View.VISIBLE);
	}

	private void enablebuttons() {
		pauseBtn.setVisibility(View.VISIBLE);
		playBtn.setVisibility(View.INVISIBLE);
	}
}
