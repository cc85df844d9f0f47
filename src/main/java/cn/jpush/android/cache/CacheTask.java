package cn.jpush.android.cache;

import android.content.Context;

import org.json.JSONArray;

/**
 * Saves reports to the cache file and uploads it, on ReportCache's executor.
 */
final class CacheTask implements Runnable {
    private final Context context;
    private final JSONArray array;
    private final ReportCallback callback;

    CacheTask(Context context, JSONArray array, ReportCallback callback) {
        this.context = context;
        this.array = array;
        this.callback = callback;
    }

    @Override
    public void run() {
        ReportCache.saveAndUpload(context, array, callback);
    }
}
