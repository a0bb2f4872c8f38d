/*
 * A plain ScrollView subclass with the two constructors needed to create it in code and from XML
 * layouts; it adds no behaviour of its own.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The app's ScrollView (the messenger's message list).
 */
public class ChrScrollView extends ScrollView {

	public ChrScrollView(Context context) {
		super(context);
	}

	public ChrScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
