package helper;

import static app.purchase.ui.PurchaseResultActivity.dpToPx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.ChrTextView;
import com.brineno.app.res.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's dialogs, built in code: a header with the title, the HTML message, the purchase rows,
 * the added views and a footer. show() builds and shows the dialog.
 * A purchase row is a LinearLayout: child 0 the label (the click target), child 1 a
 * HorizontalScrollView holding a LinearLayout with the value view.
 */
public class DialogBuilder {
	private final Activity activity;
	private final Context context;
	private String dialogType = "simpleDialog";
	private String title = "", messageTitle = "", message = "";
	private Integer headerColor;
	private int titleColor;
	private boolean cancelable = true, scrollable;
	private final ArrayList<View> views = new ArrayList<>();
	private LinearLayout footerLayout;
	private int width;
	private int[] padding = {10, 10, 10, 10};
	private ArrayList<String> items;
	private JSONObject details;
	private String typeLabel = "", link = "", codeLabel = "";
	private final HashMap<String, LinearLayout> rows = new HashMap<>();
	private Dialog dialog;

	public DialogBuilder(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	public DialogBuilder setDialogType(String dialogType) {
		this.dialogType = dialogType;
		return this;
	}

	public DialogBuilder setTitle(String title) {
		this.title = title == null ? "" : title;
		return this;
	}

	public DialogBuilder setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	// The first argument is shown as a bold line above the message when it is not empty.
	public DialogBuilder setMessage(String messageTitle, String message) {
		this.messageTitle = messageTitle == null ? "" : messageTitle;
		this.message = message == null ? "" : message;
		return this;
	}

	public DialogBuilder setErrorContent(String message, String title) {
		setTitle(title);
		return setMessage("", message);
	}

	// A colour value, e.g. Color.RED.
	public DialogBuilder setHeaderColor(int color) {
		this.headerColor = color;
		return this;
	}

	// A colour resource id.
	public DialogBuilder setTitleColor(int colorRes) {
		this.titleColor = colorRes;
		return this;
	}

	public DialogBuilder addView(View view) {
		views.add(view);
		return this;
	}

	public DialogBuilder setFooterLayout(LinearLayout footerLayout) {
		this.footerLayout = footerLayout;
		return this;
	}

	// Dialog width in dp.
	public DialogBuilder setWidth(int width) {
		this.width = width;
		return this;
	}

	// Padding of the dialog's body in dp.
	public DialogBuilder setPadding(int left, int top, int right, int bottom) {
		this.padding = new int[]{left, top, right, bottom};
		return this;
	}

	public DialogBuilder setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
		return this;
	}

	// Labels of the purchase rows, in order; each row's value is details' entry for the label.
	public DialogBuilder setItems(ArrayList<String> items) {
		this.items = items;
		return this;
	}

	public DialogBuilder setDetails(JSONObject details) {
		this.details = details;
		return this;
	}

	// The row whose value is a drawable id (the bill type picture).
	public DialogBuilder setTypeLabel(String typeLabel) {
		this.typeLabel = typeLabel;
		return this;
	}

	// The row whose value is "text,url": the text is shown, the url is the value view's tag.
	public DialogBuilder setLink(String link) {
		this.link = link;
		return this;
	}

	// The row of the code (pin), shown left to right.
	public DialogBuilder setCodeLabel(String codeLabel) {
		this.codeLabel = codeLabel;
		return this;
	}

	// Puts an icon beside the label of a row already shown.
	public DialogBuilder addRow(int drawableRes, String label) {
		LinearLayout row = rows.get(label);
		if (row != null)
			((TextView) row.getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
		return this;
	}

	// The label view (child 0) of the row with this label, or null.
	public View findRowView(String label) {
		LinearLayout row = rows.get(label);
		return row == null ? null : row.getChildAt(0);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public Dialog show() {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(color(R.color.white));
		if (!title.equals("")) {
			TextView titleView = text(title, 20);
			titleView.setGravity(Gravity.CENTER);
			titleView.setPadding(dpToPx(10), dpToPx(12), dpToPx(10), dpToPx(12));
			titleView.setBackgroundColor(headerColor != null ? headerColor : color(R.color.white));
			titleView.setTextColor(titleColor != 0 ? color(titleColor) : headerColor != null ? Color.WHITE : color(R.color.ActionColor));
			root.addView(titleView);
		}
		LinearLayout body = new LinearLayout(activity);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(dpToPx(padding[0]), dpToPx(padding[1]), dpToPx(padding[2]), dpToPx(padding[3]));
		if (!messageTitle.equals("")) {
			TextView messageTitleView = text(messageTitle, 16);
			messageTitleView.setTypeface(messageTitleView.getTypeface(), android.graphics.Typeface.BOLD);
			body.addView(messageTitleView);
		}
		if (!message.equals("")) {
			TextView messageView = text(Html.fromHtml(message.replace("\n", "<br>")), 17);
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			if (scrollable) {
				ScrollView scrollView = new ScrollView(activity);
				scrollView.addView(messageView);
				body.addView(scrollView);
			} else {
				body.addView(messageView);
			}
		}
		if (dialogType.equals("purchaseDialog") && items != null && details != null) {
			for (String label : items)
				addRowView(body, label);
		}
		for (View view : views)
			body.addView(view);
		root.addView(body);
		if (footerLayout != null)
			root.addView(footerLayout);

		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.setCancelable(cancelable);
		dialog.show();
		dialog.getWindow().setLayout(width > 0 ? dpToPx(width) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	private void addRowView(LinearLayout body, String label) {
		Object value = details.opt(label);
		if (value == null || rows.containsKey(label))
			return;
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(0, dpToPx(4), 0, dpToPx(4));
		row.addView(text(label + ":", 16));
		HorizontalScrollView scrollView = new HorizontalScrollView(activity);
		LinearLayout valueLayout = new LinearLayout(activity);
		valueLayout.setPadding(dpToPx(8), 0, dpToPx(8), 0);
		if (label.equals(typeLabel) && value instanceof Integer) {
			ImageView imageView = new ImageView(activity);
			imageView.setImageResource((Integer) value);
			valueLayout.addView(imageView);
		} else {
			String valueText = value.toString();
			TextView valueView = text(valueText, 16);
			if (label.equals(link)) {
				String[] parts = valueText.split(",", 2);
				valueView.setText(parts[0]);
				valueView.setTag(parts.length > 1 ? parts[1] : "");
				valueView.setTextColor(color(R.color.ActionColor));
				valueView.setPaintFlags(valueView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}
			if (label.equals(codeLabel))
				valueView.setTextDirection(View.TEXT_DIRECTION_LTR);
			valueLayout.addView(valueView);
		}
		scrollView.addView(valueLayout);
		row.addView(scrollView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		body.addView(row);
		rows.put(label, row);
	}

	private TextView text(CharSequence text, int size) {
		TextView textView = new ChrTextView(activity);
		textView.setText(text);
		textView.setTextSize(size);
		textView.setTextColor(color(R.color.black));
		textView.setGravity(Gravity.RIGHT);
		return textView;
	}

	private int color(int colorRes) {
		return context.getResources().getColor(colorRes);
	}
}
