package com.brineno.app.charge.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar: the verification countdown in seconds (max 60).
 */
public class ChrProgress extends ProgressBar {

	public ChrProgress(Context context) {
		this(context, null);
	}

	public ChrProgress(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(60);
	}
}
