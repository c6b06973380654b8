/*
 * Drives the app's start-up path under Robolectric and prints what a player would see and what
 * each plugin call returns. It builds the privacy screen, prints its texts and clicks its button,
 * then builds the game activity from the intent that click started. The Godot instance from that
 * activity lists the plugins it holds. The engine service is hosted for the engine calls and
 * destroyed before the ad calls. Each poll method goes to AppHost.pumpUntil with a 30_000 limit.
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Starts the app under Robolectric as its host and uses it as a player and the game's scripts
 * would: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test public void run() throws Exception {
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		System.out.println("== 启动页 PrivacyActivity ==");
		printTexts(privacy.getWindow().getDecorView());
		System.out.println("-> 点击 同意并继续");
		AppHost.click(privacy, "同意并继续");
		// Robolectric records an activity start instead of running it, so the intent left by the
		// click must be passed in here to bring up the game activity.
		GodotApp game = Robolectric.buildActivity(GodotApp.class, shadowOf(privacy).getNextStartedActivity()).setup().get();
		Godot godot = Godot.getInstance(game);
		System.out.println("== " + game.getClass().getSimpleName() + " 已启动，引擎创建的插件 ==");
		for (GodotPlugin plugin : godot.getPlugins()) {
			System.out.println("  " + plugin.getPluginName() + " (" + plugin.getClass().getName() + "): " + plugin.getPluginMethods());
		}
		// Set only after both activities are built, so signals are printed only from here on, as
		// plugin.signal followed by the argument array.
		godot.setSignalListener((plugin, signal, args) ->
			System.out.println("  signal " + plugin + "." + signal + Arrays.toString(args)));

		// The service must be hosted before the engine plugin is used; its controller is kept so
		// it can be destroyed once the engine calls are done.
		ServiceController<PikafishEngineService> service = AppHost.hostEngine();
		EngineBridgePlugin engine = AppHost.plugin("PikafishEngine");
		String position = "position startpos moves h2e2 h9g7";
		System.out.println("== PikafishEngine ==");
		System.out.println("request_analysis(\"" + position + "\", 500, 1, 3, 1) -> " + engine.request_analysis(position, 500, 1, 3, 1));
		System.out.println("poll_analysis_result() -> " + AppHost.pumpUntil(engine::poll_analysis_result, 30_000));
		System.out.println("get_engine_backend() -> " + engine.get_engine_backend());
		System.out.println("request_move(startpos FEN, 300, 0, 1) -> " + engine.request_move(AppHost.START_FEN, 300, 0, 1));
		System.out.println("poll_move_result() -> " + AppHost.pumpUntil(engine::poll_move_result, 30_000));
		// The static bridge gets the game activity as its context before is_ready and request_move
		// are called.
		PikafishStaticBridge.attachContext(game);
		System.out.println("PikafishStaticBridge.is_ready() -> " + PikafishStaticBridge.is_ready());
		System.out.println("PikafishStaticBridge.request_move(startpos FEN, 300, 1, 20) -> "
			+ PikafishStaticBridge.request_move(AppHost.START_FEN, 300, 1, 20));
		System.out.println("PikafishStaticBridge.poll_move_result() -> "
			+ AppHost.pumpUntil(PikafishStaticBridge::poll_move_result, 30_000));
		System.out.println("get_error_log() ->\n" + engine.get_error_log());
		// Destroys the service before the ad section, so the ad calls run without it.
		service.destroy();

		DirichletAdPlugin ads = AppHost.plugin("DirichletAd");
		System.out.println("== DirichletAd ==");
		System.out.println("init(1001, \"简单象棋\", \"media-key\")");
		ads.init(1001L, "简单象棋", "media-key");
		System.out.println("load_rewarded_video(2001, \"提示\", 1, \"hint\")");
		ads.load_rewarded_video(2001L, "提示", 1, "hint");
		System.out.println("show_rewarded_video()");
		ads.show_rewarded_video();
		System.out.println("load_splash_ad(3001)");
		ads.load_splash_ad(3001L);
		System.out.println("show_splash_ad()");
		ads.show_splash_ad();
		// Takes the newest dialog, so this depends on show_splash_ad having opened one; its decor
		// view holds the splash views.
		View splash = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		printTexts(splash);
		System.out.println("-> 点击 跳过");
		AppHost.find(splash, "跳过").performClick();
		System.out.println("get_app_version_name() -> " + ads.get_app_version_name());
	}

	/**
	 * Walks the tree depth-first and prints parents before children, so texts come out in layout
	 * order; subclasses of TextView such as Button are printed too, under their own class name.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView) System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
