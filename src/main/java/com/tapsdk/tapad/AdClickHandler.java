/*
 * Turns an ad click into tracking and then a follow-up action. handleClick first reports the
 * click, through the ad's own tracker or its monitor URLs and then an analytics event whose
 * parameters come from buildClickParams. It then routes the click to one of three places: the
 * landing page, the installed app via tryOpenApp, or a download-controller action chosen from the
 * controller's status. The other helpers supply the action label, the click-area names and the
 * predicates that handleClick and its callers share.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.HashMap;

public final class AdClickHandler {

    /**
     * The label joins two parts: a prefix picked by isShake and a suffix picked by
     * isDownloadInteraction. A null ad or a non-download interaction always gets the second
     * suffix.
     */
    public static String getActionText(AdInfo adInfo, boolean isShake) {
        String[] parts = {isShake ? "\u6447\u4e00\u6447" : "\u70b9\u51fb",
                isDownloadInteraction(adInfo) ? "\u7acb\u5373\u4e0b\u8f7d" : "\u67e5\u770b\u8be6\u60c5"};
        return parts[0] + parts[1];
    }

    public static void handleClick(
            Activity activity,
            AdInfo adInfo,
            DownloadController taskHandler,
            int sourceType,
            boolean shouldTrack,
            boolean isButtonOrDefault,
            AdType adType) {

        // Tracking runs before any routing, so the click is counted even if the later action
        // fails. The analytics report needs both adType and trackBackData, and any exception while
        // building or sending it is swallowed so routing still happens.
        if (shouldTrack && adInfo != null) {
            trackClick(adInfo, sourceType);
            if (adType != null && adInfo.trackBackData != null) {
                try {
                    HashMap<String, Object> interactionParams = buildClickParams(adInfo, taskHandler, sourceType);
                    Analytics.getInstance().reportClick(adInfo.trackBackData.requestId, adInfo.trackId, adType, interactionParams);
                } catch (Exception e) {
                }
            }
        }

        // adInfo is read here whatever shouldTrack is, so callers must pass a non-null ad.
        InteractionInfo interactionInfo = adInfo.btnInteractionInfo;
        if (interactionInfo == null) {
            LandingPageLauncher.open(activity, false, adInfo, taskHandler);
            return;
        }

        // Only button or default clicks, or clicks on download-type ads, continue to the app and
        // download path; every other click opens the landing page.
        if (!isButtonOrDefault && !isDownloadInteraction(adInfo)) {
            LandingPageLauncher.open(activity, false, adInfo, taskHandler);
            return;
        }

        // Without a controller the status defaults to 1, but that value is only used after a
        // controller is known to exist below.
        int interactionType = taskHandler != null ? taskHandler.getStatus() : 1;

        // An installed app takes precedence over any download state: the click opens it and no
        // controller action is sent.
        if (adInfo.appInfo != null && PackageUtils.isInstalled(activity, adInfo.appInfo.packageName)) {
            tryOpenApp(activity, adInfo);
            return;
        }

        if (taskHandler == null) {
            LandingPageLauncher.open(activity, false, adInfo, null);
            return;
        }

        // Status dispatch: 1 or 5 sends StartDownload, 2 does nothing and 3 sends ResumeDownload.
        // Any other value (for example 4) sends InstallApk if ApkFileChecker reports the APK
        // ready, and RedownloadApk otherwise.
        if (interactionType == 1 || interactionType == 5) {
            taskHandler.handle(new DownloadController.StartDownload(adInfo));
        } else if (interactionType == 2) {
            // status 2 takes no action
        } else if (interactionType == 3) {
            taskHandler.handle(new DownloadController.ResumeDownload());
        } else if (ApkFileChecker.isApkReady(activity, adInfo)) {
            taskHandler.handle(new DownloadController.InstallApk(adInfo));
        } else {
            taskHandler.handle(new DownloadController.RedownloadApk(adInfo));
        }
    }

    /**
     * Maps sourceType to the click_area label. Values outside 0–16 become "unknown_" plus the
     * number, e.g. 42 gives "unknown_42".
     */
    public static String getClickAreaName(int sourceType) {
        switch (sourceType) {
            case 0:
                return "button";
            case 1:
                return "hot_zone";
            case 2:
                return "shake_trigger";
            case 3:
                return "content_area";
            case 4:
                return "shake_x_degree";
            case 5:
                return "shake_y_degree";
            case 6:
                return "shake_z_degree";
            case 7:
                return "shake_x_speed";
            case 8:
                return "shake_y_speed";
            case 9:
                return "shake_z_speed";
            case 10:
                return "close_transfer";
            case 11:
                return "auto_interaction";
            case 12:
                return "popup_window_btn_click";
            case 13:
                return "popup_window_slide";
            case 14:
                return "icon_click";
            case 15:
                return "floating_click";
            case 16:
                return "notification";
            default:
                return "unknown_" + sourceType;
        }
    }

    /**
     * Returns true only when something was actually launched. Missing inputs or a package that is
     * not installed return false before any launch attempt. A deep link is tried first, and the
     * launch intent is used only if there is no deep link or DeepLinkLauncher.open returns false.
     */
    public static boolean tryOpenApp(Activity activity, AdInfo adInfo) {
        if (activity == null || adInfo == null
                || adInfo.appInfo == null
                || TextUtils.isEmpty(adInfo.appInfo.packageName)) {
            return false;
        }

        if (!PackageUtils.isInstalled(activity, adInfo.appInfo.packageName)) {
            return false;
        }

        if (adInfo.btnInteractionInfo != null
                && !TextUtils.isEmpty(adInfo.btnInteractionInfo.deeplinkUrl)) {

            String packageName = adInfo.appInfo != null ? adInfo.appInfo.packageName : null;

            if (DeepLinkLauncher.open(activity, adInfo.btnInteractionInfo, adInfo, packageName)) {
                return true;
            }
        }

        String packageName = adInfo.appInfo.packageName;
        boolean opened = false;
        try {
            // When no launch intent comes back, the package is removed from InstalledAppRegistry.
            // Any exception from the launch is swallowed and leaves the result false.
            Intent intent = PackageUtils.getLaunchIntent(activity, packageName);
            if (intent != null) {
                ContextUtils.getLaunchContext((Context) activity).startActivity(intent);
                opened = true;
            } else {
                InstalledAppRegistry.Holder.INSTANCE.remove(packageName);
            }
        } catch (Exception e) {
        }

        if (!opened) {
            String clickUrl = adInfo.appInfo.packageName;
        }

        return opened;
    }

    /**
     * The ad's own tracker object takes precedence. Only without it are the click monitor URLs
     * formatted with sourceType and reported along with the ad's monitor headers.
     */
    public static void trackClick(AdInfo adInfo, int sourceType) {
        if (adInfo == null) {
            return;
        }

        if (adInfo.tapADTrackerObject != null) {
            adInfo.tapADTrackerObject.onClick(sourceType);
        } else {
            MonitorReporter.report(
                    MonitorUrlFormatter.format(sourceType, adInfo.clickMonitorUrls),
                    (HashMap) null,
                    adInfo.getClickMonitorHeaderListWrapper());
        }
    }

    /**
     * Returns false only when all of these hold: the ad is a download interaction, its app is not
     * installed, and a controller exists whose status is not 4. Every other case returns true,
     * including a null ad or a null controller.
     */
    public static boolean shouldOpenDirectly(Context context, DownloadController taskHandler, AdInfo adInfo) {
        if (adInfo == null || adInfo.btnInteractionInfo == null) {
            return true;
        }
        if (adInfo.btnInteractionInfo.interactionType != 1) {
            return true;
        }

        if (adInfo.appInfo != null && adInfo.appInfo.packageName != null
                && PackageUtils.isInstalled(context, adInfo.appInfo.packageName)) {
            return true;
        }

        if (taskHandler != null) {
            return taskHandler.getStatus() == 4;
        }
        return true;
    }

    /**
     * TrackParams entries are merged after the three base keys, so they overwrite click_area,
     * click_type or source_type if they carry the same key. is_click_supplement is defaulted only
     * when neither merge set it: sourceType 0 gives false and any other value gives true.
     */
    public static HashMap<String, Object> buildClickParams(AdInfo adInfo, DownloadController taskHandler, int sourceType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("click_area", getClickAreaName(sourceType));
        params.put("click_type", "interaction");
        params.put("source_type", sourceType);
        params.putAll(TrackParams.fromAdInfo(adInfo));
        if (taskHandler != null) {
            params.putAll(TrackParams.fromController(taskHandler));
        }
        if (!params.containsKey("is_click_supplement")) {
            params.put("is_click_supplement", sourceType != 0);
        }
        return params;
    }

    public static boolean isDownloadInteraction(AdInfo adInfo) {
        return adInfo != null
                && adInfo.btnInteractionInfo != null
                && adInfo.btnInteractionInfo.interactionType == 1;
    }
}
