package com.welvavex.lying.maingamesnsfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvavex.gameserver.GameServer;
import com.welvavex.jni.tool.WlyUqeeJniTool;
import com.welvavex.lying.maingame.cbsg.mi.R;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginPayTest {
	private Wly_Uqee game;
	private final MiCommplatform channel = MiCommplatform.getInstance();

	@Before
	public void setUp() throws Exception {
		game = AppTest.launch();
		GameServer.start(Uri.parse(game.getString(R.string.game_server_url)).getPort());
		WlyUqeeJniTool.exchangeAccCalls = 0;
		Wly_Uqee.snsfunAcc = null;
		Wly_Uqee.accountInfo = null;
		channel.lastBuyInfo = null;
	}

	@After
	public void tearDown() {
		GameServer.stop();
	}

	// Runs the UI thread until the condition holds, while the app's own threads work.
	private static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Callable<Boolean> accountIs(final String account) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return account.equals(Wly_Uqee.accountInfo);
			}
		};
	}

	private static Callable<Boolean> toastShown() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.shownToastCount() > 0;
			}
		};
	}

	private Callable<Boolean> paid() {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return channel.lastBuyInfo != null;
			}
		};
	}

	@Test
	public void loginKeepsServerAccount() throws Exception {
		channel.lineUpLogin(0, new MiAccountInfo("1001", "session-1"));
		SdkHelper.getInstance().doSdkLogin(SdkHelper.LOGIN_NORMAL);
		idleUntil(accountIs("mi_1001"));
		assertEquals("mi_1001", Wly_Uqee.snsfunAcc);
		assertEquals("mi_1001", Wly_Uqee.accountInfo);
		assertEquals(0, WlyUqeeJniTool.exchangeAccCalls);
	}

	@Test
	public void accountSwitchTellsNativeGame() throws Exception {
		channel.lineUpLogin(-12, null);
		channel.lineUpLogin(0, new MiAccountInfo("1002", "session-2"));
		SdkHelper.getInstance().doSdkLogin(SdkHelper.LOGIN_NORMAL);
		idleUntil(accountIs("mi_1002"));
		assertEquals("mi_1002", Wly_Uqee.accountInfo);
		assertEquals(1, WlyUqeeJniTool.exchangeAccCalls);
	}

	@Test
	public void loginErrors() throws Exception {
		// A failed sign-in does nothing.
		SdkHelper.getInstance().doSdkLogin(SdkHelper.LOGIN_NORMAL);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(Wly_Uqee.accountInfo);

		// The server gives an empty username.
		channel.lineUpLogin(0, new MiAccountInfo("", "session-3"));
		SdkHelper.getInstance().doSdkLogin(SdkHelper.LOGIN_NORMAL);
		idleUntil(toastShown());
		assertEquals("登陆异常，请重启游戏尝试！", ShadowToast.getTextOfLatestToast());

		// The server cannot be reached.
		ShadowToast.reset();
		GameServer.stop();
		channel.lineUpLogin(0, new MiAccountInfo("1003", "session-4"));
		SdkHelper.getInstance().doSdkLogin(SdkHelper.LOGIN_NORMAL);
		idleUntil(toastShown());
		assertEquals("登陆异常，请重启游戏尝试！", ShadowToast.getTextOfLatestToast());
		assertNull(Wly_Uqee.accountInfo);
	}

	@Test
	public void payHandsOrderAndRoleToBilling() throws Exception {
		SdkHelper.getInstance().doSendServerInfo("r9", "关羽", "30", "z1", "一区");
		SdkHelper.getInstance().doSdkPay(50, "{\"value\":{\"cp_trade_no\":\"T42\",\"body\":\"500金币\"}}");
		MiBuyInfo info = channel.lastBuyInfo;
		assertEquals("T42", info.getCpOrderId());
		assertEquals(50, info.getAmount());
		assertEquals("500金币", info.getPurchaseName());
		Bundle extras = info.getExtraInfo();
		assertEquals("30", extras.getString("lv"));
		assertEquals("关羽", extras.getString("roleName"));
		assertEquals("r9", extras.getString("roleId"));
		assertEquals("一区", extras.getString("serverName"));

		channel.lastBuyInfo = null;
		SdkHelper.getInstance().doSdkPay(50, "{}");
		assertNull(channel.lastBuyInfo);
		assertEquals("连接服务器失败，请重试", ShadowToast.getTextOfLatestToast());
	}

	private MlyDialog openRecharge() {
		Bundle data = new Bundle();
		data.putString("username", "mi_1001");
		data.putString("serverId", "s7");
		data.putString("loginname", "1001");
		Message msg = new Message();
		msg.arg1 = 4;
		msg.obj = data;
		game.gameHandler.sendMessage(msg);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameHandler.dialog1.isShowing());
		return GameHandler.dialog1;
	}

	@Test
	public void rechargeDialogPaysServerOrder() throws Exception {
		MlyDialog dialog = openRecharge();
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		Spinner amounts = (Spinner) content.getChildAt(1);
		assertEquals(13, amounts.getAdapter().getCount());
		amounts.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("你能够兑换的金币的数量为：500", ((TextView) content.getChildAt(2)).getText().toString());

		ViewGroup buttons = (ViewGroup) content.getChildAt(3);
		buttons.getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		idleUntil(paid());
		assertEquals(50, channel.lastBuyInfo.getAmount());
		assertTrue(channel.lastBuyInfo.getCpOrderId().startsWith("s7-"));
		assertEquals("500金币", channel.lastBuyInfo.getPurchaseName());

		MlyDialog again = openRecharge();
		Button cancel = (Button) ((ViewGroup) ((ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(3)).getChildAt(1);
		assertEquals("取消充值", cancel.getText().toString());
		cancel.performClick();
		assertFalse(again.isShowing());
	}

	@Test
	public void exitAsksAndCancelKeepsGame() {
		SdkHelper.getInstance().doSdkExit();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
		assertEquals("是否退出游戏？", shadowOf(dialog).getMessage().toString());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());
	}
}
