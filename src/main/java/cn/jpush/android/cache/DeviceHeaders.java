/*
 * Reads the registration values (uid, token, client id) from one private preferences file, each
 * with a default when absent. It also builds the pieces that reports and taps need: an MD5 hex
 * digest, a user-agent style header, a connectivity check and intents. buildIntent chooses what a
 * message opens, openMessage starts that in a new task, and installPackage hands an apk path to
 * the system installer.
 */
package cn.jpush.android.cache;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.security.MessageDigest;

import cn.jpush.android.db.AppMessage;
import cn.jpush.android.db.PushMessage;

/**
 * The push registration kept on the device, the device header of reports, and the intents that
 * open a message or install a downloaded app.
 */
public final class DeviceHeaders {
    public static final String PREFS = "cn.jpush.android.registration";
    public static final String KEY_UID = "uid";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_CLIENT_ID = "client_id";

    private static SharedPreferences registration(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when no uid has been stored; the token and client id likewise default to an empty
     * string.
     */
    public static long getUid(Context context) {
        return registration(context).getLong(KEY_UID, 0L);
    }

    public static String getToken(Context context) {
        return registration(context).getString(KEY_TOKEN, "");
    }

    public static String getClientId(Context context) {
        return registration(context).getString(KEY_CLIENT_ID, "");
    }

    /**
     * Gives the lower-case hex of the MD5 of the UTF-8 bytes, always 32 characters because each of
     * the 16 digest bytes becomes two digits; for example, a byte 0x0a gives "0a", not "a".
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask maps the signed byte into 0..255 before formatting.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Returns null instead of throwing, also for a null value, whose getBytes call throws
            // inside the try.
            Logger.error();
            return null;
        }
    }

    /**
     * For example, release 10 on model X for package com.a gives "Android/10 (X; com.a)".
     */
    public static String getHeaderValue(Context context) {
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + "; " + context.getPackageName() + ")";
    }

    /**
     * False when the connectivity service is unavailable, no network is active, or the active one
     * is not connected.
     */
    public static boolean canUpload(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // An app already on the device is opened, a saved file is viewed, else this app comes up.
    public static Intent buildIntent(Context context, PushMessage message, boolean newTask) {
        Intent intent = null;
        // An app message opens its package's launch intent, which is null when that package is not
        // installed; control then falls to the fallback below. App messages never take the
        // file-view branch.
        if (message.isAppMessage()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(((AppMessage) message).packageName);
        } else if (!TextUtils.isEmpty(message.getFilePath())) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(message.getFilePath())));
        }
        // Fallback for an uninstalled app or a message without a saved file: this app's own
        // launcher activity, which can itself be null, hence the null check before adding flags.
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // NEW_TASK is required when starting an activity from a non-activity context such as a
        // receiver; openMessage always asks for it.
        if (intent != null && newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void openMessage(Context context, PushMessage message) {
        Intent intent = buildIntent(context, message, true);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * The path is used as given and handed to the package installer by the apk MIME type.
     */
    public static void installPackage(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
