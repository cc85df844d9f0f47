package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Tells the user, on the main thread, why DownloadService could not download: 0 is no external
 * storage.
 */
final class ServiceHelper extends Handler {
    private final Context context;

    ServiceHelper(DownloadService service, Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            Toast.makeText(context, "存储卡不可用，无法下载", Toast.LENGTH_LONG).show();
        }
    }
}
