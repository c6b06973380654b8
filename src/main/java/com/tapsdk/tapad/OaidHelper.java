/*
 * Loads three cached device identifiers into process-wide static fields and chooses a
 * device-specific identifier provider. The constructor picks an OaidStorage, either the default or
 * one backed by the given StorageDelegate, and runs loadIds at once. As a result the statics
 * reflect whichever instance was constructed last. createOaidProvider does not touch that state;
 * it picks an IOAID implementation from ROM checks and system properties.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tapsdk.tapad.oaid.IOAID;

public final class OaidHelper {

    /**
     * These statics are shared by every instance, and each loadIds call overwrites all three.
     */
    public static String oaid = "";
    public static String gaid = "";
    public static String msaOaid = "";

    public final OaidStorage storage;

    public OaidHelper(Context context, StorageDelegate storeInterface) {
        storage = storeInterface == null
                ? new OaidStorage(context)
                : new OaidStorage(context, storeInterface);
        loadIds();
    }

    /**
     * Each id is read, decoded with OaidCodec and assigned. A stored value that is non-empty but
     * decodes to empty is blanked in storage, and the static still receives the empty decoded
     * value.
     */
    public final void loadIds() {
        final String rawOaid = storage.read("td_c7a1", "TapAD_OAID");
        final String decodedOaid = OaidCodec.decode(rawOaid);
        if (!TextUtils.isEmpty(rawOaid) && TextUtils.isEmpty(decodedOaid)) {
            clearOaidCache();
        }
        oaid = decodedOaid;

        final String rawGaid = storage.read("td_c7a3", "GAID");
        final String decodedGaid = OaidCodec.decode(rawGaid);
        if (!TextUtils.isEmpty(rawGaid) && TextUtils.isEmpty(decodedGaid)) {
            clearGaidCache();
        }
        gaid = decodedGaid;

        final String rawMsaOaid = storage.read("td_c7a2", "MSA_OAID");
        final String decodedMsaOaid = OaidCodec.decode(rawMsaOaid);
        if (!TextUtils.isEmpty(rawMsaOaid) && TextUtils.isEmpty(decodedMsaOaid)) {
            clearMsaOaidCache();
        }
        msaOaid = decodedMsaOaid;

        // An oaid identical to the gaid is discarded both in memory and in storage. For example,
        // if both are "abc", oaid ends empty and gaid stays "abc".
        if (!TextUtils.isEmpty(oaid) && oaid.equals(gaid)) {
            oaid = "";
            storage.write("td_c7a1", "");
        }
    }

    private void clearOaidCache() {
        storage.write("td_c7a1", "");
    }

    private void clearGaidCache() {
        storage.write("td_c7a3", "");
    }

    private void clearMsaOaidCache() {
        storage.write("td_c7a2", "");
    }

    /**
     * Checks run in order and the first match wins. Branches that call supported() treat an
     * exception as unsupported: in the first such branch the code falls through to the later
     * checks, and in the second it returns an alternative provider.
     */
    public static IOAID createOaidProvider(Context context) {
        if (RomUtils.isLenovo() || RomUtils.isMotorola()) {
            return new LenovoOaid(context);
        } else if (RomUtils.isMeizu()) {
            return new MeizuOaid(context);
        } else if (RomUtils.isNubia()) {
            return new NubiaOaid(context);
        } else if (RomUtils.isXiaomi() || !TextUtils.isEmpty(RomUtils.getSystemProperty("ro.miui.ui.version.name", ""))) {
            return new XiaomiOaid(context);
        } else if (RomUtils.isBlackShark()) {
            return new XiaomiOaid(context);
        } else if (RomUtils.isSamsung()) {
            return new SamsungOaid(context);
        } else if (RomUtils.isVivo()) {
            return new VivoOaid(context);
        } else if (RomUtils.isAsus()) {
            return new AsusOaid(context);
        } else if (Build.BRAND.equalsIgnoreCase("HONOR")) {
            IOAID honorOaid = new HonorOaid(context);
            try {
                honorOaid.supported();
                return honorOaid;
            } catch (Exception exception) {
            }
        }
        if (RomUtils.isHuawei() || !TextUtils.isEmpty(RomUtils.getSystemProperty("ro.build.version.emui", ""))) {
            return new HuaweiOaid(context);
        } else if (RomUtils.isOppo() || RomUtils.isOnePlus()) {
            IOAID oppoOaid = new OppoOaid(context);
            try {
                oppoOaid.supported();
                return oppoOaid;
            } catch (Exception e) {
                return new OppoExtOaid(context);
            }
        } else {
            // The last branch looks up a specific package and returns its provider if the package
            // exists. If the lookup throws, three system properties are tried in turn. When none
            // match it returns null, so callers must handle null.
            try {
                context.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0);
            } catch (Exception e) {
                if (RomUtils.getSystemProperty("ro.odm.manufacturer", "").equalsIgnoreCase("PRIZE")) {
                    return new PrizeOaid(context);
                } else if (!TextUtils.isEmpty(RomUtils.getSystemProperty("ro.build.freeme.label", ""))) {
                    return new FreemeOaid(context);
                } else if (!TextUtils.isEmpty(RomUtils.getSystemProperty("ro.build.uiversion", ""))) {
                    return new QikuOaid(context);
                }
                return null;
            }
            return new CoolpadOaid(context);
        }
    }
}
