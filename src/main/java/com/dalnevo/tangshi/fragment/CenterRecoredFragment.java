/*
 * Lists saved recordings from the recordings folder, newest first, and lets the user play, upload,
 * rename or delete the one picked. onActivityCreated loads the file array ms into the list, binds
 * the control widgets, then wires the list and button listeners, which read ms when clicked.
 * Tapping an item opens a popup. Its play action sets markint and recored, builds a fresh looping
 * MediaPlayer and prepares it on a background thread, and the prepared listener then starts
 * playback and sizes the seek bar. A handler-posted ticker, started in onResume and removed in
 * onPause, refreshes the time label and seek bar once a second.
 */
package com.dalnevo.tangshi.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baoyi.utils.MusicUtils;
import com.baoyi.utils.Utils;
import com.dalnevo.tangshi.R;
import com.dalnevo.tangshi.UploadPicActivity;
import com.dalnevo.tangshi.utils.Constant;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CenterRecoredFragment extends Fragment {

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 录制列表
		lv = (ListView) getView().findViewById(R.id.main_recored_lv);
		// lv is looked up before this call because initData attaches the adapter to it.
		initData();
		// 播放整个控件
		backBtn = (ImageButton) getView().findViewById(R.id.music_back_btn);
		forwardBtn = (ImageButton) getView()
				.findViewById(R.id.music_forward_btn);
		pauseBtn = (ImageButton) getView().findViewById(R.id.music_pause_btn);
		playBtn = (ImageButton) getView().findViewById(R.id.music_play_btn);
		initWidget();
		setWidget();
		// Both buttons toggle through doPauseResume; only one is visible at a time, so each acts
		// as the control for the opposite state.
		playBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doPauseResume();
				
			}
		});
		pauseBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doPauseResume();
				
			}
		});

	}

	// 播放相关
	private SeekBar music_seekbar;
	// 当前播放歌曲的总时间的控件
	private TextView nowtime_tv, maxtime_tv;
	/**
	 * Counts playback failures: incremented by the error listener and by an exception in setPath,
	 * reset to 0 once preparation has been launched.
	 */
	private int failplaysize;
	private MediaPlayer myMediaPlayer;
	private ImageButton backBtn, forwardBtn;
	// 底下控制控件
	private LinearLayout controlLayout;
	private ListView lv;
	/**
	 * Recording files sorted newest first; null when storage is not mounted or listing fails,
	 * which the adapter treats as an empty list.
	 */
	File[] ms;
	private ImageButton pauseBtn, playBtn;
	private RecoredlistAdapter adapter;
	/**
	 * File selected for playback, always set from ms[markint] before playAudio.
	 */
	File recored;

	/**
	 * In milliseconds, and also used directly as seek bar progress because the bar's max is set to
	 * the duration in ms.
	 */
	private int curPosition;// 当前的播放时间
	private Handler myHandler = new Handler();
	// 录音的位置
	int markint = 0;// 默认是第一个
	private SeekBarChangeEvent seekbarChangeListener = new SeekBarChangeEvent();
	
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags seek the player; setProgress from the ticker also fires this
			// callback, with fromUser false, so it is ignored.
			if (fromUser) {
				if (myMediaPlayer == null) {
					return;
				}
				// Seeks only while playing; a drag while paused moves the bar but not the player,
				// and the next tick sets the bar back to curPosition.
				if (myMediaPlayer.isPlaying()) {
					myMediaPlayer.seekTo(progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Once-per-second ticker that updates the time label, moves the seek bar to curPosition and
	 * reposts itself, so it keeps running until removeCallbacks in onPause or init.
	 */
	private Runnable works = new Runnable() {
		@Override
		public void run() {
			countTime();
			music_seekbar.setProgress(curPosition);
			myHandler.postDelayed(works, 1000);
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_main_recoredlist, container,false);
		return root;
	}

	private void initData() {
		// Without mounted external storage ms keeps its previous value (null on first load) and
		// the list is rebuilt from that.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 先创建个文件夹
			File recoredFile = new File(Constant.SAVERECOREDDIR);
			if (!recoredFile.exists()) {
				recoredFile.mkdirs();
			}
			ms = recoredFile.listFiles();
			if (ms != null) {
				Arrays.sort(ms, new LastModifiedFileComparator());
			}
		}
		// A new adapter is set on every call, which is how rename and delete refresh the list.
		adapter = new RecoredlistAdapter();
		lv.setAdapter(adapter);
	}

	// 获取更改时间
	private String getTime(File file) {
		long time = file.lastModified();
		/* 建立欲显示的日期格式 */
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
		Date d = new Date(time);
		return sdf.format(d);
	}

	class LastModifiedFileComparator implements Comparator {
		public int compare(Object object1, Object object2) {
			File file1 = (File) object1;
			File file2 = (File) object2;
			// Only the sign of the difference is returned, which avoids narrowing the long to int;
			// newer files sort first. Example: file1 at 100 and file2 at 200 give -100, so 1 is
			// returned and file1 goes after file2.
			long result = file1.lastModified() - file2.lastModified();
			if (result < 0)
				return 1;
			else if (result > 0)
				return (-1);
			return 0;
		}
	}

	private class RecoredlistAdapter extends BaseAdapter {

		private ViewHolder holder;

		@Override
		public int getCount() {
			return ms != null ? ms.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return ms != null ? ms[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return ms != null ? ms.length : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are reused only when they carry a ViewHolder tag; otherwise the row layout is
			// inflated and its two text views are cached in a new holder.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.list_item_recored, null);
				holder.fileData = (TextView) convertView
						.findViewById(R.id.fileData);
				holder.fileTime = (TextView) convertView
						.findViewById(R.id.fileTime);
				convertView.setTag(holder);
			}
			File file = ms[position];
			if (file != null && file.exists()) {
				String name = getFileNeedName(file);
				holder.fileData
						.setText(Html
								.fromHtml("录制了"
										+ "\"<font color=#b9fb2d>"
										+ name
										+ "</font>\""
										+ "唐诗。"));
				String time = getTime(file);
				holder.fileTime.setText(time);
			}
			return convertView;
		}

		class ViewHolder {
			private TextView fileData, fileTime;
		}
	}

	@Override
	public void onStop() {
		// Pauses rather than releases, so the player and its position survive until onDestroy; the
		// play button is shown for resuming.
		if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
			myMediaPlayer.pause();
			disablebuttons();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		relasePlayer();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Starts the ticker; onPause removes it so no ticks run while the fragment is in the
		// background.
		myHandler.postDelayed(works, 1000);
		super.onResume();
	}

	@Override
	public void onPause() {
		if (myHandler != null) {
			myHandler.removeCallbacks(works);
		}
		super.onPause();
	}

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

	private void setPauseButtonImage() {
		try {
			// Pause button shows while playing and the play button otherwise; called after each
			// toggle and after start.
			if (myMediaPlayer != null && myMediaPlayer.isPlaying()) {
				enablebuttons();
			} else {
				disablebuttons();
			}
		} catch (Exception ex) {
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

	private void initWidget() {
		music_seekbar = (SeekBar) getView().findViewById(R.id.music_seekbar);
		music_seekbar.setOnSeekBarChangeListener(seekbarChangeListener);
		nowtime_tv = (TextView) getView().findViewById(R.id.nowTime);
		maxtime_tv = (TextView) getView().findViewById(R.id.maxTime);
		backBtn = (ImageButton) getView().findViewById(R.id.music_back_btn);
		forwardBtn = (ImageButton) getView().findViewById(
				R.id.music_forward_btn);
		/*
		 * 取得播放选择窗口的控件
		 */
		controlLayout = (LinearLayout) getView().findViewById(R.id.main_song_control);
		pauseBtn = (ImageButton) getView().findViewById(R.id.music_pause_btn);
		playBtn = (ImageButton) getView().findViewById(R.id.music_play_btn);
	}

	private void playAudio() {
		if (recored.exists()) {
			setPath();
		} else {
			// The message is shown only while the fragment is still attached to an activity.
			if (getActivity() != null) {
				Utils.showMessage(getActivity(), "录音文件不存在或不在指定目录下");
			}
		}
	}

	public void setPath() {
		try {
			// Any previous player is released first so only one MediaPlayer is held; the play
			// button shows until preparation finishes.
			disablebuttons();
			relasePlayer();
			myMediaPlayer = new MediaPlayer();
			// Looping, so a recording restarts at its end instead of stopping.
			myMediaPlayer.setLooping(true);
			myMediaPlayer.setOnPreparedListener(mediaPreparedListener);
			myMediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							failplaysize++;
							return false;
						}
					});
			myMediaPlayer
					.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
						public void onBufferingUpdate(MediaPlayer mp,
								int percent) {
							// Maps buffered percent to seek bar units: 40 percent with a max of
							// 60000 ms gives a secondary progress of 24000.
							int toalseek = (int) ((percent / 100.0f) * music_seekbar
									.getMax());
							music_seekbar.setSecondaryProgress(toalseek);
						}
					});
			
			myMediaPlayer.setDataSource(recored.getAbsolutePath());
			// The thread prepares this player, even if the field has been released or replaced by
			// then.
			final MediaPlayer player = myMediaPlayer;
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
			// prepare() blocks, so it runs off the UI thread; playback then starts from
			// mediaPreparedListener.
			new Thread(ting).start();
			failplaysize = 0;
		} catch (Exception ex) {
			failplaysize++;
		}
	}

	public void init() {
		// One ticker at a time: the one from onResume is replaced, not joined.
		myHandler.removeCallbacks(works);
		myHandler.postDelayed(works, 1000);
	}

	private void countTime() {
		if (myMediaPlayer == null) {
			return;
		}
		// A zero position leaves the label and curPosition unchanged, as happens right after a new
		// player is created.
		if (myMediaPlayer.getCurrentPosition() != 0) {
			curPosition = myMediaPlayer.getCurrentPosition();
			String current = MusicUtils.makeTimeString(getActivity(),
					curPosition / 1000);
			nowtime_tv.setText(current);
		}
		if (myMediaPlayer.isPlaying()) {
			nowtime_tv.setVisibility(View.VISIBLE);
		} else {
			// 暂停时闪烁显示当前时间
			int vis = nowtime_tv.getVisibility();
			// Toggled on each one-second tick while paused, which makes the time blink.
			nowtime_tv
					.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
							: View.INVISIBLE);
		}
	}

	private void relasePlayer() {
		if (myMediaPlayer != null) {
			// After release the field is nulled, so the null checks elsewhere skip the old player.
			myMediaPlayer.reset();
			myMediaPlayer.release();
			myMediaPlayer = null;
		}
	}

	private void setWidget() {
		// 监听listview点击事件
		lv.setOnItemClickListener(new OnItemClickListener() {
			// 提供播放、上传、重命名和删除功能
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					final int position, long id) {
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.popupwindow_recored, null);
				Button play = (Button) view.findViewById(R.id.recored_play);
				Button upload = (Button) view.findViewById(R.id.recored_upload);
				Button editname = (Button) view.findViewById(R.id.recored_edit);
				Button del = (Button) view.findViewById(R.id.recored_del);
				// 380x80 focusable popup; the background drawable set before showAsDropDown lets a
				// tap outside dismiss it, and it appears below the tapped row.
				final PopupWindow window = new PopupWindow(view, 380, 80, true);
				play.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						window.dismiss();
						playRecored(position);
					}
				});
				upload.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						window.dismiss();
						Intent intent=new Intent(getActivity(),UploadPicActivity.class);
						// Upload passes the file's name and absolute path to UploadPicActivity as
						// the extras name and fileaddress.
						File temp=ms[position];
						intent.putExtra("name", temp.getName());
						intent.putExtra("fileaddress", temp.getAbsolutePath());
						getActivity().startActivity(intent);
					}
				});
				editname.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						View editView = LayoutInflater.from(getActivity())
								.inflate(R.layout.dialog_recored_edit, null);
						final EditText et = (EditText) editView
								.findViewById(R.id.recored_editname);
						Button mOkButton = (Button) editView
								.findViewById(R.id.edit_submit);
						Button mEndButton = (Button) editView
								.findViewById(R.id.edit_cancel);
						final Dialog editDialog = new Dialog(getActivity(),
								R.style.Theme_CustomDialog);
						editDialog.setContentView(editView);
						mOkButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Empty input just closes the dialog without renaming.
								if (et.getText().toString().length() == 0) {
									editDialog.dismiss();
								} else {
									// Input containing any of the listed punctuation keeps the
									// dialog open and shows a message.
									if (!isChineseNameString(et.getText()
											.toString())) {
										if (getActivity()!=null) {
											Utils.showMessage(getActivity(), "不能输入特殊字符!");
										}
									} else {
										File file = ms[position];
										// If the player holds the file being renamed, it is
										// released before the file moves.
										if (recored != null
												&& file.getAbsolutePath()
														.equals(recored
																.getAbsolutePath())
												&& myMediaPlayer != null) {
											if (myMediaPlayer.isPlaying()) {
												myMediaPlayer.stop();
											}
											relasePlayer();
										}
										String data = file.getName();
										// Keeps the first 12 characters and the extension of the
										// old name: xxxxxxxxxxxx春晓.amr with input 登高 becomes
										// xxxxxxxxxxxx登高.amr.
										String newName = data.substring(0, 12)
												+ et.getText().toString()
												+ data.substring(data.lastIndexOf("."));
										boolean flag = file
												.renameTo(new File(
														Constant.SAVERECOREDDIR
																+ newName));
										if (flag && getActivity()!=null) {
											Utils.showMessage(getActivity(), "修改成功");
										}
										// After a successful rename the control bar hides, any
										// player is released and initData relists the folder, so
										// ms matches the new names.
										if (flag) {
											controlLayout.setVisibility(View.GONE);
											// 如果音乐还在播放
											if (myMediaPlayer != null) {
												if (myMediaPlayer.isPlaying()) {
													myMediaPlayer.stop();
												}
												relasePlayer();
											}
											initData();
										}
										editDialog.dismiss();// 关闭
									}
								}
							}

						});
						mEndButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								editDialog.dismiss();
							}
						});
						// The popup is closed before the rename dialog opens.
						window.dismiss();
						editDialog.show();
					}
				});
				del.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						window.dismiss();
						View view = LayoutInflater.from(getActivity())
								.inflate(R.layout.dialog_recored_del, null);
						Button mOkButton = (Button) view
								.findViewById(R.id.sumbit);
						Button mEndButton = (Button) view
								.findViewById(R.id.cancel);
						final Dialog dialog = new Dialog(getActivity(),
								R.style.Theme_CustomDialog);
						dialog.setContentView(view);
						mOkButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// Delete stops and releases playback of whatever file is loaded
								// and hides the controls before removing the file; the list
								// reloads only when the delete succeeds.
								if (myMediaPlayer != null) {
									if (myMediaPlayer.isPlaying()) {
										myMediaPlayer.stop();
									}
									relasePlayer();
								}
								controlLayout.setVisibility(View.GONE);
								File file = ms[position];
								boolean f = file.delete();
								if (f && getActivity()!=null) {
									Utils.showMessage(getActivity(), "已成功删除");
								}
								if (f) {
									initData();
								}
							}

						});
						mEndButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
				window.setBackgroundDrawable(new BitmapDrawable());
				window.showAsDropDown(itemView);
			}
		});
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back steps to the previous, newer file; nothing happens at index 0.
				if (markint > 0) {
					markint--;
					recored = ms[markint];
					playAudio();
				}
			}
		});
		forwardBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forward steps to the next, older file and stops at the last index.
				if (markint < ms.length - 1) {
					markint++;
					recored = ms[markint];
					playAudio();
				}
			}
		});
	}

	// 播放选择的录音
	private void playRecored(final int position) {
		// The control bar is shown on first play and again after a rename or delete has hidden it.
		if (controlLayout.getVisibility() == View.GONE) {
			controlLayout.setVisibility(View.VISIBLE);
		}
		markint = position;
		recored = ms[markint];
		playAudio();
	}

	private String getFileNeedName(File file) {
		// Display name is the text between the first 12 characters and the last dot, so names are
		// expected to have at least 12 characters before an extension: xxxxxxxxxxxx春晓.amr gives
		// 春晓.
		return file.getName().substring(12,
				file.getName().lastIndexOf("."));
	}

	public boolean isChineseNameString(String str) {
		// Character class of ASCII and full-width punctuation; find() succeeds on any single one,
		// so the method returns true only when none occurs, including for an empty string.
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return !m.find();
	}

	private OnPreparedListener mediaPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mediaplayer) {
			// Restarts the ticker, sizes the seek bar to the duration in ms, then starts playback
			// and shows the pause button.
			init();
			enablebuttons();
			music_seekbar.setMax(myMediaPlayer.getDuration());
			myHandler.sendEmptyMessage(1);
			myMediaPlayer.start();
			setPauseButtonImage();
			// Total time label, in whole seconds.
			maxtime_tv.setText(MusicUtils.makeTimeString(getActivity(),
					myMediaPlayer.getDuration() / 1000));
		}
	};
}
