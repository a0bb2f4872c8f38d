/*
 * Plays a video from the "teaser_url" intent extra in a VideoView with on-screen media controls,
 * starting once when the activity is created.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;

import util.ErrorLogger;

public class PlayTeaserActivity extends Activity{
	private  VideoView videoView;
	 private MediaController mediaController;
	 private ProgressDialog progressDialog;
	 private String teaserUrl;


	// Plays the teaser URL in the VideoView
	 public void playTeaser(String teaserUrl){
		 ErrorLogger.log("MOVIE","teaser url: "+teaserUrl,G.logEnabled);
         try {

            this.mediaController = new MediaController(this);
             Uri uri = Uri.parse(teaserUrl);
             // Anchoring to the VideoView places the playback controls over the video.
             mediaController.setAnchorView(videoView);
             videoView.setMediaController(mediaController);
             videoView.setVideoURI(uri);

             videoView.start();
         } catch (Exception e) {
         	if (progressDialog != null) progressDialog.dismiss();
             System.out.println("Video Play Error :"+e.getMessage());
             ErrorLogger.log("MOVIE","exception",e,G.logEnabled);
         }
	 }




    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_teaser);

		Bundle extras= getIntent().getExtras();
		if (extras != null) {
			// With no extras, teaserUrl stays null and is still passed to playTeaser.
			teaserUrl= extras.getString("teaser_url");
		}
		videoView=findViewById(R.id.videoView);
		playTeaser(teaserUrl);



	}
}
