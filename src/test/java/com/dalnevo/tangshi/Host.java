package com.dalnevo.tangshi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/**
 * The device's part for the app under Robolectric: a mounted SD card with free space, audio that
 * decodes, a device id, and the activities and services that the app starts carried out.
 */
public class Host {
	public static final int DURATION_MS = 125000;

	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freeSpaceMB(2048);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-under-test");
	}

	public static void freeSpaceMB(int mb) {
		int blocks = mb * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The first start: the splash fetches the member id and the poem catalogue. */
	public static SharedPreferences firstRun() {
		start(SplashActivity.class, null);
		SharedPreferences apps = app().getSharedPreferences("apps", 0);
		until("the first-run services", () -> apps.contains("userid") && apps.getInt("lastmusicid", -1) > 0);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // the splash opens the menu
		shadowOf(app()).clearNextStartedActivities();
		return apps;
	}

	/** The shadow of the screen's MediaPlayer, once its onPrepared has started it. */
	public static ShadowMediaPlayer player(Object owner, String field) {
		until("the player", () -> ReflectionHelpers.getField(owner, field) != null
				&& shadowOf((MediaPlayer) ReflectionHelpers.getField(owner, field)).getState() == ShadowMediaPlayer.State.STARTED);
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(owner, field));
	}

	/** What a player given this uri string plays. */
	public static DataSource source(String uri) {
		return DataSource.toDataSource(app(), android.net.Uri.parse(uri));
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that the app asked for last, as the system would. */
	public static Activity follow() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertTrue("no activity was started", intent != null);
		return start(activityClass(intent.getComponent()), intent);
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> activityClass(ComponentName component) {
		try {
			return (Class<T>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs every service that the app started since the last call. */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<Service> cls = activityClass(intent.getComponent());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/** Runs services and the main looper until the condition holds (at most 20 s). */
	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A quick horizontal swipe, leftwards by pixels (rightwards when negative). */
	public static void swipe(View view, int pixels) {
		long t = SystemClock.uptimeMillis();
		float x = 300;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - pixels / 2f, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - pixels, 400, 0));
	}

	/** A finger scrolling the grid to its end, then dragging it upwards for the next page. */
	public static void pullUp(PullToRefreshGridView view) {
		pull(view, view.getRefreshableView().getAdapter().getCount() - 1, view.getHeight() - 10, -20);
	}

	private static void pull(PullToRefreshGridView view, int position, int y, int step) {
		view.getRefreshableView().setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 0; i < 30; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, 100, y += step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, 100, y, 0));
	}

	/** The gallery or camera answering the app's last request with a picture. */
	public static void answerPicture(Activity activity) throws IOException {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent intent = request.intent;
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		File output = new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (InputStream picture = Host.class.getResourceAsStream("/iting/iringdata/images/m3.png")) {
			java.nio.file.Files.copy(picture, output.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
	}

	public static boolean toasted(String text) {
		return ShadowToast.showedToast(text);
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static File write(File file, int size) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	public static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	public static StandInServer server() {
		try {
			return StandInServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
