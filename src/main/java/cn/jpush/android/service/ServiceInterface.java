/*
 * Two entry points into the download flow. dispatchMessage starts DownloadService with the
 * serialized message under its extra key. reportStatus hands a result report to ReportCache rather
 * than sending it itself.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.cache.Logger;
import cn.jpush.android.cache.ReportCache;
import cn.jpush.android.db.PushMessage;

public final class ServiceInterface {

    public static void dispatchMessage(Context context, PushMessage message) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.strings[1], message);
        context.startService(intent);
    }

    public static void reportStatus(String messageId, int status, Context context) {
        try {
            JSONObject report = new JSONObject();
            report.put("msg_id", messageId);
            report.put("result", status);
            // itime is in whole seconds; for example, 1700000000123 ms gives 1700000000.
            report.put("itime", System.currentTimeMillis() / 1000);
            ReportCache.cacheJson(context, report);
        } catch (JSONException e) {
            Logger.error();
        }
    }
}
