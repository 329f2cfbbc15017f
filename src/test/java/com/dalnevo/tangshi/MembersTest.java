/*
 * Drives the members' gallery (ShowActivity), a member's page (ShowActivity2) and the upload
 * viewer (InfosActivity) under Robolectric, checking paging, likes, downloads and playback. Each
 * test gets its own StandInServer, whose members list and member(id) show what the app read and
 * posted. setUp runs Host.firstRun so the member id and catalogue exist before any screen opens.
 * Results are polled with Host.until, which runs started services and the main looper, rather than
 * asserted straight after a click. Grids are checked twice: first the adapter count through
 * grid(), then the laid-out children, because getChildAt only sees cells that have been laid out.
 */
package com.dalnevo.tangshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnevo.tangshi.utils.Constant;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velrinix.entity.Files;
import com.velrinix.entity.Member;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/** The members' gallery, a member's page with likes, and the upload viewer. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
	private StandInServer server;

	@Before
	public void setUp() {
		Host.device();
		// The server must be up before firstRun, whose services fetch the member id and catalogue
		// from it.
		server = Host.server();
		Host.firstRun();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waits for exactly count items, so a page that loads too many times out just like one that
	 * loads too few.
	 */
	private static GridView grid(PullToRefreshGridView view, int count) {
		Host.until(count + " cells", () -> view.getRefreshableView().getAdapter().getCount() == count);
		return view.getRefreshableView();
	}

	@Test
	public void galleryPagesTwelveMembersAtATimeUntilAShortPage() {
		// Adds ten copies of the first member with ids 10 to 19, so the gallery holds 4 seeded
		// plus 10, which is 14: a full first page of 12 and a short second page of 2.
		for (int i = 0; i < 10; i++) {
			JsonObject m = server.members.get(0).deepCopy();
			m.addProperty("id", 10 + i);
			m.addProperty("nickname", "宝宝" + i);
			server.members.add(m);
		}
		ActivityController<ShowActivity> screen = Robolectric.buildActivity(ShowActivity.class).setup();
		ShowActivity show = screen.get();
		PullToRefreshGridView pull = show.findViewById(R.id.show_photo_main_gv);
		GridView grid = grid(pull, 12);
		Host.until("the cells", () -> grid.getChildCount() > 0);
		// The cell at index 1 shows the last member added, 宝宝9 with id 19, as the click below
		// confirms.
		assertEquals("宝宝9", ((TextView) grid.getChildAt(1).findViewById(R.id.textView)).getText().toString());
		// A full page of 12 leaves pull-up on, while the short second page of 2 switches it off.
		assertEquals(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH, pull.getMode());
		Host.pullUp(pull);
		grid(pull, 14);
		assertEquals(PullToRefreshBase.Mode.DISABLED, pull.getMode());
		// Pausing and resuming reloads from page 0, so the count falls back from 14 to 12 and
		// pull-up works again.
		screen.pause().resume(); // back on the screen: page 0 again, and pull-up for the rest
		grid(pull, 12);
		Host.pullUp(pull);
		grid(pull, 14);

		// After pullUp the grid is scrolled to its end, and getChildAt indexes visible cells, so
		// the test scrolls back to the top before it clicks.
		grid.setSelection(0);
		Host.until("the first cells", () -> grid.getFirstVisiblePosition() == 0);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent member = shadowOf(show).getNextStartedActivity();
		assertEquals(ShowActivity2.class.getName(), member.getComponent().getClassName());
		assertEquals(19, ((Member) member.getSerializableExtra("user")).getId());
		// The header image opens the user's own centre, not a member's page.
		show.findViewById(R.id.show3_head_img).performClick();
		assertEquals(CenterActivity.class.getName(), shadowOf(show).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the gallery with only the 4 seeded members, clicks the fourth cell and lets the
	 * started intent run, so a real ShowActivity2 comes back. Each call makes a new page, which
	 * lets a test check what a fresh page shows.
	 */
	private ShowActivity2 memberPage() {
		ShowActivity show = Host.start(ShowActivity.class, null);
		GridView grid = grid(show.findViewById(R.id.show_photo_main_gv), 4);
		Host.until("the cells", () -> grid.getChildCount() == 4);
		grid.performItemClick(grid.getChildAt(3), 3, 3); // 小红, the oldest member
		return (ShowActivity2) Host.follow();
	}

	@Test
	public void memberPageShowsTheMemberPagesUploadsAndLikesOnce() {
		ShowActivity2 page = memberPage();
		assertEquals("小红", ((TextView) page.findViewById(R.id.show2_name)).getText().toString());
		assertEquals("我会背十首唐诗", ((TextView) page.findViewById(R.id.show2_info)).getText().toString());
		CheckBox zan = page.findViewById(R.id.zan);
		// The like count comes from the member's hit value on the server, 5 for 小红, who is member
		// 1.
		assertEquals("赞(5)", zan.getText().toString());
		PullToRefreshGridView pull = page.findViewById(R.id.show_photo_main_gv);
		// The uploads come 9 on the first page and 1 more after a pull-up, which gives 10.
		grid(pull, 9);
		Host.pullUp(pull);
		GridView grid = grid(pull, 10);

		// One click raises the count at once to 6, checks the box and makes it unclickable, so the
		// same page cannot send a second like.
		zan.performClick();
		assertEquals("赞(6)", zan.getText().toString());
		assertTrue(zan.isChecked());
		assertFalse(zan.isClickable());
		Host.until("the like on the server", () -> server.member(1).get("hit").getAsInt() == 6);
		// A freshly opened page for the same member shows the like as already given, so the liked
		// state lasts beyond the page that set it.
		ShowActivity2 again = memberPage();
		CheckBox zanAgain = again.findViewById(R.id.zan);
		assertEquals("赞(6)", zanAgain.getText().toString());
		assertTrue(zanAgain.isChecked());
		assertFalse(zanAgain.isClickable());

		// The first page is still alive, so its grid can be clicked. The intent carries the
		// clicked index as id and the whole list of 10 loaded uploads, both pages, as all.
		Host.until("the cells", () -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent infos = shadowOf(page).getNextStartedActivity();
		assertEquals(InfosActivity.class.getName(), infos.getComponent().getClassName());
		assertEquals(2, infos.getIntExtra("id", -1));
		ArrayList<?> all = (ArrayList<?>) infos.getSerializableExtra("all");
		assertEquals(10, all.size());
		assertEquals(108, ((Files) all.get(2)).getId());
	}

	/**
	 * Builds the local copy path as SAVEDIR plus name plus id plus ".mp3", so an upload named x
	 * with id 108 is saved as SAVEDIR followed by x108.mp3.
	 */
	private static File saved(Files upload) {
		return new File(Constant.SAVEDIR + upload.getName() + upload.getId() + ".mp3");
	}

	@Test
	public void viewerDownloadsAndPlaysEachUploadAndStepsWithinTheList() throws Exception {
		// With SAVEDIR emptied, the exists checks and the file count below see only what this test
		// downloads.
		Host.deleteTree(new File(Constant.SAVEDIR)); // a fresh install
		// The preference is written before any screen opens, so the viewer reads it on its first
		// start.
		Host.app().getSharedPreferences("com.iym.imusic_preferences", 0).edit().putBoolean("iscached", true).commit();
		ShowActivity show = Host.start(ShowActivity.class, null);
		GridView members = grid(show.findViewById(R.id.show_photo_main_gv), 4);
		Host.until("the cells", () -> members.getChildCount() == 4);
		members.performItemClick(members.getChildAt(2), 2, 2); // 乐乐, two uploads
		ShowActivity2 page = (ShowActivity2) Host.follow();
		GridView uploads = grid(page.findViewById(R.id.show_photo_main_gv), 2);
		Host.until("the cells", () -> uploads.getChildCount() == 2);
		uploads.performItemClick(uploads.getChildAt(0), 0, 0);
		// Built through a controller rather than Host.follow, so the test can later pause and stop
		// the viewer.
		ActivityController<InfosActivity> viewer = Robolectric.buildActivity(InfosActivity.class,
				shadowOf(page).getNextStartedActivity()).setup();
		InfosActivity infos = viewer.get();
		ArrayList<Files> all = infos.all;

		Host.until("the first download", () -> saved(all.get(0)).exists());
		ShadowMediaPlayer audio = Host.player(infos, "myMediaPlayer");
		// The player is given the downloaded local file, not a stream, so playback waits for the
		// download.
		assertEquals(Host.source("file://" + saved(all.get(0)).getAbsolutePath()), audio.getDataSource());
		// The seek bar's maximum is the duration that the stubbed media info reports, 125000 ms.
		assertEquals(Host.DURATION_MS, ((SeekBar) infos.findViewById(R.id.infos_music_seekbar)).getMax());
		infos.findViewById(R.id.infos_music_pause_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, audio.getState());
		infos.findViewById(R.id.infos_music_play_btn).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());

		// Left is the previous upload and right the next. Neither wraps: left at 0 and right at 1,
		// the last of two, leave the position unchanged.
		infos.findViewById(R.id.infos_left).performClick();
		assertEquals(0, infos.position);
		Host.swipe(infos.findViewById(R.id.infos_image), 150); // leftwards: the next upload
		assertEquals(1, infos.position);
		Host.until("the second download", () -> saved(all.get(1)).exists());
		// Two files means each upload was downloaded and saved once, with no second copy when the
		// viewer returned to one.
		assertEquals(2, new File(Constant.SAVEDIR).list().length); // cached once each, as the saved copies
		assertEquals(Host.source("file://" + saved(all.get(1)).getAbsolutePath()),
				Host.player(infos, "myMediaPlayer").getDataSource());
		infos.findViewById(R.id.infos_right).performClick();
		assertEquals(1, infos.position);
		Host.swipe(infos.findViewById(R.id.infos_image), -150);
		assertEquals(0, infos.position);
		infos.findViewById(R.id.infos_right).performClick();
		assertEquals(1, infos.position);

		CheckBox zan = infos.findViewById(R.id.zan1);
		// In the viewer the count is the member's hit value, 2 for 乐乐, and the like posted from
		// here raises the member's count on the server to 3.
		assertEquals("赞(2)", zan.getText().toString());
		zan.performClick();
		assertEquals("赞(3)", zan.getText().toString());
		assertFalse(zan.isClickable());
		Host.until("the like on the server", () -> server.member(2).get("hit").getAsInt() == 3);

		// a download that ends after the user stepped on, or left, is saved but not played
		infos.findViewById(R.id.infos_left).performClick();
		// Deleting the copy forces a new download when the viewer steps right. Stepping straight
		// back left means that download finishes while upload 0 is showing, and the player must
		// keep upload 0.
		saved(all.get(1)).delete();
		infos.findViewById(R.id.infos_right).performClick();
		infos.findViewById(R.id.infos_left).performClick();
		downloaded(saved(all.get(1)));
		assertEquals(Host.source("file://" + saved(all.get(0)).getAbsolutePath()),
				Host.player(infos, "myMediaPlayer").getDataSource());
		// This time the viewer is paused and stopped before the download ends. The file is still
		// saved, but no player is left behind.
		saved(all.get(1)).delete();
		infos.findViewById(R.id.infos_right).performClick();
		viewer.pause().stop();
		downloaded(saved(all.get(1)));
		assertNull(ReflectionHelpers.getField(infos, "myMediaPlayer"));
	}

	/**
	 * Waits for the file, then gives real time for the work that follows the write and drains the
	 * main looper, so the assertion sees the app's reaction to the finished download.
	 */
	private static void downloaded(File file) throws InterruptedException {
		Host.until("the download", file::exists);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
