package cn.jpush.android.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import cn.jpush.android.PushResources;
import cn.jpush.android.db.PushMessage;

public final class NotificationHelper {

    // Each kind of notification of a message gets its own id.
    public static int getNotificationId(PushMessage message, int kind) {
        return 31 * String.valueOf(message.messageId).hashCode() + kind;
    }

    // A tap goes to a receiver when show is set, else it starts the intent's activity.
    public static Notification buildNotification(Context context, int id, Intent intent,
            PushMessage message, boolean bigPicture, boolean show) {
        if (intent == null) {
            return null;
        }
        PendingIntent pendingIntent = show
                ? PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(context)
                .setContentTitle(message.title)
                .setSmallIcon(PushResources.notificationIcon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    // The app's resource ids of the type, by name, for the names that exist.
    public static HashMap<String, Integer> getResourceIds(String type, String[] names) throws Exception {
        Context context = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        HashMap<String, Integer> ids = new HashMap<String, Integer>();
        for (String name : names) {
            int id = context.getResources().getIdentifier(name, type, context.getPackageName());
            if (id != 0) {
                ids.put(name, id);
            }
        }
        return ids;
    }
}
