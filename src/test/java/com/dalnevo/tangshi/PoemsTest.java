/*
 * Exercises the poem list (MusicListActivity), the player (MusicPlayActivity) with its offline
 * copy, and the recorder (SoundRecoredActivity). setUp does not run Host.firstRun. Tests that need
 * the catalogue call it through play() or directly, and anEmptyDatabaseAsksToWait depends on it
 * not having run. The catalogue holds 20 poems at positions 0 to 19. The media player, the
 * recorder and the buffering listener sit in private fields, so they are read with
 * ReflectionHelpers and inspected through their Robolectric shadows.
 */
package com.dalnevo.tangshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnevo.tangshi.dao.MusicLocalDao;
import com.dalnevo.tangshi.utils.Constant;
import com.dalnevo.tangshi.widget.MusicItem;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velrinix.entity.Music;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/** The poem list, the player with its offline copy, and recording a reading. */
@RunWith(RobolectricTestRunner.class)
public class PoemsTest {
	private StandInServer server;

	@Before
	public void setUp() {
		Host.device();
		server = Host.server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void anEmptyDatabaseAsksToWait() {
		// Without firstRun the local poem database is empty, and the list answers with the wait
		// toast instead of tabs.
		Host.start(MusicListActivity.class, null);
		Host.until("the toast", () -> Host.toasted("系统正在加载数据，请稍候再试。"));
	}

	/**
	 * Selects the tab, waits for its page view to exist, then waits for adapter items and laid-out
	 * children, so callers can use both getAdapter and getChildAt.
	 */
	private static GridView page(MusicListActivity list, int index) {
		list.viewPager.setCurrentItem(index);
		Host.until("page " + index, () -> list.adapter.getItem(index).getView() != null);
		GridView grid = ((PullToRefreshGridView) list.adapter.getItem(index).getView()
				.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		Host.until("cells of page " + index, () -> grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0);
		return grid;
	}

	/**
	 * Returns only once the pager adapter has built its tabs.
	 */
	private static MusicListActivity list() {
		MusicListActivity list = Host.start(MusicListActivity.class, null);
		Host.until("the tabs", () -> list.adapter.getCount() > 0);
		return list;
	}

	@Test
	public void listSplitsThePoemsNineATabAndOpensThePoemClicked() {
		Host.firstRun();
		MusicListActivity list = list();
		// 20 poems at 9 a tab give 3 tabs holding 9, 9 and 2, and the third tab label reads "3".
		assertEquals(3, list.adapter.getCount());
		LinearLayout tabs = (LinearLayout) list.tabPageIndicator.getChildAt(0);
		assertEquals("3", ((TextView) tabs.getChildAt(2)).getText().toString());
		assertEquals(9, page(list, 0).getAdapter().getCount());
		assertEquals(2, page(list, 2).getAdapter().getCount());
		GridView second = page(list, 1);
		assertEquals(9, second.getAdapter().getCount());
		// Cell 3 on tab 1 is poem 9 × 1 + 3 = 12, which is the position the click sends. Its
		// learned mark is hidden because no poem has been marked yet.
		MusicItem cell = (MusicItem) second.getChildAt(3);
		assertEquals("望庐山瀑布", ((TextView) cell.findViewById(R.id.textView)).getText().toString());
		assertEquals(View.GONE, cell.findViewById(R.id.isread).getVisibility());

		second.performItemClick(cell, 3, 3);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(12, intent.getIntExtra("position", -1));
		assertEquals("望庐山瀑布", ((Music) intent.getSerializableExtra("music")).getName());
	}

	/**
	 * Loads the catalogue and opens the list as a user would, then starts the player with only the
	 * position extra.
	 */
	private MusicPlayActivity play(int position) {
		Host.firstRun();
		list();
		return Host.start(MusicPlayActivity.class, new Intent().putExtra("position", position));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void playerShowsThePoemPlaysItAndStepsThroughTheList() {
		MusicPlayActivity player = play(0);
		assertEquals("【静夜思】", text(player, R.id.music_title));
		assertEquals("作者：李白", text(player, R.id.music_art));
		assertEquals("床前明月光，疑是地上霜。", text(player, R.id.music_simplelyric));
		ShadowMediaPlayer audio = Host.player(player, "myMediaPlayer");
		// Position 0 streams 1.mp3 from the mp3 server, and after forward, position 1 streams
		// 2.mp3.
		assertEquals(Host.source(Constant.mp3server + "/iringdata/mp3/1.mp3"), audio.getDataSource());
		assertEquals(Host.DURATION_MS, ((SeekBar) player.findViewById(R.id.music_seekbar)).getMax());
		// 125000 ms is 125 s, which is 2 min 5 s and is shown as "2:05".
		assertEquals("2:05", text(player, R.id.maxTime));
		assertEquals(View.VISIBLE, player.findViewById(R.id.music_pause_btn).getVisibility());

		player.findViewById(R.id.music_pause_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, audio.getState());
		assertEquals(View.VISIBLE, player.findViewById(R.id.music_play_btn).getVisibility());
		player.findViewById(R.id.music_play_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());

		// Back on the first poem only toasts and keeps the poem, while forward moves to the next
		// poem and starts a new player.
		player.findViewById(R.id.music_back_btn).performClick();
		assertEquals("已经是第一首唐诗了", Host.lastToast());
		player.findViewById(R.id.music_forward_btn).performClick();
		assertEquals("【春晓】", text(player, R.id.music_title));
		assertEquals(Host.source(Constant.mp3server + "/iringdata/mp3/2.mp3"),
				Host.player(player, "myMediaPlayer").getDataSource());

		long t = SystemClock.uptimeMillis();
		// A lone ACTION_UP on the detail area is enough to open the lyric dialog with the full
		// poem text.
		player.findViewById(R.id.music_detail).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		Dialog lyric = ShadowDialog.getLatestDialog();
		assertEquals("春眠不觉晓，处处闻啼鸟。夜来风雨声，花落知多少。",
				((TextView) lyric.findViewById(R.id.music_detail_tv)).getText().toString());

		// The recorder is handed the poem now showing, the one reached by forward.
		player.findViewById(R.id.sound_recorder).performClick();
		Intent record = shadowOf(player).getNextStartedActivity();
		assertEquals(SoundRecoredActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("春晓", ((Music) record.getSerializableExtra("music")).getName());
	}

	@Test
	public void forwardOnTheLastPoemSaysSo() {
		// 19 is the last position, so forward toasts and the title stays on the last poem.
		MusicPlayActivity player = play(19);
		player.findViewById(R.id.music_forward_btn).performClick();
		assertEquals("已经是最后一首唐诗了", Host.lastToast());
		assertEquals("【清明】", text(player, R.id.music_title));
	}

	@Test
	public void theLearnedBoxIsSavedAndTheListShowsTheMark() {
		// The learned flag is stored in row 10 of the local database. On the list it shows on tab
		// 1, cell 1 (9 + 1 = 10) and not on cell 2 (poem 11).
		MusicPlayActivity player = play(10);
		CheckBox learned = player.findViewById(R.id.learned);
		learned.performClick();
		assertTrue(learned.isChecked());
		assertEquals(View.VISIBLE, player.findViewById(R.id.learned_flag).getVisibility());
		assertEquals(1, new MusicLocalDao(player).all().get(10).getIsread());

		MusicListActivity list = list();
		GridView second = page(list, 1);
		assertEquals(View.VISIBLE, second.getChildAt(1).findViewById(R.id.isread).getVisibility());
		assertEquals(View.GONE, second.getChildAt(2).findViewById(R.id.isread).getVisibility());

		learned.performClick();
		assertFalse(learned.isChecked());
		assertEquals(0, new MusicLocalDao(player).all().get(10).getIsread());
	}

	@Test
	public void bufferingPastNinetyPercentSavesTheOfflineCopyThatIsPlayedNextTime() throws Exception {
		MusicPlayActivity player = play(2);
		// The buffering listener is taken from the MediaPlayer's private field and called by hand
		// to fake download progress.
		MediaPlayer mp = ReflectionHelpers.getField(player, "myMediaPlayer");
		// Waits until the player has prepared and started, so buffering is reported for a playing
		// poem.
		Host.player(player, "myMediaPlayer");
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener");
		// 80 percent saves nothing, even after started services run. 95 percent writes SAVEDIR
		// plus the poem name plus ".mp3" and marks the poem as downloaded on the server.
		buffering.onBufferingUpdate(mp, 80);
		Host.runServices();
		File copy = new File(Constant.SAVEDIR + "登鹳雀楼.mp3");
		assertFalse(copy.exists());
		buffering.onBufferingUpdate(mp, 95);
		Host.until("the offline copy", copy::exists);
		assertTrue(Files.readAllBytes(copy.toPath()).length > 0);
		Host.until("the download count", () -> server.poems.get(2).has("down"));

		// A new player for the same position finds the copy and plays the local file instead of
		// the stream.
		MusicPlayActivity again = Host.start(MusicPlayActivity.class, new Intent().putExtra("position", 2));
		assertEquals(Host.source("file://" + copy.getPath()), Host.player(again, "myMediaPlayer").getDataSource());
	}

	@Test
	public void recordingCountsPausesStopsIntoTheRenameDialogAndPlaysBack() throws Exception {
		MusicPlayActivity player = play(1);
		player.findViewById(R.id.sound_recorder).performClick();
		SoundRecoredActivity rec = (SoundRecoredActivity) Host.follow();
		rec.findViewById(R.id.recoredBtn).performClick();
		// The record button creates a MediaRecorder whose output lies in SAVERECOREDDIR, named as
		// twelve digits, then the poem name, then ".mp3".
		String path = shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(rec, "recorder")).getOutputPath();
		File file = new File(path);
		assertEquals(new File(Constant.SAVERECOREDDIR), file.getParentFile());
		assertTrue(file.getName().matches("\\d{12}春晓\\.mp3"));
		// The shadow recorder writes no bytes, so the test creates the file itself.
		Host.write(file, 4096); // the device's recorder writes it
		Host.until("the counter", () -> text(rec, R.id.recored_timeTv).equals("00:01"));

		// While recording, the play button pauses: the recorder is released, and the counter value
		// is kept to prove that recording resumes.
		rec.findViewById(R.id.playBtn).performClick(); // pauses the recording
		assertNull(ReflectionHelpers.getField(rec, "recorder"));
		String paused = text(rec, R.id.recored_timeTv);
		rec.findViewById(R.id.recoredBtn).performClick(); // resumes it
		// Resuming creates a new recorder, so the file is read again from its output path, and
		// that is the file the rename acts on.
		file = new File(shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(rec, "recorder")).getOutputPath());
		Host.write(file, 4096);
		Host.until("the counter again", () -> !text(rec, R.id.recored_timeTv).equals(paused));

		rec.findViewById(R.id.stopsBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.musicNameEt);
		// An empty name and a name with a slash are each rejected with a toast. A valid name
		// renames the file by replacing the poem name inside the file name.
		name.setText("");
		dialog.findViewById(R.id.editName_sumbit).performClick();
		assertEquals("请输入一个名字", Host.lastToast());
		name.setText("a/b");
		dialog.findViewById(R.id.editName_sumbit).performClick();
		assertEquals("不能输入特殊字符", Host.lastToast());
		name.setText("春晓朗读");
		dialog.findViewById(R.id.editName_sumbit).performClick();
		assertEquals("命名成功!", Host.lastToast());
		File renamed = new File(file.getParent(), file.getName().replace("春晓", "春晓朗读"));
		assertTrue(renamed.exists());
		assertFalse(file.exists());

		// Play starts the renamed file looping, and later presses of the same button toggle pause
		// and play.
		rec.findViewById(R.id.playBtn).performClick();
		MediaPlayer mp = ReflectionHelpers.getField(rec, "mp");
		assertEquals(Host.source(renamed.getPath()), shadowOf(mp).getDataSource());
		assertTrue(mp.isLooping());
		assertTrue(mp.isPlaying());
		rec.findViewById(R.id.playBtn).performClick();
		assertFalse(mp.isPlaying());
		rec.findViewById(R.id.playBtn).performClick();
		assertTrue(mp.isPlaying());
	}

	@Test
	public void playWithoutARecordingOrWithAnUnreadableOneDoesNotStart() {
		MusicPlayActivity player = play(0);
		player.findViewById(R.id.sound_recorder).performClick();
		ActivityController<SoundRecoredActivity> screen = Robolectric.buildActivity(SoundRecoredActivity.class,
				shadowOf(player).getNextStartedActivity()).setup();
		SoundRecoredActivity rec = screen.get();
		// Leaving and coming back before any recording still leaves play with nothing to start.
		screen.pause().resume(); // left and came back before recording
		rec.findViewById(R.id.playBtn).performClick();
		assertNull(ReflectionHelpers.getField(rec, "mp"));

		rec.findViewById(R.id.recoredBtn).performClick();
		String path = shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(rec, "recorder")).getOutputPath();
		// Makes the shadow player throw on the recording's path, so play shows the path error
		// toast and no player is kept.
		ShadowMediaPlayer.addException(Host.source(path), new IOException("no such file"));
		rec.findViewById(R.id.stopsBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.editName_cancel).performClick();
		rec.findViewById(R.id.playBtn).performClick();
		assertEquals("音频文件路径异常", Host.lastToast());
		assertNull(ReflectionHelpers.getField(rec, "mp"));
	}

	@Test
	public void tooLittleSpaceRecordsNothing() {
		MusicPlayActivity player = play(0);
		player.findViewById(R.id.sound_recorder).performClick();
		SoundRecoredActivity rec = (SoundRecoredActivity) Host.follow();
		// Free space is cut to 10 MB after the screen has opened, well below the 2048 MB that
		// Host.device gives. Recording refuses with a toast, no recorder is made and the button
		// stays enabled.
		Host.freeSpaceMB(10);
		rec.findViewById(R.id.recoredBtn).performClick();
		Host.until("the toast", () -> Host.toasted("空间不足"));
		assertNull(ReflectionHelpers.getField(rec, "recorder"));
		assertTrue(rec.findViewById(R.id.recoredBtn).isEnabled());
	}
}
