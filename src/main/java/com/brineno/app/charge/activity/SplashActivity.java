package com.brineno.app.charge.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brineno.app.charge.G;

/** The launcher: the first-run settings until the user info is saved, the dashboard after it. */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (G.isUserInfoSaved()) {
			startActivity(new Intent(this, DashboardActivity.class).putExtra("previous_activity", "splash"));
		}
		else {
			startActivity(new Intent(this, UserInfoActivity.class));
		}
		finish();
	}
}
