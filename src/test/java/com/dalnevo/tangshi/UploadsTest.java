package com.dalnevo.tangshi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnevo.tangshi.utils.Constant;
import com.dalnevo.tangshi.widget.FileItem;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/** My recordings, my uploads, and the two upload screens. */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
	/**
	 * Tests read server.files to see what the app sent. A test that stops the server replaces this
	 * field with a fresh one.
	 */
	private StandInServer server;
	/**
	 * Member id stored at first run, or -1 if absent; used to seed uploads owned by this member
	 * and to check the memberid of new ones.
	 */
	private int userid;
	/**
	 * Recording stamped one day before newer; it should appear as row 1.
	 */
	private File older;
	/**
	 * Recording stamped one day after older; it should appear as row 0.
	 */
	private File newer;

	@Before
	public void setUp() throws Exception {
		Host.device();
		server = Host.server();
		userid = Host.firstRun().getInt("userid", -1);
		// Wiped first so only the two files written below exist; the list tests wait for exactly
		// two rows.
		Host.deleteTree(new File(Constant.SAVERECOREDDIR));
		// Parses the same 12-digit prefix the file names carry, so each file's modification time
		// agrees with its name.
		SimpleDateFormat day = new SimpleDateFormat("yyMMddHHmmss");
		older = Host.write(new File(Constant.SAVERECOREDDIR + "261201090000静夜思.mp3"), 2048);
		// Without this, both files would carry the time they were written, and the newest-first
		// order would not be fixed.
		older.setLastModified(day.parse("261201090000").getTime());
		newer = Host.write(new File(Constant.SAVERECOREDDIR + "261202090000春晓.mp3"), 3072);
		newer.setLastModified(day.parse("261202090000").getTime());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Casts the child to TextView, so the id must name a TextView inside the row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a row of my recordings and one of its popup's buttons. */
	private static void popup(ListView list, int row, int button) {
		// The row must already be laid out for getChildAt to return it, which is why callers first
		// wait on the child count.
		list.performItemClick(list.getChildAt(row), row, row);
		// Assumes the item click opened a popup; otherwise this is an earlier window or null.
		PopupWindow window = shadowOf(Host.app()).getLatestPopupWindow();
		window.getContentView().findViewById(button).performClick();
	}

	@Test
	public void recordingsListNewestFirstAndPlayUploadRenameDelete() {
		CenterActivity center = Host.start(CenterActivity.class, null);
		ListView list = center.findViewById(R.id.main_recored_lv);
		// Rows are filled asynchronously, so this polls instead of asserting at once.
		Host.until("the rows", () -> list.getChildCount() == 2);
		// Row 0 is the newer file; the row text is built from the name between the stamp and
		// ".mp3".
		assertEquals("录制了\"春晓\"唐诗。", text(list.getChildAt(0), R.id.fileData));
		assertEquals("12月02日", text(list.getChildAt(0), R.id.fileTime));
		assertEquals("录制了\"静夜思\"唐诗。", text(list.getChildAt(1), R.id.fileData));

		popup(list, 0, R.id.recored_play);
		assertEquals(View.VISIBLE, center.findViewById(R.id.main_song_control).getVisibility());
		// Page 0 of the centre pager is the fragment that owns the player field read below.
		Object fragment = ((android.support.v4.app.FragmentPagerAdapter) ((android.support.v4.view.ViewPager) center
				.findViewById(R.id.center_viewPager)).getAdapter()).getItem(0);
		assertEquals(Host.source(newer.getAbsolutePath()), Host.player(fragment, "myMediaPlayer").getDataSource());
		SeekBar bar = center.findViewById(R.id.music_seekbar);
		// Calls the listener directly with fromUser true; setProgress alone would pass false.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true); // a drag
		android.media.MediaPlayer mp = ReflectionHelpers.getField(fragment, "myMediaPlayer");
		// Polled because the seek reaches the player after the listener returns.
		Host.until("the seek", () -> mp.getCurrentPosition() >= 60000);
		center.findViewById(R.id.music_forward_btn).performClick();
		assertEquals(Host.source(older.getAbsolutePath()), Host.player(fragment, "myMediaPlayer").getDataSource());
		// A second forward from the last row keeps the older file, so forward does not wrap to the
		// top.
		center.findViewById(R.id.music_forward_btn).performClick();
		assertEquals(Host.source(older.getAbsolutePath()), Host.player(fragment, "myMediaPlayer").getDataSource());

		popup(list, 1, R.id.recored_upload);
		// The upload button on row 1 only starts an activity; the extras carry the full file name
		// and its absolute path.
		Intent upload = shadowOf(center).getNextStartedActivity();
		assertEquals(UploadPicActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(older.getName(), upload.getStringExtra("name"));
		assertEquals(older.getAbsolutePath(), upload.getStringExtra("fileaddress"));

		popup(list, 0, R.id.recored_edit);
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText name = rename.findViewById(R.id.recored_editname);
		// '?' is refused with a toast, and the dialog stays open for the next try.
		name.setText("春晓?");
		rename.findViewById(R.id.edit_submit).performClick();
		assertEquals("不能输入特殊字符!", Host.lastToast());
		// An empty name closes the dialog without renaming, so newer keeps its name.
		name.setText("");
		rename.findViewById(R.id.edit_submit).performClick();
		assertFalse(rename.isShowing());
		assertTrue(newer.exists());
		popup(list, 0, R.id.recored_edit);
		rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.recored_editname)).setText("春晓朗读");
		rename.findViewById(R.id.edit_submit).performClick();
		assertEquals("修改成功", Host.lastToast());
		// The rename keeps the stamp and the extension and replaces only the title.
		assertTrue(new File(Constant.SAVERECOREDDIR + "261202090000春晓朗读.mp3").exists());
		Host.until("the renamed row", () -> text(list.getChildAt(0), R.id.fileData).equals("录制了\"春晓朗读\"唐诗。"));

		popup(list, 1, R.id.recored_del);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirm button's id is spelled "sumbit" in the layout.
		confirm.findViewById(R.id.sumbit).performClick();
		assertEquals("已成功删除", Host.lastToast());
		assertFalse(older.exists());
		Host.until("one row", () -> list.getChildCount() == 1);
	}

	/**
	 * Opens the uploads tab and waits until the grid holds count items; with 0 it waits for an
	 * empty first page.
	 */
	private CenterActivity uploadsTab(int count) {
		CenterActivity center = Host.start(CenterActivity.class, null);
		center.findViewById(R.id.center_song_tv).performClick();
		PullToRefreshGridView pull = center.findViewById(R.id.mian_photo_gv);
		Host.until(count + " uploads", () -> pull.getRefreshableView().getAdapter().getCount() == count);
		return center;
	}

	@Test
	public void myUploadsPageViewAndDeleteTheUploadTapped() {
		for (int i = 0; i < 10; i++) {
			JsonObject f = server.files.get(i).deepCopy();
			f.addProperty("id", 500 + i);
			f.addProperty("memberid", userid);
			server.files.add(f);
		}
		CenterActivity center = uploadsTab(9);
		PullToRefreshGridView pull = center.findViewById(R.id.mian_photo_gv);
		GridView grid = pull.getRefreshableView();
		Host.pullUp(pull);
		Host.until("the second page", () -> grid.getAdapter().getCount() == 10);
		assertEquals(500, ((com.velrinix.entity.Files) grid.getAdapter().getItem(9)).getId());

		// Position 9 is the item with id 500; no view is needed for the grid's click listener.
		grid.performItemClick(null, 9, 9);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button of this dialog opens the viewer.
		choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 查看
		Host.until("the viewer", () -> shadowOf(center).peekNextStartedActivity() != null);
		Intent infos = shadowOf(center).getNextStartedActivity();
		assertEquals(InfosActivity.class.getName(), infos.getComponent().getClassName());
		assertEquals(9, infos.getIntExtra("id", -1));

		grid.performItemClick(null, 9, 9);
		// The positive button deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 删除
		// Waits for both the server removal and the grid reload, since they finish on other
		// threads.
		Host.until("the reload", () -> server.files.stream().noneMatch(f -> f.get("id").getAsInt() == 500)
				&& grid.getAdapter().getCount() == 9);
		assertEquals(21, server.files.size()); // 12 seeded + 10 - the one deleted
	}

	@Test
	public void publishChecksTheDescriptionAndTheFilesThenUploadsBoth() throws Exception {
		// This member has no uploads yet, so the tab opens on an empty grid.
		CenterActivity center = uploadsTab(0);
		// The myupload tab hides the grid and shows the publish form.
		center.findViewById(R.id.myupload).performClick();
		assertEquals(View.GONE, center.findViewById(R.id.mian_photo_gv).getVisibility());
		assertEquals(View.VISIBLE, center.findViewById(R.id.myloadlayout).getVisibility());
		EditText description = center.findViewById(R.id.editText);
		description.setText("春");
		// A one-character description is refused with a field error; the four-character one below
		// passes on to the audio check.
		center.findViewById(R.id.pubbutton).performClick();
		assertEquals("请填写文件描述~", description.getError().toString());
		description.setText("春晓朗读");
		center.findViewById(R.id.pubbutton).performClick();
		assertEquals("请选择音频文件", Host.lastToast());

		center.findViewById(R.id.selectpic).performClick();
		// The dialog's confirm button starts a picture pick from MediaStore images for a result,
		// and the next line answers it.
		ShadowDialog.getLatestDialog().findViewById(R.id.sumbit).performClick();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(center).peekNextStartedActivityForResult().intent.getData());
		Host.answerPicture(center);
		EditText picture = center.findViewById(R.id.addressurl);
		assertTrue(picture.getText().toString().endsWith(".jpg"));
		center.findViewById(R.id.selectaudio).performClick();
		// The audio picker lists the same two recordings, newest first, showing only the title.
		ListView recordings = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		Host.until("the recordings", () -> recordings.getChildCount() == 2);
		FileItem first = (FileItem) recordings.getChildAt(0);
		assertEquals("春晓", text(first, R.id.fileData));
		recordings.performItemClick(first, 0, 0);
		assertEquals(newer.getAbsolutePath(), ((EditText) center.findViewById(R.id.audiourl)).getText().toString());

		int files = server.files.size();
		center.findViewById(R.id.pubbutton).performClick();
		Host.until("the upload", () -> Host.toasted("上传成功"));
		JsonObject added = server.files.get(files);
		assertEquals("春晓朗读", added.get("name").getAsString());
		// The uploaded bytes are fetched back to prove the whole recording arrived.
		assertArrayEquals(Files.readAllBytes(newer.toPath()), fetch(added.get("url").getAsString()));
		// After success the form clears the picture path and the description.
		assertEquals("", picture.getText().toString());
		assertEquals("", description.getText().toString());
		description.setText("再读一遍");
		center.findViewById(R.id.pubbutton).performClick();
		assertEquals("请选择音频文件", Host.lastToast()); // the sent picture is not sent again
	}

	private static byte[] fetch(String path) throws Exception {
		try (InputStream in = new URL(Constant.mp3server + path).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Opens UploadPicActivity from row 0 (newer). It answers the picture pick through the dialog's
	 * cancel button, the other button than the publish form uses, and fills the description.
	 */
	private UploadPicActivity uploadFromPopup() throws Exception {
		CenterActivity center = Host.start(CenterActivity.class, null);
		ListView list = center.findViewById(R.id.main_recored_lv);
		Host.until("the rows", () -> list.getChildCount() == 2);
		popup(list, 0, R.id.recored_upload);
		UploadPicActivity upload = (UploadPicActivity) Host.follow();
		upload.findViewById(R.id.selectpic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		Host.answerPicture(upload);
		((EditText) upload.findViewById(R.id.editText)).setText("我读春晓");
		return upload;
	}

	@Test
	public void uploadWithPictureSendsBothFilesAndCloses() throws Exception {
		UploadPicActivity upload = uploadFromPopup();
		// The header shows the title without the stamp or extension.
		assertEquals("春晓", ((TextView) upload.findViewById(R.id.headview)).getText().toString());
		int files = server.files.size();
		upload.findViewById(R.id.button).performClick();
		// Upload runs off the main thread; finishing marks that it is done.
		Host.until("the upload", upload::isFinishing);
		assertEquals("上传图片成功", Host.lastToast());
		JsonObject added = server.files.get(files);
		assertEquals(userid, added.get("memberid").getAsInt());
		assertArrayEquals(Files.readAllBytes(newer.toPath()), fetch(added.get("url").getAsString()));
		// The picture is a second stored part with its own path.
		assertTrue(fetch(added.get("picurl").getAsString()).length > 0);
	}

	@Test
	public void uploadWithPictureAndTheServerStoppedSaysSo() throws Exception {
		UploadPicActivity upload = uploadFromPopup();
		// Stopped after the activity is set up, so only the upload call fails; this screen still
		// finishes.
		server.stop();
		upload.findViewById(R.id.button).performClick();
		Host.until("the failure", upload::isFinishing);
		assertEquals("上传失败，请打开网络链接。", Host.lastToast());
		// tearDown then stops this new server.
		server = Host.server();
	}

	@Test
	public void uploadAudioPostsTheFileAndClosesButStaysOpenWhenItFails() throws Exception {
		Intent intent = new Intent().putExtra("filepath", older.getAbsolutePath());
		UploadAudioInfoActivity upload = Host.start(UploadAudioInfoActivity.class, intent);
		((EditText) upload.findViewById(R.id.editText)).setText("静夜思");
		int files = server.files.size();
		upload.findViewById(R.id.button).performClick();
		Host.until("the upload", upload::isFinishing);
		assertEquals("上传成功", Host.lastToast());
		// Compares the stored recording with the file named in the filepath extra.
		assertArrayEquals(Files.readAllBytes(older.toPath()), fetch(server.files.get(files).get("url").getAsString()));

		server.stop();
		// A new activity with the same intent, now with no server listening.
		UploadAudioInfoActivity again = Host.start(UploadAudioInfoActivity.class, intent);
		again.findViewById(R.id.button).performClick();
		Host.until("the failure", () -> Host.toasted("选着服务器失败,请稍后再试！"));
		// Unlike UploadPicActivity, this screen stays open after a failed upload.
		assertFalse(again.isFinishing());
		server = Host.server();
	}

	@Test
	public void uploadsThatTheServerRefusesSaySo() throws Exception {
		Host.app().getSharedPreferences("apps", 0).edit().putInt("userid", -1).commit(); // no member id yet
		int files = server.files.size();
		UploadAudioInfoActivity audio = Host.start(UploadAudioInfoActivity.class,
				new Intent().putExtra("filepath", older.getAbsolutePath()));
		audio.findViewById(R.id.button).performClick();
		Host.until("the refusal", () -> Host.toasted("选着服务器失败,请稍后再试！"));
		assertFalse(audio.isFinishing());

		// Built after the preference change, so this screen also sends -1.
		UploadPicActivity upload = uploadFromPopup();
		upload.findViewById(R.id.button).performClick();
		Host.until("the refusal", upload::isFinishing);
		assertEquals("上传失败，请打开网络链接。", Host.lastToast());

		// The earlier toast in this test has the same text as the one awaited below; resetting
		// keeps it from satisfying that wait.
		ShadowToast.reset();
		CenterActivity center = uploadsTab(0);
		center.findViewById(R.id.myupload).performClick();
		((EditText) center.findViewById(R.id.editText)).setText("春晓朗读");
		EditText audiourl = center.findViewById(R.id.audiourl);
		// Sets the path directly, bypassing the picker dialog.
		audiourl.setText(newer.getAbsolutePath());
		center.findViewById(R.id.pubbutton).performClick();
		Host.until("the refusal", () -> Host.toasted("上传失败，请打开网络链接。"));
		// A refused publish keeps the audio path for another try.
		assertEquals(newer.getAbsolutePath(), audiourl.getText().toString());
		// None of the three refusals added an entry to the server.
		assertEquals(files, server.files.size());
	}
}
