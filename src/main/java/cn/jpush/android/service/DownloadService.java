/*
 * Runs push-message downloads on the IntentService worker thread and reports them through
 * status-bar notifications. onHandleIntent reads the serialized PushMessage from the intent, adds
 * it to the static pending queue, picks a notification id and flag, and hands the message to a
 * DownloadTask with a DownloadCallback bound to this service. During a download,
 * updateNotification redraws one reused progress notification. The static onDownloadFinished and
 * showResultNotification then open, record, install or notify about the result, and a retryable
 * failure gets a notification that can start this service again. processQueue, callable with any
 * Context, dispatches the queued messages flagged for dispatch.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.PushResources;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.cache.DeviceHeaders;
import cn.jpush.android.cache.Logger;
import cn.jpush.android.db.AppMessage;
import cn.jpush.android.db.DownloadRecorder;
import cn.jpush.android.db.MessageFilter;
import cn.jpush.android.db.PushMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {

	/**
	 * Built in the constructor as a ProgressHandler holding a reference to this service.
	 */
	Handler handler;
	NotificationManager notificationManager;
	/**
	 * Created on the first updateNotification call and reused after that, so each progress update
	 * replaces the same notification instead of stacking new ones.
	 */
	private Notification notification;
	private RemoteViews remoteViews;
	/**
	 * Resource ids stay 0 until onCreate finds them; a layoutId of 0 or null makes
	 * updateNotification use the stock notification layout instead.
	 */
	private Integer titleId = 0;
	private Integer progressId = 0;
	private Integer iconId = 0;
	private Integer percentId = 0;
	private Integer layoutId = 0;
	private ServiceHelper helper;
	/**
	 * Replaced on every onHandleIntent call with the message carried by that intent.
	 */
	PushMessage currentMessage;

	public DownloadService() {
		// The static initializer runs before any instance is built, so strings[0] is already
		// decoded when it is passed to IntentService as the worker name.
		super(strings[0]);
		handler = new ProgressHandler(this);
	}

	static final String[] strings;
	/**
	 * Shared by all instances and threads; the concurrent queue lets the worker thread offer
	 * messages while processQueue polls them.
	 */
	public static ConcurrentLinkedQueue<PushMessage> pending;

	// Reverses the XOR encoding of a stored string
	private static String decode(String value) {
		// XORs each character with a mask chosen by index mod 5, so the masks repeat every five
		// characters; because XOR is its own inverse, the same routine encodes and decodes.
		// Interning makes equal results share one instance.
		char[] chars = value.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 94;
				break;
			case 1:
				mask = 32;
				break;
			case 2:
				mask = 67;
				break;
			case 3:
				mask = 115;
				break;
			default:
				mask = 7;
				break;
			}
			chars[index] = (char) (mask ^ chars[index]);
			index++;
		}
		return new String(chars).intern();
	}

	static {
		// Strings are kept encoded and decoded once when the class loads
		String[] values = new String[] { "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "" };
		for (int n = 0; n < values.length; n++) {
			values[n] = decode(values[n]);
		}
		strings = values;
		pending = new ConcurrentLinkedQueue<PushMessage>();
	}

	public static void processQueue(Context context) {
		new StringBuilder(strings[4]).append(pending.size()).toString();
		Logger.debug();
		// Messages not flagged for dispatch are held here and put back only once poll returns
		// null; offering them back inside the loop would make poll return them again and the loop
		// would never end. Example: queue [A dispatchable, B not] dispatches A, holds B, then
		// re-offers B, leaving [B].
		ArrayList<PushMessage> skipped = new ArrayList<PushMessage>();
		while (true) {
			PushMessage message = pending.poll();
			if (message == null) {
				Iterator<PushMessage> iterator = skipped.iterator();
				while (iterator.hasNext())
					pending.offer(iterator.next());
				break;
			}
			if (message.shouldDispatch) {
				new StringBuilder(strings[3]).append(message.messageId).toString();
				Logger.debug();
				ServiceInterface.dispatchMessage(context, message);
			} else {
				Logger.verbose();
				skipped.add(message);
			}
		}
	}

	private static Bundle bundle;

	final void updateNotification(PushMessage message,
			int notificationId, long done, long total) {
		// Built once with FLAG_ONGOING_EVENT so it stays in place for the whole download; later
		// calls only refresh its content.
		if (this.notification == null) {
			this.notification = new Notification();
			this.notification.icon = android.R.drawable.stat_sys_download;
			this.notification.when = System.currentTimeMillis();
			this.notification.flags = Notification.FLAG_ONGOING_EVENT;
			this.notification.defaults = Notification.DEFAULT_LIGHTS;
			Intent localIntent = new Intent();
			this.notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		String title = message.title;
		String text = strings[21];
		// Uses a float ratio: 512 done of 2048 gives 25. With total 0 the ratio is 0/0, NaN, which
		// Java casts to 0, and the check below then appends nothing to the text.
		int percent = (int) (100.0F * ((float) done / (float) total));
		if (total > 0L)
			text = text + percent + "";
		PendingIntent localPendingIntent = null;
		// With a custom layout, title and icon are set once when the views are created, while the
		// percent text and the progress bar (maximum 100) are refreshed on every call.
		if ((this.layoutId != null) && (this.layoutId.intValue() > 0)) {
			if (this.remoteViews == null) {
				this.remoteViews = new RemoteViews(getPackageName(), this.layoutId.intValue());
				this.remoteViews.setTextViewText(this.titleId.intValue(), title);
				this.remoteViews.setImageViewResource(this.iconId.intValue(), PushResources.notificationIcon);
			}
			this.remoteViews.setTextViewText(this.percentId.intValue(), percent + "");
			this.remoteViews.setProgressBar(this.progressId.intValue(), 100,
					percent, false);
			this.notification.contentView = this.remoteViews;
		} else {
			Intent localIntent2 = new Intent();
			localPendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, localIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
			this.notification.setLatestEventInfo(this, title, text, localPendingIntent);
		}
		// Reusing notificationId makes each update replace the earlier one.
		this.notificationManager.notify(notificationId, this.notification);
	}

	final void showNotification(PushMessage message,
			boolean wakeLock) {
		boolean show = true;
		boolean bigPic = message.isBigPicture();
		Intent intent;
		// Non-app messages, or calls with the flag set, use the intent from DeviceHeaders and pass
		// show=false; app messages otherwise get an intent to PushReceiver carrying the message,
		// with actionType chosen by the big-picture check.
		if (!message.isAppMessage() || wakeLock) {
			intent = DeviceHeaders.buildIntent(getApplicationContext(), message, false);
			show = false;
		} else {
			intent = new Intent();
			intent.putExtra(strings[1], message);
			intent.setClass(getApplicationContext(), PushReceiver.class);
			intent.setAction(strings[7]);
			if (message.isBigPicture())
				message.actionType = strings[9];
			else
				message.actionType = strings[8];
		}
		// Asks for the id with 0 as the second argument, where onHandleIntent passes 1 for the
		// progress notification.
		int notificationId = NotificationHelper.getNotificationId(message, 0);
		Notification localNotification = NotificationHelper.buildNotification(getApplicationContext(), notificationId,
				intent, message, bigPic, show);
		// A null result from the builder is only logged.
		if (localNotification != null)
			notificationManager.notify(notificationId, localNotification);
		else
			Logger.error();
	}

	static void showResultNotification(DownloadService service, int notificationId,
			PushMessage message, int result) {
		// Result 0 or a rich message shows nothing; 2 and 3 give insistent notifications with
		// their own texts, 1 gives an ongoing one, and any other value returns without notifying.
		if (result != 0 && !message.isRichMessage()) {
			int flags = Notification.FLAG_INSISTENT;
			String text;
			if (2 == result) {
				text = strings[11];
			} else if (3 == result) {
				text = strings[10];
			} else {
				if (1 != result) {
					return;
				}
				text = strings[12];
				flags = Notification.FLAG_ONGOING_EVENT;
			}
			String title = message.title;
			Intent intent = new Intent();
			// For a retryable result the intent targets this service with the message reset to
			// status -1, so tapping runs onHandleIntent again; otherwise the intent stays empty.
			if (DownloadTask.canRetry(result)) {
				intent.setClass(service.getApplicationContext(), DownloadService.class);
				message.downloadStatus = -1;
				intent.putExtra(strings[1], message);
			}
			Notification resultNotification = new Notification();
			resultNotification.icon = android.R.drawable.stat_sys_download_done;
			resultNotification.when = System.currentTimeMillis();
			resultNotification.flags = flags;
			// The notification id doubles as the request code, and FLAG_UPDATE_CURRENT lets a
			// newer result replace the extras of an earlier pending intent with the same id.
			PendingIntent pendingIntent = PendingIntent.getService(service, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			resultNotification.setLatestEventInfo(service.getApplicationContext(), title, text, pendingIntent);
			service.notificationManager.notify(notificationId, resultNotification);
		}
	}

	static void onDownloadFinished(DownloadService service, PushMessage message) {
		if (message.isRichMessage()) {
			DeviceHeaders.openMessage(service.getApplicationContext(), message);
		} else {
			String filePath = message.getFilePath();
			if (message.isAppMessage() && !TextUtils.isEmpty(filePath)) {
				AppMessage appMessage = (AppMessage) message;
				String source = appMessage.hasExtraInfo ? appMessage.extraInfo : strings[6];
				PackageInfo info = null;
				try {
					// Reads the package name from the downloaded archive; a thrown exception is
					// logged and leaves info null.
					info = service.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_CONFIGURATIONS);
				} catch (Exception e) {
					Logger.error();
				}
				String packageName;
				if (info != null) {
					packageName = info.packageName;
				} else {
					packageName = "";
				}
				// Prefers the archive's package name and falls back to the message's own only when
				// the archive gives none; for example, an unreadable archive with a named message
				// records the message's name.
				DownloadRecorder.record(service, message,
						TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appMessage.packageName) ? appMessage.packageName : packageName, source);
				// A filter match only shows a notification through the DeviceHeaders intent;
				// otherwise the notify and install flags act independently, so both may run.
				if (MessageFilter.matches(appMessage.filterData, appMessage.filterKey, service.getApplicationContext())) {
					service.showNotification(message, true);
				} else {
					if (appMessage.notifyWhenDone) {
						service.showNotification(message, false);
					}
					if (appMessage.installWhenDone) {
						DeviceHeaders.installPackage(service.getApplicationContext(), filePath);
					}
					if (!appMessage.notifyWhenDone && !appMessage.installWhenDone) {
						Logger.debug();
					}
				}
			} else if (message.isFileDownload() && !TextUtils.isEmpty(filePath)) {
				service.showNotification(message, false);
			} else {
				new StringBuilder(strings[5]).append(filePath).toString();
				Logger.debug();
			}
		}
	}

	public static boolean hasPending() {
		// Counts skipped messages too, since processQueue puts them back.
		return pending.size() > 0;
	}

	@Override
	public void onCreate() {
		Logger.debug();
		super.onCreate();
		this.helper = new ServiceHelper(this, getApplicationContext());
		this.notificationManager = ((NotificationManager) getSystemService(strings[15]));
		// Static, so the first instance creates it and every later DownloadTask shares it.
		if (bundle == null)
			bundle = new Bundle();
		try {
			HashMap<String, Integer> valuesMapByName;
			// Lookups run only while layoutId is 0; a missing name can leave an id null. Any
			// exception is logged and the ids keep their earlier values.
			if ((this.layoutId == 0)) {
				valuesMapByName = NotificationHelper.getResourceIds(strings[17],
						new String[] { strings[16] });
				if (valuesMapByName.size() > 0) {
					this.layoutId = valuesMapByName.get(strings[16]);
				}
				valuesMapByName = NotificationHelper.getResourceIds(strings[13],
						new String[] { strings[19], strings[20], strings[14], strings[18]
						});
				if (valuesMapByName.size() > 0) {
					this.titleId = valuesMapByName.get(strings[19]);
					this.progressId = valuesMapByName.get(strings[20]);
					this.iconId = valuesMapByName.get(strings[14]);
					this.percentId = valuesMapByName.get(strings[18]);
				}
			}
		} catch (Exception e) {
			Logger.error();
		}
	}

	@Override
	public void onDestroy() {
		Logger.debug();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.debug();
		// IntentService calls this on its single worker thread, one intent at a time.
		this.currentMessage = ((PushMessage) intent.getSerializableExtra(strings[1]));
		if (this.currentMessage == null) {
			Logger.warn();
		} else if (!Environment.getExternalStorageState().equals(strings[2])) {
			Logger.warn();
			this.helper.sendEmptyMessage(0);
		} else if (this.currentMessage.skipDownload) {
			Logger.debug();
		} else {
			if (this.currentMessage.reportOnDownload)
				ServiceInterface.reportStatus(this.currentMessage.messageId, 1012, this);
			// contains relies on PushMessage equality, so a message that is already queued is not
			// added again.
			if (!pending.contains(this.currentMessage))
				pending.offer(this.currentMessage);
			int notificationId = NotificationHelper.getNotificationId(this.currentMessage, 1);
			PushMessage localPushMessage = this.currentMessage;
			// The flag starts true for rich messages; for others it turns true when an app message
			// matches the filter (no progress shown) or for a file download. Unmatched app
			// messages first get a progress notification at 0 of 0.
			boolean wakeLock = localPushMessage.isRichMessage();
			if (!wakeLock) {
				int result = 0;
				if (localPushMessage.isAppMessage()) {
					AppMessage appMessage = (AppMessage) localPushMessage;
					if (MessageFilter.matches(appMessage.filterData, appMessage.filterKey, this)) {
						result = 1;
					} else {
						updateNotification(localPushMessage, notificationId, 0L, 0L);
						result = 0;
					}
				}
				if ((result != 0) || (localPushMessage.isFileDownload()))
					wakeLock = true;
			}
			// Lowers the worker thread's priority before the download task is created.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			DownloadCallback downloadCallback = new DownloadCallback(this, wakeLock, notificationId);
			// The task gets the shared bundle, a callback bound to this service with the flag and
			// id, and the value 3 * 1000.
			new DownloadTask(this, this.currentMessage, bundle, downloadCallback, 3 * 1000);
		}
	}
}
