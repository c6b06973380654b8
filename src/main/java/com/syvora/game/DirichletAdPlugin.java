/*
 * Bridges a Godot game to a native ad SDK on Android, covering SDK initialization, splash ads and
 * rewarded videos, and reports each outcome back to GDScript as a plugin signal. Each public call
 * checks its inputs on the calling thread, posts the SDK work to the Activity's UI thread, and
 * gets its results later through SDK listener callbacks that emit signals. init must succeed
 * first, because only that sets adNative, which both load methods require. A load must also finish
 * before the matching show. Loaded ads, the splash dialog and its container live in fields shared
 * by calls, callbacks and the cleanup path.
 */
package com.syvora.game;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;

/**
 * 广告能力桥接：SDK 初始化 / 开屏 / 激励视频。
 *
 * 信号：
 *   - init_finished(success: bool, error: String)
 *   - rewarded_load_finished(success: bool, error: String, purpose: String)
 *   - rewarded_show()
 *   - rewarded_close(purpose: String)
 *   - rewarded_verify(reward_verify: bool, reward_amount: int, reward_name: String, purpose: String)
 *   - rewarded_show_failed()
 *   - splash_load_finished(success: bool, error: String)
 *   - splash_show()
 *   - splash_close()
 *   - splash_click()
 *   - splash_show_failed(error: String)
 */
public class DirichletAdPlugin extends GodotPlugin {

    /**
     * Serves as both the log tag and the plugin name returned below, so changing it also changes
     * the name GDScript uses to look the plugin up.
     */
    private static final String TAG = "DirichletAd";

    /**
     * Assigned only in onInitSuccess, after the SDK reports success. Both load methods treat null
     * here as "SDK not initialized".
     */
    private DirichletAdNative adNative;
    /**
     * Set by the rewarded load callback, which may store null, and cleared when the ad closes.
     * show_rewarded_video and is_rewarded_ready read it.
     */
    private DirichletRewardVideoAd rewardVideoAd;
    /**
     * Set by a successful splash load. Nulled after destroy() in the cleanup path. show_splash_ad
     * does nothing while it is null.
     */
    private DirichletSplashAd splashAd;

    // 开屏广告临时容器 Dialog（全屏、不可取消），存在期间覆盖游戏界面
    private Dialog splashDialog;
    /**
     * FrameLayout that is the dialog's content view and the parent the SDK splash view is mounted
     * into. The deferred layout pass and the cleanup both read it.
     */
    private ViewGroup splashHolder;

    // 防重复 init
    private boolean initialized = false;
    /**
     * True from the moment init posts its work until a listener or catch block resets it. While it
     * is true, further init calls return without emitting anything.
     */
    private boolean initializing = false;

    public DirichletAdPlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return TAG;
    }

    @Override
    public List<String> getPluginMethods() {
        // GDScript calls methods by these strings, so each name must match a public method
        // exactly. All nine listed here match methods in this class.
        return Arrays.asList(
            "init",
            "load_rewarded_video",
            "show_rewarded_video",
            "is_rewarded_ready",
            "load_splash_ad",
            "show_splash_ad",
            "dispose_splash_ad",
            "is_initialized",
            "get_app_version_name"
        );
    }

    /** 读取当前应用版本号 (versionName) */
    public String get_app_version_name() {
        // Returns an empty string both when no Activity is attached and when the package lookup
        // throws. Callers always get a String back and never an exception.
        Activity act = getActivity();
        if (act == null) return "";
        try {
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.w(TAG, "读取应用版本失败", e);
            return "";
        }
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // The argument types declared here must match what emitSignal passes, in the same order.
        // For example, rewarded_verify is emitted as (Boolean, Integer, String, String), and
        // purpose is always the last argument of the rewarded signals.
        return new HashSet<>(Arrays.asList(
            new SignalInfo("init_finished", Boolean.class, String.class),
            new SignalInfo("rewarded_load_finished", Boolean.class, String.class, String.class),
            new SignalInfo("rewarded_show"),
            new SignalInfo("rewarded_close", String.class),
            new SignalInfo("rewarded_verify", Boolean.class, Integer.class, String.class, String.class),
            new SignalInfo("rewarded_show_failed"),
            new SignalInfo("splash_load_finished", Boolean.class, String.class),
            new SignalInfo("splash_show"),
            new SignalInfo("splash_close"),
            new SignalInfo("splash_click"),
            new SignalInfo("splash_show_failed", String.class)
        ));
    }

    // ======================================================================
    // Init
    // ======================================================================

    public void init(long mediaId, String mediaName, String mediaKey) {
        // After a successful init, a repeat call answers at once with success. The note goes in
        // the error string, so callers that only check the bool treat it as done.
        if (initialized) {
            emitSignal("init_finished", true, "already initialized");
            return;
        }
        // While an earlier init is still pending, this call returns silently. The caller receives
        // that pending init's single init_finished signal instead.
        if (initializing) return; // de-dup concurrent calls

        final Activity activity = getActivity();
        if (activity == null) {
            emitSignal("init_finished", false, "activity 不可用");
            return;
        }

        // Set before posting, so a second call made before the Runnable runs is already blocked.
        // Every exit path inside the Runnable resets it to false.
        initializing = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 第一次防护: 文件标记 - 上次初始化未结束即崩溃时, 5 分钟内不重试
                final File crashFlag = new File(
                    activity.getApplicationContext().getFilesDir(), "dirichlet_init_crash"
                );
                // The marker file is created just before the native library loads and deleted on
                // every path that returns to Java. If it still exists here, the last init ended
                // without reaching any of those paths. The age comes from lastModified: a flag
                // made 2 minutes ago (120000 ms) is below 300000 ms, so ads stay off; after 6
                // minutes the flag is deleted and init is retried.
                if (crashFlag.exists()) {
                    long age = System.currentTimeMillis() - crashFlag.lastModified();
                    // 5 * 60 * 1000L is 300000 ms. The L suffix makes the arithmetic run in long.
                    if (age < 5 * 60 * 1000L) {
                        initializing = false;
                        Log.e(TAG, "检测到上次初始化崩溃标记, 本次跳过广告 SDK 初始化(广告停用)");
                        emitSignal("init_finished", false, "设备兼容问题, 广告已停用");
                        return;
                    }
                    // The old flag is removed first because createNewFile does nothing on an
                    // existing file. Without this delete, the timestamp would stay old and a fresh
                    // crash would look stale.
                    crashFlag.delete();
                }
                // 第二次防护: Java 层 try/catch - 防 native 库加载失败
                try {
                    // A failure to create the flag is ignored. Init then continues without the
                    // crash marker.
                    crashFlag.createNewFile();
                } catch (Exception ign) {}
                try {
                    // Library load failures such as UnsatisfiedLinkError are Errors, not
                    // Exceptions, which is why this catch and the others take Throwable.
                    System.loadLibrary("dirichlet");
                } catch (Throwable e) {
                    initializing = false;
                    crashFlag.delete();
                    Log.e(TAG, "libdirichlet 加载失败(设备不兼容): " + e);
                    emitSignal("init_finished", false, "native库加载失败: " + e.getMessage());
                    return;
                }

                // The SDK reports its result through the listener below. This catch only covers
                // failures thrown synchronously while building the config or calling init.
                try {
                    // 关闭 SDK 调试
                    DirichletAdConfig config = new DirichletAdConfig.Builder()
                        .withMediaId(mediaId)
                        .withMediaName(mediaName)
                        .withMediaKey(mediaKey)
                        .enableDebug(false)
                        .build();

                    DirichletSdk.init(activity.getApplicationContext(), config, new DirichletSdk.InitListener() {
                        @Override
                        public void onInitSuccess() {
                            // The flag is deleted as soon as the SDK reports success. A later
                            // createAdNative failure is therefore reported as an ordinary failure,
                            // not as a crash on the next launch.
                            crashFlag.delete();
                            try {
                                adNative = DirichletAdManager.get().createAdNative(activity);
                            } catch (Throwable t) {
                                initializing = false;
                                Log.e(TAG, "createAdNative 失败: " + t);
                                emitSignal("init_finished", false, "adNative 创建失败: " + t.getMessage());
                                return;
                            }
                            // initialized is set only after adNative exists, so once
                            // is_initialized returns true, the load methods pass their null check.
                            initializing = false;
                            initialized = true;
                            Log.i(TAG, "SDK 初始化成功");
                            emitSignal("init_finished", true, "");
                        }

                        @Override
                        public void onInitFail(int code, String msg) {
                            crashFlag.delete();
                            initializing = false;
                            Log.e(TAG, "SDK 初始化失败: " + code + " " + msg);
                            // The code and message are joined with a space, so code 3 with message
                            // "x" becomes the error string "3 x".
                            emitSignal("init_finished", false, code + " " + msg);
                        }
                    });
                } catch (Throwable t) {
                    initializing = false;
                    crashFlag.delete();
                    Log.e(TAG, "SDK 初始化异常: " + t);
                    emitSignal("init_finished", false, "初始化异常: " + t);
                }
            }
        });
    }

    // ======================================================================
    // Rewarded video — load / show
    // purpose 仅透传给回调（为空时默认 "menu"），回调分支由 GDScript 按 purpose 处理。
    // ======================================================================

    public void load_rewarded_video(long spaceId, String rewardName, int rewardAmount, String purpose) {
        // A null or empty purpose becomes "menu". Because the value is captured as final, every
        // callback from this load carries the same purpose. For example, "revive" reaches
        // rewarded_load_finished, rewarded_close and rewarded_verify unchanged.
        final String thisPurpose = (purpose != null && !purpose.isEmpty()) ? purpose : "menu";
        final Activity activity = getActivity();
        // Both checks run on the calling thread before anything is posted, so these failures are
        // signalled synchronously and no SDK call is made.
        if (adNative == null) {
            emitSignal("rewarded_load_finished", false, "SDK 未初始化", thisPurpose);
            return;
        }
        if (activity == null) {
            emitSignal("rewarded_load_finished", false, "activity 不可用", thisPurpose);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DirichletAdRequest request = new DirichletAdRequest.Builder()
                        .withSpaceId(spaceId)
                        .withRewardName(rewardName)
                        .withRewardAmount(rewardAmount)
                        .build();

                    adNative.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
                        @Override
                        public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                            // store the loaded ad + register interaction listener
                            rewardVideoAd = ad;
                            // When the SDK delivers a null ad, the field is still overwritten with
                            // null and success is still emitted. In that case is_rewarded_ready
                            // returns false and no interaction listener is attached.
                            if (ad != null) {
                                ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                                    @Override
                                    public void onAdShow() {
                                        emitSignal("rewarded_show");
                                    }

                                    @Override
                                    public void onAdClose() {
                                        // Clearing the ad on close makes is_rewarded_ready false,
                                        // so each load supports one show and the game must load
                                        // again for the next one.
                                        rewardVideoAd = null;
                                        emitSignal("rewarded_close", thisPurpose);
                                    }

                                    @Override
                                    public void onRewardVerify(boolean rewardVerify, int verifyAmount, String verifyName,
                                                               int extraCode, String extraMsg) {
                                        // The reward values come from the SDK's verification
                                        // callback, not from the rewardName and rewardAmount
                                        // passed to the request. extraCode and extraMsg are not
                                        // forwarded.
                                        emitSignal("rewarded_verify", rewardVerify, verifyAmount, verifyName, thisPurpose);
                                    }

                                    // Clicks on a rewarded ad produce no signal.
                                    @Override
                                    public void onAdClick() {}
                                });
                            }
                            Log.i(TAG, "激励视频加载成功 purpose=" + thisPurpose);
                            emitSignal("rewarded_load_finished", true, "", thisPurpose);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            Log.e(TAG, "激励视频加载失败: " + code + " " + msg);
                            // Only the SDK message is forwarded here; the numeric code appears in
                            // the log only.
                            emitSignal("rewarded_load_finished", false, msg, thisPurpose);
                        }
                    });
                } catch (Throwable t) {
                    Log.e(TAG, "激励视频加载异常: " + t);
                    emitSignal("rewarded_load_finished", false, "异常: " + t.getMessage(), thisPurpose);
                }
            }
        });
    }

    public void show_rewarded_video() {
        final Activity activity = getActivity();
        // The null and validity checks use this local copy on the calling thread. The Runnable
        // reads the field again, so if the field became null in between, the call throws
        // NullPointerException and the catch emits rewarded_show_failed.
        DirichletRewardVideoAd ad = rewardVideoAd;
        // Both early failures emit the same argument-less signal, so GDScript cannot tell a
        // missing ad from a missing Activity.
        if (ad == null || !ad.isValid()) {
            emitSignal("rewarded_show_failed");
            return;
        }
        if (activity == null) {
            emitSignal("rewarded_show_failed");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rewardVideoAd.showRewardVideoAd(activity);
                } catch (Throwable t) {
                    Log.e(TAG, "激励视频展示异常: " + t);
                    emitSignal("rewarded_show_failed");
                }
            }
        });
    }

    /**
     * The catch turns any exception from isValid into "not ready".
     */
    public boolean is_rewarded_ready() {
        try {
            DirichletRewardVideoAd ad = rewardVideoAd;
            return ad != null && ad.isValid();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * This is false before init, while init is pending and after a failed init, because only
     * onInitSuccess sets the flag.
     */
    public boolean is_initialized() {
        return initialized;
    }

    // ======================================================================
    // Splash ad — load / show / dispose
    // ======================================================================

    public void load_splash_ad(long spaceId) {
        final Activity activity = getActivity();
        // Uses the same synchronous precondition checks as load_rewarded_video, with errors
        // reported through splash_load_finished.
        if (adNative == null) {
            emitSignal("splash_load_finished", false, "SDK 未初始化");
            return;
        }
        if (activity == null) {
            emitSignal("splash_load_finished", false, "activity 不可用");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DirichletAdRequest request = new DirichletAdRequest.Builder().withSpaceId(spaceId).build();

                    // A successful load stores the ad for show_splash_ad. A failed load leaves any
                    // previously stored splashAd untouched.
                    adNative.loadSplashAd(request, new DirichletAdNative.SplashAdListener() {
                        @Override
                        public void onSplashAdLoad(DirichletSplashAd ad) {
                            splashAd = ad;
                            Log.i(TAG, "开屏广告加载成功");
                            emitSignal("splash_load_finished", true, "");
                        }

                        @Override
                        public void onError(int code, String msg) {
                            Log.e(TAG, "开屏广告加载失败: code=" + code + " msg=" + msg);
                            // Unlike the rewarded path, this error string carries the code, for
                            // example "code=3 x".
                            emitSignal("splash_load_finished", false, "code=" + code + " " + msg);
                        }
                    });
                } catch (Throwable t) {
                    Log.e(TAG, "开屏加载异常: " + t);
                    emitSignal("splash_load_finished", false, "异常: " + t.getMessage());
                }
            }
        });
    }

    public void show_splash_ad() {
        final Activity activity = getActivity();
        // These early returns emit no signal, unlike the rewarded show path.
        if (splashAd == null) return;
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 先注册交互监听，再创建 Dialog 挂载开屏视图（Dialog -> show -> SDK show）。
                    splashAd.setSplashInteractionListener(new DirichletAdNative.SplashAutoAdListener() {
                        @Override
                        public void onAdClick() {
                            Log.i(TAG, "开屏: onAdClick");
                            emitSignal("splash_click");
                        }

                        @Override
                        public void onAdShow() {
                            Log.i(TAG, "开屏: onAdShow(已渲染)");
                            emitSignal("splash_show");
                        }

                        @Override
                        public void onAdClose() {
                            Log.i(TAG, "开屏: onAdClose");
                            // splash_close is emitted only while a splash ad is still held in
                            // splashAd.
                            if (splashAd != null) {
                                cleanupSplash();
                                emitSignal("splash_close");
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            Log.e(TAG, "开屏渲染/内部错误: code=" + code + " msg=" + msg);
                            cleanupSplash();
                            // Render errors during show are reported as splash_load_finished with
                            // success false, not as splash_show_failed. GDScript must handle that
                            // signal even after a show has started.
                            emitSignal("splash_load_finished", false, "渲染失败 code=" + code + " " + msg);
                        }
                    });

                    // Create a fullscreen Dialog overlay
                    Dialog dialog = new Dialog(activity);
                    // Android requires window features to be requested before content is added, so
                    // this comes ahead of setContentView below.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    Window dw = dialog.getWindow();
                    if (dw != null) {
                        dw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // Passing the same bits as both the flags and the mask sets all three bits
                        // and leaves every other window flag unchanged.
                        dw.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        );
                        // Force full screen dimensions
                        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                        // The dialog window is sized to the full display in pixels, taken from the
                        // Activity's display metrics.
                        dw.setLayout(dm.widthPixels, dm.heightPixels);
                    }

                    FrameLayout container = new FrameLayout(activity);
                    // Dark background in case the image is smaller than the screen (empty areas)
                    container.setBackgroundColor(0xFF141414);
                    dialog.setContentView(container);
                    // Because the dialog is not cancelable, the back key cannot close it while the
                    // SDK view is inside. Only the cleanup path dismisses it.
                    dialog.setCancelable(false);

                    // The dialog and container are stored before anything is shown, so a listener
                    // firing during show can find them through cleanup.
                    splashDialog = dialog;
                    splashHolder = container;

                    // The dialog is shown before the SDK view is mounted, following the order
                    // Dialog, then show, then SDK show.
                    dialog.show();

                    // Mount the SDK splash view into the Dialog
                    splashAd.show(container);

                    // Force the container to fill the dialog after SDK injects its views
                    final DisplayMetrics dm2 = activity.getResources().getDisplayMetrics();
                    // Posting to the main looper runs this after the current UI task, which means
                    // after splashAd.show has added its views. It then re-applies the full-screen
                    // size. The null check skips the pass if cleanup has already cleared
                    // splashHolder.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (splashHolder != null) {
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                    dm2.widthPixels, dm2.heightPixels);
                                splashHolder.setLayoutParams(lp);
                                splashHolder.setMinimumWidth(dm2.widthPixels);
                                splashHolder.setMinimumHeight(dm2.heightPixels);
                                // Also force the first child view to fill
                                if (splashHolder.getChildCount() > 0) {
                                    // Only the first child is resized. Any further children the
                                    // SDK adds keep their own layout parameters.
                                    splashHolder.getChildAt(0).setLayoutParams(
                                        new FrameLayout.LayoutParams(dm2.widthPixels, dm2.heightPixels));
                                }
                            }
                        }
                    });
                } catch (Throwable t) {
                    Log.e(TAG, "开屏展示异常: " + t);
                    // Cleanup dismisses the dialog and destroys the ad, so a failed show needs a
                    // new load_splash_ad before trying again.
                    cleanupSplash();
                    emitSignal("splash_show_failed", t.getMessage());
                }
            }
        });
    }

    /**
     * Public entry point for the same teardown the splash listeners use. It emits no signal.
     */
    public void dispose_splash_ad() {
        activity_run_cleanup();
    }

    private void cleanupSplash() {
        activity_run_cleanup();
    }

    /**
     * Tears down in a fixed order: dismiss the dialog, detach the holder, then destroy the ad.
     * Without an Activity, the fields are only nulled; nothing is dismissed or destroyed.
     */
    private void activity_run_cleanup() {
        final Activity activity = getActivity();
        if (activity == null) {
            splashAd = null;
            splashHolder = null;
            splashDialog = null;
            return;
        }
        // runOnUiThread runs the Runnable immediately when already on the UI thread and posts it
        // otherwise, so teardown may happen before this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashDialog != null) {
                    splashDialog.dismiss();
                    splashDialog = null;
                }
                if (splashHolder != null) {
                    splashHolder.removeAllViews();
                    ViewGroup parent = (ViewGroup) splashHolder.getParent();
                    // removeAllViews detaches the SDK views first; the holder is then removed from
                    // the content parent the dialog gave it.
                    if (parent != null) parent.removeView(splashHolder);
                    splashHolder = null;
                }
                if (splashAd != null) {
                    splashAd.destroy();
                    splashAd = null;
                }
            }
        });
    }
}
