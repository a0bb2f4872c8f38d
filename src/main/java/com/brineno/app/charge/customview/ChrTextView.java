/*
 * A TextView that uses the shared G.mitraFont typeface once it is loaded and the default font
 * otherwise; the one-argument constructor passes null attributes to the other.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brineno.app.charge.G;

/**
 * A TextView in the app's font (G.mitraFont).
 */
public class ChrTextView extends AppCompatTextView {

	public ChrTextView(Context context) {
		this(context, null);
	}

	public ChrTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (G.mitraFont != null) {
			setTypeface(G.mitraFont);
		}
	}
}
