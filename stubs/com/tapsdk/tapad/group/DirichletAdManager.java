// Stand-in for the ad SDK's manager (an ad service, not rebuilt): its loader delivers an ad for a
// positive space id and fails through onError otherwise.
package com.tapsdk.tapad.group;

import android.app.Activity;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

public final class DirichletAdManager {
	public static final int ERROR_INVALID_SPACE = 2;
	private static final DirichletAdManager INSTANCE = new DirichletAdManager();

	private DirichletAdManager() {}

	public static DirichletAdManager get() { return INSTANCE; }

	public DirichletAdNative createAdNative(final Activity activity) {
		return new DirichletAdNative() {
			@Override public void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener) {
				if (request.spaceId <= 0) listener.onError(ERROR_INVALID_SPACE, "space id must be positive");
				else listener.onRewardVideoAdLoad(new DirichletRewardVideoAd(request));
			}

			@Override public void loadSplashAd(DirichletAdRequest request, SplashAdListener listener) {
				if (request.spaceId <= 0) listener.onError(ERROR_INVALID_SPACE, "space id must be positive");
				else listener.onSplashAdLoad(new DirichletSplashAd(activity));
			}
		};
	}
}
