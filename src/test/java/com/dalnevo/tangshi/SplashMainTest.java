/*
 * Checks the splash screen (SplashActivity) and the main menu (MainActivity) under Robolectric.
 * The splash prompts for a profile, starts two services and opens the menu after a five-second
 * timer. A long enough swipe opens the menu at once and cancels the timer. Back on the splash, or
 * leaving it, cancels the timer too. Started services are only recorded here and never run, so
 * only their order is checked.
 */
package com.dalnevo.tangshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.dalnevo.tangshi.service.BuildIdService;
import com.dalnevo.tangshi.service.DownMusicDataService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/** The splash screen and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SplashMainTest {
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
	public void splashStartsServicesAsksForProfileAndOpensMainAfterFiveSeconds() {
		SplashActivity splash = Host.start(SplashActivity.class, null);
		// The profile prompt shows at once, and the two services start in this order: the id
		// service first, then the catalogue download.
		assertTrue(Host.toasted("请到宝宝中心完善个人资料！"));
		assertEquals(BuildIdService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		assertEquals(DownMusicDataService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		ImageView arrow = splash.findViewById(R.id.imageviewjiantou);
		assertTrue(((AnimationDrawable) arrow.getDrawable()).isRunning());

		// The timed start lands between 4.9 s and 5.1 s: nothing after 4900 ms, the menu after 200
		// ms more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splashOpensMainOnASwipeOfMoreThan120Pixels() {
		SplashActivity splash = Host.start(SplashActivity.class, null);
		// A 100-pixel swipe does nothing, while 130 pixels in either direction opens the menu, so
		// the threshold lies between them.
		Host.swipe(splash.findViewById(R.id.imageView), 100);
		assertNull(shadowOf(splash).getNextStartedActivity());
		Host.swipe(splash.findViewById(R.id.imageView), 130);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		Host.swipe(splash.findViewById(R.id.imageView), -130);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// the swipe cancelled the timed start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void backOnTheSplashWithinFiveSecondsOpensNothing() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back and then destroying the splash leave the timer nothing to start, even after 6 s.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void mainMenuButtonsOpenTheirScreens() {
		MainActivity main = Host.start(MainActivity.class, null);
		// The buttons and screens arrays run in parallel, so button i must open screens[i].
		int[] buttons = { R.id.main_xiu_iBtn, R.id.main_xue_iBtn, R.id.main_zhong_iBtn };
		Class<?>[] screens = { ShowActivity.class, MusicListActivity.class, CenterActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void backOnceWarnsAndBackTwiceWithinTwoSecondsFinishes() {
		MainActivity main = Host.start(MainActivity.class, null);
		// The first back only warns, and a second back straight after it finishes the menu.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序.", Host.lastToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
