/*
 * Loads and shows one rewarded video ad by driving a WebAssembly module through DirichletRuntime.
 * startLoad picks a bundled AOT or plain module and arms a 45-second timeout; onModuleReady moves
 * work onto the runtime queue, where prepareInstance checks the required exports, creates an
 * instance wired to handleEvent, and configureModule and sendLoadRequest push crypto keys, a
 * device snapshot and the load request. Runtime events come back through handleEvent: load results
 * reach the LoadListener via handleRuntimeResult, held back while experiment params are being
 * applied; playback events reach the app's listener; and a change-ad event loads a second
 * controller that onChangeAdLoaded swaps in behind the same RewardVideoAdHandle. loadState,
 * loadFinished and released make the load outcome and teardown happen once, with stateLock
 * guarding the change-ad flags and runtimeLock guarding the instance reference.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.internal.runtime.AdInstance;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RewardAdController implements SurfaceOwner {
    /**
     * Export names that prepareInstance requires before it creates an instance; the first absent
     * name fails the load, with that name in the message. The later callers still re-check their
     * own export before each call.
     */
    public static final String[] requiredExportNames = new String[]{
            "ad_load_instance",
            "ad_present_instance",
            "ad_send_win_notification_instance",
            "ad_send_loss_notification_instance",
            "on_change_ad_result_instance"
    };
    /**
     * Application context from the constructor; used for resources, device lookups and stores, and
     * passed on to change-ad controllers.
     */
    public final Context appContext;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final AdRequest request;
    public final TapAdConfig config;
    /**
     * Media extra info from the last load response, replaced wholesale by cacheExtraInfo; every
     * read and write synchronizes on the map itself, and getMediaExtraInfo hands out a copy.
     */
    public final HashMap extraInfo = new HashMap<>();
    /**
     * Load progress shared by sendLoadRequest and fail: 0 idle, 1 load request sent, 2 failed
     * before the request, 3 failed after it.
     */
    public final LoadState loadState = new LoadState();
    /**
     * Guards instanceRef so that publishing a new instance in prepareInstance cannot interleave
     * with detaching it in release or notifyLoadFailed.
     */
    public final Object runtimeLock = new Object();
    /**
     * Guards released, changeAdPending, closeDeferred and pendingChangeAd during the change-ad
     * handshake.
     */
    public final Object stateLock = new Object();
    /**
     * Weak reference to the runtime instance; currentInstance treats a cleared or destroyed
     * instance as absent.
     */
    public WeakReference<AdInstance> instanceRef = new WeakReference<>(null);
    /**
     * Activity from the last presentAd call, reused by the change-ad flow to show the replacement
     * ad.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * Bid price parsed from the load response; 0 when absent.
     */
    public long price;
    /**
     * Absolute expiry in epoch milliseconds, converted from the seconds value in the load
     * response; 0 means no expiry.
     */
    public long expireTime;
    public volatile String trackId;
    /**
     * Experiment state built in sendLoadRequest; completeSnapshot compares identity against it to
     * drop results that belong to a replaced state.
     */
    public volatile SiriusState siriusState;
    /**
     * Number of change-ad loads started by this controller, sent as change_ad_times, so the first
     * replacement reports 1.
     */
    public int changeAdCount;
    /**
     * At most one load or error event held back while a snapshot apply is in flight;
     * completeSnapshot replays it.
     */
    public PendingEvent pendingEvent;
    public LoadListener loadListener;
    public TapRewardVideoAd.RewardAdInteractionListener rewardListener;
    public TapRewardVideoAd adHandle;
    /**
     * Set on the main thread once the load has succeeded or failed; after that notifyLoaded and
     * notifyLoadFailed do nothing and the loading steps bail out.
     */
    public volatile boolean loadFinished;
    /**
     * loaded is true between a successful load and presentation; presented is true once
     * ad_present_instance has been issued. Close, error and release clear both.
     */
    public boolean loaded;
    public boolean presented;
    public boolean rewardVerified;
    public boolean errorReported;
    public boolean closeDispatched;
    public boolean changeAdPending;
    public boolean loadStarted;
    /**
     * True from the moment experiment params from the runtime are accepted until completeSnapshot
     * finishes; while it is true, load and error events are buffered.
     */
    public boolean snapshotApplied;
    /**
     * closeDeferred marks a controller whose ad was replaced by a change-ad, so its close tears
     * down on a delay; closeDispatched records that such a close was handled, so later close
     * events are ignored.
     */
    public boolean closeDeferred;
    /**
     * Replacement controller being loaded for a change-ad; it is released together with this
     * controller.
     */
    public RewardAdController pendingChangeAd;
    public volatile boolean released;
    /**
     * Posted 45 seconds after startLoad begins and cancelled when the load finishes or the
     * controller is released; when it runs, fail reports the timeout like any other failure.
     */
    public final Runnable loadTimeoutTask = () -> fail(new AdError(
            102002,
            "wasm reward load timeout"
    ));

    /**
     * Initializes the shared runtime; the context is reduced to the application context so the
     * controller does not retain an Activity.
     */
    public RewardAdController(Context context, AdRequest request, TapAdConfig config) {
        this.appContext = context.getApplicationContext();
        this.request = request;
        this.config = config;
        DirichletRuntime.getInstance().init(appContext);
    }

    /**
     * Replays an outcome when the load already finished: a success goes to the listener on the
     * main thread, a failure yields an IllegalStateException with remove false. A second call
     * while a load is running only replaces the listener, so the latest listener receives the
     * result.
     */
    public final void startLoad(LoadListener listener) {
        this.loadListener = listener;
        if (loaded) {
            this.loadListener = null;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onLoaded(this);
            } else {
                mainHandler.post(() -> listener.onLoaded(this));
            }
            return;
        }
        if (loadFinished) {
            this.loadListener = null;
            listener.onFailed(new IllegalStateException("wasm reward load already finished"), false);
            return;
        }
        if (loadStarted) return;
        loadStarted = true;
        // Removing first keeps a single timeout pending even if an earlier task is still queued.
        mainHandler.removeCallbacks(loadTimeoutTask);
        mainHandler.postDelayed(loadTimeoutTask, 45_000L);
        // 优先加载 AOT 模块
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        String aotAssetPath = getAotAssetPath();

        // An empty path means no AOT asset matches this ABI; the plain module is loaded instead
        // under the same bundle and module names.
        if (TextUtils.isEmpty(aotAssetPath)) {
            runtime.loadModuleFromBundle("core", "module.wasm", "reward_ad",
                    new WasmModuleLoadCallback(this, runtime));
        } else {
            runtime.loadModuleFromBundle("core", aotAssetPath, "reward_ad",
                    new AotModuleLoadCallback(this, runtime, aotAssetPath));
        }
    }

    /**
     * Hands a loaded module to the runtime's own queue, where instance preparation and module
     * calls run; if the queue refuses the task, the load fails at once instead of waiting for the
     * timeout.
     */
    public final void onModuleReady(DirichletRuntime runtime, WasmModule module) {
        if (released || loadFinished) return;
        if (!runtime.runOnRuntimeQueue(() -> prepareInstance(runtime, module))) {
            fail(new IllegalStateException("wasm runtime queue unavailable"));
        }
    }

    // Picks the bundled AOT module matching the process ABI; null means the plain WASM module.
    private static String getAotAssetPath() {
        String[] abis = Build.SUPPORTED_ABIS;
        Boolean is64Bit = android.os.Process.is64Bit();
        String abi = null;
        if (abis != null) {
            // A 32-bit process looks only for armeabi-v7a, even on a device that also lists
            // arm64-v8a.
            if (Boolean.TRUE.equals(is64Bit)) {
                for (String candidate : abis) {
                    if ("arm64-v8a".equals(candidate)) {
                        abi = "arm64-v8a";
                        break;
                    }
                }
            } else if (Boolean.FALSE.equals(is64Bit)) {
                for (String candidate : abis) {
                    if ("armeabi-v7a".equals(candidate)) {
                        abi = "armeabi-v7a";
                        break;
                    }
                }
            } else {
                for (String candidate : abis) {
                    if ("arm64-v8a".equals(candidate) || "armeabi-v7a".equals(candidate)) {
                        abi = candidate;
                        break;
                    }
                }
            }
        }
        // Example: a 64-bit process on a device listing arm64-v8a, armeabi-v7a and armeabi gets
        // aot/arm64-v8a/module.aot; an x86_64-only device matches nothing and gets null.
        if ("arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi)) {
            return "aot/" + abi + "/module.aot";
        }
        return null;
    }

    /**
     * Runs on the runtime queue. Each released/loadFinished check covers fail, the timeout or
     * release having ended the load on another thread between steps; any Throwable is wrapped and
     * routed to fail, so errors reach the listener through the normal failure path.
     */
    public final void prepareInstance(DirichletRuntime runtime, WasmModule module) {
        try {
            if (released || loadFinished) return;
            String missing = null;
            for (String exportName : requiredExportNames) {
                if (!module.hasFunction(exportName)) {
                    missing = exportName;
                    break;
                }
            }
            if (missing != null) {
                fail(new IllegalStateException("required wasm instance export not found: " + missing));
                return;
            }
            // The instance delivers its runtime events to handleEvent.
            WeakReference<AdInstance> ref = AdInstance.create(module, this::handleEvent);
            AdInstance instance = ref.get();
            if (instance == null) {
                fail(new RuntimeException("ad_create_instance failed"));
                return;
            }
            // The re-check under runtimeLock pairs with detachInstance: if release or a failure
            // already ran, the new instance is destroyed here instead of being published where
            // nothing would destroy it.
            synchronized (runtimeLock) {
                if (released || loadFinished) {
                    instance.destroy();
                    return;
                }
                instanceRef = ref;
                // Registered here without an Activity; presentAd registers the surface again with
                // one.
                runtime.registerAdSurface(instance.id, module, this, this);
            }
            // Crypto and device setup reach the module before ad_load_instance, which
            // sendLoadRequest issues next.
            configureModule(module);
            if (released || loadFinished) return;
            sendLoadRequest(module, instance.id);
        } catch (Throwable t) {
            fail(new RuntimeException("wasm reward prepare failed", t));
        }
    }

    /**
     * Crypto keys are sent only when the module exports init_crypto and the media key has at least
     * 64 characters. Example: a 64-character key gives a 32-character AES half and a 32-character
     * HMAC half; a 70-character key gives a 38-character HMAC half.
     */
    public final void configureModule(WasmModule module) {
        if (config != null && config.mMediaKey != null
                && !TextUtils.isEmpty(config.mMediaKey) && config.mMediaKey.length() >= 64
                && module.hasFunction("init_crypto")) {
            String aesKeyHex = config.mMediaKey.substring(0, 32);
            String hmacKeyHex = config.mMediaKey.substring(32);
            Long appId = config.mMediaId;
            // A blank or missing media version falls back to "1".
            String guardVersion = (config != null && config.mMediaVersion != null
                    && !TextUtils.isEmpty(config.mMediaVersion.trim()))
                    ? config.mMediaVersion
                    : "1";
            String appKeyVersion = "1";
            module.callVoidSync("init_crypto", appId, aesKeyHex, hmacKeyHex, guardVersion, appKeyVersion);
        }

        Context ctx = appContext;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Width always holds the larger side whatever the orientation: a 1080×2400 portrait
        // display is reported as width 2400 and height 1080.
        if (screenHeight > screenWidth) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }

        // Each lookup below sits in its own try, so one failing source keeps its default (0 or "")
        // instead of aborting the whole setup.
        int connectType = 0;
        try {
            connectType = Integer.parseInt(NetworkTypeUtils.getNetworkType(appContext));
        } catch (Throwable ignored) {
        }
        String androidId = "";
        try {
            androidId = DeviceInfo2.getAndroidId(appContext, config);
        } catch (Throwable ignored) {
        }
        String oaid = "";
        try {
            oaid = ((OaidProvider.Holder) null).instance.getOaid();
        } catch (Throwable ignored) {
        }

        // set_device_snapshot — device fields + ad_model + user config fields
        if (module.hasFunction("set_device_snapshot")) {
            try {
                Locale locale = Locale.getDefault();
                String timeZone = TimeZone.getDefault().getID();
                // 1 when the system property flag_running_in_sandbox is set, else 0; it is sent as
                // runtime_environment.
                int runningInSandbox = System.getProperties().get("flag_running_in_sandbox") != null ? 1 : 0;
                String adnDeviceId = "";
                String appInstallId = "";
                try {
                    adnDeviceId = AdnDeviceIdStore.get(appContext).getDeviceId();
                    if (adnDeviceId == null) adnDeviceId = "";
                } catch (Throwable ignored) {
                    adnDeviceId = "";
                }
                try {
                    String value = AppInstallIdStore.get(appContext).getInstallId();
                    appInstallId = value != null ? value : "";
                } catch (Throwable ignored) {
                    appInstallId = "";
                }
                // ad_model becomes 1 only when the decoded config data equals "0"; a decode error
                // leaves it 0.
                int adModel = 0;
                try {
                    if (config != null && "0".equals(ConfigDecoder.decode(config.data))) {
                        adModel = 1;
                    }
                } catch (Throwable ignored) {
                }
                String appSha1 = "";
                try {
                    appSha1 = AppSha1Provider.getSha1(appContext);
                } catch (Throwable ignored) {
                }
                String localAdnId = "";
                try {
                    localAdnId = LocalAdnIdProvider.INSTANCE.getLocalAdnId();
                } catch (Throwable ignored) {
                }
                // With a custom controller that allows phone state, the device IMEI is read;
                // otherwise the developer-supplied value is used. With no controller, or on any
                // error, it is empty.
                String imei;
                try {
                    if (config != null && config.mCustomController != null) {
                        if (config.mCustomController.isCanUsePhoneState()) {
                            imei = DeviceInfo2.getImei(appContext);
                        } else {
                            imei = config.mCustomController.getDevImei();
                        }
                    } else {
                        imei = "";
                    }
                } catch (Throwable ignored) {
                    imei = "";
                }
                String oaidManufacturer = "";
                try {
                    oaidManufacturer = ((OaidProvider.Holder) null).instance.vendor.getName();
                } catch (Throwable ignored) {
                }
                String userAgent;
                try {
                    UserAgentProvider userAgentProvider = ((UserAgentProvider.Holder) null).instance;
                    String userAgentKey = AdConstants.userAgentKey;
                    userAgent = userAgentProvider.getUserAgent(userAgentKey);
                    // An empty user agent falls back to the fixed SDK string only when the key is
                    // one the provider recognises as an SDK key.
                    if (TextUtils.isEmpty(userAgent)) {
                        if (!TextUtils.isEmpty(userAgentKey) && UserAgentProvider.isSdkKey(userAgentKey)) {
                            userAgent = "TapADNSdk/5.1.2.3";
                        } else {
                            userAgent = "";
                        }
                    }
                } catch (Throwable ignored) {
                    userAgent = "";
                }
                int wxInstalled = 0;
                try {
                    wxInstalled = WeChatInstallChecker.isInstalled(appContext) ? 1 : 0;
                } catch (Throwable ignored) {
                }
                // Location is allowed by default when there is no config or custom controller; an
                // exception from the controller counts as not allowed.
                boolean canUseLocation;
                try {
                    canUseLocation = config == null || config.mCustomController == null
                            || config.mCustomController.isCanUseLocation();
                } catch (Throwable ignored) {
                    canUseLocation = false;
                }
                boolean enableInstalledPackages;
                try {
                    enableInstalledPackages = config != null && config.mCustomController != null
                            && config.mCustomController.alist();
                } catch (Throwable ignored) {
                    enableInstalledPackages = false;
                }
                // Fields pass through safeString, so missing values appear as empty strings;
                // os_version falls back to "unknown".
                JSONObject snapDevice = new JSONObject()
                        .put("model", safeString(DeviceInfo2.getModel()))
                        .put("brand", safeString(DeviceInfo2.getBrand()))
                        .put("os_type", 1)
                        .put("os_version", safeString(Build.VERSION.RELEASE, "unknown"))
                        .put("screen_width", screenWidth)
                        .put("screen_height", screenHeight)
                        .put("device_type", DeviceInfo2.isTablet(appContext) ? 2 : 1)
                        .put("ad_model", adModel)
                        .put("fingerprint", safeString(Build.FINGERPRINT))
                        .put("product", safeString(Build.PRODUCT))
                        .put("manufacturer", safeString(Build.MANUFACTURER))
                        .put("device_name", safeString(Build.DEVICE))
                        .put("hardware", safeString(Build.HARDWARE))
                        .put("package_name", safeString(DeviceInfo2.getPackageName(appContext)))
                        .put("app_version", safeString(DeviceInfo2.getAppVersion(appContext)))
                        .put("app_sha1", safeString(appSha1))
                        .put("tap_client_id", safeString(config != null ? config.mTapClientId : null))
                        .put("tap_open_id", safeString(getOpenId()))
                        .put("local_adn_id", safeString(localAdnId))
                        .put("game_channel", safeString(config != null ? config.gameChannel : null))
                        .put("android_id", androidId)
                        .put("imei", safeString(imei))
                        .put("oaid", safeString(oaid))
                        .put("oaid_manufacturer", safeString(oaidManufacturer))
                        .put("connect_type", connectType)
                        .put("aggregation_channel", safeString(config != null ? config.aggregationChannel : null))
                        .put("user_agent", safeString(userAgent))
                        .put("runtime_environment", runningInSandbox)
                        .put("wx_installed_state", wxInstalled)
                        .put("can_use_location", canUseLocation)
                        .put("media_enable_installed_packages", enableInstalledPackages)
                        .put("country", safeString(locale.getCountry()))
                        .put("language", safeString(locale.getLanguage()))
                        .put("time_zone", safeString(timeZone))
                        .put("adn_did", adnDeviceId)
                        .put("app_install_id", appInstallId);
                // Same test as canUseLocation: custom coordinates are added only when the media's
                // controller forbids location use and supplies its own location.
                boolean skipCustomLocation;
                try {
                    skipCustomLocation = config == null || config.mCustomController == null
                            || config.mCustomController.isCanUseLocation();
                } catch (Throwable ignored) {
                    skipCustomLocation = false;
                }
                if (!skipCustomLocation && config != null && config.mCustomController != null) {
                    TapAdLocation loc = null;
                    try {
                        loc = config.mCustomController.getTapAdLocation();
                    } catch (Throwable ignored) {
                    }
                    if (loc != null) {
                        snapDevice.put("custom_location_lat", loc.latitude);
                        snapDevice.put("custom_location_lng", loc.longitude);
                    }
                }
                snapDevice.put("sdk_version_code", 50102003);
                snapDevice.put("sdk_version_name", "5.1.2.3");
                // A JSONException while building skips the snapshot call entirely; the load itself
                // still continues.
                module.callVoidSync("set_device_snapshot", snapDevice.toString());
            } catch (JSONException ignored) {
            }
        }
    }

    private static String safeString(String value) {
        return safeString(value, "");
    }

    private static String safeString(String value, String fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Maps both null and JSON null to "", so cached values compare as plain strings.
     */
    public static String toStringOrEmpty(Object value) {
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /**
     * Reads openid from the login account JSON first, and falls back to the stored account JSON in
     * shared preferences when that result is empty. An unexpected error from the account store
     * returns "" without trying the fallback, and optString yields "" when the stored JSON has no
     * openid.
     */
    public static String getOpenId() {
        String openId;
        try {
            try {
                JSONObject obj = new JSONObject(LoginAccountStore.getAccountInfo());
                if (obj.has("openid")) {
                    openId = obj.getString("openid");
                } else {
                    openId = "";
                }
            } catch (JSONException e) {
                openId = "";
            }
            if (openId != null && openId.length() != 0) {
                return openId;
            }
        } catch (Throwable e) {
            return "";
        }
        try {
            openId = AppContextHolder.context.getSharedPreferences("taptap_sharepreference", Context.MODE_PRIVATE)
                    .getString("taptap_account", "");
        } catch (Throwable e) {
            return openId;
        }
        try {
            return new JSONObject(openId).optString("openid");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Builds the load payload, with callback_id set to the instance id; request strings that are
     * missing are sent as "".
     */
    public final void sendLoadRequest(WasmModule module, int instanceId) throws JSONException {
        if (!module.hasFunction("ad_load_instance")) {
            fail(new IllegalStateException("ad_load_instance not found"));
            return;
        }
        JSONObject json = new JSONObject()
                .put("media_id", config != null ? config.mMediaId : 0L)
                .put("media_key", config != null && config.mMediaKey != null ? config.mMediaKey : "")
                .put("space_id", request.spaceId)
                .put("callback_id", instanceId)
                .put("user_id", request.userId != null ? request.userId : "")
                .put("reward_extras", request.extra1 != null ? request.extra1 : "")
                .put("reward_name", request.rewardName != null ? request.rewardName : "")
                .put("reward_amount", request.rewardAmount)
                .put("query", request.query != null ? request.query : "")
                .put("mina_id", request.minaId)
                .put("media_global_settings", new JSONObject(config != null ? config.getMediaGlobalSettingsMap() : Collections.emptyMap()))
                .put("wall_time_ms", System.currentTimeMillis())
                .put("from_change_ad", request.fromChangeAd)
                .put("change_ad_times", request.changeAdTimes)
                .put("lose_notice_template", getLoseNoticeTemplate())
                .put("request_id", request.requestId != null ? request.requestId : "");

        // Cleared first so that a state from an earlier request never answers for this one.
        siriusState = null;
        // The experiment bridge is used only when the module exports both functions and reports
        // version 1; a version call that throws counts as -1 and skips the bridge.
        if (module.hasFunction("sirius_experiment_bridge_version")
                && module.hasFunction("ad_apply_sirius_snapshot_instance")) {
            int bridgeVersion;
            try {
                bridgeVersion = module.callIntSync("sirius_experiment_bridge_version");
            } catch (Throwable ignored) {
                bridgeVersion = -1;
            }
            if (bridgeVersion == 1) {
                Analytics analytics = Analytics.getInstance();
                Experiment experiment = analytics.experimentStore.experiment;
                Map baseParams = ConfigStore.getInstance().getParams();
                LinkedHashMap overrideParams = new LinkedHashMap<>(baseParams);
                // If the initial params cannot be applied, both maps are emptied, so later merges
                // start from nothing.
                if (!analytics.applyParams(request.requestId, overrideParams, Collections.<String>emptyList(),
                        config != null ? config.mMediaId : 0L,
                        experiment, analytics.currentSession())) {
                    baseParams = Collections.emptyMap();
                    overrideParams.clear();
                }
                RequestContext snapshot = analytics.snapshotFor(request.requestId);
                siriusState = new SiriusState(experiment, baseParams, overrideParams, snapshot);
                // The experiment snapshot's params and vids go out together with the load request.
                json.put("dynamic_params", new JSONObject(snapshot.params.values));
                json.put("experiment_vids", snapshot.experiment.vids);
            }
        }

        // Moves the load state from 0 to 1 just before the call; if fail already ran, the state is
        // 2 and the load is never sent. From here on, fail reports remove=false.
        if (!loadState.value.compareAndSet(0, 1)) return;
        module.callVoidSync("ad_load_instance", instanceId, "reward", json.toString());
    }

    /**
     * Turns the runtime's load outcome into a listener callback; it is reached directly from
     * handleEvent, or replayed from a buffered event by completeSnapshot.
     */
    public final void handleRuntimeResult(String event, String data) {
        if ("onRewardAdLoaded".equals(event)) {
            SiriusState state = siriusState;
            // A state whose snapshot apply has completed (applyResult no longer the unset
            // sentinel) must have returned exactly 1. For example, a replayed load after
            // applyResult -1 or 0 fails with result=-1 or result=0 in the message.
            if (state != null && state.applyResult != Integer.MIN_VALUE
                    && state.applyResult != 1) {
                fail(new IllegalStateException(
                        "Sirius response snapshot was not applied before reward load, result="
                                + state.applyResult));
                return;
            }
            try {
                JSONObject json = new JSONObject(data != null ? data : "{}");
                price = json.optLong("price", 0);
                trackId = json.optString("adn_track_id", "");
                // adn_track_id wins; track_id is only the fallback.
                if (TextUtils.isEmpty(trackId)) {
                    trackId = json.optString("track_id", "");
                }
                long expireTimeSeconds = json.optLong("expire_time", 0);
                // expire_time is in seconds: 600 becomes 600000 ms, and zero or a negative value
                // means no expiry.
                expireTime = expireTimeSeconds > 0 ? expireTimeSeconds * 1000L : 0;
                rewardVerified = false;
                cacheExtraInfo(json);
                String reqUuid;
                synchronized (extraInfo) {
                    reqUuid = toStringOrEmpty(extraInfo.get("req_uuid"));
                }
                RequestTracker.instance.mark(reqUuid, false);
            } catch (Throwable ignored) {
            }
            // Parse errors above are swallowed, so a malformed payload still marks the ad loaded,
            // with default price and no expiry.
            loaded = true;
            notifyLoaded();
        } else if ("onRewardAdError".equals(event)) {
            // Code mapping: a positive runtime code passes through, 0 becomes 102001, -2 becomes
            // 103002, and any other negative, missing or unparsable code stays 103001. An empty
            // message is replaced by the default text for the chosen code.
            int code = 103001;
            String message = "";
            try {
                JSONObject json = new JSONObject(data != null ? data : "{}");
                if (json.has("code")) {
                    int runtimeCode = json.optInt("code", Integer.MIN_VALUE);
                    if (runtimeCode > 0) {
                        code = runtimeCode;
                    } else if (runtimeCode == 0) {
                        code = 102001;
                    } else if (runtimeCode == -2) {
                        code = 103002;
                    }
                }
                message = json.optString("message", "");
            } catch (Throwable ignored) {
            }
            fail(new AdError(code, TextUtils.isEmpty(message) ? ErrorCode.forCode(code).message : message));
        }
    }

    public final void dispatchSnapshot(SiriusState state, RequestContext snapshot,
                                       ArrayList<String> trackIds, Analytics analytics) {
        // Applies the snapshot on the runtime queue; completes with -1 if it cannot be queued.
        boolean posted = false;
        try {
            posted = DirichletRuntime.getInstance().runOnRuntimeQueue(() ->
                    applySiriusSnapshotAsync(state, snapshot, trackIds, analytics));
        } catch (Throwable ignored) {
        }
        // With -1, completeSnapshot re-applies the load-time params instead of waiting for the
        // runtime.
        if (!posted) {
            completeSnapshot(state, snapshot, trackIds, analytics, -1);
        }
    }

    /**
     * Runs on the runtime queue. The result stays -1 unless the state and an enabled snapshot
     * exist, a live instance exports ad_apply_sirius_snapshot_instance and the call returns; the
     * outcome is then posted back to the main thread.
     */
    private void applySiriusSnapshotAsync(SiriusState state, RequestContext snapshot,
                                          List<String> trackIds, Analytics analytics) {
        int applyResult = -1;
        if (state != null && snapshot != null && snapshot.enabled) {
            try {
                AdInstance instance = currentInstance();
                if (instance != null) {
                    WasmModule module = instance.module;
                    if (module.hasFunction("ad_apply_sirius_snapshot_instance")) {
                        JSONObject snapshotPayload = new JSONObject()
                                .put("request_id", safeString(request.requestId))
                                .put("params", new JSONObject(snapshot.params.values))
                                .put("vids", snapshot.experiment.vids);
                        applyResult = module.callIntSync(
                                "ad_apply_sirius_snapshot_instance",
                                instance.id,
                                snapshotPayload.toString());
                    }
                }
            } catch (Throwable ignored) {
                applyResult = -1;
            }
        }
        final int finalApplyResult = applyResult;
        mainHandler.post(() -> completeSnapshot(state, snapshot, trackIds, analytics, finalApplyResult));
    }

    /**
     * Main-thread finish for a snapshot apply. Results 0 and 1 keep the snapshot the runtime
     * applied; any other result re-applies the load-time override params with the reported track
     * ids and takes a fresh snapshot, or the empty one if that throws.
     */
    public final void completeSnapshot(SiriusState state, RequestContext snapshot,
                                       List<String> trackIds, Analytics analytics, int applyResult) {
        int result = applyResult;
        // When called off the main thread, it re-posts itself with the same arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> completeSnapshot(state, snapshot, trackIds, analytics, applyResult));
            return;
        }
        // A result for a replaced state, or one arriving after the load ended, is dropped; if the
        // state is still current, the buffered event is discarded as well.
        if (state != siriusState || released || loadFinished) {
            if (state == siriusState) {
                snapshotApplied = false;
                pendingEvent = null;
            }
            return;
        }
        try {
            if (applyResult != 1 && applyResult != 0) {
                try {
                    analytics.applyParams(request.requestId, state.overrideParams, trackIds,
                            config != null ? config.mMediaId : 0L, state.experiment,
                            analytics.currentSession());
                    state.setSnapshot(analytics.snapshotFor(request.requestId));
                } catch (Throwable t) {
                    state.setSnapshot(RequestContext.EMPTY);
                }
            } else {
                state.setSnapshot(snapshot);
            }
        } catch (Throwable t) {
            try {
                analytics.applyParams(request.requestId, state.overrideParams, trackIds,
                        config != null ? config.mMediaId : 0L, state.experiment,
                        analytics.currentSession());
                state.setSnapshot(analytics.snapshotFor(request.requestId));
            } catch (Throwable ignored) {
                state.setSnapshot(RequestContext.EMPTY);
            }
            result = -1;
        }
        // The result is recorded before snapshotApplied is cleared and the event replayed, so the
        // replayed event sees the final applyResult.
        state.applyResult = result;
        snapshotApplied = false;
        PendingEvent pending = pendingEvent;
        pendingEvent = null;
        if (pending != null) {
            handleRuntimeResult(pending.eventName, pending.eventData);
        }
    }

    /**
     * Entry point for every runtime event of this instance. Load and error events go to
     * handleRuntimeResult, change-ad and experiment events are handled here, and playback events
     * go to the app's listener together with the public handle.
     */
    public final void handleEvent(String event, String data) {
        if (released) return;
        if ("onRewardAdLoaded".equals(event)) {
            // While a snapshot apply is running, only the first load or error event is kept; later
            // ones are dropped.
            if (!snapshotApplied) {
                handleRuntimeResult(event, data);
            } else if (pendingEvent == null) {
                pendingEvent = new PendingEvent(event, data);
            }
            return;
        }
        if ("onRewardAdError".equals(event)) {
            if (!snapshotApplied) {
                handleRuntimeResult(event, data);
            } else if (pendingEvent == null) {
                pendingEvent = new PendingEvent(event, data);
            }
            return;
        }
        if ("onChangeAd".equals(event)) {
            // The check-and-set under stateLock allows one change-ad at a time and refuses one
            // once the ad is closing or closed.
            synchronized (stateLock) {
                if (released || changeAdPending || closeDeferred || closeDispatched) return;
                changeAdPending = true;
            }
            Activity activity = activityRef.get();
            // Without the Activity from presentAd the replacement cannot be shown, so the change
            // is reported failed with code -1 straight away.
            if (activity == null) {
                synchronized (stateLock) {
                    changeAdPending = false;
                }
                notifyChangeAdResult(false, -1, "");
                return;
            }
            changeAdCount++;
            // Copies the original request's fields, marks it as a change-ad and numbers it with
            // the running count; for example, the second change on this controller sends
            // change_ad_times 2.
            AdRequest changeRequest = new AdRequest.Builder()
                    .withSpaceId(request.spaceId)
                    .withExtra1(request.extra1)
                    .withRewardName(request.rewardName)
                    .withRewardAmount(request.rewardAmount)
                    .withUserId(request.userId)
                    .withQuery(request.query)
                    .withExpressViewAcceptedSize(request.expressViewAcceptedWidth,
                            request.expressViewAcceptedHeight)
                    .withFromChangeAd(true)
                    .withChangeAdTimes(changeAdCount)
                    .withMinaId(request.minaId)
                    .build();
            // The replacement shares the app's listener and handle; ChangeAdCallback receives both
            // controllers.
            RewardAdController sameLoadChain = new RewardAdController(appContext, changeRequest, config);
            sameLoadChain.rewardListener = rewardListener;
            sameLoadChain.adHandle = adHandle;
            ChangeAdCallback callback = new ChangeAdCallback(this, sameLoadChain);
            boolean accepted;
            try {
                // Publishing pendingChangeAd and starting the load under one lock means a
                // concurrent release either sees the pending controller and releases it, or runs
                // first, in which case the change is refused.
                synchronized (stateLock) {
                    if (!released && changeAdPending) {
                        pendingChangeAd = sameLoadChain;
                        sameLoadChain.startLoad(callback);
                        accepted = true;
                    } else {
                        accepted = false;
                    }
                }
            } catch (Throwable t) {
                // If startLoad threw, only the path that still owns the pending controller
                // releases it and, unless this controller is already released, reports code 100003
                // to the module.
                boolean shouldRelease;
                synchronized (stateLock) {
                    shouldRelease = pendingChangeAd == sameLoadChain;
                    if (shouldRelease) {
                        pendingChangeAd = null;
                        changeAdPending = false;
                    }
                }
                if (shouldRelease) sameLoadChain.release();
                if (shouldRelease && !released) {
                    Throwable error = new RuntimeException("change-ad prepare failed", t);
                    notifyChangeAdResult(false, 100003,
                            !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "\u52a0\u8f7d\u5931\u8d25");
                }
                return;
            }
            // A refused change releases the unused replacement.
            if (!accepted) {
                sameLoadChain.release();
            }
            return;
        }
        if ("onAdnDidUpdated".equals(event)) {
            try {
                // A non-empty adn_did from the runtime is persisted for later device snapshots.
                JSONObject json = new JSONObject(data != null ? data : "{}");
                String adnDid = json.optString("adn_did", "");
                if (!TextUtils.isEmpty(adnDid)) {
                    AdnDeviceIdStore.get(appContext).setDeviceId(adnDid);
                }
            } catch (Throwable ignored) {
            }
            return;
        }
        // Experiment response params are taken once per state: the request ids must match, no
        // apply may be running, and applyResult must still be unset.
        if ("onSiriusResponseParams".equals(event)) {
            SiriusState state = siriusState;
            if (state != null) {
                try {
                    JSONObject json = new JSONObject(data != null ? data : "{}");
                    String responseId = json.optString("request_id", "");
                    if (safeString(request.requestId).equals(responseId)
                            && !snapshotApplied
                            && state.applyResult == Integer.MIN_VALUE) {
                        ArrayList<String> vids = new ArrayList<>();
                        JSONArray vidArray = json.optJSONArray("track_ids");
                        if (vidArray != null) {
                            for (int i = 0; i < vidArray.length(); i++) {
                                String v = vidArray.optString(i, "");
                                if (!TextUtils.isEmpty(v)) vids.add(v);
                            }
                        }
                        // overrides stays null unless response_request_id matches this request; in
                        // that case only string values are kept, and an empty or missing params
                        // object yields an empty map.
                        Map<String, String> overrides = null;
                        String responseReqId = json.optString("response_request_id", "");
                        if (!TextUtils.isEmpty(responseReqId)
                                && responseReqId.equals(request.requestId)) {
                            JSONObject values = json.optJSONObject("params");
                            if (values != null && values.length() > 0) {
                                overrides = new LinkedHashMap<>();
                                Iterator<String> keys = values.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    Object value = values.opt(key);
                                    if (value instanceof String) overrides.put(key, (String) value);
                                }
                            } else {
                                overrides = Collections.emptyMap();
                            }
                        }

                        // Overrides replace base entries with the same key, so base {a=1, b=2}
                        // with params {b=3} merges to {a=1, b=3}. If applying the merge fails, the
                        // load-time overrides are applied instead.
                        LinkedHashMap<String, String> merged = new LinkedHashMap<>(state.baseParams);
                        if (overrides != null) merged.putAll(overrides);
                        Analytics analytics = Analytics.getInstance();
                        if (!analytics.applyParams(request.requestId, merged, vids,
                                config != null ? config.mMediaId : 0L,
                                state.experiment, analytics.currentSession())) {
                            analytics.applyParams(request.requestId, state.overrideParams, vids,
                                    config != null ? config.mMediaId : 0L,
                                    state.experiment, analytics.currentSession());
                        }
                        RequestContext snapshot = analytics.snapshotFor(request.requestId);
                        // Set before dispatching so that load or error events arriving while the
                        // apply is in flight are buffered.
                        snapshotApplied = true;
                        dispatchSnapshot(state, snapshot, new ArrayList<>(vids), analytics);
                    }
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        if ("onSiriusParamConsumed".equals(event)) {
            try {
                JSONObject json = new JSONObject(data != null ? data : "{}");
                String responseId = json.optString("request_id", "");
                if (safeString(request.requestId).equals(responseId)) {
                    String fieldKey = json.optString("feature_key", "");
                    String exposureName = json.optString("exposure_point", "");
                    // Both names must be non-empty, at most 256 characters and free of surrounding
                    // whitespace; otherwise the event is ignored.
                    if (!fieldKey.isEmpty() && fieldKey.length() <= 256
                            && fieldKey.equals(fieldKey.trim())
                            && !exposureName.isEmpty() && exposureName.length() <= 256
                            && exposureName.equals(exposureName.trim())) {
                        String currentTrackId = safeString(trackId);
                        String reportedTrackId = json.optString("track_id", "");
                        // A mismatched track id drops the report only when both ids are known; an
                        // empty id on either side lets the report through.
                        if (!reportedTrackId.isEmpty() && !currentTrackId.isEmpty()
                                && !currentTrackId.equals(reportedTrackId)) {
                            return;
                        }
                        SiriusState state = siriusState;
                        if (state != null) {
                            Analytics analytics = Analytics.getInstance();
                            RequestContext snap = state.snapshot;
                            if (snap == null) {
                                snap = RequestContext.EMPTY;
                            }
                            // Exposure is reported only when the state's snapshot is enabled.
                            if (snap.enabled) {
                                Experiment experiment = snap.experiment;
                                String requestKey = Analytics.requestKey(request.requestId);
                                experiment.reportExposure(fieldKey, exposureName,
                                        new SiriusCallback(analytics, requestKey));
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return;
        }
        if ("onAdClose".equals(event)) {
            closeAd();
            return;
        }
        // errorReported makes this branch run once. The listener hears onVideoError first; the
        // finally block then tears down even if the listener throws, through closeAd when a
        // change-ad swap or close is in progress, and through release otherwise.
        if ("onError".equals(event)) {
            if (errorReported) return;
            errorReported = true;
            presented = false;
            loaded = false;
            TapRewardVideoAd ad = adHandle;
            TapRewardVideoAd.RewardAdInteractionListener listener = rewardListener;
            try {
                if (listener != null && ad != null) listener.onVideoError(ad);
            } finally {
                if (closeDeferred || closeDispatched) {
                    closeAd();
                } else {
                    release();
                }
            }
            return;
        }
        TapRewardVideoAd ad = adHandle;
        TapRewardVideoAd.RewardAdInteractionListener listener = rewardListener;
        // The remaining events need both the app's listener and the handle; a swapped-out
        // controller has cleared both, so its events stop here.
        if (listener == null || ad == null) return;
        switch (event) {
            case "onAdShow":
                listener.onAdShow(ad);
                break;
            case "onVideoError":
                presented = false;
                loaded = false;
                listener.onVideoError(ad);
                break;
            case "onAdValidShow":
                listener.onAdValidShow(ad);
                break;
            case "onAdClick":
                listener.onAdClick(ad);
                break;
            case "onVideoComplete":
                listener.onVideoComplete(ad);
                break;
            case "onSkippedVideo":
                listener.onSkippedVideo(ad);
                break;
            case "onRewardVerify":
                // Delivered once per load, since rewardVerified is reset when a load completes.
                // Payload fields override the defaults from the request; for example,
                // {"success":false,"code":5} reports failure with code 5 and the requested amount
                // and name.
                if (rewardVerified) return;
                rewardVerified = true;
                boolean success = true;
                int amount = request.rewardAmount;
                String rewardName = request.rewardName != null ? request.rewardName : "";
                int rewardCode = 0;
                String rewardMessage = "";
                try {
                    JSONObject json = new JSONObject(data != null ? data : "{}");
                    success = json.optBoolean("success", true);
                    amount = json.optInt("amount", amount);
                    rewardName = json.optString("name", rewardName);
                    rewardCode = json.optInt("code", 0);
                    rewardMessage = json.optString("message", "");
                } catch (Throwable ignored) {
                }
                listener.onRewardVerify(ad, success, amount, rewardName, rewardCode, rewardMessage);
                break;
        }
    }

    /**
     * Called with a replacement controller that has finished loading. It shows the replacement in
     * the Activity this ad was shown in and then, if the change is still pending, points the
     * public handle at it and detaches this controller from the app, so only the replacement
     * reports to the listener.
     */
    public final void onChangeAdLoaded(RewardAdController expected, RewardAdController loadedController) {
        if (loadedController != expected || !isPendingChangeAd(expected)) return;
        Activity activity = activityRef.get();
        // A presentAd result of 1 means shown, and a missing Activity counts as 2. Any other
        // result ends the change as failed with code -1, but only on the path that cleared the
        // pending controller.
        int presentResult = activity != null ? loadedController.presentAd(activity) : 2;
        if (presentResult != 1) {
            if (clearPendingChangeAd(expected)) {
                loadedController.release();
                notifyChangeAdResult(false, -1, "");
            }
            return;
        }
        AdInstance instance = null;
        boolean swapped;
        boolean releaseLoaded;
        synchronized (stateLock) {
            if (!released && pendingChangeAd == expected) {
                boolean attached = true;
                TapRewardVideoAd ad = adHandle;
                if (ad instanceof RewardVideoAdHandle) {
                    // Point the public handle at the new controller unless it was disposed meanwhile.
                    RewardVideoAdHandle handle = (RewardVideoAdHandle) ad;
                    attached = false;
                    // Dispose is checked again after the reference is set. If a dispose raced in,
                    // the compareAndSet takes the replacement back and releases it; if dispose's
                    // getAndSet got it first, dispose releases it instead.
                    if (loadedController != null && !handle.disposed.get()) {
                        handle.controllerRef.set(loadedController);
                        if (!handle.disposed.get()) {
                            attached = true;
                        } else if (handle.controllerRef.compareAndSet(loadedController, null)) {
                            loadedController.release();
                        }
                    } else if (loadedController != null) {
                        loadedController.release();
                    }
                }
                // When attached, this controller drops the app's listener and handle and marks its
                // own close as deferred; otherwise the change is abandoned and the replacement is
                // released outside the lock.
                if (attached) {
                    pendingChangeAd = null;
                    rewardListener = null;
                    adHandle = null;
                    closeDeferred = true;
                    instance = currentInstance();
                    swapped = true;
                    releaseLoaded = false;
                } else {
                    pendingChangeAd = null;
                    changeAdPending = false;
                    swapped = false;
                    releaseLoaded = true;
                }
            } else {
                swapped = false;
                releaseLoaded = false;
            }
        }
        if (!swapped) {
            if (releaseLoaded) {
                loadedController.release();
            }
            return;
        }
        if (instance != null) {
            // Re-binds this controller's instance events to handleEvent after the swap.
            DirichletRuntime.getInstance().registerCallback(instance.id, this::handleEvent);
        }
        // The module is told of the success; if it cannot be told, finishChangeAd applies the
        // result directly.
        notifyChangeAdResult(true, 0, "");
    }

    /**
     * A deferred close, used after a change-ad swap, releases this instance's surfaces after 300
     * ms and the controller after 450 ms, so surfaces go first. A normal close calls the
     * listener's onAdClose and releases in a finally block, so a throwing listener still frees the
     * instance.
     */
    public final void closeAd() {
        if (closeDeferred) {
            closeDeferred = false;
            closeDispatched = true;
            AdInstance instance = currentInstance();
            if (instance != null) {
                final int capturedId = instance.id;
                mainHandler.postDelayed(() -> releaseSurfaces(capturedId), 300L);
            }
            mainHandler.postDelayed(this::release, 450L);
            return;
        }
        // After a deferred close has been dispatched, further close events are ignored.
        if (closeDispatched) return;
        presented = false;
        loaded = false;
        TapRewardVideoAd ad = adHandle;
        TapRewardVideoAd.RewardAdInteractionListener listener = rewardListener;
        if (listener != null && ad != null) {
            try {
                listener.onAdClose(ad);
            } finally {
                release();
            }
            return;
        }
        release();
    }

    /**
     * Returns 1 when presentation started and 2 when the ad is not ready: not loaded, already
     * shown, expired, no live instance, or the show gate refuses this track id. Returns 3 for a
     * finishing or destroyed Activity, a missing export or a failing call.
     */
    public final int presentAd(Activity activity) {
        if (!loaded || presented) return 2;
        if (expireTime > 0 && expireTime <= System.currentTimeMillis()) return 2;
        if (currentInstance() == null) return 2;
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return 3;
        }
        if (!ShowGate.canShow(AdType.RewardedAd, safeString(trackId))) {
            return 2;
        }
        AdInstance instance = currentInstance();
        if (instance == null) return 2;
        WasmModule module = instance.module;
        try {
            if (!module.hasFunction("ad_present_instance")) return 3;
            activityRef = new WeakReference<>(activity);
            DirichletRuntime.getInstance().registerAdSurface(instance.id, module, this, this, activity);
            // The flags flip before the call so a second presentAd returns 2; a throw restores
            // them so the ad can be shown again.
            presented = true;
            loaded = false;
            module.callVoid("ad_present_instance", instance.id);
            return 1;
        } catch (Throwable t) {
            presented = false;
            loaded = true;
            return 3;
        }
    }

    /**
     * Sends a bid result without waiting: it does nothing without a live instance or the export,
     * sends an empty object for null params, and swallows errors.
     */
    public final void sendNotification(Map<String, Object> params, boolean win) {
        AdInstance instance = currentInstance();
        if (instance == null) return;
        WasmModule module = instance.module;
        String name = win
                ? "ad_send_win_notification_instance"
                : "ad_send_loss_notification_instance";
        try {
            if (!module.hasFunction(name)) return;
            JSONObject json = params != null ? new JSONObject(params) : new JSONObject();
            module.callVoid(name, instance.id, json.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports a change-ad result to the module; with no live instance, no export or a throwing
     * call, finishChangeAd applies the result locally.
     */
    public final void notifyChangeAdResult(boolean success, int code, String message) {
        AdInstance instance = currentInstance();
        if (instance == null) {
            finishChangeAd(success);
            return;
        }
        WasmModule module = instance.module;
        if (!module.hasFunction("on_change_ad_result_instance")) {
            finishChangeAd(success);
            return;
        }
        try {
            module.callVoid(
                    "on_change_ad_result_instance",
                    instance.id,
                    success ? 1 : 0,
                    code,
                    message != null ? message : "");
        } catch (Throwable t) {
            finishChangeAd(success);
        }
    }

    /**
     * Success defers this controller's close unless one was already dispatched; failure clears the
     * deferral, so closeAd then takes the ordinary path, calling onAdClose if a listener remains
     * and releasing.
     */
    public final void finishChangeAd(boolean success) {
        synchronized (stateLock) {
            changeAdPending = false;
            if (success) {
                if (!closeDispatched) closeDeferred = true;
            } else {
                closeDeferred = false;
            }
        }
        closeAd();
    }

    /**
     * Read under stateLock so the answer agrees with concurrent release and clearPendingChangeAd.
     */
    public final boolean isPendingChangeAd(RewardAdController controller) {
        synchronized (stateLock) {
            return !released && pendingChangeAd == controller;
        }
    }

    /**
     * Returns true only to the caller that actually cleared the pending controller, so only one
     * path releases it and reports the failure.
     */
    public final boolean clearPendingChangeAd(RewardAdController controller) {
        synchronized (stateLock) {
            if (!released && pendingChangeAd == controller) {
                pendingChangeAd = null;
                changeAdPending = false;
                return true;
            }
            return false;
        }
    }

    /**
     * Negative ids are ignored; every surface session recorded for the instance is released.
     */
    public static void releaseSurfaces(int instanceId) {
        if (instanceId < 0) return;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        for (SurfaceSession s : (ArrayList<SurfaceSession>) runtime.surfaceSessions().getSessions(instanceId)) {
            SurfaceReleaser.release(s);
        }
    }

    /**
     * Failure entry point for all load errors and the timeout. The loop moves state 0 to 2
     * (reported with remove=true) or 1 to 3 (remove=false); once in 2 or 3, further failures are
     * ignored. Example: a timeout after ad_load_instance was sent sees 1, moves to 3 and reports
     * remove=false.
     */
    public final void fail(Exception error) {
        int outcome;
        LoadState state = loadState;
        while (true) {
            int current = state.value.get();
            if (current == 2 || current == 3) {
                outcome = 3;
                break;
            }
            int next = current == 0 ? 2 : 3;
            if (!state.value.compareAndSet(current, next)) continue;
            outcome = current == 0 ? 1 : 2;
            break;
        }
        if (outcome == 3) return;
        notifyLoadFailed(error, outcome == 1);
    }

    /**
     * Runs on the main thread and at most once per load, sharing loadFinished with
     * notifyLoadFailed; it cancels the timeout and clears the listener field before handing the
     * result to the listener.
     */
    public final void notifyLoaded() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::notifyLoaded);
            return;
        }
        if (loadFinished || released) return;
        loadFinished = true;
        loadStarted = false;
        mainHandler.removeCallbacks(loadTimeoutTask);
        LoadListener listener = loadListener;
        loadListener = null;
        if (listener != null) listener.onLoaded(this);
    }

    /**
     * Follows the same once-only, main-thread rule as notifyLoaded; it also detaches and destroys
     * the instance and clears loaded and presented before the listener is told.
     */
    public final void notifyLoadFailed(Exception error, boolean shouldRemove) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> notifyLoadFailed(error, shouldRemove));
            return;
        }
        if (loadFinished || released) return;
        loadFinished = true;
        loadStarted = false;
        mainHandler.removeCallbacks(loadTimeoutTask);
        AdInstance instance = detachInstance();
        loaded = false;
        presented = false;
        if (instance != null) instance.destroy();
        LoadListener listener = loadListener;
        loadListener = null;
        if (listener != null) {
            listener.onFailed(error, shouldRemove);
        }
    }

    /**
     * Teardown that runs once: the released flag is claimed under stateLock, so only the first
     * call proceeds. A pending replacement is released too, then the timeout is cancelled, the
     * instance destroyed, and the listeners and flags cleared.
     */
    public final void release() {
        RewardAdController pending;
        synchronized (stateLock) {
            if (released) return;
            released = true;
            changeAdPending = false;
            pending = pendingChangeAd;
            pendingChangeAd = null;
        }
        if (pending != null && pending != this) pending.release();
        mainHandler.removeCallbacks(loadTimeoutTask);
        AdInstance instance = detachInstance();
        if (instance != null) instance.destroy();
        loadListener = null;
        rewardListener = null;
        adHandle = null;
        snapshotApplied = false;
        pendingEvent = null;
        loaded = false;
        presented = false;
        loadStarted = false;
    }

    /**
     * Returns null when the instance was never created, or has been detached, collected or
     * destroyed.
     */
    public final AdInstance currentInstance() {
        AdInstance instance;
        synchronized (runtimeLock) {
            instance = instanceRef.get();
        }
        return instance != null && !instance.isDestroyed() ? instance : null;
    }

    /**
     * Swaps in an empty reference under runtimeLock, so only one caller obtains the instance to
     * destroy.
     */
    public final AdInstance detachInstance() {
        synchronized (runtimeLock) {
            AdInstance instance = instanceRef.get();
            instanceRef = new WeakReference<>(null);
            return instance;
        }
    }

    /**
     * Rebuilds extra info from the load response: media_extra_info entries without nulls, plus
     * derived keys. The track id comes from cached adn_track_id, then cached track_id, then the
     * response's ids; request_id comes from the cache, the response, then the request; trace_id
     * defaults to req_uuid, else request_id. Example:
     * {"price":120,"track_id":"t1","req_uuid":"u1"} yields bid_price 120, adn_track_id t1,
     * req_uuid u1 and trace_id u1.
     */
    public final void cacheExtraInfo(JSONObject json) {
        HashMap cached = new HashMap<>();
        JSONObject p = json.optJSONObject("media_extra_info");
        if (p != null) {
            Iterator<String> k = p.keys();
            while (k.hasNext()) {
                String key = k.next();
                Object value = p.opt(key);
                if (value != null && value != JSONObject.NULL) cached.put(key, value);
            }
        }
        // price was parsed just before this call, so bid_price mirrors it unless the media info
        // supplied its own.
        if (json.has("price") && !cached.containsKey("bid_price")) {
            cached.put("bid_price", price);
        }
        String trackId = firstNonEmpty(
                toStringOrEmpty(cached.get("adn_track_id")),
                toStringOrEmpty(cached.get("track_id")),
                json.optString("adn_track_id", json.optString("track_id", ""))
        );
        if (!TextUtils.isEmpty(trackId)) cached.put("adn_track_id", trackId);
        String requestId = firstNonEmpty(
                toStringOrEmpty(cached.get("request_id")),
                json.optString("request_id", safeString(request.requestId))
        );
        if (!TextUtils.isEmpty(requestId)) cached.put("request_id", requestId);
        String reqUuid = firstNonEmpty(
                toStringOrEmpty(cached.get("req_uuid")),
                json.optString("req_uuid", "")
        );
        if (!TextUtils.isEmpty(reqUuid)) {
            cached.put("req_uuid", reqUuid);
            if (!cached.containsKey("trace_id")) cached.put("trace_id", reqUuid);
        } else if (!TextUtils.isEmpty(requestId) && !cached.containsKey("trace_id")) {
            cached.put("trace_id", requestId);
        }
        // Cleared and refilled under the map's monitor, so readers that copy it never see a
        // half-built map.
        synchronized (extraInfo) {
            extraInfo.clear();
            extraInfo.putAll(cached);
        }
    }

    /**
     * Returns "" when every value is null or empty.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * onFailed's remove is true only for failures recorded before the load request was sent to the
     * module.
     */
    public interface LoadListener {
        void onLoaded(RewardAdController controller);

        void onFailed(Exception error, boolean remove);
    }

    public interface LoadErrorCallback {
        void onFailure(Exception error);
    }

    /**
     * Returns "" when the settings or the template are absent, or when reading them throws.
     */
    private String getLoseNoticeTemplate() {
        try {
            AdSettings s = ConfigHolder.Holder.instance.settings;
            return s != null && s.loseNoticeTemplate != null ? s.loseNoticeTemplate : "";
        } catch (Throwable it) {
            return "";
        }
    }

    /**
     * The single load or error event held back during a snapshot apply.
     */
    public static final class PendingEvent {
        public final String eventName;
        public final String eventData;

        public PendingEvent(String eventName, String eventData) {
            this.eventName = eventName;
            this.eventData = eventData;
        }
    }

    /**
     * Experiment data for one load request. The param maps are copied into unmodifiable maps,
     * applyResult stays Integer.MIN_VALUE until a snapshot apply completes, and both mutable
     * fields are volatile because the runtime queue and the main thread read them.
     */
    public static final class SiriusState {
        public final Experiment experiment;
        public final Map<String, String> baseParams;
        public final Map<String, String> overrideParams;
        public volatile RequestContext snapshot;
        public volatile int applyResult = Integer.MIN_VALUE;

        public SiriusState(Experiment experiment, Map baseParams,
                           LinkedHashMap overrideParams, RequestContext snapshot) {
            this.experiment = experiment != null ? experiment : Experiment.defaultExperiment();
            this.baseParams = Collections.unmodifiableMap(new LinkedHashMap<>(baseParams));
            this.overrideParams = Collections.unmodifiableMap(
                    new LinkedHashMap<>(overrideParams));
            setSnapshot(snapshot);
        }

        /**
         * A null or disabled snapshot is stored as RequestContext.EMPTY, so readers never see
         * null.
         */
        public final void setSnapshot(RequestContext snapshot) {
            this.snapshot = snapshot != null && snapshot.enabled
                    ? snapshot : RequestContext.EMPTY;
        }
    }

    /**
     * Public ad object handed to the app. It reaches the current controller through controllerRef,
     * which a change-ad swap retargets, so calls made after a swap go to the replacement.
     */
    public static final class RewardVideoAdHandle implements TapRewardVideoAd {
        public final AtomicReference<RewardAdController> controllerRef;
        public final AtomicBoolean disposed = new AtomicBoolean(false);

        public RewardVideoAdHandle(RewardAdController controller) {
            this.controllerRef = new AtomicReference<>(controller);
        }

        public final RewardAdController getController() {
            return controllerRef.get();
        }

        @Override
        public final boolean isValid() {
            // Mirrors presentAd's readiness checks, without the show gate or the Activity checks.
            RewardAdController c = getController();
            return c != null && c.loaded && !c.presented
                    && (c.expireTime <= 0 || c.expireTime > System.currentTimeMillis())
                    && c.currentInstance() != null;
        }

        @Override
        public final void dispose() {
            // The first dispose wins; getAndSet detaches the controller, so later calls find null.
            if (!disposed.compareAndSet(false, true)) return;
            RewardAdController c = controllerRef.getAndSet(null);
            if (c != null) c.release();
        }

        @Override
        public final void sendWinNotification(Map<String, Object> res) {
            RewardAdController c = getController();
            if (c != null) c.sendNotification(res, true);
        }

        @Override
        public final void sendLossNotification(Map<String, Object> res) {
            RewardAdController c = getController();
            if (c != null) c.sendNotification(res, false);
        }

        @Override
        public final void showRewardVideoAd(Activity a) {
            RewardAdController c = getController();
            if (c == null) return;
            // Only result 3 reaches the listener, as a video error; result 2 is silent.
            int result = c.presentAd(a);
            if (result == 3) {
                TapRewardVideoAd.RewardAdInteractionListener listener = c.rewardListener;
                if (listener != null) listener.onVideoError(this);
            }
        }

        @Override
        public final long getPrice() {
            RewardAdController c = getController();
            return c != null ? c.price : 0L;
        }

        @Override
        public final void setRewardAdInteractionListener(
                TapRewardVideoAd.RewardAdInteractionListener l) {
            // Binds this handle as the controller's adHandle, so playback callbacks carry it.
            RewardAdController c = getController();
            if (c != null) {
                c.rewardListener = l;
                c.adHandle = this;
            }
        }

        @Override
        public final Map<String, Object> getMediaExtraInfo() {
            RewardAdController c = getController();
            if (c == null) return Collections.emptyMap();
            // Copies under the map's monitor, matching how cacheExtraInfo replaces the contents.
            synchronized (c.extraInfo) {
                return new HashMap<>(c.extraInfo);
            }
        }
    }
}
