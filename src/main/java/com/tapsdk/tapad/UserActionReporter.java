/*
 * Builds one JSON report from user actions plus media, app and device details, and posts it to
 * /user_activities/report inside an async task. reportUserActions wraps buildActivityReport in an
 * AsyncTaskWrapper that runs on AsyncTasks.executor and hands its outcome to the caller's
 * callback. buildActivityReport reads app and device data through AppContextHolder.context and
 * DeviceInfo2. It takes the open id from the login store or from shared preferences, and installed
 * packages from InstalledAppRegistry, then passes the body to the logger's post. toActionsJson
 * turns the action array into the user_action array.
 */
package com.tapsdk.tapad;

/**
 * 用户行为上报器：将用户行为连同媒体信息、设备信息一起上报到 /user_activities/report。
 */
public final class UserActionReporter {

    /**
     * 异步上报用户行为。
     * @param actions 用户行为数组
     * @param ctx     广告配置
     * @param cb      上报回调
     */
    public final void reportUserActions(final UserAction[] actions, final TapAdConfig ctx,
                                  TapAdManager.ReportCallback cb) {
        // Building the body and posting it both happen inside the task's lambda, so context
        // lookups, preference reads and the network post all run when the executor runs the task,
        // not in this call.
        new AsyncTasks.AsyncTaskWrapper<>(() -> buildActivityReport(ctx, actions))
                .execute(AsyncTasks.executor, cb);
    }

    /**
     * Fills the body in a fixed order. If any put throws JSONException, the fields after it are
     * skipped, but the partly filled object is still posted. The method returns null in every
     * case.
     */
    private ReportResult buildActivityReport(TapAdConfig ctx, UserAction[] actions) {
        Logger logger =
                LoggerFactory.LoggerFactoryHolder.instance.getLogger("TapAdSDK");
        org.json.JSONObject bj = new org.json.JSONObject();
        try {
            bj.put("api_version", "1");
            org.json.JSONObject media = new org.json.JSONObject();
            media.put("media_id", ctx.mMediaId);
            // A fresh random UUID is generated on every call, so each report carries its own
            // request_id.
            bj.put("request_id", java.util.UUID.randomUUID());
            org.json.JSONObject appObj = new org.json.JSONObject();
            appObj.put("package_name", DeviceInfo2.getPackageName(AppContextHolder.context));
            appObj.put("app_version", DeviceInfo2.getAppVersion(AppContextHolder.context));
            String channel = ctx.gameChannel;
            // A null or empty channel leaves the key out of the app object instead of sending an
            // empty value.
            if (channel != null && channel.length() > 0) {
                appObj.put("channel", ctx.gameChannel);
            }
            media.put("app", appObj);
            bj.put("media", media);
            org.json.JSONObject deviceObj = new org.json.JSONObject();
            deviceObj.put("os_type", 1);
            String ver = android.os.Build.VERSION.RELEASE;
            // A null Build.VERSION.RELEASE is sent as "unknown", so os_version is always present.
            deviceObj.put("os_version", (ver != null ? ver : "unknown"));
            deviceObj.put("model", DeviceInfo2.getModel());
            deviceObj.put("brand", DeviceInfo2.getBrand());
            android.util.DisplayMetrics dm = AppContextHolder.context.getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            // 宽取长边，高取短边
            int swInt = w;
            int shInt = h;
            // Example: a portrait 1080x2340 screen reports width 2340 and height 1080. Landscape
            // 2340x1080 gives the same pair, so rotation does not change the reported values.
            if (h > w) {
                swInt = h;
                shInt = w;
            }
            int[] screenDims = new int[] { swInt, shInt };
            deviceObj.put("screen_width", screenDims[0]);
            deviceObj.put("screen_height", screenDims[1]);
            deviceObj.put("android_id", DeviceInfo2.getAndroidId(AppContextHolder.context, ctx));
            deviceObj.put("oaid", "");
            LocalAdnIdProvider localAdnIdProvider =
                    LocalAdnIdProvider.INSTANCE;
            deviceObj.put("device_id", localAdnIdProvider.getDeviceId());
            deviceObj.put("taptap_id", "");
            // Joins language and country, e.g. "zh" and "CN" give "zh-CN". A locale with no
            // country yields a trailing "-", such as "en-".
            deviceObj.put("language", (java.util.Locale.getDefault().getLanguage() + "-" + java.util.Locale.getDefault().getCountry()));
            deviceObj.put("device_type", (DeviceInfo2.isTablet(AppContextHolder.context) ? 2 : 1));
            deviceObj.put("country", java.util.Locale.getDefault().getCountry());
            deviceObj.put("device_name", DeviceInfo2.getDeviceName());
            deviceObj.put("physical_memory_byte", DeviceInfo2.getPhysicalMemoryBytes());
            deviceObj.put("system_update_time", 0);
            deviceObj.put("system_boot_time", 0);
            // 优先取登录账号中的 openid，缺失时回退到本地缓存的账号信息
            String openId = "";
            try {
                // A missing or unparsable account JSON lands in the catch and leaves openId empty,
                // which triggers the shared-preference fallback below.
                org.json.JSONObject accJO = new org.json.JSONObject(LoginAccountStore.getAccountJson());
                if (accJO.has("openid")) {
                    openId = accJO.getString("openid");
                } else {
                    openId = "";
                }
            } catch (org.json.JSONException ignored) {
                openId = "";
            }
            if (openId == null || openId.length() == 0) {
                try {
                    android.content.SharedPreferences sp = AppContextHolder.context.getSharedPreferences("taptap_sharepreference", android.content.Context.MODE_PRIVATE);
                    String s = sp.getString("taptap_account", "");
                    try {
                        // optString returns "" when openid is absent, so a stored account without
                        // that key also leaves openId empty rather than null.
                        openId = new org.json.JSONObject(s).optString("openid");
                    } catch (Throwable ignored) {
                        openId = "";
                    }
                } catch (Throwable ignored) {
                    openId = "";
                }
            }
            // tap_open_id is added only when one of the two sources produced a non-empty value.
            if (openId != null && openId.length() > 0) {
                deviceObj.put("tap_open_id", openId);
            }
            InstalledAppRegistry registry = InstalledAppRegistry.InstalledAppRegistryHolder.instance;
            String[] apps;
            // Example: a registry holding com.a and com.b yields the single string "[com.a,
            // com.b]", not a JSON array. A null or empty set omits installed_package entirely.
            if (registry.installedPackages != null && !registry.installedPackages.isEmpty()) {
                apps = new String[registry.installedPackages.size()];
                registry.installedPackages.toArray(apps);
            } else {
                apps = new String[0];
            }
            if (apps.length > 0) {
                deviceObj.put("installed_package", java.util.Arrays.toString(apps));
            }
            bj.put("device", deviceObj);
            bj.put("user_action", toActionsJson(actions));
        } catch (org.json.JSONException ignored) {
        }
        // The post runs even when a JSONException cut the body short, with the fields written
        // before the exception.
        ApiResponse resp = (ApiResponse) logger.post(new ActivityReportRequest(), "/user_activities/report", new java.util.HashMap<>(), new java.util.HashMap<>(), bj);
        return null;
    }

    // 将用户行为数组序列化为 JSON 数组，跳过 null 元素
    public static org.json.JSONArray toActionsJson(UserAction[] actions) throws org.json.JSONException {
        // A null actions array throws NullPointerException here. [a, null, b] yields a two-entry
        // array in the original order.
        org.json.JSONArray result = new org.json.JSONArray();
        for (int i = 0; i < actions.length; i++) {
            UserAction action = actions[i];
            if (action != null) {
                org.json.JSONObject entry = new org.json.JSONObject();
                // Each entry copies the four UserAction fields unchanged under snake_case keys.
                entry.put("action_type", action.actionType);
                entry.put("action_time", action.actionTime);
                entry.put("amount", action.amount);
                entry.put("is_win", action.winStatus);
                result.put(entry);
            }
        }
        return result;
    }
}
