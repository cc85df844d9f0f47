/*
 * Stores one JSON entry per finished download in a private preferences file keyed by message id.
 * Each entry holds the package, the source, the saved path and the time in milliseconds.
 */
package cn.jpush.android.db;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each finished download on the device, by message id.
 */
public final class DownloadRecorder {
    public static final String PREFS = "cn.jpush.android.downloads";

    public static void record(Context context, PushMessage message, String packageName, String source) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("package", packageName);
            entry.put("source", source);
            entry.put("path", message.getFilePath());
            entry.put("time", System.currentTimeMillis());
            // commit writes synchronously, and a second record for the same message id replaces
            // the first.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(message.messageId, entry.toString()).commit();
        } catch (JSONException e) {
            cn.jpush.android.cache.Logger.error();
        }
    }
}
