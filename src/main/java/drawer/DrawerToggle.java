package drawer;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.purchase.ui.PurchaseResultActivity;

/**
 * Keeps the action bar's drawer icon in step with the drawer: its image, and a description that says
 * what a tap on it does now (open or close).
 */
public class DrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity activity;
	private final int openDescription, closeDescription;

	public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImage, int openDescription, int closeDescription) {
		this.activity = activity;
		this.openDescription = openDescription;
		this.closeDescription = closeDescription;
		if (PurchaseResultActivity.drawerIcon != null) {
			PurchaseResultActivity.drawerIcon.setImageResource(drawerImage);
		}
		setDescription(openDescription);
	}

	private void setDescription(int description) {
		if (PurchaseResultActivity.drawerIcon != null) {
			PurchaseResultActivity.drawerIcon.setContentDescription(activity.getString(description));
		}
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		setDescription(closeDescription);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		setDescription(openDescription);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}
}
