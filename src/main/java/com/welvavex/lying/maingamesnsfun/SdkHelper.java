/*
 * Single shared bridge between the game and the Xiaomi game center SDK for login, payment and
 * exit. setActivity must be called first, because login, pay and exit all pass mActivity to the
 * SDK or to dialogs. doSdkLogin starts the SDK login and, on success, records the login type and
 * requests the user id over HTTP on a worker thread. onXiaomiLogin then takes the account JSON,
 * stores the account, and tells native code when the login was not a normal one. doSendServerInfo
 * caches role and zone data that doSdkPay later places into the purchase's extra bundle.
 */
package com.welvavex.lying.maingamesnsfun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.welvavex.jni.tool.WlyUqeeJniTool;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkHelper {
	private Wly_Uqee mActivity;

	public static final String TAG = "SdkHelper";
	private String mRoleId;
	private String mRoleName;
	private String mZoneName;
	private String mZoneId;
	private String mRoleLevel;

	private static SdkHelper instance;

	/**
	 * Created lazily on first call; later calls return the same object.
	 */
	public static SdkHelper getInstance() {
		if (instance == null) {
			instance = new SdkHelper();
		}
		return instance;
	}

	public void setActivity(Wly_Uqee activity) {
		mActivity = activity;
	}

	protected String openUid;
	public int LOGIN_SWITCH_ACCOUNT = 2;
	public static int LOGIN_NORMAL = 1;
	/**
	 * Static and 0 until a login succeeds; it is written in the login callback and read later in
	 * onXiaomiLogin.
	 */
	private static int xiaomi_loginType = 0;

	public void doSdkLogin(final int loginType) {
		System.out.println("xiaomi login begin");
		MiCommplatform.getInstance().miLogin(mActivity,
				new OnLoginProcessListener() {
					public void finishLoginProcess(int code,
							MiAccountInfo arg1) {
						System.out.println("xiaomi login code="+code);
						switch (code) {
						case 0:
							// Stored in a field so the worker thread below can read it.
							openUid = arg1.getUid();
							final String session = arg1.getSessionId();
							xiaomi_loginType = loginType;
							// The HTTP request runs off the SDK callback thread; the uid is passed
							// as both of the first two arguments.
							new Thread(new Runnable() {
								@Override
								public void run() {
									HttpApi.getUserId(openUid, openUid, session);
								}
							}).start();
							break;
						// Code -12 restarts login as an account switch; every code other than 0
						// and -12 is ignored.
						case -12:
							doSdkLogin(LOGIN_SWITCH_ACCOUNT); // 重新登录
							break;
						}
					}
				});
	}

	public void onXiaomiLogin(String accountInfo) {
		try {
			JSONObject buildData = new JSONObject(accountInfo);
			// getString throws JSONException when "username" is absent; the catch below only
			// prints it.
			String acc = buildData.getString("username");
			if ("".equals(acc)) {
				Toast toast = Toast.makeText(Wly_Uqee.activity,
						"登陆异常，请重启游戏尝试！", Toast.LENGTH_LONG);
				toast.show();
			} else {
				//设置登录成功的用户名
				Wly_Uqee.setSnsfunAcc(acc);

				// 设置当前登录账号
				Wly_Uqee.setAccountInfo(acc);

				Wly_Uqee.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread. Type 1 skips the native call, while 2 triggers
						// exchangeAcc, and so does 0 if no login has succeeded yet.
						if (xiaomi_loginType != LOGIN_NORMAL) {
							// 调用c++，告知切换账号
							WlyUqeeJniTool.exchangeAcc();
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void doSendServerInfo(String roleId, String roleName,
			String roleLevel, String zoneId, String zoneName) {
		// Cached only; these role fields stay null in doSdkPay until this has been called.
		mRoleId = roleId;
		mRoleName = roleName;
		mRoleLevel = roleLevel;
		mZoneId = zoneId;
		mZoneName = zoneName;
	}

	public void doSdkPay(int amount, final String dataStr) {
		try {
			JSONObject object = new JSONObject(dataStr);

			// Without a "value" object no purchase starts and a toast is shown instead; optString
			// gives "" for missing keys.
			if (object.has("value")) {
				JSONObject jsonObject = object.getJSONObject("value");
				String cp_trade_no = jsonObject.optString("cp_trade_no");
				String productname = jsonObject.optString("body");

				MiBuyInfo miBuyInfo = new MiBuyInfo();
				miBuyInfo.setCpOrderId(cp_trade_no);
				miBuyInfo.setCpUserInfo("wly");
				// amount is passed to the SDK unchanged.
				miBuyInfo.setAmount(amount);
				miBuyInfo.setPurchaseName(productname);

				Bundle mBundle = new Bundle();
				mBundle.putString("balance", "10");
				mBundle.putString("vip", "1");
				mBundle.putString("lv", mRoleLevel);
				mBundle.putString("partyName", "无帮派");
				mBundle.putString("roleName", mRoleName);
				mBundle.putString("roleId", mRoleId);
				mBundle.putString("serverName", mZoneName);
				miBuyInfo.setExtraInfo(mBundle);

				// The result code from the pay callback is ignored.
				MiCommplatform.getInstance().miUniPay(mActivity, miBuyInfo,
						new OnPayProcessListener() {
							@Override
							public void finishPayProcess(int code) {
							}
						});
			} else {
				Toast toast = Toast.makeText(mActivity, "连接服务器失败，请重试",
						Toast.LENGTH_LONG);
				toast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void doSdkExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("退出游戏");
		builder.setMessage("是否退出游戏？");
		builder.setCancelable(true);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// 结束掉Activity
				mActivity.finish();
				// 结束进程
				System.exit(0);
			}
		});
		// The neutral button does nothing itself; the dialog closes on the click.
		builder.setNeutralButton("取消",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();  
	}
	
}
