// Stand-in for the ad SDK's rewarded video (an ad service, not rebuilt): valid until shown; showing
// it reports the show, the request's reward and the close.
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.group.DirichletAdRequest;

public final class DirichletRewardVideoAd {
	public interface RewardAdInteractionListener {
		void onAdShow();

		void onAdClose();

		void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int extraCode, String extraMsg);

		void onAdClick();
	}

	private final DirichletAdRequest request;
	private RewardAdInteractionListener listener;
	private boolean valid = true;

	public DirichletRewardVideoAd(DirichletAdRequest request) { this.request = request; }

	public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { this.listener = listener; }

	public boolean isValid() { return valid; }

	public void showRewardVideoAd(Activity activity) {
		if (!valid) throw new IllegalStateException("ad already shown");
		valid = false;
		if (listener == null) return;
		listener.onAdShow();
		listener.onRewardVerify(true, request.rewardAmount, request.rewardName, 0, "");
		listener.onAdClose();
	}
}
