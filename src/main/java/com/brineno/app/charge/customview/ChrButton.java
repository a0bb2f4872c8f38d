/*
 * A Button that uses the shared G.mitraFont typeface once it is loaded; the one-argument
 * constructor passes null attributes to the other, so both paths set the font.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.brineno.app.charge.G;

/**
 * A Button in the app's font (G.mitraFont).
 */
public class ChrButton extends AppCompatButton {

	public ChrButton(Context context) {
		this(context, null);
	}

	public ChrButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (G.mitraFont != null) {
			setTypeface(G.mitraFont);
		}
	}
}
