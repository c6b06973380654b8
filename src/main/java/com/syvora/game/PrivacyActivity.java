/*
 * Gates app launch on privacy consent. When consent is already stored, either as the agree flag in
 * shared preferences or as privacy_accepted true in save.json, onCreate goes straight to GodotApp;
 * otherwise it builds the consent screen in code. Agreeing stores consent in both places and
 * continues, while declining or pressing Back finishes the activity without launching the game.
 * The policy text comes from an asset, with a built-in summary as fallback.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 隐私政策授权页
 *
 * 功能：首次运行检查是否已授权，展示隐私政策 UI，授权后跳转 GodotApp。
 * 底部提供"查看网页版隐私政策"按钮。
 */
public class PrivacyActivity extends Activity {
	private static final String TAG = "PrivacyActivity";
	private static final String PREFS = "godot_privacy";
	private static final String KEY_AGREE = "agree";
	/**
	 * Opened in an external viewer by openWebPolicy.
	 */
	private static final String PRIVACY_URL = "http://203.0.113.10:8082/";
	private static final String POLICY_ASSET = "privacy_policy.txt";

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (alreadyAgreed()) { toGodotApp(); return; }
		showConsentPage();
	}

	private boolean alreadyAgreed() {
		try {
			// Preferences are checked first; save.json is the second source, matched by a regex
			// that allows whitespace around the colon.
			if (getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_AGREE, false)) return true;
			File saveFile = new File(getFilesDir(), "save.json");
			if (saveFile.exists()) {
				String content = readFile(saveFile);
				if (content != null && content.matches("(?s).*\"privacy_accepted\"\\s*:\\s*true.*")) return true;
			}
		} catch (Throwable t) { Log.w(TAG, "alreadyAgreed check failed: " + t); }
		return false;
	}

	private void showConsentPage() {
		// Must come before setContentView at the end of this method.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// 根容器：深色底，内容居中。
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(Color.rgb(28, 28, 32));

		// 内容主体：纸面底
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.rgb(246, 243, 236));
		// dp scales by display density, so at density 2.0 the 18 dp padding becomes 36 px.
		int p = dp(18);
		content.setPadding(p, dp(16), p, dp(16));
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int margin = dp(10);
		contentParams.setMargins(margin, margin, margin, margin);
		content.setLayoutParams(contentParams);

		// 标题
		TextView title = new TextView(this);
		title.setText("隐私政策提示");
		title.setTextColor(Color.rgb(42, 42, 40));
		title.setTextSize(20);
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, dp(4), 0, dp(10));
		content.addView(title);

		// 隐私政策文本（可滚动）
		ScrollView sv = new ScrollView(this);
		// Height 0 with weight 1 lets the scroll view fill the space left by the title and
		// buttons, which keeps the buttons on screen however long the text is.
		LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
		sv.setLayoutParams(svParams);
		TextView policy = new TextView(this);
		policy.setText(loadPolicyText());
		policy.setTextColor(Color.rgb(42, 42, 40));
		policy.setTextSize(14);
		policy.setLineSpacing(dp(2), 1.05f);
		policy.setMovementMethod(new ScrollingMovementMethod());
		policy.setPadding(dp(4), dp(2), dp(4), dp(6));
		sv.addView(policy);
		content.addView(sv);

		// 查看网页版隐私政策链接
		Button linkBtn = new Button(this);
		linkBtn.setText("查看网页版隐私政策");
		linkBtn.setAllCaps(false);
		linkBtn.setTextSize(14);
		linkBtn.setTextColor(Color.rgb(50, 90, 130));
		linkBtn.setBackgroundColor(Color.TRANSPARENT);
		linkBtn.setOnClickListener(v -> openWebPolicy());
		content.addView(linkBtn);

		// 同意按钮：绿色主按钮
		Button agree = new Button(this);
		agree.setText("同意并继续");
		agree.setAllCaps(false);
		agree.setTextSize(16);
		agree.setTextColor(Color.WHITE);
		agree.setBackgroundColor(Color.rgb(66, 112, 84));
		LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
		agreeParams.setMargins(0, dp(6), 0, dp(6));
		agree.setLayoutParams(agreeParams);
		agree.setOnClickListener(v -> onAgree());
		content.addView(agree);

		// 不同意按钮：退出应用
		Button disagree = new Button(this);
		disagree.setText("不同意并退出");
		disagree.setAllCaps(false);
		disagree.setTextSize(15);
		disagree.setTextColor(Color.WHITE);
		disagree.setBackgroundColor(Color.rgb(178, 66, 58));
		LinearLayout.LayoutParams disagreeParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
		disagree.setLayoutParams(disagreeParams);
		// Declining only finishes the activity; nothing is stored, so the page shows again on the
		// next launch.
		disagree.setOnClickListener(v -> finish());
		content.addView(disagree);

		root.addView(content);
		setContentView(root);
	}

	private void onAgree() {
		try {
			// apply writes the preference asynchronously; a failure here or in the save.json
			// update is logged, and the user still proceeds to the game.
			getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_AGREE, true).apply();
			markConsentInSaveJson();
		} catch (Throwable t) { Log.w(TAG, "consent persist failed: " + t); }
		toGodotApp();
	}

	/**
	 * 在应用私有目录的 save.json 中写入 privacy_accepted=true。
	 * 不覆盖其他字段，只追加/更新 privacy_accepted。
	 */
	private void markConsentInSaveJson() {
		File saveFile = new File(getFilesDir(), "save.json");
		String json = saveFile.exists() ? readFile(saveFile) : "";
		String updated;
		// Three cases. An existing privacy_accepted value is rewritten to true. Otherwise, text
		// wrapped in braces gets the field inserted before its last closing brace. Otherwise,
		// including a missing or empty file, the content is replaced by a one-field object. For
		// example, {"level":3} becomes {"level":3,"privacy_accepted":true} and {} becomes
		// {"privacy_accepted":true}.
		if (json != null && json.matches("(?s).*\"privacy_accepted\"\\s*:\\s*(true|false).*")) {
			// Sets every privacy_accepted occurrence to true and keeps the spacing before the
			// value.
			updated = json.replaceAll("(\"privacy_accepted\"\\s*:\\s*)(true|false)", "$1true");
		} else if (json != null && json.trim().startsWith("{") && json.trim().endsWith("}")) {
			String head = json.substring(0, json.lastIndexOf('}'));
			// 空对象时不加前导逗号
			updated = head + (head.trim().endsWith("{") ? "" : ",") + "\"privacy_accepted\":true}";
		} else {
			updated = "{\"privacy_accepted\":true}";
		}
		// The whole file is rewritten as UTF-8; a write error is only logged.
		try (FileOutputStream fos = new FileOutputStream(saveFile)) {
			fos.write(updated.getBytes("UTF-8"));
		} catch (Exception e) { Log.w(TAG, "save.json write failed: " + e); }
	}

	private void openWebPolicy() {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch (Throwable t) { Log.w(TAG, "open web failed: " + t); }
	}

	private String loadPolicyText() {
		// 优先读取 assets 中的完整隐私政策文本
		try {
			InputStream is = getAssets().open(POLICY_ASSET);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) sb.append(line).append("\n");
			br.close();
			String result = sb.toString().trim();
			// The asset is used only when its trimmed text is longer than 50 characters; a shorter
			// or missing asset falls back to the built-in summary.
			if (result.length() > 50) return result;
		} catch (Throwable t) { Log.w(TAG, "policy asset load failed: " + t); }
		// asset 无内容时兜底原生摘要。
		return "欢迎使用「简单象棋」。\n\n"
			+ "在开始游玩之前，请您阅读并同意《隐私政策》。\n\n"
			+ "点击「同意并继续」后，您可在需要时通过观看广告获取提示/悔棋次数"
			+ "（广告SDK仅在您首次观看广告时初始化并联网）。";
	}

	/**
	 * The activity finishes after starting GodotApp, so Back from the game does not return here;
	 * it also finishes if the start throws.
	 */
	private void toGodotApp() {
		try {
			Intent i = new Intent(this, GodotApp.class);
			startActivity(i);
			finish();
		} catch (Throwable t) {
			Log.e(TAG, "start GodotApp failed: " + t);
			finish();
		}
	}

	private String readFile(File f) {
		String result = "";
		try (FileInputStream fis = new FileInputStream(f)) {
			// The whole file is read, however many read calls it takes. The result is empty when
			// nothing was read or on any exception, never null.
			byte[] buf = new byte[(int) f.length()];
			int n = 0, r;
			while (n < buf.length && (r = fis.read(buf, n, buf.length - n)) > 0) n += r;
			result = n > 0 ? new String(buf, 0, n, "UTF-8") : "";
		} catch (Exception e) { result = ""; }
		return result;
	}

	private int dp(int value) {
		// Rounds to the nearest pixel, so 48 dp at density 2.75 is 132 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Back finishes the activity, just as declining does.
	 */
	@Override public void onBackPressed() { finish(); }
}
