package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part, as a device and the Godot engine would do it, for the tests and the example. */
final class AppHost {
	private AppHost() {}

	/** Launches the app's start screen, agrees, and starts the GodotApp it asked for. */
	static GodotApp startGame() {
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		click(privacy, "同意并继续");
		Intent started = shadowOf(privacy).getNextStartedActivity();
		return Robolectric.buildActivity(GodotApp.class, started).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends GodotPlugin> T plugin(String name) {
		for (GodotPlugin p : Godot.getInstance(RuntimeEnvironment.getApplication()).getPlugins()) {
			if (p.getPluginName().equals(name)) return (T) p;
		}
		throw new AssertionError("plugin not created: " + name);
	}

	static void click(Activity activity, String text) {
		find(activity.getWindow().getDecorView(), text).performClick();
	}

	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
