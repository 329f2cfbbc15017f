/*
 * Robolectric tests for the child's center screen and the screens it opens, run against a local
 * server that records members and uploaded files. Each test gets a fresh device, a server and the
 * preferences from Host.firstRun, and reads the stored member id from them. The tests click views,
 * answer picture requests and wait on background work with Host.until. They then check the screen
 * text, the toasts, the server records and the apps preferences. Tests that stop the server start
 * a new one, so tearDown always has a live server to stop.
 */
package com.dalnevo.tangshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevo.tangshi.fragment.CenterPhotoFragment;
import com.dalnevo.tangshi.fragment.CenterRecoredFragment;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/** The child's center with its avatar upload, and editing the profile. */
@RunWith(RobolectricTestRunner.class)
public class CenterTest {
	/**
	 * Reassigned in tests that stop the server, so tearDown stops the current instance.
	 */
	private StandInServer server;
	private SharedPreferences apps;
	/**
	 * Member id read in setUp, or -1 if the preferences hold none.
	 */
	private int userid;

	@Before
	public void setUp() {
		Host.device();
		server = Host.server();
		apps = Host.firstRun();
		userid = apps.getInt("userid", -1);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads a TextView's text as a String for comparison.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Identifies an icon's background by the drawable resource it was created from; the tab
	 * highlight is checked this way.
	 */
	private static int background(ImageView view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void centerShowsTheProfileSwitchesTabsAndOpensItsScreens() throws Exception {
		CenterActivity center = Host.start(CenterActivity.class, null);
		// The expected nickname text ends with the member id, so it depends on the id read in
		// setUp.
		assertEquals("昵称：宝宝:" + userid, text(center, R.id.center_head_name));
		assertEquals("年龄：1", text(center, R.id.center_head_age));
		ViewPager pager = center.findViewById(R.id.center_viewPager);
		// Page 0 must hold the recordings fragment and page 1 the photo fragment.
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof CenterRecoredFragment);
		assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof CenterPhotoFragment);
		ImageView recordings = center.findViewById(R.id.center_phpto_tv);
		ImageView uploads = center.findViewById(R.id.center_song_tv);
		// Clicking the uploads icon moves the pager to page 1 and swaps the two icons'
		// backgrounds; clicking recordings moves it back to page 0 and restores them.
		uploads.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.wodeluyin_bai, background(recordings));
		assertEquals(R.drawable.shangchuan_lv, background(uploads));
		recordings.performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.wodeluyin_lv, background(recordings));

		center.findViewById(R.id.bianjiBtn).performClick();
		// getNextStartedActivity consumes each intent, so the next check sees the activity started
		// by the second button.
		assertEquals(EditInfoActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());
		center.findViewById(R.id.recorderBtn).performClick();
		assertEquals(UploadAudioInfoActivity.class.getName(), shadowOf(center).getNextStartedActivity().getComponent().getClassName());

		// Follows into the upload screen, picks a picture through the dialog's sumbit button and
		// Host.answerPicture, then types a name before uploading.
		center.findViewById(R.id.photoBtn).performClick();
		UploadPicActivity upload = (UploadPicActivity) Host.follow();
		assertEquals("宝宝", text(upload, R.id.headview));
		upload.findViewById(R.id.selectpic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sumbit).performClick();
		Host.answerPicture(upload);
		((EditText) upload.findViewById(R.id.editText)).setText("我画的月亮");
		// The file count before the click is the index where the new upload must appear.
		int files = server.files.size();
		upload.findViewById(R.id.button).performClick();
		// The upload runs in the background, so the test polls until the screen finishes before
		// checking the toast and the stored record.
		Host.until("the upload", upload::isFinishing);
		assertEquals("上传图片成功", Host.lastToast());
		JsonObject added = server.files.get(files);
		assertEquals("我画的月亮", added.get("name").getAsString());
		assertEquals(userid, added.get("memberid").getAsInt());
		// The stored record must carry the typed name, the member id from setUp and a picture path
		// starting with /upload/.
		assertTrue(added.get("picurl").getAsString().startsWith("/upload/"));
	}

	/**
	 * Shared steps for the avatar tests: open the center, tap the head image and choose the camera
	 * through the cancel button or the album through the sumbit button. Then check the request
	 * code, answer the picture and confirm the upload alert. For example, camera true expects
	 * request code 0, and camera false expects code 100 with the card's image collection as data.
	 */
	private CenterActivity chooseAvatar(boolean camera) throws Exception {
		CenterActivity center = Host.start(CenterActivity.class, null);
		center.findViewById(R.id.center_head_img).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(camera ? R.id.cancel : R.id.sumbit).performClick();
		assertEquals(camera ? 0 : 100, shadowOf(center).peekNextStartedActivityForResult().requestCode);
		if (!camera) { // the album offers the photos on the card
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(center).peekNextStartedActivityForResult().intent.getData());
		}
		// Answering the pending request makes the center ask in an alert, whose positive button
		// starts the upload.
		Host.answerPicture(center);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("上传头像", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return center;
	}

	@Test
	public void avatarFromTheCameraIsUploadedAndShownOnTheNextScreen() throws Exception {
		chooseAvatar(true);
		// Polls for the success toast. The saved minipic must then equal the minpicture the server
		// stored for this member.
		Host.until("the avatar upload", () -> Host.toasted("上传成功"));
		String minipic = apps.getString("minipic", null);
		assertEquals(minipic, server.member(userid).get("minpicture").getAsString());
		Host.start(ShowActivity.class, null);
		// Opening the show screen must make the app fetch that picture from the server.
		Host.until("the avatar", () -> server.served.contains(minipic));
	}

	@Test
	public void avatarUploadRefusedOrWithTheServerStoppedFailsAndKeepsTheOldPicture() throws Exception {
		// The preset picture path must survive both failed attempts.
		apps.edit().putString("minipic", "/iringdata/images/m2.png").putInt("userid", -1).commit(); // no member id yet
		chooseAvatar(false);
		Host.until("the refusal", () -> Host.toasted("选着服务器失败,请稍后再试！"));
		// Clears recorded toasts so the second wait cannot match the first attempt's toast.
		ShadowToast.reset();
		apps.edit().putInt("userid", userid).commit();
		// Second attempt with a valid id but no running server; it must end with the same failure
		// toast.
		server.stop();
		chooseAvatar(false);
		Host.until("the failure", () -> Host.toasted("选着服务器失败,请稍后再试！"));
		assertFalse(Host.toasted("上传成功"));
		assertEquals("/iringdata/images/m2.png", apps.getString("minipic", null));
		// Starts a new server so tearDown has one to stop.
		server = Host.server();
	}

	@Test
	public void editProfileRefusesAnEmptyNameThenSavesEverywhere() {
		EditInfoActivity edit = Host.start(EditInfoActivity.class, null);
		// The form starts with the member id followed by the default name, and with the default
		// message.
		assertEquals(userid + "宝宝", text(edit, R.id.user_name_et));
		assertEquals("我的宝贝活泼可爱", text(edit, R.id.user_message_et));
		((EditText) edit.findViewById(R.id.user_name_et)).setText("");
		edit.findViewById(R.id.edit_save).performClick();
		// An empty name is rejected with its own toast.
		assertEquals("宝宝的名字不能为空！", Host.lastToast());

		((EditText) edit.findViewById(R.id.user_name_et)).setText("小明");
		((EditText) edit.findViewById(R.id.user_age_et)).setText("6");
		((EditText) edit.findViewById(R.id.user_height_et)).setText("120");
		((EditText) edit.findViewById(R.id.user_message_et)).setText("我会背静夜思");
		edit.findViewById(R.id.edit_save).performClick();
		Host.until("the save", edit::isFinishing);
		// Saved values must reach the server's member record as strings and the local preferences
		// as numbers, with iswrite set to 1 and height to 120.
		assertEquals("提交成功", Host.lastToast());
		JsonObject member = server.member(userid);
		assertEquals("小明", member.get("nickname").getAsString());
		assertEquals("6", member.get("age").getAsString());
		assertEquals("120", member.get("height").getAsString());
		assertEquals("我会背静夜思", member.get("messages").getAsString());
		assertEquals(1, apps.getInt("iswrite", -1));
		assertEquals(120, apps.getInt("height", -1));
		EditInfoActivity again = Host.start(EditInfoActivity.class, null);
		((EditText) again.findViewById(R.id.user_height_et)).setText("");
		again.findViewById(R.id.edit_save).performClick();
		Host.until("the second save", again::isFinishing);
		assertEquals(120, apps.getInt("height", -1)); // an empty height keeps the saved one

		// The new nickname must then appear on the center screen and in the first gallery cell,
		// and the splash screen must no longer show its reminder toast.
		assertEquals("昵称：小明", text(Host.start(CenterActivity.class, null), R.id.center_head_name));
		ShowActivity show = Host.start(ShowActivity.class, null);
		GridView grid = ((PullToRefreshGridView) show.findViewById(R.id.show_photo_main_gv)).getRefreshableView();
		// The gallery fills asynchronously, so the test polls until it has a child before reading
		// cell 0.
		Host.until("the gallery", () -> grid.getChildCount() > 0);
		assertEquals("小明", ((TextView) grid.getChildAt(0).findViewById(R.id.textView)).getText().toString());
		ShadowToast.reset();
		Host.start(SplashActivity.class, null);
		assertFalse(Host.toasted("请到宝宝中心完善个人资料！"));
	}

	@Test
	public void editProfileWithTheServerStoppedSaysSoAndStays() {
		// The server is stopped before the screen opens. Saving must then give a network toast,
		// keep the screen open and leave iswrite at the -1 default.
		server.stop();
		EditInfoActivity edit = Host.start(EditInfoActivity.class, null);
		((EditText) edit.findViewById(R.id.user_name_et)).setText("小明");
		edit.findViewById(R.id.edit_save).performClick();
		Host.until("the failure", () -> Host.toasted("无法连接网络，提交失败"));
		assertFalse(edit.isFinishing());
		assertEquals(-1, apps.getInt("iswrite", -1));
		// Starts a new server so tearDown has one to stop.
		server = Host.server();
	}

	@Test
	public void withoutAnSdCardNoPictureIsOfferedAndPublishAsksForAFile() {
		// With the card removed, publishing without a chosen file gives a toast, and the photo
		// screen opens no dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		CenterActivity center = Host.start(CenterActivity.class, null);
		center.findViewById(R.id.center_head_img).performClick();
		center.findViewById(R.id.center_song_tv).performClick();
		center.findViewById(R.id.myupload).performClick();
		center.findViewById(R.id.selectpic).performClick();
		((EditText) center.findViewById(R.id.editText)).setText("春晓朗读");
		center.findViewById(R.id.pubbutton).performClick();
		assertEquals("请选择音频文件", Host.lastToast());
		center.findViewById(R.id.photoBtn).performClick();
		Host.follow().findViewById(R.id.selectpic).performClick();
		// No dialog may be shown; a toast about the card appears instead.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals("无法保存照片，请检查SD卡是否挂载", Host.lastToast());
	}
}
