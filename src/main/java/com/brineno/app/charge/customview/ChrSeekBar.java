/*
 * A SeekBar that exposes its thumb drawable through a public getter; it has only the attribute-set
 * constructor, so it is built from layouts.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar whose thumb the amount tooltip follows.
 */
public class ChrSeekBar extends AppCompatSeekBar {

	public ChrSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Drawable getSeekBarThumb() {
		return getThumb();
	}
}
