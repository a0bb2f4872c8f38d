/*
 * Builds a horizontal search bar in code: a search icon followed by a single-line EditText that
 * takes the remaining width. The keyboard action is set to search, and the app font is applied
 * when it is loaded. Events from the icon, the text changes and the keyboard all go to one
 * OnSearchClickListener, each call guarded against it being unset and each passing the current
 * query text.
 */
package com.brineno.app.charge.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

/**
 * A search field with a search button. The button reports onSearchClick, each edit onQueryChange,
 * and the keyboard's search key onSearchAction (open while the view is shown).
 */
public class ChrSearchView extends LinearLayout {

	public interface OnSearchClickListener {
		void onSearchClick(String query);

		void onQueryChange(String query);

		void onSearchAction(boolean isOpen, String query);
	}

	private EditText              searchText;
	private ImageView             searchButton;
	private OnSearchClickListener listener;

	public ChrSearchView(Context context) {
		this(context, null);
	}

	public ChrSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		searchButton = new ImageView(context);
		searchButton.setImageResource(android.R.drawable.ic_menu_search);
		// The icon is added first, so in the horizontal layout it sits before the text field.
		addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		searchText = new EditText(context);
		searchText.setSingleLine(true);
		searchText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		searchText.setHint(context.getString(R.string.cat_search_hint));
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		if (G.mitraFont != null) {
			searchText.setTypeface(G.mitraFont);
		}
		// Width 0 with weight 1 makes the text field fill whatever space the icon leaves.
		addView(searchText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSearchClick(getQuery());
				}
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on every edit, with the text as it stands after the change.
				if (listener != null) {
					listener.onQueryChange(s.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false for other actions, or when no listener is set, lets the default
				// editor handling run.
				if (actionId != EditorInfo.IME_ACTION_SEARCH || listener == null) {
					return false;
				}
				// isShown() is true only when this view and all its ancestors are visible and
				// attached to a window.
				listener.onSearchAction(isShown(), getQuery());
				return true;
			}
		});
	}

	public void setOnChrSearchClickListener(OnSearchClickListener listener) {
		this.listener = listener;
	}

	private String getQuery() {
		return searchText.getText().toString();
	}
}
