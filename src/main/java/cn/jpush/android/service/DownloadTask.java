/*
 * Performs one message's download inside its constructor, on the calling thread. Each path ends in
 * one callback call: onFailure with a code, or onSuccess after the saved path is set on the
 * message. Files are written under the app's external downloads directory.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.jpush.android.cache.HttpHelper;
import cn.jpush.android.cache.Logger;
import cn.jpush.android.db.PushMessage;

/**
 * Downloads a message's file and saves it, telling the callback; done keeps the path saved for
 * each url, so that a file already there is not fetched again.
 */
final class DownloadTask {
    static final int FAILED_DOWNLOAD = 2;
    static final int FAILED_SAVE = 3;

    DownloadTask(DownloadService service, PushMessage message, Bundle done, DownloadCallback callback, int interval) {
        String path = done.getString(message.url);
        // A recorded path is reused only while its file still exists; a missing or deleted file
        // means downloading again.
        if (path == null || !new File(path).exists()) {
            // Up to three tries with the caller's interval between them.
            byte[] data = HttpHelper.downloadBytesWithRetry(message.url, 3, interval, 0);
            if (data == null) {
                callback.onFailure(message, FAILED_DOWNLOAD);
                return;
            }
            // The whole body is already in memory, so progress is reported once, as complete; for
            // example, 4096 bytes gives 4096 of 4096.
            callback.onProgress(message, data.length, data.length);
            path = save(service, message, data);
            if (path == null) {
                callback.onFailure(message, FAILED_SAVE);
                return;
            }
            // Recording the path under the url lets a later task for the same url skip the
            // network.
            done.putString(message.url, path);
        }
        message.savedPath = path;
        callback.onSuccess(message);
    }

    /**
     * A download failure may be retried; a save failure, which comes from missing storage or a
     * write error, is not.
     */
    static boolean canRetry(int result) {
        return result == FAILED_DOWNLOAD;
    }

    private static String save(Context context, PushMessage message, byte[] data) {
        // Null when external storage is unavailable, which ends in FAILED_SAVE.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            return null;
        }
        // The file is named after the url's last path segment, else the message id; a path ending
        // in /x/a.txt gives a.txt, and a bare "/" path gives the id.
        String name = Uri.parse(message.url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(message.messageId);
        }
        // App files always end in .apk, so "game" becomes game.apk. Two urls with the same last
        // segment write to the same file, and the later one overwrites the earlier.
        if (message.isAppMessage() && !name.endsWith(".apk")) {
            name = name + ".apk";
        }
        File file = new File(dir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.error();
            return null;
        } finally {
            // A close error is ignored because the path to return has already been decided.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
