package com.welvavex.lying.maingamesnsfun;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the game's requests on the UI thread: arg1 = 4 opens the recharge dialog, arg1 = 5 (the
 * dialog's confirm) gets an order from the game server and pays it.
 */
public class GameHandler extends Handler {
	public static MlyDialog dialog1;

	public GameHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		final Bundle data = (Bundle) msg.obj;
		switch (msg.arg1) {
		case 4:
			dialog1 = new MlyDialog(Wly_Uqee.activity, data.getString("username"),
					data.getString("serverId"), data.getString("loginname"));
			dialog1.show();
			break;
		case 5:
			final int payMoneyNum = data.getInt("payMoneyNum");
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String order = HttpApi.getPayOrder(data.getString("username"),
							data.getString("serverId"), data.getString("loginname"), payMoneyNum);
					Wly_Uqee.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SdkHelper.getInstance().doSdkPay(payMoneyNum, order);
						}
					});
				}
			}).start();
			break;
		}
	}
}
