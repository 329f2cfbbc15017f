/*
 * Records a spoken take for the Music item passed in the launching intent, counts elapsed time on
 * screen, and then lets the take be renamed and played back in a loop. A daemon Timer sends
 * message 1 every 100 ms to the main-thread handler, which advances mlCount and shows it as
 * minutes and seconds, while a separate thread samples recorder amplitude to fade recored_icon.
 * The flags recoreding, bIsRunningFlg and playing steer the three buttons: start creates a new
 * recorder and file, play during a recording pauses it by releasing the recorder, and stop or
 * onPause finishes it. Once a take exists, play toggles a MediaPlayer whose position playRunnable
 * shows every second.
 */
package com.dalnevo.tangshi;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyi.utils.MusicUtils;
import com.baoyi.utils.Utils;
import com.velrinix.entity.Music;
import com.dalnevo.tangshi.base.BaseActivity;
import com.dalnevo.tangshi.utils.Constant;
import com.webimageloader.ImageLoader;
import com.webimageloader.ext.ImageHelper;
import com.webimageloader.ext.ImageLoaderApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoundRecoredActivity extends BaseActivity {
	/**
	 * Name of the current take: twelve yyMMddHHmmss digits, then the music name, then .mp3. The
	 * rename dialog swaps out the middle part.
	 */
	String filename;
	/**
	 * Playback player. It is null until play is pressed after a take, and it is set back to null
	 * whenever playback stops, so the next play builds a fresh one.
	 */
	MediaPlayer mp;
	// The amplitude thread reads recorder and recoreding while the main thread changes them.
	volatile MediaRecorder recorder;

	private TextView timeTv;
	private ImageButton startBtn;
	private ImageButton playBtn;
	private ImageButton stopBtn;
	private ImageView recored_icon;
	private ImageView headimg;
	private ImageView music_pic;
	private TextView music_title;
	private TextView music_art;
	private TextView music_simplelyric;
	private ImageView learnedFlagImg;
	private Music music;

	/**
	 * Free space in MB, measured on each start click and only logged.
	 */
	private long sdcardResidueSize;
	/**
	 * Playback position in milliseconds. It is saved on pause and by countTime every second, and
	 * rePlayRecoredSys seeks to it.
	 */
	private int position;
	/**
	 * Full path of the latest take, set by initRecorder. It stays null until the first recording
	 * is made.
	 */
	String playpath = null;
	/*
	 * 线程启动控制标志
	 */
	private boolean bIsRunningFlg = false;
	/*
	 * 定时器
	 */
	private Timer timer = null;
	/*
	 * 定时器任务
	 */
	private TimerTask task = null;
	/*
	 * 消息事件器
	 */
	private Handler handler = null;
	/*
	 * 计数线程发送的消息
	 */
	private Message msg = null;
	/*
	 * 计数变量
	 */
	private long mlCount = 0;
	/*
	 * 定时器运行的间隔
	 */
	private long mlTimerUnit = 100;
	/**
	 * True from start until stop or onPause, including while paused. It also keeps the amplitude
	 * thread looping.
	 */
	private volatile boolean recoreding = false;
	/**
	 * True once a take has been stopped and can be played; starting a recording clears it.
	 */
	private boolean playing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_recored);

		/*
		 * 在事件处理器中改变计数器显示控件
		 */
		handler = new Handler() {

			/*
			 * 处理消息函数
			 */
			@Override
			public void handleMessage(Message msg) {

				// Runs on the main thread, since the handler was created there; the timer and
				// worker threads only send messages, so views are touched here alone. Message 1 is
				// a tick and message 2 carries toast text.
				switch (msg.what) {
				case 1:

					// Each tick is 100 ms (mlTimerUnit), so mlCount counts tenths of a second: at
					// 754 ticks, 754 / 10 = 75 s, shown as 01:15.
					mlCount++;

					/*
					 * 获取计数器的分钟值
					 */
					int iMinute = (int) (mlCount / 10) / 60;
					/*
					 * 获取计数器的秒值
					 */
					int iSecond = (int) (mlCount / 10) % 60;
					try {
						timeTv.setText(String.format("%1$02d:%2$02d", iMinute,
								iSecond));
						/* 以 分钟:秒 的格式显示当前计数器的值 */
					} catch (Exception e) {
						/*
						 * 使用非格式化的方法显示字符串
						 */
						timeTv.setText("" + iMinute + ":" + iSecond);
						e.printStackTrace();
						Log.e("MyTimer onCreate", "Format string error.");
					}
					break;

				// The text comes from the bundle key sdcardResidueSize; the start button sends the
				// low-space notice this way.
				case 2:
					/*
					 * 获取事件包中的数据
					 */
					String sdcardResidueSize = msg.getData().getString(
							"sdcardResidueSize");
					Toast.makeText(SoundRecoredActivity.this, sdcardResidueSize,
							Toast.LENGTH_LONG).show();
					/* 显示Toast消息 */
					Log.i("ToastSzie", "" + sdcardResidueSize);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		};

		// Views must be bound before initData, which fills them and wires the button listeners.
		initWidget();
		initData();

	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Without extras, music stays null, yet initRecorder needs music to build the file
			// name.
			if (bundle != null && bundle.size() > 0) {
				music = (Music) bundle.getSerializable("music");
				if (music != null) {
					ImageLoader imageLoader = ImageLoaderApplication
							.getLoader(this);

					new ImageHelper(getApplicationContext(), imageLoader)
							.setFadeIn(true).setLoadingResource(
									R.drawable.music_item_default)
							.setErrorResource(R.drawable.music_item_default)
							.load(music_pic, Constant.picurl + music.getPic());
					new ImageHelper(getApplicationContext(), imageLoader)
							.setFadeIn(true).setLoadingResource(
									R.drawable.headimg).setErrorResource(
									R.drawable.headimg).load(headimg,
									Constant.picurl + getminipicture());
					// Tapping the head image opens CenterActivity and closes this screen.
					headimg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(SoundRecoredActivity.this,
									CenterActivity.class);
							startActivity(intent);
							finish();
						}
					});
					music_title.setText("【" + music.getName() + "】");
					music_art.setText("作者：" + music.getArtist());
					music_simplelyric.setText(music.getSimeplelyric());
					// The learned flag is shown only when isread is nonzero.
					if (music.getIsread() == 0) {
						learnedFlagImg.setVisibility(View.GONE);
					} else {
						learnedFlagImg.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		/*
		 * 录音事件控制
		 */
		startBtn.setOnClickListener(new OnClickListener() {
			// Stops any playback in progress. With more than 10 MB free, it then starts the 100 ms
			// tick timer and a new recorder; otherwise a worker thread sends message 2 so that the
			// toast appears on the main thread.
			public void onClick(View v) {
				stopBtn.setClickable(true);
				sdcardResidueSize = getSDCardResidueSize();
				if (playing) {
					if (mp != null) {
						if (mp.isPlaying())
							stopPlayRecored();
					}
					// Stops the once-per-second playback display so it can't overwrite the
					// recording counter in timeTv.
					handler.removeCallbacks(playRunnable);
				}
				Log.i("size", "" + sdcardResidueSize);
				// Free space is read again here. It is 0 when storage isn't mounted, so an
				// unmounted card also gives the low-space toast.
				if (getSDCardResidueSize() > 10) {

					// A timer that is still present means ticks are already running, so none is
					// added; pause, stop and onPause set it back to null.
					if (timer == null) {
						/*
						 * 创建线程对象及事件开启
						 */
						if (task == null) {
							task = new TimerTask() {
								@Override
								public void run() {
									// One msg field is shared; after the first tick, each message
									// comes from Message.obtain().
									if (msg == null) {
										msg = new Message();
										/* 创建一个消息对象 */
									} else {
										msg = Message.obtain();
									}
									msg.what = 1;
									handler.sendMessage(msg);
									/*
									 * 发送msg消息到Handler
									 */
								}
							};
						}
						/*
						 * 创建定时器对象并设置为守护线程
						 */
						timer = new Timer(true);
						/*
						 * 启动定时器
						 */
						timer.schedule(task, mlTimerUnit, mlTimerUnit);
					}
					// Runs only when not already recording; after a pause it opens a new recorder
					// and a new file.
					if (bIsRunningFlg != true) {
						startRecoredingSys();
					}
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (msg == null) {
								msg = new Message();
								/* 创建一个消息对象 */
							} else {
								msg = Message.obtain();
							}
							msg.what = 2;
							Bundle b = new Bundle();
							b.putString("sdcardResidueSize", "空间不足");
							msg.setData(b);
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});

		/*
		 * 播放录音事件控制
		 */
		playBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Play during an active recording pauses it first. Because startRecoredingSys
				// cleared playing, nothing plays after that.
				if (recoreding && bIsRunningFlg) {
					pauseRecoredSys();
				}

				// If mp is null, playRecored starts from the beginning; otherwise the button
				// toggles between pause and resume at the saved position.
				if (playing) {
					if (mp == null) {
						playRecored();
					} else {
						if (mp.isPlaying()) {
							/* 暂停播放录音 */
							pausePlayRecoredSys();
						} else {
							/* 继续播放录音 */
							rePlayRecoredSys();
						}
					}
				}
			}
		});

		/*
		 * 结束录音
		 */
		stopBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stopping a running or paused recording clears the timer and counter, ends the
				// recorder, asks for a name and turns on playback.
				if (recoreding) {
					if (timer != null) {
						/*
						 * 结束录音时必须将定时器清零，为下一次启动做准备
						 */
						task.cancel();
						task = null;
						timer.cancel();
						timer.purge();
						timer = null;
						// Drops tick messages (what 1) still queued, so the counter does not move
						// after the timer stops.
						handler.removeMessages(1);
					}
					mlCount = 0;
					bIsRunningFlg = false;
					playBtn
							.setBackgroundResource(R.drawable.recored_play_selector);
					startBtn.setEnabled(true);
					playBtn.setEnabled(true);
					onStopRecording();
					showChangeNameDialog();
					Utils.showMessage(SoundRecoredActivity.this, "录音完成");
					playing = true;
					recoreding = false;
					if (isMethodsCompat(android.os.Build.VERSION_CODES.HONEYCOMB)) {
						recored_icon.setAlpha(0.8f);
					}
				}
				// Once a take exists, stop also releases the player, so the next play starts from
				// the beginning.
				if (playing) {
					stopPlayRecored();
				}
			}
		});
	}

	private void showChangeNameDialog() {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_namechange, null);
		final Dialog dialog = new Dialog(this, R.style.DiaTheme);
		dialog.setContentView(view);
		final EditText musicNameEt = (EditText) view
				.findViewById(R.id.musicNameEt);
		Button submitBtn = (Button) view.findViewById(R.id.editName_sumbit);
		Button cancelBtn = (Button) view.findViewById(R.id.editName_cancel);
		submitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = musicNameEt.getText().toString();
				// An empty name, or one with any listed special character, only shows a message
				// and leaves the dialog open.
				if (name.length() > 0) {
					if (isChineseNameString(name)) {
						File oldFile = new File(playpath);
						// If the file is missing nothing is renamed, yet a valid name still closes
						// the dialog.
						if (oldFile.exists()) {
							// getFileNeedName strips the twelve timestamp digits and the .mp3,
							// leaving the music name. Replacing that with the typed name keeps the
							// timestamp and the extension.
							String newName = filename.replace(
									getFileNeedName(oldFile), name);
						boolean flag = oldFile.renameTo(new File(
								Constant.SAVERECOREDDIR + newName));
						// filename and playpath follow the file only when renameTo reports
						// success; the renamed file sits in Constant.SAVERECOREDDIR.
						if (flag) {
							filename = newName;
							playpath = Constant.SAVERECOREDDIR + newName;
							Utils.showMessage(SoundRecoredActivity.this,
									"命名成功!");
						}
						}
						dialog.dismiss();
					} else {
						Utils.showMessage(SoundRecoredActivity.this, "不能输入特殊字符");
					}
				} else {
					Utils.showMessage(SoundRecoredActivity.this, "请输入一个名字");
				}
			}
		});

		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void rePlayRecoredSys() {
		if (mp != null) {
			// position was saved when playback paused and is refreshed each second by countTime.
			mp.seekTo(position);
			mp.start();
		}
		playBtn.setBackgroundResource(R.drawable.recored_pause_selector);
	}

	private void pausePlayRecoredSys() {
		if (mp != null) {
			// Saved before pausing so that resume can seek back to it.
			position = mp.getCurrentPosition();
			mp.pause();
		}
		playBtn.setBackgroundResource(R.drawable.recored_play_selector);
	}

	/**
	 * Because mp is released and set to null, the next play goes through playRecored and restarts
	 * the file.
	 */
	private void stopPlayRecored() {
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
			playBtn.setBackgroundResource(R.drawable.recored_play_selector);
		}
	}

	/**
	 * recoreding must be true before the amplitude thread starts, because the thread's loop exits
	 * as soon as it reads false.
	 */
	private void startRecoredingSys() {
		recoreding = true;
		playing = false;
		bIsRunningFlg = true;
		playBtn.setBackgroundResource(R.drawable.recored_pause_selector);
		startBtn.setEnabled(false);
		stopBtn.setEnabled(true);
		playBtn.setEnabled(true);
		onRestartRecording();
		Utils.showMessage(this, "开始录音");
		// setAlpha(float) needs API 11.
		if (isMethodsCompat(android.os.Build.VERSION_CODES.HONEYCOMB)) {
			new Thread() {
				@Override
				public void run() {
					// The loop ends once recoreding is false. While paused, recorder is null, so
					// the loop only sleeps and posts nothing. A recorder that the main thread
					// has just stopped or reset is skipped.
					while (recoreding) {
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						MediaRecorder current = recorder;
						if (current != null) {
							final int x;
							try {
								// getMaxAmplitude returns the peak since the previous call, from 0
								// to 32767, so the scaled value falls in 0..9. A peak of 16384
								// gives 163840 / 32768 = 5, which sets alpha 0.8.
								x = current.getMaxAmplitude() * 10 / 32768;
							} catch (IllegalStateException e) {
								continue;
							}
							// View changes are posted to the main thread through handler; louder
							// peaks make the icon more opaque.
							handler.post(new Runnable() {
								@Override
								public void run() {
									switch (x) {
									case 0:
										if (isMethodsCompat(android.os.Build.VERSION_CODES.HONEYCOMB)) {
											recored_icon.setAlpha(0.2f);
										}
										break;
									case 1:
										recored_icon.setAlpha(0.4f);
										break;
									case 2:
										recored_icon.setAlpha(0.4f);
										break;
									case 3:
										recored_icon.setAlpha(0.6f);
										break;
									case 4:
										recored_icon.setAlpha(0.6f);
										break;
									case 5:
										recored_icon.setAlpha(0.8f);
										break;
									case 6:
										recored_icon.setAlpha(0.8f);
										break;
									case 7:
										recored_icon.setAlpha(0.9f);
										break;
									case 8:
										recored_icon.setAlpha(0.9f);
										break;
									case 9:
										recored_icon.setAlpha(1.0f);
										break;
									}
								}
							});
						}
					}
					// When recording ends, the icon returns to alpha 0.8, the same resting value
					// that initWidget sets.
					handler.post(new Runnable() {
						@Override
						public void run() {
							recored_icon.setAlpha(0.8f);
						}
					});
				}
			}.start();
		}
	}

	/*
	 * 暂停录音事件处理
	 */
	private void pauseRecoredSys() {
		// Pause stops the tick timer and drops queued ticks but keeps mlCount, so the counter
		// carries on after start. The recorder is reset and released, so resuming writes a new
		// file. Play stays disabled until start or stop.
		try {
			bIsRunningFlg = false;
			task.cancel();
			task = null;
			timer.cancel();
			timer.purge();
			timer = null;
			handler.removeMessages(1);

			playBtn.setEnabled(false);
			startBtn.setEnabled(true);
			stopBtn.setEnabled(true);
			onPauseRecording();
			Utils.showMessage(this, "暂停录音");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void playRecored() {
		mp = new MediaPlayer();
		Uri u = null;
		if (playpath != null)
			u = Uri.parse(playpath);
		// A file that can't be opened or prepared is only reported; nothing starts.
		try {
			mp.setDataSource(this, u);
		} catch (IOException e) {
			Toast.makeText(this, "音频文件路径异常", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			mp.release();
			mp = null;
			return;
		}
		if (mp != null) {
			try {
				mp.prepare();
			} catch (IOException e) {
				Toast.makeText(this, "音频文件异常", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				mp.release();
				mp = null;
				return;
			}
		}
		// The take repeats until it is stopped.
		mp.setLooping(true);
		playBtn.setBackgroundResource(R.drawable.recored_pause_selector);
		mp.start();
		Utils.showMessage(this, "开始播放录音");

		handler.post(playRunnable);
	}

	/**
	 * Reposts itself every 1000 ms until the start click or onStop removes it.
	 */
	private Runnable playRunnable = new Runnable() {

		@Override
		public void run() {
			countTime();
			handler.postDelayed(playRunnable, 1000);
		}
	};

	private void countTime() {
		if (mp != null) {
			// A position of 0 leaves the last time shown. Otherwise whole seconds go to
			// MusicUtils.makeTimeString; for example, 65400 ms gives 65 s.
			if (mp.getCurrentPosition() != 0) {
				position = mp.getCurrentPosition();
				timeTv.setText(MusicUtils.makeTimeString(this, position / 1000));
			}
		}
	}

	@Override
	protected void onStop() {
		if (mp != null) {
			if (mp.isPlaying())
				stopPlayRecored();
		}
		// Stops the per-second update while the screen is hidden.
		handler.removeCallbacks(playRunnable);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A paused player is kept by onStop; it is released here.
		stopPlayRecored();
		super.onDestroy();
	}

	/**
	 * Calls on a new MediaRecorder must come in this order: source, format, encoder, output file,
	 * then prepare. MediaRecorder rejects other orders.
	 */
	private void initRecorder() {
		File reCord = null;
		recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		// The twelve-digit timestamp prefix is what getFileNeedName strips off later.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
		filename = dateFormat.format(new Date()) + music.getName() + ".mp3";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdFile = new File(Constant.SAVERECOREDDIR);
			Log.i("RecordActivity", "File.separator" + File.separator);
			reCord = new File(sdFile.getAbsolutePath());
			// Creates the save directory on first use.
			if (!reCord.exists()) {
				reCord.mkdirs();
			}
		}
		recorder.setOutputFile(reCord + "/" + filename);
		playpath = reCord + "/" + filename;
		// A recorder that can't be prepared is released and dropped, so it is never started.
		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	private void initWidget() {
		headimg = (ImageView) findViewById(R.id.headimg);
		music_pic = (ImageView) findViewById(R.id.music_pic);
		music_title = (TextView) findViewById(R.id.music_title);
		music_art = (TextView) findViewById(R.id.music_art);
		music_simplelyric = (TextView) findViewById(R.id.music_simplelyric);
		learnedFlagImg = (ImageView) findViewById(R.id.learned_flag);

		timeTv = (TextView) findViewById(R.id.recored_timeTv);
		startBtn = (ImageButton) findViewById(R.id.recoredBtn);
		playBtn = (ImageButton) findViewById(R.id.playBtn);
		stopBtn = (ImageButton) findViewById(R.id.stopsBtn);
		recored_icon = (ImageView) findViewById(R.id.recored_icon);

		playBtn.setBackgroundResource(R.drawable.recored_pause_selector);
		playBtn.setEnabled(false);
		stopBtn.setEnabled(false);
		if (isMethodsCompat(android.os.Build.VERSION_CODES.HONEYCOMB)) {
			recored_icon.setAlpha(0.8f);
		}
	}

	/**
	 * True when the device's API level is at least VersionCode. It guards setAlpha(float), which
	 * needs API 11.
	 */
	public static boolean isMethodsCompat(int VersionCode) {
		int currentVersion = android.os.Build.VERSION.SDK_INT;
		return currentVersion >= VersionCode;
	}

	/*
	 * 取得SD卡（录音保存的位置）的剩余空间（MB），仅在外部存储已挂载时计算
	 */
	private long getSDCardResidueSize() {
		// The result is in MB, using integer division: 1,000,000 available blocks of 4096 bytes
		// give 4,096,000,000 / 1024 / 1024 = 3906.
		long nSDFreeSize = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File pathFile = Environment.getExternalStorageDirectory();

			StatFs sfs = new StatFs(pathFile.getPath());

			long nTotalBlocks = sfs.getBlockCount();
			long nBlockSize = sfs.getBlockSize();
			long nAvailaBlock = sfs.getAvailableBlocks();

			long nSDTotalSize = nTotalBlocks * nBlockSize / 1024 / 1024;
			Log.i("nSDTotalSize", "" + nSDTotalSize);
			nSDFreeSize = nAvailaBlock * nBlockSize / 1024 / 1024;
		}
		return nSDFreeSize;
	}

	/**
	 * Each call makes a new recorder and a new output file.
	 */
	private void onRestartRecording() {
		Log.i("Start Rec", "MessageManager");
		recorder = new MediaRecorder();
		initRecorder();
		if (recorder != null) {
			recorder.start();
		}
	}

	/**
	 * stop finalizes the file and release frees the recorder. Setting it to null lets the
	 * amplitude thread skip it.
	 */
	private void onStopRecording() {
		Log.i("stop rec", "MessageManager");
		recoreding = false;
		// Playback needs a recording: leaving the screen before the first one allows none.
		playing = playpath != null;
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	private void onPauseRecording() {
		Log.i("stop rec", "MessageManager");
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	@Override
	protected void onPause() {
		// Same teardown as the stop button, without the rename dialog; onStopRecording decides
		// whether playback becomes possible.
		if (timer != null) {
			/*
			 * 结束录音时必须将定时器清零，为下一次启动做准备
			 */
			task.cancel();
			task = null;
			timer.cancel();
			timer.purge();
			timer = null;
			handler.removeMessages(1);
		}
		mlCount = 0;
		bIsRunningFlg = false;
		playBtn.setEnabled(true);
		startBtn.setEnabled(true);
		playBtn.setBackgroundResource(R.drawable.recored_play_selector);
		// Leaving the screen always ends an active recording and allows playback afterwards, once
		// there is a recording.
		onStopRecording();
		super.onPause();
	}
	
	/**
     * 检查名字中是否不含特殊字符
     * @param s
     * @return 不含特殊字符时返回 true
     */
    public boolean isChineseNameString(String s) {
        // Any one character from this class, ASCII or full-width punctuation, makes find()
        // succeed. So "春晓" passes, while "a.b" fails on the dot.
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"; 
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(s);
        return !m.find();
    }
    
    /*
     * 去掉文件名前 12 位时间戳和扩展名
     */
    private String getFileNeedName(File file){
    	// Drops the first 12 characters and everything from the last dot onward. The name must
    	// have at least 12 characters before a dot, or substring throws
    	// StringIndexOutOfBoundsException.
    	return file.getName().substring(12, file.getName().lastIndexOf("."));
    }
}
