// Stand-in for the channel's SDK entry point (sign-in and billing), which is not part of this project.
// Sign-in answers what a caller lined up with lineUpLogin, else a failure code; billing keeps the
// last MiBuyInfo it was handed and answers unpaid unless a test sets payAnswer.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.LinkedList;

public class MiCommplatform {
	public static final int LOGIN_FAILED = -102;
	public static final int PAY_UNPAID = -18004;

	private static MiCommplatform instance;
	private final LinkedList<Object[]> logins = new LinkedList<Object[]>();
	public int payAnswer = PAY_UNPAID;
	public MiBuyInfo lastBuyInfo;

	public static MiCommplatform getInstance() {
		if (instance == null) {
			instance = new MiCommplatform();
		}
		return instance;
	}

	public void lineUpLogin(int code, MiAccountInfo account) {
		logins.add(new Object[] { code, account });
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		Object[] answer = logins.poll();
		if (answer == null) {
			listener.finishLoginProcess(LOGIN_FAILED, null);
		} else {
			listener.finishLoginProcess((Integer) answer[0], (MiAccountInfo) answer[1]);
		}
	}

	public void miUniPay(Activity activity, MiBuyInfo info, OnPayProcessListener listener) {
		lastBuyInfo = info;
		listener.finishPayProcess(payAnswer);
	}
}
