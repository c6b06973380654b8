// Stand-in for Godot's host activity (the engine and its renderer are not rebuilt). At its start it
// becomes Godot's activity and, as the engine does, creates each plugin that the app's manifest
// registers as <meta-data android:name="org.godotengine.plugin.v2.NAME" android:value="CLASS"/>, and
// tells them when it is destroyed.
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.godotengine.godot.plugin.GodotPlugin;

import java.util.ArrayList;
import java.util.List;

public abstract class GodotActivity extends Activity {
	private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";
	private final List<GodotPlugin> plugins = new ArrayList<>();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Godot godot = Godot.getInstance(getApplicationContext());
		try {
			Bundle meta = getPackageManager()
				.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (meta != null) for (String key : meta.keySet()) {
				if (!key.startsWith(PLUGIN_PREFIX)) continue;
				plugins.add((GodotPlugin) Class.forName(meta.getString(key))
					.getConstructor(Godot.class).newInstance(godot));
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Godot plugin registration failed", e);
		}
		godot.attach(this, plugins);
	}

	@Override protected void onDestroy() {
		for (GodotPlugin plugin : plugins) plugin.onMainDestroy();
		super.onDestroy();
	}
}
