// Stand-in for the ad SDK's ad loader interface (an ad service, not rebuilt).
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

/**
 * Each loader's listener gets either the loaded ad or an error code and message.
 */
public interface DirichletAdNative {
	void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener);

	void loadSplashAd(DirichletAdRequest request, SplashAdListener listener);

	interface RewardVideoAdListener {
		void onRewardVideoAdLoad(DirichletRewardVideoAd ad);

		void onError(int code, String message);
	}

	interface SplashAdListener {
		void onSplashAdLoad(DirichletSplashAd ad);

		void onError(int code, String message);
	}

	interface SplashAutoAdListener {
		void onAdClick();

		void onAdShow();

		void onAdClose();

		void onError(int code, String message);
	}
}
