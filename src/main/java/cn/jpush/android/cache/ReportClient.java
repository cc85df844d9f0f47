/*
 * Thin entry point that posts a report through HttpHelper.postData and returns its integer result
 * code unchanged.
 */
package cn.jpush.android.cache;

import android.content.Context;

import org.json.JSONObject;

public final class ReportClient {

    public static int post(Context context, JSONObject json, boolean proxy) {
        return HttpHelper.postData(context, json, proxy);
    }
}
