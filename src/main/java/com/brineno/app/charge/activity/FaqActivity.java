/*
 * Builds a collapsible FAQ list from two string arrays, questions and answers, paired by index.
 * Each question is a button whose click shows or hides the answer below it and swaps the button
 * background to an expand or collapse drawable. The answers array must have at least as many
 * entries as the questions array.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import helper.ActivityHelper;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import app.purchase.ui.PurchaseResultActivity;

public class FaqActivity extends PurchaseResultActivity
{
   @Override
   public void onBackPressed()
   {
      // Clears the shared session flag before leaving, as the logo click handler also does.
      G.sessionExpired = false;
      finish();
      super.onBackPressed();
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.partner_content);
      setupActionBar();
      finishPreviousActivity();
      ActivityHelper.handleIntent(G.appContext, this, getIntent());
      
      logoText.setText(G.appContext.getString(R.string.frequently_questions));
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
      
      LinearLayout layoutRoot = findViewById(R.id.layProducts);
      String[] questions = getResources().getStringArray(R.array.questions);
      String[] answers = getResources().getStringArray(R.array.answers);
      
      for (int i = 0; i < questions.length; i++)
      {
         // Declared final so the click handler for this row can use its own answer view and
         // button.
         final LinearLayout layoutFaq = (LinearLayout)G.layoutInflater.inflate(R.layout.view_faq, null);
         layoutFaq.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
         
         final Button btnQuestion = layoutFaq.findViewById(R.id.btnQuestion);
         final TextView answerView = layoutFaq.findViewById(R.id.txtAnswer);
         answerView.setText(answers[i]);
         btnQuestion.setText(questions[i]);
         // Both views of a row get the same string tag, "3aq" for the fourth row, which the click
         // handler compares before toggling.
         answerView.setTag(i + "aq");
         btnQuestion.setTag(i + "aq");
         btnQuestion.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               Button button = (Button)v;
               if (answerView.getTag().equals(v.getTag()))
               {
                  Drawable drawable;
                  // Toggles from the answer's current visibility, so the first click depends on
                  // the visibility set in the row layout; hiding sets the collapse background and
                  // showing sets the expand background.
                  if (answerView.getVisibility() == View.VISIBLE)
                  {
                     answerView.setVisibility(View.GONE);
                     drawable = getResources().getDrawable(R.drawable.button_background_collapse);
                  }
                  else
                  {
                     drawable = getResources().getDrawable(R.drawable.button_background_expand);
                     answerView.setVisibility(View.VISIBLE);
                  }
                  
                  button.setBackground(drawable);
               }
            }
         });
         layoutRoot.addView(layoutFaq);
      }
   }
}
