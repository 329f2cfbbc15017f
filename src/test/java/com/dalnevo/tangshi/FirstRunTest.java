/*
 * Robolectric tests of what the splash screen starts on a first run against a local server. A new
 * member id must be saved under "userid", and the poem catalogue must be stored in the local table
 * with "lastmusicid" recorded. Each test then starts the splash screen again. It checks either
 * that nothing is fetched a second time, or, when the server was stopped the first time, that the
 * fetch happens on the next start.
 */
package com.dalnevo.tangshi;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.dalnevo.tangshi.dao.MusicLocalDao;
import com.google.gson.JsonObject;
import com.velrinix.entity.Music;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/** The member id and the poem catalogue, fetched on the first start. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	private StandInServer server;
	private SharedPreferences apps;

	@Before
	public void setUp() {
		Host.device();
		server = Host.server();
		// Preferences are read as they are, so the tests observe only the keys the app writes on
		// start.
		apps = Host.app().getSharedPreferences("apps", 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void firstStartStoresTheNewMemberIdAndASecondStartKeepsIt() throws Exception {
		// Member count on the server before the start; exactly one new member must appear.
		int members = server.members.size();
		Host.start(SplashActivity.class, null);
		Host.until("userid", () -> apps.contains("userid"));
		int userid = apps.getInt("userid", -1);
		assertEquals(members + 1, server.members.size());
		// The server must record the device id that the test device reports.
		assertEquals("device-under-test", server.member(userid).get("deviceid").getAsString());

		Host.start(SplashActivity.class, null);
		// The second start runs the services and sleeps. Neither the stored id nor the member
		// count may change, since a stored userid stops the request.
		Host.runServices();
		Thread.sleep(300);
		assertEquals(userid, apps.getInt("userid", -1));
		assertEquals(members + 1, server.members.size());
	}

	@Test
	public void firstStartStoresThePoemsAndASecondStartDoesNotFetchThemAgain() throws Exception {
		Host.start(SplashActivity.class, null);
		// The fetch is done once lastmusicid reaches 100; the local table must then hold 20 poems,
		// read in id order.
		Host.until("lastmusicid", () -> apps.getInt("lastmusicid", -1) == 100);
		List<Music> poems = new MusicLocalDao(Host.app()).all();
		assertEquals(20, poems.size());
		assertEquals("静夜思", poems.get(0).getName());
		assertEquals("李白", poems.get(0).getArtist());
		assertEquals("/iringdata/mp3/1.mp3", poems.get(0).getUrl());
		assertEquals("床前明月光，疑是地上霜。", poems.get(0).getSimeplelyric());

		// A poem with id 99 is added on the server. A second start must not fetch it, so the local
		// count stays at 20.
		JsonObject added = server.poems.get(0).deepCopy();
		added.addProperty("id", 99);
		server.poems.add(added);
		Host.start(SplashActivity.class, null);
		Host.runServices();
		Thread.sleep(300);
		assertEquals(20, new MusicLocalDao(Host.app()).all().size());
	}

	@Test
	public void aFirstStartWithTheServerStoppedFetchesThePoemsOnTheNextStart() throws Exception {
		server.stop();
		Host.start(SplashActivity.class, null);
		Host.runServices();
		Thread.sleep(300);
		// With the server stopped nothing is recorded, so lastmusicid stays at the -1 default and
		// the next start fetches again.
		assertEquals(-1, apps.getInt("lastmusicid", -1));
		server = Host.server();
		Host.start(SplashActivity.class, null);
		Host.until("lastmusicid", () -> apps.getInt("lastmusicid", -1) == 100);
		assertEquals(20, new MusicLocalDao(Host.app()).all().size());
	}
}
