/*
 * Keeps one shared instance that, after init is given an activity, listens for battery broadcasts
 * and cellular signal changes and stores them as string codes in static fields. The static getters
 * read those codes. getWifiState reads the Wi-Fi RSSI on each call and depends on init having
 * stored the activity first. Calling release with that same activity stops both listeners.
 */
package com.welvavex.wlytools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class MainTools {
	public static MainTools wly_tool = null;
	public static Activity wly_activity;
	/**
	 * Holds "100" until the first battery broadcast arrives.
	 */
	public static String battState = "100";
	public static String wifiState = "0";
	public static String State4g = "3";
	private BatteryReceiver batreceiver;
	private PhoneStateListener mPhoneStateListener;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static MainTools getInstance() {
		if (wly_tool == null) {
			wly_tool = new MainTools();
		}
		return wly_tool;
	}

	public void init(Activity m_Activity) {
		
		System.out.println("wlylog mainytool init begin");
		wly_activity = m_Activity;
		
		/**开启电池状态监听*/
		IntentFilter batfilter = new IntentFilter();
		batfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batreceiver = new BatteryReceiver();
        wly_activity.registerReceiver(batreceiver, batfilter);
        
        /**获取手机信号强度*/
        TelephonyManager telephonyManager = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
        	@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				// The GSM strength ranges 0–31, with 99 for unknown. For example, 20 passes the
				// check for over 16 and gives "4", while 99 falls into the first branch and gives
				// "3".
				int intLevel = signalStrength.getGsmSignalStrength();
				System.out.println("getGsmSignalStrength="+intLevel);
				if (intLevel > 24) {
					State4g = "3";	
				}
				else if (intLevel > 16) {
					State4g = "4";
				}
				else if (intLevel > 8) {
					State4g = "5";
				}
				else {
					State4g = "6";
				}
					
			}
        };		
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		System.out.println("wlylog mainytool init end");		
	}

	/**停止监听，在init的activity销毁时调用*/
	public void release(Activity m_Activity) {
		// Only the activity that init stored can unregister the listeners. Any other activity
		// leaves them running.
		if (m_Activity == wly_activity) {
			wly_activity.unregisterReceiver(batreceiver);
			((TelephonyManager) wly_activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	public static String getbatteryState() {
		return battState;	
	}
	
	public static String getWifiState() {
		WifiManager wifiManager = (WifiManager) wly_activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int wifi_state = wifiInfo.getRssi();
		System.out.println("wifi_state="+wifi_state);
		
		// Maps the RSSI in dBm to a code, so -60 fails the first test, passes the second, and
		// gives "1".
		if(wifi_state > -50) {
			wifiState = "0";	
		}
		else if(wifi_state > -70) {
			wifiState ="1";
		}
		else 
		{
			wifiState ="2";
		}
		
		// No Wi-Fi RSSI: fall back to the mobile signal level
		if (wifi_state == -200) {
			wifiState = State4g;
		}

		return wifiState;	
	}
	
	
	class BatteryReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if(Intent.ACTION_BATTERY_CHANGED.equals(intent
                    .getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        		// For example, a level of 45 on a scale of 50 gives 4500 / 50 = 90.
        		int percentage = (level * 100) / (scale);
				battState = String.valueOf(percentage);
            }
        }
    }
}
