package cn.jpush.android;

/**
 * Resources that push notifications show.
 */
public final class PushResources {
    public static int notificationIcon = android.R.drawable.stat_notify_chat;
}
