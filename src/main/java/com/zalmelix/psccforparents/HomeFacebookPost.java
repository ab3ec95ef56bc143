/*
 * Shows one Facebook post passed in the launching intent: its title and date go in text views, its
 * HTML body goes in a WebView wrapped in a generated page that links a remote stylesheet, and its
 * attachments become a column of picture rows followed by file rows built from a JSON array. Taps
 * on pictures open PictureViewer with the image URL. Taps on other rows read the JSON object
 * stored as the view's tag and open a video player, an external viewer, an already-downloaded
 * file, or queue a download. The download-complete receiver is registered in onResume and
 * unregistered in onPause, so completion broadcasts are handled only while this screen is in the
 * foreground.
 */
package com.zalmelix.psccforparents;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.psccforparents.classes.FacebookPost;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFacebookPost extends AppCompatActivity {
   /**
    * Read from the "FacebookPost" extra in onCreate and dereferenced there without a check, so
    * launchers must always supply it.
    */
   public FacebookPost objFacebookPost;
   public WebView wvDetails;

   /**
    * Shown in onCreate and dismissed by whichever WebView callback, finish or error, comes first.
    */
   public ProgressBox progressBox;

   /**
    * The image URL travels in the view's content description, which onCreate sets on every picture
    * it adds.
    */
   public View.OnClickListener pictureClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         Intent intent = new Intent(HomeFacebookPost.this, PictureViewer.class);
         intent.putExtra("Picture", v.getContentDescription().toString());
         startActivity(intent);
      }
   };

   /**
    * Shared by the icon and title of each file row; both carry the same attachment JSONObject as
    * their tag.
    */
   public View.OnClickListener attachmentClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         try {
            // A missing "URL" or "Type" key throws JSONException, which the outer catch swallows,
            // so the tap does nothing.
            JSONObject data = (JSONObject) v.getTag();
            String sURL = data.getString("URL");
            String sType = data.getString("Type");

            // Type comparisons ignore case, so "VIDEO" and "video" both reach the player.
            if (sType.equalsIgnoreCase("Video")) {
               Intent intent = new Intent(HomeFacebookPost.this, VideoPlayer.class);
               intent.putExtra("Video", sURL);
               startActivity(intent);

            } else {
               if (sType.equalsIgnoreCase("Link")) {
                  try {
                     // ACTION_VIEW hands the URL to whatever app claims it; with no such app
                     // startActivity throws and the toast is shown instead.
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
                     startActivity(intent);
                  } catch (Exception e) {
                     Toast.makeText(HomeFacebookPost.this, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();
                  }
               } else {
                  // The local name is everything after the last slash, e.g. ".../files/report.pdf"
                  // gives "report.pdf"; with no slash, lastIndexOf returns -1 and the whole URL is
                  // used.
                  String sFileName = sURL.substring(sURL.lastIndexOf("/") + 1);
                  File myFile = new File(Common.getDownloadsDir(), sFileName);
                  // A file of that name already in the downloads folder is opened instead of
                  // fetched again, so two URLs ending in the same name share one local file.
                  if (myFile.exists()) {
                     Common.openApp(HomeFacebookPost.this, myFile.getAbsolutePath());
                  } else {
                     Common.addToDownloads(getApplicationContext(), sURL);
                  }
               }
            }
         } catch (Exception e) {
         }
      }
   };

   public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // -1 is passed on when the broadcast lacks a download id.
         long lID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
         Common.downloadCompleted(HomeFacebookPost.this, getApplicationContext(), lID, true);
      }
   };


   /**
    * Needed because setJavaScriptEnabled(true) is called below.
    */
   @SuppressLint("SetJavaScriptEnabled")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.home_facebook_detail);

      // Set Crashlytics
      FirebaseCrashlytics mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
      // Account id, username and type come from App's static fields, so crash reports from this
      // screen carry the signed-in user.
      mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
      mFirebaseCrashlytics.setUserId(App.sAccountId);
      mFirebaseCrashlytics.setCustomKey("Username", App.sUsername);
      mFirebaseCrashlytics.setCustomKey("Type", App.sType);

      // Fetch the Details
      //noinspection ConstantConditions
      objFacebookPost = (FacebookPost) getIntent().getSerializableExtra("FacebookPost");

      // Set Action bar
      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
      // above.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);

      getSupportActionBar().setTitle("Facebook");

      // Init
      TextView tvTitle = findViewById(R.id.tvTitle);
      tvTitle.setText(objFacebookPost.sTitle);

      TextView tvDateTime = findViewById(R.id.tvDateTime);
      tvDateTime.setText(objFacebookPost.sDateTime);


      // Init WebView
      wvDetails = findViewById(R.id.wvDetails);
      // Together with LOAD_NO_CACHE below, each opening fetches the stylesheet and images again
      // from the network.
      wvDetails.clearCache(true);
      wvDetails.clearHistory();
      wvDetails.setVerticalScrollBarEnabled(false);
      wvDetails.setHorizontalScrollBarEnabled(false);
      wvDetails.setInitialScale(100);

      WebSettings webSettings = wvDetails.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setAppCacheEnabled(false);
      // The page's viewport width is honoured and the result is zoomed out to fit the screen
      // width.
      webSettings.setUseWideViewPort(true);
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      webSettings.setBuiltInZoomControls(false);
      webSettings.setLoadsImagesAutomatically(true);
      webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
      webSettings.setDomStorageEnabled(true);

      // Stylesheet URL
      String sStylesheetURL = "https://portal.campus.example/api/parents/".replace("parents/", "") + "css/default.css";

      // Build the HTML page
      String sDetails = "<!DOCTYPE html><html lang=\"en\"><head>" +
              "  <title>Notice</title>" +
              "  <meta charset=\"UTF-8\" />" +
              "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" />" +
              "  <base href=https://www.campus.example/ />" +
              "  <link type=\"text/css\" rel=\"stylesheet\" href=\"" + sStylesheetURL + "\" />" +
              "</head><body>  <div>" + objFacebookPost.sDetails + "</div></body></html>";

      // The post body is embedded raw in a div; the base element makes its relative links and
      // images resolve against the site, and the stylesheet URL is the API address with "parents/"
      // removed and "css/default.css" appended. Base64 lets loadData take characters such as '#'
      // and '%' literally; getBytes declares a checked encoding exception, and the fallback loads
      // the plain text instead.
      try {
         String sNoticeBase64 = Base64.encodeToString(sDetails.getBytes("UTF-8"), Base64.DEFAULT);
         wvDetails.loadData(sNoticeBase64, "text/html; charset=utf-8", "base64");

      } catch (Exception e) {
         wvDetails.loadData(sDetails, "text/html", "UTF-8");
      }


      // Loading runs asynchronously, so the client set below is in place before the finish or
      // error callback fires.
      this.progressBox = ProgressBox.setup(this);
      this.progressBox.show();

      // Add events for the WebView
      wvDetails.setWebViewClient(new WebViewClient() {
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
         }

         public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Once content is in, the view is resized to wrap its content inside a LinearLayout
            // parent.
            view.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            // The check keeps a second callback, or a box never shown, from dismissing twice.
            if (progressBox != null && progressBox.isShowing()) {
               progressBox.dismiss();
            }
         }

         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (progressBox != null && progressBox.isShowing()) {
               progressBox.dismiss();
            }

            // The screen closes on a load error, so attachments built below are never seen.
            Toast.makeText(getBaseContext(), "An ERROR occurred while loading the Notice.\n\nPlease re-try.", Toast.LENGTH_LONG).show();
            finish();
         }

         // Every navigation, including taps on links inside the post body, goes to an external
         // app; returning true keeps the WebView on the generated page.
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
               Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               startActivity(i);
            } catch (Exception e) {
               // Ignore...
            }
            return true;
         }
      });

      //-- Load Attachments --//
      try {
         // sAttachments must be JSON array text; a parse failure jumps to the empty catch and
         // skips every row, the main picture included.
         JSONArray jaAttachments = new JSONArray(objFacebookPost.sAttachments);
         LinearLayout llAttachments = findViewById(R.id.llAttachments);
         LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         //-- Add the Main Picture --//
         if (!objFacebookPost.sPicture.equalsIgnoreCase("")) {
            // The main picture row goes first and is added only when sPicture is non-empty.
            LinearLayout llPicture = (LinearLayout) inflater.inflate(R.layout.global_picture_single, null);
            llAttachments.addView(llPicture);

            // The URL is the cache signature, and a 20% size thumbnail is shown while the full
            // image loads.
            GlideApp.with(this)
                    .load(objFacebookPost.sPicture)
                    .signature(new ObjectKey(objFacebookPost.sPicture))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(((ImageView) llPicture.findViewById(R.id.ivPicture)));

            ((ImageView) llPicture.findViewById(R.id.ivPicture)).setContentDescription(objFacebookPost.sPicture);
            ((ImageView) llPicture.findViewById(R.id.ivPicture)).setOnClickListener(pictureClickListener);
         }


         //-- Add the Pictures --//
         for (int x = 0; x < jaAttachments.length(); x++) {
            // The first pass adds only Photo and Album entries, in array order.
            if (jaAttachments.getJSONObject(x).getString("Type").equalsIgnoreCase("Photo") || jaAttachments.getJSONObject(x).getString("Type").equalsIgnoreCase("Album")) {

               // An attachment whose Image equals the main picture, ignoring case, is skipped so
               // it is not shown twice.
               if (!objFacebookPost.sPicture.equalsIgnoreCase(jaAttachments.getJSONObject(x).getString("Image"))) {
                  LinearLayout llPicture = (LinearLayout) inflater.inflate(R.layout.global_picture_single, null);
                  llAttachments.addView(llPicture);

                  GlideApp.with(this)
                          .load(jaAttachments.getJSONObject(x).getString("Image"))
                          .signature(new ObjectKey(jaAttachments.getJSONObject(x).getString("Image")))
                          .thumbnail(0.2f)
                          .placeholder(R.mipmap.placeholder)
                          .transition(DrawableTransitionOptions.withCrossFade())
                          .into(((ImageView) llPicture.findViewById(R.id.ivPicture)));

                  ((ImageView) llPicture.findViewById(R.id.ivPicture)).setContentDescription(jaAttachments.getJSONObject(x).getString("Image"));
                  ((ImageView) llPicture.findViewById(R.id.ivPicture)).setOnClickListener(pictureClickListener);
               }
            }
         }

         //-- Attachments --//
         for (int x = 0; x < jaAttachments.length(); x++) {
            // The second pass adds every other type, so all pictures sit above all file rows
            // regardless of array order.
            if (!jaAttachments.getJSONObject(x).getString("Type").equalsIgnoreCase("Photo") && !jaAttachments.getJSONObject(x).getString("Type").equalsIgnoreCase("Album")) {
               // Lower-cased only for extension and host matching; the click listener still uses
               // the original URL from the tag.
               String sFilePath = jaAttachments.getJSONObject(x).getString("URL").toLowerCase();

               LinearLayout llAttachment = (LinearLayout) inflater.inflate(R.layout.global_file_attachment, null);
               llAttachments.addView(llAttachment);

               if (jaAttachments.getJSONObject(x).getString("Type").equalsIgnoreCase("Video")) {
                  ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);

                  // A video hosted on YouTube swaps the generic video icon for the YouTube one.
                  if (sFilePath.contains("youtube.com") || sFilePath.contains("youtu.be") || sFilePath.contains(".youtube.")) {
                     ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.youtube);
                  }

               } else {
                  // The first matching extension wins; a URL with a query string, e.g.
                  // "a.pdf?v=1", matches none of them.
                  if (sFilePath.endsWith(".pdf")) {
                     ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);

                  } else if (sFilePath.endsWith(".zip") || sFilePath.endsWith(".rar")) {
                     ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.zip);

                  } else if (sFilePath.endsWith(".doc") || sFilePath.endsWith(".docx")) {
                     ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);

                  } else if (sFilePath.endsWith(".xls") || sFilePath.endsWith(".xlsx")) {
                     ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.xls);

                  } else if (sFilePath.endsWith(".ppt") || sFilePath.endsWith(".pptx")) {
                     ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ppt);

                  } else if (sFilePath.endsWith(".flv") || sFilePath.endsWith(".swf") || sFilePath.endsWith(".mpg") || sFilePath.endsWith(".mp4") ||
                          sFilePath.endsWith(".wmv") || sFilePath.endsWith(".3gp")) {
                     ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);

                  } else if (sFilePath.endsWith(".wav") || sFilePath.endsWith(".mp3")) {
                     ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.audio);

                  } else {
                     // An unknown extension gets the link icon only for Link entries; other types
                     // keep the layout's default icon.
                     if (jaAttachments.getJSONObject(x).getString("Type").equalsIgnoreCase("Link")) {
                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);
                     }
                  }
               }

               // On Click listener
               ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setTag(jaAttachments.getJSONObject(x));
               ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setOnClickListener(attachmentClickListener);

               ((TextView) llAttachment.findViewById(R.id.tvTitle)).setText(jaAttachments.getJSONObject(x).getString("Title"));
               ((TextView) llAttachment.findViewById(R.id.tvTitle)).setTag(jaAttachments.getJSONObject(x));
               ((TextView) llAttachment.findViewById(R.id.tvTitle)).setOnClickListener(attachmentClickListener);
            }
         }
      } catch (Exception e) {
      }


   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {

         // Respond to a click on the "back" arrow button in the action bar (top left)
         case android.R.id.home:
            // The toolbar's up arrow behaves like the system back button.
            onBackPressed();
            return true;

         default:
            return super.onOptionsItemSelected(item);
      }
   }


   @Override
   public void onPause() {
      super.onPause();

      try {
         // Unregistering a receiver that is not registered throws IllegalArgumentException, which
         // the catch absorbs.
         unregisterReceiver(brFileDownloaded);
      } catch (Exception e) {
      }
   }


   @Override
   public void onResume() {
      super.onResume();

      // Registered on every resume to pair with the unregister in onPause.
      registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
   }
}
