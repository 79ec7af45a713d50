/*
 * Tests SdkConfig.load against the bundled asset and the cache files it writes, whose names are
 * MD5 hashes of fixed strings. Later starts are checked to read the cached config only when its
 * token matches computeToken, and to fall back to the asset otherwise. syncConfig is checked for
 * when it reports a group change. The tests also cover the token's hashing rule, the id lists and
 * AppEntry helpers.
 */
package com.support.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;

import com.android.common.SdkCache;
import com.android.common.SdkEnv;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
	private Application app;
	private SdkConfig config;
	private String configFile;
	private String groupFile;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		SdkEnv.init(app);
		config = new SdkConfig();
		// Names the tests look up in the cache, hashed the same way SdkConfig stores its files.
		configFile = SdkEnv.md5("config_com.support.google1");
		groupFile = SdkEnv.md5("group_com.support.google1");
	}

	@Test
	public void firstStartTakesTheCountryGroupFromTheAssetAndAppliesIt() {
		// Under Robolectric's default US locale, the first start picks the "na" group.
		config.load(app);

		assertEquals("na", config.currentGroup.name);
		assertTrue(SdkCache.cache().has(groupFile, false));
		assertTrue(SdkCache.cache().has(configFile, false));
		assertEquals(101, config.appId);
		// app 2 is this package, installed, so it is left out of apps and more
		assertEquals(1, config.apps.size());
		// apps is looked up by id, so get(1) is the entry with id 1, not a second list item.
		assertEquals("com.example.other", config.apps.get(1).packageName);
		assertEquals(Arrays.asList(1), config.moreAppIds);
		assertEquals(Arrays.asList("second.example.com", "first.example.com"), config.domains);
		assertTrue(config.cache.banner);
		assertFalse(config.cache.video);
		assertEquals("native", config.adPositions.get("home"));
		SdkConfig.NativeConfig.NativeSlot slot = config.nativePlacements.get("main").slots.get(0);
		assertEquals("na_placement", slot.id);
		assertEquals(2, slot.count);
		assertEquals(5000, slot.timeoutMs);
		assertEquals("na_placement_banner", config.bannerPlacements.get("home").get(0).second);
		assertEquals("na_placement_full", config.fullPlacements.get("level").get(0).second);
		assertEquals("na_placement_video", config.videoPlacements.get("reward").get(0).second);
		assertEquals("track-101", config.track.trackId);
		assertEquals("100 coins", config.payment.fees.get("coins").feeName);
		assertEquals("https://second.example.com/invite", config.sns.inviteUrl);
		assertEquals("{\"greeting\":\"hello\"}", config.getDataJson());
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void firstStartWithoutACountryMatchTakesTheDefaultGroup() {
		config.load(app);

		assertEquals("world", config.currentGroup.name);
		assertEquals(102, config.appId);
	}

	@Test
	public void laterStartReadsTheCacheAndFallsBackToTheAssetOnAWrongToken() throws Exception {
		config.load(app);
		JSONObject data = new JSONObject("{\"appid\":555}");
		// A correct token makes the next load accept the cached data, so appid 555 replaces the
		// asset's 101 while the cached group stays "na".
		cacheConfig(data, SdkConfig.computeToken(data));

		SdkConfig later = new SdkConfig();
		later.load(app);
		assertEquals("na", later.currentGroup.name);
		assertEquals(555, later.appId);

		// With a mismatched token the cached data is rejected and the asset's appid 101 returns.
		cacheConfig(data, "wrong");
		SdkConfig mismatch = new SdkConfig();
		mismatch.load(app);
		assertEquals(101, mismatch.appId);
	}

	@Test
	public void unreadableCachedConfigFallsBackToTheAsset() {
		config.load(app);
		// Overwrites the cached config with text that is not JSON.
		SdkCache.cache().cache(configFile, "not json".getBytes(), false);

		SdkConfig later = new SdkConfig();
		later.load(app);
		assertEquals(101, later.appId);
	}

	@Test
	public void syncTellsWhetherTheGroupChangedOrGotNewer() {
		config.load(app);

		// The same group at v 2 reports no change and v 3 does; moving US to "eu" reports a change
		// and makes "eu" current; input that doesn't parse reports false.
		assertFalse(sync("{\"na\":{\"countries\":[\"US\"],\"v\":2},\"default\":\"na\"}"));
		assertTrue(sync("{\"na\":{\"countries\":[\"US\"],\"v\":3},\"default\":\"na\"}"));
		assertTrue(sync("{\"na\":{\"countries\":[\"CA\"],\"v\":3},\"eu\":{\"countries\":[\"US\"],\"v\":1},"
			+ "\"default\":\"na\"}"));
		assertEquals("eu", config.currentGroup.name);
		assertFalse(sync("not json"));
	}

	@Test
	public void tokenHashesThePackageAndTheSortedLeafValues() throws Exception {
		// The leaves "a" and 1 sort as strings to "1a", appended after the package name; the
		// nested second object has the same leaves, so both hash alike.
		String expected = SdkEnv.md5("com.support.google_1a");

		assertEquals(expected, SdkConfig.computeToken(new JSONObject("{\"x\":\"a\",\"y\":1}")));
		assertEquals(expected, SdkConfig.computeToken(new JSONObject("{\"x\":[{\"y\":\"a\"}],\"z\":[1]}")));
	}

	@Test
	public void idListsAndAppEntries() {
		// Ids append in order under their key, and a key with none counts 0.
		config.addId(7, 70);
		config.addId(7, 71);
		assertEquals(Arrays.asList(70, 71), config.getIds(7));
		assertEquals(2, config.countIds(7));
		assertEquals(0, config.countIds(8));

		SdkConfig.AppEntry entry = new SdkConfig.AppEntry();
		entry.packageName = "com.example.other";
		entry.url = " ab  ";
		// The test expects a url that is not a full link to yield the package name, and a full
		// https link to come back as is.
		assertEquals("com.example.other", entry.getTargetUrl());
		entry.url = "https://first.example.com/other";
		assertEquals("https://first.example.com/other", entry.getTargetUrl());
		PackageManager pm = app.getPackageManager();
		// An unknown package counts as not installed; the app's own package is installed.
		assertTrue(entry.isNotInstalled(pm));
		entry.packageName = app.getPackageName();
		assertFalse(entry.isNotInstalled(pm));
	}

	private void cacheConfig(JSONObject data, String token) throws Exception {
		// The cached config is an object holding the data and its token.
		JSONObject cfg = new JSONObject().put("data", data).put("token", token);
		SdkCache.cache().cache(configFile, cfg.toString().getBytes(), false);
	}

	private boolean sync(String groups) {
		// The group JSON reaches syncConfig as a byte stream.
		return config.syncConfig(new ByteArrayInputStream(groups.getBytes()));
	}
}
