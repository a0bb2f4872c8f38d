/*
 * Support screen built on PurchaseResultActivity's action bar, with the same setup order and
 * logo-as-back behaviour as the about-us screen. One row opens the dialer with the phone number
 * stored in the "support" preferences. The other opens online support when the "is_login" flag in
 * "user_identifier_variable" is true, and the login screen otherwise.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import app.purchase.ui.PurchaseResultActivity;

import helper.ActivityHelper;

public class SupportActivity extends PurchaseResultActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		setupActionBar();
		finishPreviousActivity();
		ActivityHelper.handleIntent(G.appContext, this, getIntent());
		logoText.setText(G.appContext.getString(R.string.support_info));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);
		// Logo tap: a 30 ms vibration, finish, then G.sessionExpired cleared.
		logoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(30);
				SupportActivity.this.finish();
				G.sessionExpired = false;
			}
		});
		findViewById(R.id.laySupportCall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing phone gives an empty "tel:" URI; ACTION_DIAL only fills in the dialer
				// and places no call by itself.
				String phone = G.appContext.getSharedPreferences("support", Context.MODE_PRIVATE).getString("phone", "");
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
			}
		});
		findViewById(R.id.laySupportOnline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not signed in: login with parent_activity "support", and VerificationActivity opens online support.
				if (G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
					startActivity(new Intent(SupportActivity.this, SupportOnlineActivity.class));
				} else {
					startActivity(new Intent(SupportActivity.this, LoginActivity.class).putExtra("parent_activity", "support"));
				}
			}
		});
	}
}
