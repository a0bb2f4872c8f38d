package com.brineno.app.charge.customview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.brineno.app.charge.G;

import java.util.ArrayList;

/**
 * A spinner-like view: shows the selected title, a tap lists the titles and reports the chosen one.
 * Values default to the titles when setChrValue is not called.
 */
public class ChrSpinner extends ChrTextView implements View.OnClickListener {

	public interface OnChrItemClickListener {
		void onChrItemClick(String title, String value, int position, int id);
	}

	private ArrayList<String> titles = new ArrayList<>();
	private ArrayList<String> values;
	private int selected = 0;
	private OnChrItemClickListener listener;

	public ChrSpinner(Context context) {
		this(context, null);
	}

	public ChrSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundResource(android.R.drawable.btn_dropdown);
		setOnClickListener(this);
	}

	public void setChrData(ArrayList<String> titles) {
		this.titles = titles;
		selected = 0;
	}

	public void setChrValue(ArrayList<String> values) {
		this.values = values;
	}

	// An index outside the titles (e.g. -1 from indexOf) selects the first item.
	public void setSelection(int position) {
		selected = position >= 0 && position < titles.size() ? position : 0;
	}

	public void refresh() {
		setText(titles.isEmpty() ? "" : titles.get(selected));
	}

	public String getSelectedItemValue() {
		if (titles.isEmpty())
			return "";
		return valueAt(selected);
	}

	public void setOnChrItemClickListener(OnChrItemClickListener listener) {
		this.listener = listener;
	}

	private String valueAt(int position) {
		return values != null && position < values.size() ? values.get(position) : titles.get(position);
	}

	@Override
	public void onClick(View v) {
		if (titles.isEmpty())
			return;
		// Views inflated with the application's inflater have no activity to show a dialog on.
		Context context = getContext() instanceof Activity ? getContext() : G.currentActivity;
		new AlertDialog.Builder(context)
				.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = which;
						refresh();
						if (listener != null)
							listener.onChrItemClick(titles.get(which), valueAt(which), which, getId());
					}
				})
				.show();
	}
}
