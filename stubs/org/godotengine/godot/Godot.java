// Stand-in for the Godot engine's Android host object (the engine itself is not rebuilt): one per
// process, it knows the host activity, the plugins that activity created, and hands each signal a
// plugin emits to a listener that the host (example, tests) can set.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;

import org.godotengine.godot.plugin.GodotPlugin;

import java.util.ArrayList;
import java.util.List;

public final class Godot {
	/** Receives each signal a plugin emits, as the engine would deliver it to the game's scripts. */
	public interface SignalListener {
		void onSignal(String plugin, String signal, Object[] args);
	}

	private static Godot instance;
	private Activity activity;
	private final List<GodotPlugin> plugins = new ArrayList<>();
	private SignalListener signalListener;

	private Godot() {}

	public static synchronized Godot getInstance(Context context) {
		if (instance == null) instance = new Godot();
		return instance;
	}

	public Activity getActivity() { return activity; }

	public List<GodotPlugin> getPlugins() { return plugins; }

	public void setSignalListener(SignalListener listener) { signalListener = listener; }

	void attach(Activity host, List<GodotPlugin> created) {
		activity = host;
		plugins.clear();
		plugins.addAll(created);
	}

	/** Called by GodotPlugin.emitSignal once the signal has been checked. */
	public void deliverSignal(String plugin, String signal, Object[] args) {
		SignalListener listener = signalListener;
		if (listener != null) listener.onSignal(plugin, signal, args);
	}
}
