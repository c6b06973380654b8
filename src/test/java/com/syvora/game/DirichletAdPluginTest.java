/*
 * Drives the ad plugin that the started game creates, and checks each signal it emits, in order
 * and with its arguments. The listener set in startGame records every signal as its name followed
 * by the text of its argument array. takeSignals hands over that list and empties it, so each
 * assertion sees only the signals raised since the last one. The tests cover init and its
 * crash-flag file in the app's files folder, loading and showing a rewarded video, and the splash
 * dialog from show to close or dispose.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirichletAdPluginTest {
	/**
	 * Each entry is the signal name joined to Arrays.toString of its arguments: for example,
	 * init_finished with true and an empty message is recorded as "init_finished[true, ]".
	 */
	private final List<String> signals = new ArrayList<>();
	private GodotApp game;
	private DirichletAdPlugin ads;

	@Before public void startGame() {
		game = AppHost.startGame();
		ads = AppHost.plugin("DirichletAd");
		// The listener is set only after the game and plugin exist, so signals emitted before this
		// line are not recorded.
		Godot.getInstance(game).setSignalListener((plugin, signal, args) -> signals.add(signal + Arrays.toString(args)));
	}

	/**
	 * Copy first, then clear, so that a later assertion never sees signals an earlier one already
	 * checked.
	 */
	private List<String> takeSignals() {
		List<String> taken = new ArrayList<>(signals);
		signals.clear();
		return taken;
	}

	@Test public void initSucceedsOnceAndSaysSoAgain() {
		ads.init(1000L, "象棋", "key");
		assertEquals(List.of("init_finished[true, ]"), takeSignals());
		assertTrue(ads.is_initialized());
		// A second init with the same arguments still reports success, but with "already
		// initialized" as its message.
		ads.init(1000L, "象棋", "key");
		assertEquals(List.of("init_finished[true, already initialized]"), takeSignals());
	}

	@Test public void failedInitReportsTheSdkErrorAndClearsTheCrashFlag() {
		// An empty key makes init fail, and the SDK's failure text is passed through as the second
		// argument. Afterwards the crash flag file must not be left behind.
		ads.init(1000L, "象棋", "");
		assertEquals(List.of("init_finished[false, 1 media key is empty]"), takeSignals());
		assertFalse(ads.is_initialized());
		assertFalse(new File(game.getFilesDir(), "dirichlet_init_crash").exists());
	}

	@Test public void recentCrashFlagSkipsInitAndAnOldOneIsCleared() throws Exception {
		File flag = new File(game.getFilesDir(), "dirichlet_init_crash");
		// A flag file created just now makes init give up at once with a compatibility message.
		// Back-dating it by 6 × 60 × 1000 = 360000 ms makes the next init run, and that init also
		// deletes the flag.
		assertTrue(flag.createNewFile());
		ads.init(1000L, "象棋", "key");
		assertEquals(List.of("init_finished[false, 设备兼容问题, 广告已停用]"), takeSignals());
		assertTrue(flag.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000L));
		ads.init(1000L, "象棋", "key");
		assertEquals(List.of("init_finished[true, ]"), takeSignals());
		assertFalse(flag.exists());
	}

	@Test public void rewardedVideoLoadsShowsRewardsAndCloses() {
		// Before init, loading fails with a not-initialized message, and the tag "hint" is echoed
		// as the third argument. Showing with nothing loaded emits rewarded_show_failed with no
		// arguments.
		ads.load_rewarded_video(1L, "提示", 2, "hint");
		assertEquals(List.of("rewarded_load_finished[false, SDK 未初始化, hint]"), takeSignals());
		ads.init(1000L, "象棋", "key");
		takeSignals();
		ads.show_rewarded_video();
		assertEquals(List.of("rewarded_show_failed[]"), takeSignals());
		// A space id of 0 is refused, because the id must be positive.
		ads.load_rewarded_video(0L, "提示", 2, "hint");
		assertEquals(List.of("rewarded_load_finished[false, space id must be positive, hint]"), takeSignals());

		ads.load_rewarded_video(1L, "提示", 2, "hint");
		assertEquals(List.of("rewarded_load_finished[true, , hint]"), takeSignals());
		assertTrue(ads.is_rewarded_ready());
		// One show emits show, then verify (true, the amount 2, the reward name, the tag), then
		// close, in that order. It uses up the loaded ad, so is_rewarded_ready turns false.
		ads.show_rewarded_video();
		assertEquals(List.of("rewarded_show[]", "rewarded_verify[true, 2, 提示, hint]", "rewarded_close[hint]"), takeSignals());
		assertFalse(ads.is_rewarded_ready());

		// An empty tag comes back as "menu" in every signal that carries a tag.
		ads.load_rewarded_video(1L, "悔棋", 1, "");
		ads.show_rewarded_video();
		assertEquals(List.of("rewarded_load_finished[true, , menu]", "rewarded_show[]",
			"rewarded_verify[true, 1, 悔棋, menu]", "rewarded_close[menu]"), takeSignals());
	}

	@Test public void splashAdShowsInADialogAndClosesOnSkip() {
		ads.init(1000L, "象棋", "key");
		ads.load_splash_ad(2L);
		// Both signals arrive in one list because takeSignals is not called between init and load.
		assertEquals(List.of("init_finished[true, ]", "splash_load_finished[true, ]"), takeSignals());
		ads.show_splash_ad();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View ad = AppHost.find(dialog.getWindow().getDecorView(), "广告");
		assertNotNull(ad);
		assertEquals(List.of("splash_show[]"), takeSignals());
		// Clicking the ad view only emits splash_click and leaves the dialog open. Only the skip
		// view closes it.
		ad.performClick();
		assertEquals(List.of("splash_click[]"), takeSignals());
		AppHost.find(dialog.getWindow().getDecorView(), "跳过").performClick();
		assertEquals(List.of("splash_close[]"), takeSignals());
		assertFalse(dialog.isShowing());
		// After closing, the ad view is no longer among the dialog's views.
		assertNull(AppHost.find(dialog.getWindow().getDecorView(), "广告"));
	}

	@Test public void disposeRemovesAShownSplash() {
		ads.init(1000L, "象棋", "key");
		ads.load_splash_ad(2L);
		ads.show_splash_ad();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dispose hides the dialog and removes the ad view. A later show opens no new dialog, so
		// the latest dialog is still the disposed one.
		ads.dispose_splash_ad();
		assertFalse(dialog.isShowing());
		assertNull(AppHost.find(dialog.getWindow().getDecorView(), "广告"));
		ads.show_splash_ad();
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}
}
