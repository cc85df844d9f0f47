package com.welvavex.lying.maingamesnsfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.welvavex.lying.maingame.cbsg.mi.R;
import com.welvavex.wlytools.MainTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import RenneVio.RenneVio_2;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	static Wly_Uqee launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.welvavex.lying.maingame.cbsg.mi");
		return Robolectric.buildActivity(Wly_Uqee.class, launcher).setup().get();
	}

	@Test
	public void startKeepsActivityAndStartsPushServiceAndBattery() {
		Wly_Uqee game = launch();
		assertSame(game, Wly_Uqee.activity);
		assertSame(game, MainTools.wly_activity);
		Intent service = shadowOf(game).getNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());

		game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("74", MainTools.getbatteryState());
	}

	@Test
	public void channelSettings() {
		Wly_Uqee game = launch();
		assertEquals("com/welvavex/lying/maingamesnsfun/", RenneVio_2.getSnsfunConfig("apk_name"));
		assertEquals("", RenneVio_2.getSnsfunConfig("chanel_name"));
		assertEquals("true", RenneVio_2.getSnsfunConfig("show_tips"));
		assertEquals(game.getString(R.string.snsfun_cbsg_key), RenneVio_2.getSnsfunConfig("snsfun_cbsg_key"));
		assertEquals("", RenneVio_2.getSnsfunConfig("other"));
	}

	@Test
	public void reminderAtSlotOpensGame() throws Exception {
		// A zone in which it is now 09:30, a slot of "精英刷新".
		if (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
			Thread.sleep(3000);
		}
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int minutes = 9 * 60 + 30 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
		minutes = ((minutes % 1440) + 1440 + 720) % 1440 - 720;
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(new SimpleTimeZone(minutes * 60000, "slot"));
		ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
		NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		for (int i = 0; i < 100 && posted.isEmpty(); i++) {
			Thread.sleep(50);
			posted = shadowOf(manager).getAllNotifications();
		}
		service.destroy();
		TimeZone.setDefault(zone);

		assertEquals(1, posted.size());
		Notification notice = posted.get(0);
		assertEquals("精英刷新", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("免费军令准备就绪、副本军团已经刷新，点击即可征战天下！", notice.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, notice.getSmallIcon().getResId());

		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(PushShowUqeeActivity.class.getName(), tap.getComponent().getClassName());
		PushShowUqeeActivity shown = Robolectric.buildActivity(PushShowUqeeActivity.class, tap).setup().get();
		assertTrue(shown.isFinishing());
		assertEquals(Wly_Uqee.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wifiAndSignalTiers() {
		Wly_Uqee game = launch();
		WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setConnectionInfo(info);
		int[] rssi = { -45, -60, -80 };
		for (int i = 0; i < rssi.length; i++) {
			shadowOf(info).setRssi(rssi[i]);
			assertEquals(String.valueOf(i), MainTools.getWifiState());
		}

		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		int[] dbm = { -61, -77, -93, -111 };
		for (int i = 0; i < dbm.length; i++) {
			SignalStrength strength = new SignalStrength(new CellSignalStrengthCdma(),
					new CellSignalStrengthGsm(dbm[i], 99, Integer.MAX_VALUE), new CellSignalStrengthWcdma(),
					new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr());
			shadowOf(phone).setSignalStrength(strength);
			assertEquals(String.valueOf(3 + i), MainTools.State4g);
		}
		// No Wi-Fi RSSI (-200, which WifiInfo.setRssi would clamp): the last signal tier.
		ReflectionHelpers.setField(info, "mRssi", -200);
		assertEquals("6", MainTools.getWifiState());
	}
}
