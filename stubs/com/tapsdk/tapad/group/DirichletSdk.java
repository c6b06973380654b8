// Stand-in for the ad SDK's entry point (an ad service, not rebuilt): init succeeds for a positive
// media id with a media key, and fails through onInitFail otherwise.
package com.tapsdk.tapad.group;

import android.content.Context;

public final class DirichletSdk {
	public static final int ERROR_INVALID_CONFIG = 1;

	public interface InitListener {
		void onInitSuccess();

		void onInitFail(int code, String message);
	}

	private DirichletSdk() {}

	public static void init(Context context, DirichletAdConfig config, InitListener listener) {
		if (config.mediaId <= 0) {
			listener.onInitFail(ERROR_INVALID_CONFIG, "media id must be positive");
		} else if (config.mediaKey == null || config.mediaKey.isEmpty()) {
			listener.onInitFail(ERROR_INVALID_CONFIG, "media key is empty");
		} else {
			listener.onInitSuccess();
		}
	}
}
