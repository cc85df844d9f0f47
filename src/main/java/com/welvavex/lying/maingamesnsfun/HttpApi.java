/*
 * Builds GET requests by appending a path and URL-encoded query to the configured base address,
 * then reads the whole body as UTF-8. The request runs on the caller's thread, so callers must be
 * off the main thread, where Android forbids network calls. getUserId passes the answer to the SDK
 * helper's login callback on the UI thread, while getPayOrder returns it to its caller.
 */
package com.welvavex.lying.maingamesnsfun;

import com.welvavex.lying.maingame.cbsg.mi.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the game server, whose address is the string resource game_server_url. A failed
 * request gives an answer that the callers show as a failure.
 */
public class HttpApi {

	public static void getUserId(String uid, String openUid, String session) {
		// A failed login reaches the callback as JSON with an empty username.
		final String answer = request("login?uid=" + encode(uid) + "&openUid=" + encode(openUid)
				+ "&session=" + encode(session), "{\"username\":\"\"}");
		Wly_Uqee.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SdkHelper.getInstance().onXiaomiLogin(answer);
			}
		});
	}

	public static String getPayOrder(String username, String serverId, String loginname, int payMoneyNum) {
		return request("order?username=" + encode(username) + "&serverId=" + encode(serverId)
				+ "&loginname=" + encode(loginname) + "&payMoneyNum=" + payMoneyNum, "{}");
	}

	private static String request(String path, String failure) {
		HttpURLConnection connection = null;
		try {
			// Needs Wly_Uqee.activity to be set, which happens in that activity's onCreate.
			URL url = new URL(Wly_Uqee.activity.getString(R.string.game_server_url) + path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any status other than 200, including other 2xx codes, returns the caller's failure
			// text.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return failure;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// IOException, including a timeout after 15 seconds, gives the failure text; runtime
			// exceptions are not caught here.
			return failure;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String encode(String value) {
		try {
			// A null value becomes an empty parameter; for example, a null session gives
			// "session=" with nothing after it.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
