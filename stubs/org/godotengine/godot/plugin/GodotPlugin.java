// Stand-in for Godot's plugin base class (the engine's native core is not rebuilt). Like the
// engine, emitSignal refuses a signal the plugin did not declare or whose arguments do not match
// its SignalInfo; otherwise it hands the signal to Godot's listener.
package org.godotengine.godot.plugin;

import android.app.Activity;

import org.godotengine.godot.Godot;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class GodotPlugin {
	private final Godot godot;

	public GodotPlugin(Godot godot) { this.godot = godot; }

	protected Activity getActivity() { return godot.getActivity(); }

	public abstract String getPluginName();

	public List<String> getPluginMethods() { return Collections.emptyList(); }

	public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }

	/** Called by the host activity when it is destroyed. */
	public void onMainDestroy() {}

	protected void emitSignal(String signalName, Object... signalArgs) {
		for (SignalInfo info : getPluginSignals()) {
			if (!info.getName().equals(signalName)) continue;
			Class<?>[] types = info.getParamTypes();
			if (types.length != signalArgs.length) {
				throw new IllegalArgumentException("Wrong number of arguments for signal " + signalName);
			}
			for (int i = 0; i < types.length; i++) {
				if (!types[i].isInstance(signalArgs[i])) {
					throw new IllegalArgumentException("Invalid type for argument #" + i + " of signal " + signalName);
				}
			}
			godot.deliverSignal(getPluginName(), signalName, signalArgs);
			return;
		}
		throw new IllegalArgumentException("Signal " + signalName + " is not registered by " + getPluginName());
	}
}
