package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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

	Handler handler;
	NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews remoteViews;
	private Integer titleId = 0;
	private Integer progressId = 0;
	private Integer iconId = 0;
	private Integer percentId = 0;
	private Integer layoutId = 0;
	private ServiceHelper helper;
	PushMessage currentMessage;

	public DownloadService() {
		super(strings[0]);
		handler = new ProgressHandler(this);
	}

	static final String[] strings;
	public static ConcurrentLinkedQueue<PushMessage> pending;

	// Reverses the XOR encoding of a stored string
	private static String decode(String value) {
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

	public static void processQueue(Context paramContext) {
		int i = DownloadService.pending.size();
		StringBuilder localStringBuilder = new StringBuilder(strings[4]).append(i);
		Logger.debug();
		ArrayList<PushMessage> localArrayList = new ArrayList<PushMessage>();
		while (true) {
			PushMessage localPushMessage = pending.poll();
			if (localPushMessage == null) {
				Iterator<PushMessage> localIterator = localArrayList.iterator();
				while (localIterator.hasNext())
					pending.offer(localIterator.next());
				break;
			}
			if (localPushMessage.shouldDispatch == true) {
				StringBuilder localStringBuilder2 = new StringBuilder(strings[3]).append(localPushMessage.messageId);
				Logger.debug();
				ServiceInterface.dispatchMessage(paramContext, localPushMessage);
			} else {
				Logger.verbose();
				localArrayList.add(localPushMessage);
			}
		}
	}

	private static Bundle bundle;

	final void updateNotification(PushMessage paramPushMessage,
			int paramInt, long paramLong1, long paramLong2) {
		if (this.notification == null) {
			this.notification = new Notification();
			this.notification.icon = android.R.drawable.stat_sys_download;
			this.notification.when = System.currentTimeMillis();
			this.notification.flags = 2;// Notification.FLAG_ONGOING_EVENT
			this.notification.defaults = 4;// Notification.DEFAULT_LIGHTS
			Intent localIntent = new Intent();
			this.notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), paramInt, localIntent, 134217728);
		}
		String str1 = paramPushMessage.title;
		String str2 = strings[21];
		int i = (int) (100.0F * ((float) paramLong1 / (float) paramLong2));
		if (paramLong2 > 0L)
			str2 = str2 + i + "";
		PendingIntent localPendingIntent = null;
		if ((this.layoutId != null) && (this.layoutId.intValue() > 0)) {
			if (this.remoteViews == null) {
				this.remoteViews = new RemoteViews(getPackageName(), this.layoutId.intValue());
				this.remoteViews.setTextViewText(this.titleId.intValue(), str1);
				this.remoteViews.setImageViewResource(this.iconId.intValue(), PushResources.notificationIcon);
			}
			this.remoteViews.setTextViewText(this.percentId.intValue(), i + "");
			this.remoteViews.setProgressBar(this.progressId.intValue(), 100,
					i, false);
			this.notification.contentView = this.remoteViews;
		} else {
			Intent localIntent2 = new Intent();
			localPendingIntent = PendingIntent.getActivity(getApplicationContext(), paramInt, localIntent2, 134217728);
			this.notification.setLatestEventInfo(this, str1, str2, localPendingIntent);
		}
		this.notificationManager.notify(paramInt, this.notification);
	}

	final void showNotification(PushMessage paramPushMessage,
			boolean wakeLock) {
		boolean show = true;
		boolean bigPic = paramPushMessage.isBigPicture();
		Intent intent;
		if (!paramPushMessage.isAppMessage() || wakeLock) {
			intent = DeviceHeaders.buildIntent(getApplicationContext(), paramPushMessage, false);
			show = false;
		} else {
			intent = new Intent();
			intent.putExtra(strings[1], paramPushMessage);
			intent.setClass(getApplicationContext(), PushReceiver.class);
			intent.setAction(strings[7]);
			if (paramPushMessage.isBigPicture() == true)
				paramPushMessage.actionType = strings[9];
			else
				paramPushMessage.actionType = strings[8];
		}
		int i = NotificationHelper.getNotificationId(paramPushMessage, 0);
		Notification localNotification = NotificationHelper.buildNotification(getApplicationContext(), i,
				intent, paramPushMessage, bigPic, show);
		if (localNotification != null)
			notificationManager.notify(i, localNotification);
		else
			Logger.error();
	}

	static void showResultNotification(DownloadService service, int notificationId,
			PushMessage message, int result) {
		if (result != 0 && !message.isRichMessage()) {
			int flags = 4;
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
				flags = 2;
			}
			String title = message.title;
			Intent intent = new Intent();
			if (DownloadTask.canRetry(result)) {
				intent.setClass(service.getApplicationContext(), DownloadService.class);
				message.downloadStatus = -1;
				intent.putExtra(strings[1], message);
			}
			Notification resultNotification = new Notification();
			resultNotification.icon = android.R.drawable.stat_sys_download_done;
			resultNotification.when = System.currentTimeMillis();
			resultNotification.flags = flags;
			PendingIntent pendingIntent = PendingIntent.getService(service, notificationId, intent, 134217728);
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
					info = service.getPackageManager().getPackageArchiveInfo(filePath, 16384);
				} catch (Exception localException) {
					Logger.error();
				}
				String packageName;
				if (info != null) {
					packageName = info.packageName;
				} else {
					packageName = "";
				}
				DownloadRecorder.record(service, message,
						TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appMessage.packageName) ? appMessage.packageName : packageName, source);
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
		return pending.size() > 0;
	}

	@Override
	public void onCreate() {
		Logger.debug();
		super.onCreate();
		this.helper = new ServiceHelper(this, getApplicationContext());
		this.notificationManager = ((NotificationManager) getSystemService(strings[15]));
		if (bundle == null)
			bundle = new Bundle();
		try {
			HashMap<String, Integer> valuesMapByName;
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
		} catch (Exception localException1) {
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
		this.currentMessage = ((PushMessage) intent.getSerializableExtra(strings[1]));
		if (this.currentMessage == null) {
			Logger.warn();
		} else if (!Environment.getExternalStorageState().equals(strings[2])) {
			Logger.warn();
			this.helper.sendEmptyMessage(0);
		} else if (this.currentMessage.skipDownload == true) {
			Logger.debug();
		} else {
			if (this.currentMessage.reportOnDownload == true)
				ServiceInterface.reportStatus(this.currentMessage.messageId, 1012, this);
			if (!pending.contains(this.currentMessage))
				pending.offer(this.currentMessage);
			int i = NotificationHelper.getNotificationId(this.currentMessage, 1);
			PushMessage localPushMessage = this.currentMessage;
			boolean wakeLock = localPushMessage.isRichMessage();
			if (!wakeLock) {
				int result = 0;
				if (localPushMessage.isAppMessage() == true) {
					AppMessage localAppMessage = (AppMessage) localPushMessage;
					boolean bool = MessageFilter.matches(localAppMessage.filterData, localAppMessage.filterKey, this);
					if (bool == true) {
						result = 1;
					} else {
						updateNotification(localPushMessage, i, 0L, 0L);
						result = 0;
					}
				}
				if ((result != 0) || (localPushMessage.isFileDownload() == true))
					wakeLock = true;
			}
			Thread.currentThread().setPriority(1);
			DownloadCallback downloadCallback = new DownloadCallback(this, wakeLock, i);
			new DownloadTask(this, this.currentMessage, bundle, downloadCallback, 3 * 1000);
		}
	}
}
