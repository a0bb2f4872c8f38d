/*
 * Lets the user write a ticket title and message and submits them to the ticket service with the
 * stored bearer token. onCreate records the message box's bottom margin and its first measured
 * height. adjustMessageBox and onBackPressed reapply those saved values when an input gains focus
 * or when back is pressed. submitTicket validates the fields, shows a blocking wait dialog, and
 * sends the request. The request callbacks dismiss that dialog and then either open the messenger
 * for the new ticket or report the error.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import network.RequestBuilder;
import network.RequestCallback;

import app.purchase.ui.PurchaseResultActivity;

import util.ErrorLogger;

public class CreateTicketActivity extends PurchaseResultActivity
{
   private EditText titleInput, messageInput;
   /**
    * Height of the message box after its first layout pass; it stays 0 until the layout listener
    * runs.
    */
   private int messageBoxHeight;
   private int messageBoxBottomMargin;
   /**
    * Created by showWaitDialog and dismissed by the request callbacks, so it must be set before
    * the request starts.
    */
   private Dialog waitDialog;
   
   @Override
   public void onBackPressed()
   {
      int navigationBarHeight = G.getNavigationBarHeight(this);
      boolean hasNavigationBar = (navigationBarHeight > 0);
      // When a navigation bar is present, the back key never finishes this screen; only the logo
      // click does.
      if (hasNavigationBar)
      {
         // Restore the message box size instead of leaving the screen
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, messageBoxHeight);
         params.setMargins(0, 0, 0, messageBoxBottomMargin);
         messageInput.setLayoutParams(params);
      }
      else {
         G.sessionExpired = false;
         finish();
         super.onBackPressed();
      }
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_create_ticket);
      setupActionBar();
      
      logoText.setText(G.appContext.getString(R.string.create_ticket));
      drawerIcon.setVisibility(View.GONE);
      backIcon.setVisibility(View.VISIBLE);
      
      logoLayout.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            Vibrator vibrator = (Vibrator)G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(30L);
            
            G.sessionExpired = false;
            finish();
         }
      });
      
      titleInput = findViewById(R.id.edtTitle);
      
      messageInput = findViewById(R.id.edtMessage);
      // The margin is read from the XML layout params before any replacement, so every later
      // params object reuses the original margin.
      messageBoxBottomMargin = ((LinearLayout.LayoutParams)messageInput.getLayoutParams()).bottomMargin;
      messageInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
      {
         @Override
         public void onGlobalLayout()
         {
            // The listener removes itself on its first call, so only the first measured height is
            // kept and later size changes, such as with the keyboard open, don't overwrite it.
            messageInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            messageBoxHeight = messageInput.getHeight();
         }
      });
      
      int navigationBarHeight = G.getNavigationBarHeight(this);
      boolean hasNavigationBar = (navigationBarHeight > 0);
      adjustMessageBox(hasNavigationBar);
      
      titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            adjustMessageBox(hasFocus);
         }
      });
      messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
         @Override
         public void onFocusChange(View v, boolean hasFocus)
         {
            adjustMessageBox(hasFocus);
         }
      });
      
      RelativeLayout btnSubmit = findViewById(R.id.layoutCreate);
      btnSubmit.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            submitTicket();
         }
      });
   }
   
   /**
    * Only acts on gaining focus, and only once a height has been measured; losing focus or a zero
    * height leaves the box unchanged. The new params replace the old ones with a full-width box of
    * the saved height and margin.
    */
   private void adjustMessageBox(boolean hasFocus)
   {
      if (hasFocus && messageBoxHeight > 0)
      {
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, messageBoxHeight);
         params.setMargins(0, 0, 0, messageBoxBottomMargin);
         messageInput.setLayoutParams(params);
      }
   }
   
   private void submitTicket()
   {
      String title = titleInput.getText().toString();
      String message = messageInput.getText().toString();
      
      // Validation shows its own toast, so a failed check just returns without sending anything.
      if (!validateInputs(title, message))
         return;
      
      if (G.isNetworkAvailable())
      {
         showWaitDialog();
         
         SharedPreferences sPreferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
         // A missing token yields an empty string, which is still sent as "Bearer ".
         String token = sPreferences.getString("token", "");
         
         String url = G.getProtocol() + "://service.example/api/createTicket";
         
         // Set http parameters
         HashMap<String, String> params = new HashMap<>();
         params.put("title", title);
         params.put("message", message);
         
         // Set http headers
         HashMap<String, String> headers = new HashMap<>();
         headers.put("Authorization", "Bearer " + token);
         headers.put("Accept", "application/json");
         
         new RequestBuilder().setContext(this).setUrl(url).setTimeout(20).setMethod(1).setContentType((byte) 1).setParams(params).setHeaders(headers).execute(new RequestCallback()
         {
            @Override
            public void onFinish()
            {
            }
            
            @Override
            public void onSuccess(JSONObject response, String result)
            {
               waitDialog.dismiss();
               // An empty result body is ignored after the wait dialog is dismissed, so the user
               // gets no message in that case.
               if (!result.equals(""))
               {
                  try
                  {
                     JSONObject jResponse = new JSONObject(result);
                     String status = jResponse.has("status") ? jResponse.getString("status") : "";
                     // A missing "status" counts as failure, which then requires "errorMessage"; a
                     // missing "ticketId" or "errorMessage" throws and ends in the catch below.
                     if (status.equals("Success"))
                     {
                        String ticketId = jResponse.getString("ticketId");
                        Intent intent = new Intent(CreateTicketActivity.this, MessengerActivity.class);
                        intent.putExtra("ticket_id", ticketId);
                        // The messenger receives an empty status and a fixed message, and this
                        // screen finishes so back does not return to the filled form.
                        intent.putExtra("ticket_status", "");
                        intent.putExtra("message", getResources().getString(R.string.ticket_message));
                        G.sessionExpired = false;
                        startActivity(intent);
                        finish();
                     }
                     else
                     {
                        String errorMessage = jResponse.getString("errorMessage");
                        // An error text equal to the localized undefined-user string logs the user
                        // out instead of showing a toast.
                        if (errorMessage.equals(G.appResources.getString(R.string.undefined_user)))
                           G.logout(CreateTicketActivity.this);
                        else
                           Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                        ErrorLogger.log("", "create ticket error: " + errorMessage, G.logEnabled);
                     }
                  }
                  catch (JSONException e)
                  {
                     e.printStackTrace();
                     ErrorLogger.log("", "create ticket on success catch: ", e, G.logEnabled);
                     Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                  }
               }
            }
            
            @Override
            public void onFailure(int statusCode, String errorResponse)
            {
               waitDialog.dismiss();
               ErrorLogger.log("", "create ticket failure: " + errorResponse, G.logEnabled);
               Toast.makeText(G.currentActivity, G.appResources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
         });
      }
      else
         Toast.makeText(G.currentActivity, G.appResources.getString(R.string.no_internet_access) + "\n" + G.appResources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
   }
   
   private void showWaitDialog()
   {
      // The dialog can't be cancelled by back or by an outside touch, so only the request
      // callbacks close it.
      waitDialog = new Dialog(G.currentActivity);
      waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      waitDialog.setCancelable(false);
      waitDialog.setCanceledOnTouchOutside(false);
      waitDialog.setContentView(R.layout.dialog_wait);
      waitDialog.show();
   }
   
   /**
    * Checks the title first, so only the first empty field is reported. Only exact empty strings
    * fail; a title of spaces passes.
    */
   private boolean validateInputs(String title, String message)
   {
      if (title.equals(""))
      {
         Toast.makeText(
               G.currentActivity, G.appResources.getString(R.string.fill_title), Toast.LENGTH_LONG).show();
         return false;
      }
      else if (message.equals(""))
      {
         Toast.makeText(G.currentActivity, G.appResources.getString(R.string.fill_message_box),
               Toast.LENGTH_LONG).show();
         return false;
      }
      return true;
   }
}
