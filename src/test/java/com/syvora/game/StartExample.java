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

/**
 * Starts the app under Robolectric as its host, as a player would: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test public void run() throws Exception {
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		System.out.println("== 启动页 PrivacyActivity ==");
		printTexts(privacy.getWindow().getDecorView());
		System.out.println("-> 点击 同意并继续");
		AppHost.click(privacy, "同意并继续");
		GodotApp game = Robolectric.buildActivity(GodotApp.class, shadowOf(privacy).getNextStartedActivity()).setup().get();
		Godot godot = Godot.getInstance(game);
		System.out.println("== " + game.getClass().getSimpleName() + " 已启动，引擎创建的插件 ==");
		for (GodotPlugin plugin : godot.getPlugins()) {
			System.out.println("  " + plugin.getPluginName() + " (" + plugin.getClass().getName() + "): " + plugin.getPluginMethods());
		}
	}

	private static void printTexts(View view) {
		if (view instanceof TextView) System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
