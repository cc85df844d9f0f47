package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.db.PushMessage;

/**
 * Updates a download's progress notification on the service's main thread: what is the
 * notification id, arg1 the bytes done, arg2 the total, obj the message.
 */
final class ProgressHandler extends Handler {
    private final DownloadService service;

    ProgressHandler(DownloadService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        service.updateNotification((PushMessage) msg.obj, msg.what, msg.arg1, msg.arg2);
    }
}
