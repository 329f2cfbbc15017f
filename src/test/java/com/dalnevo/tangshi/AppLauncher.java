package com.dalnevo.tangshi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandInServer;

/**
 * Starts the app with Robolectric as its host, beside the server stand-in: the Application and the
 * launcher activity come from the manifest, the main looper runs, and each activity that the app
 * opens is carried out, printed and saved as target/screens/NAME.png. Run by the README's start
 * command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Host.device();
		StandInServer server = Host.server();
		try {
			Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
			Activity screen = Host.start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
			show(screen);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			Host.runServices();
			show(Host.follow());
			android.content.SharedPreferences apps = Host.app().getSharedPreferences("apps", 0);
			Host.until("the first-run services", () -> apps.contains("userid") && apps.contains("lastmusicid"));
		} finally {
			server.stop();
		}
	}

	private static void show(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("On screen: " + activity.getClass().getName() + " (" + png + ")");
	}
}
