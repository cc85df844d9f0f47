/*
 * Reads the message from the intent extra under DownloadService's key; a missing extra only logs a
 * warning.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.cache.DeviceHeaders;
import cn.jpush.android.cache.Logger;
import cn.jpush.android.db.PushMessage;

/**
 * Takes the tap of a download's notification: installs a downloaded app, else opens the message.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessage message = (PushMessage) intent.getSerializableExtra(DownloadService.strings[1]);
        if (message == null) {
            Logger.warn();
        } else if (message.isAppMessage() && !TextUtils.isEmpty(message.getFilePath())) {
            DeviceHeaders.installPackage(context, message.getFilePath());
        } else {
            DeviceHeaders.openMessage(context, message);
        }
    }
}
