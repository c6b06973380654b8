package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The host's part, as a device and the Godot engine would do it, for the tests and the example. */
final class AppHost {
	/** The Xiangqi starting position, as a bare FEN. */
	static final String START_FEN = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1";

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

	/** The app's native library folder holds the stand-in engine; the engine service is bindable. */
	static ServiceController<PikafishEngineService> hostEngine() {
		return hostEngine(null);
	}

	/** As hostEngine(), with bindService handing out the given binder instead of the service's own. */
	static ServiceController<PikafishEngineService> hostEngine(IBinder binder) {
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().nativeLibraryDir = System.getProperty("engine.dir");
		ServiceController<PikafishEngineService> service = Robolectric.buildService(PikafishEngineService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PikafishEngineService.class),
			binder != null ? binder : service.get().onBind(new Intent()));
		return service;
	}

	/** Runs the main looper until poll gives a non-empty answer or the time is up. */
	static String pumpUntil(Supplier<String> poll, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		String answer = poll.get();
		while (answer.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			answer = poll.get();
		}
		return answer;
	}

	/** The legal moves of a position command, as the stand-in engine's perft lists them (ranks 0-9). */
	static Set<String> legalMoves(String position) throws IOException {
		Process engine = new ProcessBuilder(new File(System.getProperty("engine.dir"), "libpikafish.so").getPath())
			.redirectErrorStream(true).start();
		engine.getOutputStream().write((position + "\ngo perft 1\nquit\n").getBytes(StandardCharsets.US_ASCII));
		engine.getOutputStream().close();
		Set<String> moves = new HashSet<>();
		Pattern perftLine = Pattern.compile("([a-i])(10|[1-9])([a-i])(10|[1-9]): 1");
		for (String line : new String(engine.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).split("\n")) {
			Matcher m = perftLine.matcher(line.trim());
			if (m.matches()) {
				moves.add(m.group(1) + (Integer.parseInt(m.group(2)) - 1) + m.group(3) + (Integer.parseInt(m.group(4)) - 1));
			}
		}
		return moves;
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
