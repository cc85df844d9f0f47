/*
 * onCreate publishes the activity as a static that other classes read, and creates the main-thread
 * GameHandler. It then hands the activity to the SDK helper and MainTools and starts PushService.
 * onDestroy releases MainTools before calling the superclass.
 */
package com.welvavex.lying.maingamesnsfun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvavex.wlytools.MainTools;

/**
 * The launcher activity. The native game draws in it; it keeps the logged-in account for the game.
 */
public class Wly_Uqee extends Activity {
	public static Wly_Uqee activity;
	public static String snsfunAcc;
	public static String accountInfo;
	public GameHandler gameHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first because HttpApi and GameHandler read this static.
		activity = this;
		gameHandler = new GameHandler();
		SdkHelper.getInstance().setActivity(this);
		MainTools.getInstance().init(this);
		startService(new Intent(this, PushService.class));
	}

	@Override
	protected void onDestroy() {
		MainTools.getInstance().release(this);
		super.onDestroy();
	}

	public static void setSnsfunAcc(String acc) {
		snsfunAcc = acc;
	}

	public static void setAccountInfo(String acc) {
		accountInfo = acc;
	}
}
