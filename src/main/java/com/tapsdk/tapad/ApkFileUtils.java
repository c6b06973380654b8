/*
 * Builds a content URI for an APK file and an install intent that opens it. getUriForFile asks
 * FileProvider for a URI under an authority made of the app's package name plus a fixed suffix. If
 * FileProvider throws, it assembles a URI with the same authority by hand. Either URI is passed to
 * probeUri, which only opens and closes it, before being returned.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public final class ApkFileUtils {

    private static final String AUTHORITY_SUFFIX = ".com.tds.ad.fileprovider";

    /**
     * A null file or context returns null. Otherwise a FileProvider failure falls back to the
     * hand-built URI instead of failing.
     */
    public static Uri getUriForFile(Context context, File file) {
        if (file == null) {
            return null;
        }
        if (context == null) {
            return null;
        }
        // The flag is true when the absolute and canonical paths differ, as with a symlink or a
        // ".." segment. A failure while resolving the paths leaves it false.
        boolean fileCrossOutsideRootDir = false;
        try {
            fileCrossOutsideRootDir = !file.getAbsolutePath()
                    .equals(file.getCanonicalPath());
        } catch (Exception e) {
        }
        describeFile(file);
        if (fileCrossOutsideRootDir) {
            file.getAbsolutePath();
        }
        String pkg = context.getPackageName();
        String authority = pkg + AUTHORITY_SUFFIX;
        try {
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            Objects.toString(uri);
            probeUri(context, uri);
            return uri;
        } catch (IllegalArgumentException e) {
            e.getMessage();
        } catch (Throwable t) {
            t.getMessage();
        }
        // For the fallback, the absolute path loses its leading slash and is appended, already
        // encoded, after an external_files segment. For example, /sdcard/a.apk becomes
        // external_files/sdcard/a.apk under the authority.
        String absolutePath = file.getAbsolutePath();
        String path = absolutePath.startsWith("/")
                ? absolutePath.substring(1)
                : absolutePath;
        Uri fallbackUri = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("external_files")
                .appendEncodedPath(path)
                .build();
        Objects.toString(fallbackUri);
        probeUri(context, fallbackUri);
        return fallbackUri;
    }

    /**
     * The read-permission grant flag lets the activity that receives the intent read the content
     * URI.
     */
    public static Intent createInstallIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static String describeFile(File file) {
        if (file == null) {
            return "null";
        }
        String canonicalPath = "";
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = "error:" + e.getMessage();
        }
        return "path=" + file.getAbsolutePath()
                + ", canonical=" + canonicalPath
                + ", exists=" + file.exists()
                + ", isFile=" + file.isFile()
                + ", length=" + file.length()
                + ", canRead=" + file.canRead();
    }

    /**
     * Opens the URI for reading and closes it at once. A failure to open is swallowed and the
     * method returns, so callers get no signal about whether the URI works; an error while closing
     * is ignored too.
     */
    public static void probeUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");
        } catch (Throwable t) {
            uri.toString();
            t.getMessage();
            return;
        }
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
