/*
 * Checks the consent screen shown before the game. On first run it must show its texts and three
 * buttons. Agreeing must record consent both in the "godot_privacy" preferences and in save.json
 * in the files folder. Declining or pressing back must exit without storing anything. Consent
 * stored in either place must skip the page, and the web policy button must open a browser view. A
 * started game must create exactly the two registered plugins.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is the game's save file; agreeing merges a privacy_accepted flag into it.
	 */
	private final File saveFile = new File(app.getFilesDir(), "save.json");

	private SharedPreferences prefs() {
		return app.getSharedPreferences("godot_privacy", Context.MODE_PRIVATE);
	}

	private static PrivacyActivity launch() {
		return Robolectric.buildActivity(PrivacyActivity.class).setup().get();
	}

	@Test public void firstRunShowsTheConsentPage() {
		PrivacyActivity page = launch();
		assertFalse(page.isFinishing());
		assertNotNull(AppHost.find(page.getWindow().getDecorView(), "隐私政策提示"));
		// find compares the whole text, so every character of this paragraph, including the
		// blank-line breaks, must match the page.
		TextView policy = (TextView) AppHost.find(page.getWindow().getDecorView(), "欢迎使用「简单象棋」。\n\n"
			+ "在开始游玩之前，请您阅读并同意《隐私政策》。\n\n"
			+ "点击「同意并继续」后，您可在需要时通过观看广告获取提示/悔棋次数"
			+ "（广告SDK仅在您首次观看广告时初始化并联网）。");
		assertNotNull(policy);
		for (String button : new String[] {"查看网页版隐私政策", "同意并继续", "不同意并退出"}) {
			assertNotNull(button, AppHost.find(page.getWindow().getDecorView(), button));
		}
	}

	@Test public void agreeingStoresConsentAndStartsTheGame() throws Exception {
		// A game save larger than one 64 KB read is kept whole.
		String bigSave = "{\"board\":\"" + "x".repeat(70_000) + "\"";
		// Each pair is the save file's content before agreeing (null means no file) and its
		// expected content after. A missing file becomes a one-key object. An existing object gets
		// ,"privacy_accepted":true before its closing brace. A false value is rewritten in place
		// with its spacing kept. The 70,000-character save is larger than one 64 KB read, so it
		// checks that the whole file is kept.
		String[][] cases = {
			{null, "{\"privacy_accepted\":true}"},
			{bigSave + "}", bigSave + ",\"privacy_accepted\":true}"},
			{"{\"level\":3}", "{\"level\":3,\"privacy_accepted\":true}"},
			{"{\"privacy_accepted\": false, \"level\":3}", "{\"privacy_accepted\": true, \"level\":3}"},
		};
		for (String[] c : cases) {
			// Clearing the preferences each round stops consent from the previous case from
			// skipping the page.
			prefs().edit().clear().commit();
			if (c[0] == null) saveFile.delete();
			else Files.write(saveFile.toPath(), c[0].getBytes(StandardCharsets.UTF_8));
			PrivacyActivity page = launch();
			AppHost.click(page, "同意并继续");
			assertTrue(prefs().getBoolean("agree", false));
			assertEquals(c[1], new String(Files.readAllBytes(saveFile.toPath()), StandardCharsets.UTF_8));
			assertEquals(GodotApp.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
			assertTrue(page.isFinishing());
		}
	}

	@Test public void decliningOrGoingBackLeavesWithoutConsent() {
		PrivacyActivity page = launch();
		AppHost.click(page, "不同意并退出");
		assertTrue(page.isFinishing());
		page = launch();
		// Back finishes the page just as declining does, and neither starts the game.
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertNull(shadowOf(page).getNextStartedActivity());
		assertFalse(prefs().getBoolean("agree", false));
		assertFalse(saveFile.exists());
		// With nothing stored, a fresh launch shows the page again instead of finishing.
		assertFalse(launch().isFinishing());
	}

	@Test public void storedConsentSkipsThePage() throws Exception {
		prefs().edit().putBoolean("agree", true).commit();
		assertSkips();
		prefs().edit().clear().commit();
		// The save file alone, with spaces around the colon, also counts as consent.
		Files.write(saveFile.toPath(), "{\"level\":3, \"privacy_accepted\" : true}".getBytes(StandardCharsets.UTF_8));
		assertSkips();
	}

	private static void assertSkips() {
		PrivacyActivity page = launch();
		assertTrue(page.isFinishing());
		// A skipped page finishes without ever showing its buttons and goes straight to GodotApp.
		assertNull(AppHost.find(page.getWindow().getDecorView(), "同意并继续"));
		assertEquals(GodotApp.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void webPolicyButtonOpensTheBrowser() {
		PrivacyActivity page = launch();
		AppHost.click(page, "查看网页版隐私政策");
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The intent is a view of an http address, and the consent page stays open behind it.
		assertEquals("http", view.getData().getScheme());
		assertFalse(page.isFinishing());
	}

	@Test public void gameCreatesExactlyTheTwoRegisteredPlugins() {
		Activity game = AppHost.startGame();
		List<String> names = new ArrayList<>();
		for (GodotPlugin plugin : Godot.getInstance(game).getPlugins()) names.add(plugin.getPluginName());
		// The plugin list has no fixed order, so it is sorted by natural order before comparing.
		names.sort(null);
		assertEquals(List.of("DirichletAd", "PikafishEngine"), names);
		assertEquals(game, Godot.getInstance(game).getActivity());
		// Both plugins report the same version name, "1.0".
		assertEquals("1.0", AppHost.<EngineBridgePlugin>plugin("PikafishEngine").get_app_version_name());
		assertEquals("1.0", AppHost.<DirichletAdPlugin>plugin("DirichletAd").get_app_version_name());
	}
}
