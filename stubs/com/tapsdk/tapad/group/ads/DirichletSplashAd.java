// Stand-in for the ad SDK's splash ad (an ad service, not rebuilt): show adds a plain placeholder
// ad and a skip control to the container; tapping the ad reports a click, skip reports the close.
package com.tapsdk.tapad.group.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.group.DirichletAdNative;

public final class DirichletSplashAd {
	private final Context context;
	private DirichletAdNative.SplashAutoAdListener listener;
	private ViewGroup container;
	private TextView adView;
	private Button skipView;

	public DirichletSplashAd(Context context) { this.context = context; }

	public void setSplashInteractionListener(DirichletAdNative.SplashAutoAdListener listener) { this.listener = listener; }

	public void show(ViewGroup container) {
		this.container = container;
		adView = new TextView(context);
		adView.setText("广告");
		adView.setTextSize(32);
		adView.setGravity(Gravity.CENTER);
		adView.setTextColor(Color.WHITE);
		adView.setBackgroundColor(Color.rgb(40, 90, 160));
		adView.setOnClickListener(v -> { if (listener != null) listener.onAdClick(); });
		skipView = new Button(context);
		skipView.setText("跳过");
		skipView.setOnClickListener(v -> { if (listener != null) listener.onAdClose(); });
		container.addView(adView, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(skipView, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		if (listener != null) listener.onAdShow();
	}

	public void destroy() {
		if (container != null) {
			container.removeView(adView);
			container.removeView(skipView);
		}
		container = null;
	}
}
