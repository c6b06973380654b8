/*
 * Classifies the current connection as a string code. It returns "0" when the permission is
 * missing, no connection exists or an early step fails, and "2" for Wi-Fi. Every other case gets a
 * code derived from the telephony network type. getNetworkType handles the permission and
 * connectivity checks, isNetworkConnected decides whether a usable transport is active, and
 * getMobileNetworkType maps the radio type, reporting telephony failures through ErrorTracker.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Collections;

public final class NetworkTypeUtils {

    public static String getNetworkType(Context context) {
        String networkType = "0";
        try {
            try {
                // checkPermission returns 0 when granted, so any other value returns "0". If the
                // check itself throws, detection continues.
                if (context.checkPermission(
                        "android.permission.ACCESS_NETWORK_STATE",
                        android.os.Process.myPid(),
                        android.os.Process.myUid()) != 0) {
                    return networkType;
                }
            } catch (Exception exception) {
            }
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isWifi = false;

            // With no ConnectivityManager, the connectivity and Wi-Fi checks are skipped and the
            // mobile lookup runs directly.
            if (connMgr != null) {
                if (!isNetworkConnected(connMgr)) {
                    return networkType;
                }

                try {
                    Network activeNetwork = connMgr.getActiveNetwork();
                    if (activeNetwork != null) {
                        NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(activeNetwork);
                        // Only the Wi-Fi transport of the active network counts here. A runtime
                        // error or OutOfMemoryError is treated as not Wi-Fi.
                        isWifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                } catch (OutOfMemoryError | RuntimeException ignored) {
                    isWifi = false;
                }

                if (isWifi) {
                    return "2";
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            networkType = getMobileNetworkType(context, telephonyManager, connMgr);

        } catch (OutOfMemoryError | Exception exception) {
        }

        // An error after the early returns leaves the result at "0" unless the mobile lookup had
        // already assigned it.
        return networkType;
    }

    /**
     * True when the active network has any of the listed transports or is validated. No active
     * network, no capabilities or a runtime error gives false.
     */
    public static boolean isNetworkConnected(ConnectivityManager connMgr) {
        try {
            Network activeNetwork = connMgr.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(activeNetwork);
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || capabilities.hasTransport(7)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
        } catch (OutOfMemoryError | RuntimeException ignored) {
        }
        return false;
    }

    public static String getMobileNetworkType(Context context, TelephonyManager telephonyManager, ConnectivityManager connMgr) {
        int type = 0;

        // The radio type is read only when telephony permission is present: on API 30 and above
        // through TelephonyHelper, below that directly. Failures go to reportNetworkTypeError.
        if (TelephonyHelper.hasPermission(context, telephonyManager)) {
            TelephonyHelper.ErrorListener listener = NetworkTypeUtils::reportNetworkTypeError;
            if (Build.VERSION.SDK_INT >= 30) {
                type = TelephonyHelper.getDataNetworkType(context, telephonyManager, listener);
            } else if (TelephonyHelper.hasPermission(context, telephonyManager)) {
                try {
                    type = telephonyManager.getNetworkType();
                } catch (Exception e) {
                    try {
                        listener.onError(e);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // A type of 0 on API 30 and above returns "3" at once. Below 30, the subtype of the
        // deprecated active NetworkInfo is tried instead.
        if (type == 0) {
            if (Build.VERSION.SDK_INT >= 30) {
                return "3";
            }
            if (connMgr != null) {
                //noinspection deprecation
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null) {
                    //noinspection deprecation
                    type = networkInfo.getSubtype();
                }
            }
        }

        // Types fall into the groups "4", "5", "6" and "7", e.g. 2 gives "4", 13 gives "6" and 20
        // gives "7". Any other value, including a remaining 0, gives "3".
        switch (type) {
            case 1:
            case 2:
                return "4"; //1、2

            case 4:
                return "4"; //4

            case 7:
                return "4"; //7

            case 8:
            case 9:
                return "5"; //8、9

            case 3:
            case 5:
            case 6:
                return "5"; //3、5、6

            case 12:
                return "5"; //12

            case 10:
                return "5"; //10

            case 11:
                return "4"; //11

            case 14:
            case 15:
                return "5"; //14、15

            case 19:
                return "6"; //19

            case 13:
                return "6"; //13

            case 18:
                return "6"; //18

            case 20:
                return "7"; //20

            default:
                return "3";
        }
    }

    public static void reportNetworkTypeError(Exception e) {
        ErrorTracker.track(ErrorType.CLIENT_FAIL_GET_NETWORK_TYPE, e, Collections.emptyMap());
    }

    public NetworkTypeUtils() {
    }
}
