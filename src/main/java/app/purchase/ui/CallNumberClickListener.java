/*
 * Handles a tap on the code row of the purchase dialog by reading the number shown beside the
 * tapped view and dialing it. When CALL_PHONE is granted, it starts a call to a tel: URI built
 * from that number. Otherwise it shows a non-cancelable explanation dialog and hands the dialog
 * and the number view to CallPermissionDialogListener.
 */
package app.purchase.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import helper.DialogBuilder;

class CallNumberClickListener implements View.OnClickListener {
        /**
         * Activity used for the permission check, as the owner of the explanation dialog and to
         * start the call intent.
         */
        final Activity activity;

        CallNumberClickListener(PurchaseResultActivity purchaseResultActivity, Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Climbs from the tapped view to its parent row, then takes the row's second child,
            // its first child layout and that layout's first child. That last view must be the
            // TextView holding the number, so a different row layout breaks these casts.
            TextView phoneView = (TextView) ((LinearLayout) (((HorizontalScrollView)
                    (
                            (LinearLayout) view.getParent())
                            .getChildAt(1)
                    ))
                    .getChildAt(0))
                    .getChildAt(0);
            String phoneNum = phoneView.getText().toString();

            // Uri.parse would treat '#' as the start of a fragment and cut the number there, so
            // each '#' becomes %23 first. For example *141*1234# becomes tel:*141*1234%23.
            String url = "tel:" + phoneNum.replace("#", Uri.encode("#"));
            // Without the permission, an explanation dialog is shown instead of calling.
            if (ContextCompat.checkSelfPermission(this.activity, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                DialogBuilder builder = new DialogBuilder(this.activity, G.appContext)
                        .setDialogType("simpleDialog")
                        .setTitle(G.appResources.getString(R.string.attention));
                builder.setCancelable(false);
                builder.setMessage("", G.appResources.getString(R.string.call_permission_description));
                LinearLayout v = (LinearLayout) G.layoutInflater.inflate(R.layout.view_understand, null);
                Button button = v.findViewById(R.id.btnUnderstand);
                builder.addView(v);
                final Dialog dialog = builder.show();
                
                    // The listener is attached after show() so that the dialog handle exists. It
                    // receives this listener, the dialog to dismiss and the view the number came
                    // from.
                    button.setOnClickListener(new CallPermissionDialogListener(this, dialog, phoneView));
            } else {

              // ACTION_CALL dials without a confirmation screen, which is why the CALL_PHONE check
              // above must pass first.
              activity.startActivity(new Intent("android.intent.action.CALL", Uri.parse(url)));

            }
        }
    }
