package com.welvavex.lying.maingamesnsfun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a reminder's tap: brings the game up and finishes.
 */
public class PushShowUqeeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, Wly_Uqee.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
}
