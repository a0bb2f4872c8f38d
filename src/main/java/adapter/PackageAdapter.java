/*
 * Renders each PackageItem as a vertical LinearLayout of five right-aligned ChrTextViews built in
 * code. A tap packs the item's fields into a map and passes it to the registered
 * OnPackageClickListener. convertView is never reused, so every getView call builds a fresh row.
 */
package adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrTextView;

import java.util.ArrayList;
import java.util.HashMap;

import model.PackageItem;

/**
 * Rows of the package dialog: duration, volumes, price and, when set, the extra text. A tap hands
 * the row's fields to the listener.
 */
public class PackageAdapter extends ArrayAdapter<PackageItem> {

	public interface OnPackageClickListener {
		void onPackageClick(View view, int position, HashMap<String, Object> params);
	}

	private OnPackageClickListener listener;

	public PackageAdapter(ArrayList<PackageItem> items) {
		super(G.appContext, 0, items);
	}

	public void setOnPackageClickListener(OnPackageClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PackageItem item = getItem(position);
		LinearLayout row = new LinearLayout(parent.getContext());
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(20, 15, 20, 15);
		// Child order is fixed as duration, day volume, night volume, formatted price and other;
		// the index 4 below depends on it.
		for (String text : new String[] {item.duration, item.dayVolume, item.nightVolume, G.formatNumber(item.price), item.other}) {
			TextView textView = new ChrTextView(parent.getContext());
			textView.setText(text);
			textView.setGravity(Gravity.RIGHT);
			row.addView(textView);
		}
		// The fifth child, the extra text, takes the item's visibility value, so it can be hidden
		// while the other four still show.
		row.getChildAt(4).setVisibility(item.visibility);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Object> params = new HashMap<>();
				// The map keys form the contract with the listener; price goes in as the raw
				// value, not as the formatted display string.
				params.put("price", item.price);
				params.put("other", item.other);
				params.put("duration", item.duration);
				params.put("ussd_code", item.ussdCode);
				params.put("package_id", item.packageId);
				params.put("day_volume", item.dayVolume);
				params.put("night_volume", item.nightVolume);
				// With no listener set, a tap is silently ignored.
				if (listener != null)
					listener.onPackageClick(v, position, params);
			}
		});
		return row;
	}
}
