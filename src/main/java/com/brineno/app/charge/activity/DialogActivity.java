/*
 * Shows a purchase result or an error as a dialog inside a transparent host activity, and finishes
 * the activity when that dialog goes away. With status "Success", the purchase JSON and flags
 * derived from "table_name" go to a PurchaseResultActivity's showPurchaseDialog. Any other status
 * shows an error dialog with the given message. When no dialog results, the activity finishes at
 * once.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;

import helper.DialogBuilder;
import util.ErrorLogger;

public class DialogActivity extends Activity
{
   /**
    * Null when there were no extras or the purchase JSON failed to parse; onCreate and onPause
    * both use that to finish immediately.
    */
   private Dialog dialog;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      G.sessionExpired = false;
      setFinishOnTouchOutside(true);
      PurchaseResultActivity purchaseResultActivity = new PurchaseResultActivity();
      Bundle extras = getIntent().getExtras();
      if (extras != null)
      {
         DialogBuilder dialogBuilder = new DialogBuilder(this, getApplicationContext());
         
         String status = extras.getString("status");
         if (status.equals("Success"))
         {
            String purchaseContent = extras.getString("json");
            String purchaseKind = extras.getString("purchase_kind");
            String purchaseType = extras.getString("table_name");
            
            boolean hasBarcode;
            boolean isTopUp;
   
            try
            {
               // For example "topup" gives hasBarcode true and isTopUp true, "pin" gives both
               // true, and "film" gives both false.
               hasBarcode = (purchaseType.equals("pin") || purchaseType.equals("topup"));
               isTopUp = (!purchaseType.equals("film"));
               JSONObject jsonObject = new JSONObject(purchaseContent);
               // This activity is passed as the host, so the purchase dialog is shown on it rather
               // than on the helper instance.
               dialog = purchaseResultActivity.showPurchaseDialog(DialogActivity.this, jsonObject, purchaseType, purchaseKind, isTopUp, hasBarcode, false);
            }
            catch (JSONException e)
            {
               e.printStackTrace();
               ErrorLogger.log("", "on create exception: ", e, G.logEnabled);
            }
         }
         else
         {
            String message = extras.getString("error_message");
            String title = G.appResources.getString(R.string.error_guide);
            dialogBuilder.setDialogType("errorDialog");
            dialogBuilder.setErrorContent(message, title);
            dialogBuilder.setWidth(300);
            dialog = dialogBuilder.show();
         }
      }
      
      if (dialog != null)
      {
         // Both dismissal and cancellation finish the host, so the empty activity never stays on
         // screen after its dialog closes.
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
         {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
               finish();
            }
         });
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               finish();
            }
         });
      }
      else
         finish();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      if (dialog == null)
         finish();
   }
}
