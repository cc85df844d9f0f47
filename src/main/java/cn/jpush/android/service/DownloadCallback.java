/*
 * Bridges a DownloadTask to its DownloadService. Progress goes as a handler message so it is drawn
 * on the main thread, and failure becomes a result notification. Success clears the progress
 * notification, drops the message from the static pending queue and lets the service finish it.
 * noProgress turns off both the progress updates and that cancel.
 */
package cn.jpush.android.service;

import cn.jpush.android.db.PushMessage;

/**
 * Hands a download's progress, failure and success on to DownloadService.
 */
final class DownloadCallback {
    private final DownloadService service;
    private final boolean noProgress;
    private final int notificationId;

    DownloadCallback(DownloadService service, boolean noProgress, int notificationId) {
        this.service = service;
        this.noProgress = noProgress;
        this.notificationId = notificationId;
    }

    void onProgress(PushMessage message, long done, long total) {
        if (!noProgress) {
            // The message's what is the notification id, and arg1 and arg2 carry done and total
            // cast to int.
            service.handler.obtainMessage(notificationId, (int) done, (int) total, message).sendToTarget();
        }
    }

    void onFailure(PushMessage message, int result) {
        DownloadService.showResultNotification(service, notificationId, message, result);
    }

    void onSuccess(PushMessage message) {
        if (!noProgress) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The cancel is posted to the same handler queue, so it runs after any
                    // progress update already queued; otherwise that update could post the
                    // notification again.
                    service.notificationManager.cancel(notificationId);
                }
            });
        }
        DownloadService.pending.remove(message);
        DownloadService.onDownloadFinished(service, message);
    }
}
