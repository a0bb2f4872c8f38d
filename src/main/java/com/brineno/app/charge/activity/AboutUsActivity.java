/*
 * Shows the about-us text on a screen that reuses PurchaseResultActivity's action bar. onCreate
 * sets the layout, sets up the bar, finishes the previous activity and handles the launch intent.
 * It then titles the bar, swaps the drawer icon for a back icon and fills the text from
 * G.aboutUsText.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.res.R;

import app.purchase.ui.PurchaseResultActivity;

import helper.ActivityHelper;

public class AboutUsActivity extends PurchaseResultActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		setupActionBar();
		finishPreviousActivity();
		ActivityHelper.handleIntent(G.appContext, this, getIntent());
		logoText.setText(G.appContext.getString(R.string.about_us));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);
		// Tapping the logo area acts as back: a 30 ms vibration, finish, then G.sessionExpired
		// cleared.
		logoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(30);
				AboutUsActivity.this.finish();
				G.sessionExpired = false;
			}
		});
		((ChrTextView) findViewById(R.id.txtAboutUs)).setText(G.aboutUsText);
	}
}
