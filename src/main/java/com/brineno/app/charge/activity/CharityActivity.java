/*
 * Builds a list of charities from JSON and opens a details or donation dialog for each one.
 * onCreate reads the JSON, saved under "data" in the "share_preferences" store or else taken from
 * a bundled asset file. For each charity it fills eight parallel lists and inflates one row view.
 * Each row's clickable views carry the charity's position as a tag. The two dialog methods use
 * that position to read the same entry back out of the lists, so all lists must stay aligned by
 * index.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.purchase.ui.PurchaseResultActivity;

import helper.ActivityHelper;

import helper.DialogBuilder;
import util.ErrorLogger;

public class CharityActivity extends PurchaseResultActivity
{
   /**
    * Parallel per-charity lists: entry i in every list belongs to the i-th charity in the JSON
    * "charities" array, and the row tags hold that same i.
    */
   private ArrayList<String> websites = new ArrayList<String>();
   private ArrayList<String> addresses = new ArrayList<String>();
   private ArrayList<String> onlinePaymentUrls = new ArrayList<String>();
   private ArrayList<String> offlinePaymentUssds = new ArrayList<String>();
   private ArrayList<String> charityNames = new ArrayList<String>();
   private ArrayList<String> descriptions = new ArrayList<String>();
   /**
    * Each charity keeps its own inner list, because a charity can have any number of e-mails and
    * phone numbers, including none.
    */
   private ArrayList<ArrayList<String>> emailLists = new ArrayList<ArrayList<String>>();
   private ArrayList<ArrayList<String>> cellphoneLists = new ArrayList<ArrayList<String>>();
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
      // Clears the shared session flag before closing; the logo click handler below does the same,
      // so both ways out leave the flag false.
      G.sessionExpired = false;
      finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_charity);
      setupActionBar();
      finishPreviousActivity();
      ActivityHelper.handleIntent(G.appContext, this, getIntent());
      
      SharedPreferences preferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
      // When the "disable" flag is set, the stored message is passed to the exit dialog, but the
      // rest of onCreate still runs and the list is still built behind it.
      if (preferences.getBoolean("disable", false))
         showExitDialog(preferences.getString("error_message", ""));
      
      logoText.setText(G.appContext.getString(R.string.charity));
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
      
      LinearLayout layoutRoot = findViewById(R.id.layoutRoot);
      
      try
      {
         SharedPreferences sPreferences = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
         String shareData = sPreferences.getString("data", "");
         String jsonContent;
         JSONObject jsonData;
         JSONArray jCharities;
         
         // An empty stored string means nothing has been saved yet, so the bundled asset JSON is
         // used; otherwise the stored JSON wins.
         if (shareData.equals(""))
            jsonData = new JSONObject(G.readAssetJson("assumptions/applicationInitializeDataNew.json"));
         else
         {
            jsonContent = G.readAssetJson("assumptions/applicationInitializeDataNew.json");
            jsonData = new JSONObject(shareData);
         }
         
         jCharities = jsonData.getJSONArray("charities");
         // The catch is outside this loop, so a JSONException on any charity stops the loop; rows
         // already added stay on screen and the remaining charities are skipped.
         for (int i = 0; i < jCharities.length(); i++)
         {
            JSONObject jObject = new JSONObject(jCharities.get(i).toString());
            jObject.getString("logoId");
            // Each getString throws JSONException when its key is missing, so every charity needs
            // all of these keys, even when the value is an empty string.
            String imgUrl = jObject.getString("logoUrl");
            String paymentUrl = jObject.getString("paymentUrl");
            String website = jObject.getString("website");
            String address = jObject.getString("address");
            String paymentUssd = jObject.getString("paymentUssd");
            String charityName = jObject.getString("name");
            String description = jObject.getString("description");
            String shortDesc = jObject.getString("shortDescription");
            
            // All six lists are appended in the same step, before any call that can throw for this
            // charity, so they keep the same length and index i still names one charity.
            onlinePaymentUrls.add(paymentUrl);
            offlinePaymentUssds.add(paymentUssd);
            websites.add(website);
            addresses.add(address);
            charityNames.add(charityName);
            descriptions.add(description);
            
            JSONArray jEmails = new JSONArray(jObject.getString("email"));
            JSONArray jCellphones = new JSONArray(jObject.getString("cellphone"));
            
            ArrayList<String> emails = new ArrayList<String>();
            for (int j = 0; j < jEmails.length(); j++)
               emails.add(jEmails.getString(j));
            emailLists.add(emails);
            
            ArrayList<String> cellphones = new ArrayList<String>();
            for (int j = 0; j < jCellphones.length(); j++)
               cellphones.add(jCellphones.getString(j));
            cellphoneLists.add(cellphones);
            
            LinearLayout layoutCharity = (LinearLayout)G.layoutInflater.inflate(R.layout.view_charity, null);
            layoutCharity.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            LinearLayout layPay = layoutCharity.findViewById(R.id.layPay);
            TextView txtCharity = layoutCharity.findViewById(R.id.txtCharity);
            TextView txtDetails = layoutCharity.findViewById(R.id.txtDetails);
            TextView txtDescription = layoutCharity.findViewById(R.id.txtDescription);
            ImageView imgCharity = layoutCharity.findViewById(R.id.imgCharity);
            // Glide loads the logo asynchronously and shows the default charity drawable until it
            // arrives or if loading fails.
            Glide.with(CharityActivity.this).load(imgUrl).placeholder(R.drawable.ic_charity_default).into(imgCharity);
            
            // The loop index is stored as a tag so the shared click handlers can find this
            // charity's entries in the lists; setTag boxes it as an Integer, which the handlers
            // cast back.
            layPay.setTag(i);
            txtDetails.setTag(i);
            txtCharity.setText(charityName);
            txtDescription.setText(shortDesc);
            
            layPay.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  int index = (Integer)view.getTag();
                  showDonationDialog(index);
               }
            });
            
            txtDetails.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  int index = (Integer)view.getTag();
                  showDetailsDialog(index);
               }
            });
            
            layoutRoot.addView(layoutCharity);
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
         ErrorLogger.log("", "charity content exception: ", e, G.logEnabled);
      }
   }
   
   /**
    * Builds an HTML-style message with address, website, e-mails and phones for the charity at
    * index and shows it in a scrollable dialog. The index must be a valid position in the lists
    * filled by onCreate.
    */
   private void showDetailsDialog(int index)
   {
      StringBuilder emailList = new StringBuilder();
      ArrayList<String> emails = emailLists.get(index);
      // Joins e-mails with " - " and adds no separator after the last one; for example
      // ["a","b","c"] becomes "a - b - c", and an empty list gives an empty string.
      for (int i = 0; i < emails.size(); i++)
      {
         emailList.append(emails.get(i));
         if (i != emails.size() - 1)
            emailList.append(" - ");
      }
      
      StringBuilder cellphoneList = new StringBuilder();
      ArrayList<String> cellphones = cellphoneLists.get(index);
      // Phones are joined the same way but with ", ", so ["1","2"] becomes "1, 2".
      for (int i = 0; i < cellphones.size(); i++)
      {
         cellphoneList.append(cellphones.get(i));
         if (i != cellphones.size() - 1)
            cellphoneList.append(", ");
      }
      
      DialogBuilder dialogBuilder = new DialogBuilder(this, getApplicationContext());
      dialogBuilder.setDialogType("simpleDialog");
      dialogBuilder.setHeaderColor(getResources().getColor(R.color.green));
      dialogBuilder.setTitle(charityNames.get(index));
      dialogBuilder.setTitleColor(R.color.white);
      dialogBuilder.setScrollable(true);
      
      String message = getResources().getString(R.string.address) + "    " + addresses.get(index) + "<br>";
      message += getResources().getString(R.string.website) + "    <a href='http://" + websites.get(index) + "'>" + websites.get(index) + "</a><br>";
      message += getResources().getString(R.string.email) + "    " + emailList + "<br>";
      message += getResources().getString(R.string.phone) + "    " + cellphoneList;
      // The explanation line is added only for a non-empty description, so the dialog has no empty
      // trailing label.
      if (!descriptions.get(index).equals(""))
         message += "<br>" + getResources().getString(R.string.explain) + "    " + descriptions.get(index);
      dialogBuilder.setMessage("", message);
      dialogBuilder.show();
   }
   
   /**
    * Shows a dialog offering online payment, USSD payment, or both for the charity at index. The
    * index is final because both click handlers capture it.
    */
   private void showDonationDialog(final int index)
   {
      DialogBuilder dialogBuilder = new DialogBuilder(this, getApplicationContext());
      dialogBuilder.setDialogType("simpleDialog");
      dialogBuilder.setTitle(String.format("%s %s", getResources().getString(R.string.help_to_charity), charityNames.get(index)));
      dialogBuilder.setTitleColor(R.color.white);
      dialogBuilder.setHeaderColor(getResources().getColor(R.color.green));
      dialogBuilder.setMessage("", getResources().getString(R.string.choose_one_way));
      
      LinearLayout layPurchase = (LinearLayout)G.layoutInflater.inflate(R.layout.view_charity_purchase, null);
      layPurchase.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      
      LinearLayout layOnlinePurchase = layPurchase.findViewById(R.id.layOnlinePurchase);
      LinearLayout layOfflinePurchase = layPurchase.findViewById(R.id.layOfflinePurchase);
      
      // An empty URL or USSD value hides that option; when both are empty, the dialog shows only
      // the prompt text.
      if (onlinePaymentUrls.get(index).equals(""))
         layOnlinePurchase.setVisibility(View.GONE);
      if (offlinePaymentUssds.get(index).equals(""))
         layOfflinePurchase.setVisibility(View.GONE);
      
      layOnlinePurchase.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // Starting the viewer can throw, for example when no installed app can open the URL;
            // the exception is logged instead of closing the activity.
            try
            {
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(onlinePaymentUrls.get(index)));
               startActivity(intent);
            }
            catch (Exception e)
            {
               e.printStackTrace();
               ErrorLogger.log("", "pay charity url exception: ", e, G.logEnabled);
            }
            return;
         }
      });
      
      layOfflinePurchase.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View view)
         {
            String ussdCode = offlinePaymentUssds.get(index);
            // A raw '#' would be read as the start of a URI fragment and cut off the code, so it
            // is encoded first; "*123#" becomes "tel:*123%23". ACTION_DIAL only fills in the
            // dialer and leaves the call to the user.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ussdCode.replace("#", Uri.encode("#")))));
         }
      });
      
      dialogBuilder.addView(layPurchase);
      dialogBuilder.show();
   }
}
