package app.purchase.ui;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opens the download link of a purchase dialog row. The value view is found by the same path as in
 * CallNumberClickListener; the dialog keeps the url as its tag.
 */
class DownloadLinkClickListener implements View.OnClickListener {

	final PurchaseResultActivity purchaseResultActivity;
	final Activity activity;

	DownloadLinkClickListener(PurchaseResultActivity purchaseResultActivity, Activity activity) {
		this.purchaseResultActivity = purchaseResultActivity;
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		TextView linkView = (TextView) ((LinearLayout) ((HorizontalScrollView) ((LinearLayout) view.getParent())
				.getChildAt(1)).getChildAt(0)).getChildAt(0);
		PurchaseResultActivity.openUrl("activity", linkView.getTag().toString());
	}
}
