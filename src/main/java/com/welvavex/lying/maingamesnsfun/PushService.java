/*
 * Runs as an unbound background service that posts game event reminders at fixed local clock
 * times. onCreate starts a worker thread that reads the calendar about once a minute and compares
 * hour, minute and weekday against a schedule. On a match it calls postNotice, which looks up the
 * body text for the title in noticeContents and shows a notification that opens
 * PushShowUqeeActivity. onDestroy sets the volatile stop flag. The loop only checks that flag
 * between sleeps, so it can run for up to one more minute after destruction.
 */
package com.welvavex.lying.maingamesnsfun;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welvavex.lying.maingame.cbsg.mi.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PushService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can start this service but cannot bind to it.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		
		Log.i("push_service", "tester push_service onCreate");
		// Cleared before the thread starts so that a newly created service loops even if an
		// earlier instance had set the flag.
		isStopThread = false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				while (!isStopThread) {
					try {
						//时间轴内容
						Calendar c = Calendar.getInstance();
						// 判断星期时间 sunday = 1,saturday = 7
						int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
						int hour = c.get(Calendar.HOUR_OF_DAY);
						int minute = c.get(Calendar.MINUTE);
						
						// The 60-second sleep makes each scheduled minute match roughly once;
						// minute values are exact, so 9:30 fires but 9:31 does not.
						if((hour == 9 && minute == 30) ||
							(hour == 12 && minute == 30) ||
							(hour == 19 && minute == 00)) {
							postNotice("精英刷新");
						} else if ((hour == 10 && minute == 00) ||
									(hour == 15 && minute == 00)) {
							postNotice("擂台赛");
						} else if ((hour == 15 && minute == 55) ||
									(hour == 21 && minute == 25)) {
							postNotice("抗击海盗");
						} else if ((hour == 21 && minute == 0)) {
							postNotice("精英刷新");
							postNotice("擂台赛");
						}
						
						// day
						if ((dayOfWeek == 7) && 
							(hour == 19 && minute == 30)) {
							postNotice("国战");
						} else if ((dayOfWeek == 1) && 
							(hour == 20 && minute == 0)) {
							postNotice("国王争夺战");
						}
						
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("push_service", "push_service start");
		
		
	}
	
	public void onDestroy() {
		super.onDestroy();
		Log.i("push_service", "push_service destroy");
		
		// 停止线程
		isStopThread = true;
	}
	
	private void postNotice(String title) {
		NotificationManager mNotificationManager; // 获得系统服务
		mNotificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = null;
		int icon = R.drawable.icon; // icon from resources
		// Null if title is not a key in noticeContents, leaving the notification without body
		// text.
		CharSequence contentText = noticeContents.get(title);
		
		Intent notificationIntent = new Intent(getApplicationContext(), PushShowUqeeActivity.class);
		// Request code 0 and flags 0 mean every notification reuses an equivalent PendingIntent
		// for the same activity.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);			
						
		
		notice = new Notification.Builder(getApplicationContext())
		.setContentTitle(title)
		.setContentText(contentText)
		.setSmallIcon(icon)
		.setContentIntent(contentIntent)
		.build();				
				
		// 通知显示
		if(notice != null) {
			// The post-increment gives each notification a new id (0, 1, 2…), so later ones are
			// added instead of replacing earlier ones.
			mNotificationManager.notify(noticeIndex++, notice);
		}
	}



	private int noticeIndex = 0;
	/**
	 * Initialised as an anonymous HashMap subclass whose instance block fills the title-to-body
	 * table used by postNotice.
	 */
	private Map<String, String> noticeContents = new HashMap<String, String>() {
		{
			put("抗击海盗", "一大波海盗正在靠近，点击前往抵抗！");
			put("擂台赛", "谁是三国无双猛将，今日擂台见真章！点击前往！");
			put("精英刷新", "免费军令准备就绪、副本军团已经刷新，点击即可征战天下！");
			put("国王争夺战", "新一轮王位之争即将拉开序幕，点击前往！");
			put("国战", "东汉末年分三国，烽火连天战不休！点击进入，今晚为荣誉而战！");
			put("测试", "测试一下弹出！嘿嘿嘿！");
		}
	};
	
	/**
	 * Volatile so the worker thread sees the write made by onDestroy on the main thread.
	 */
	private volatile boolean isStopThread;
}
