/*
 * Shows a status line while a background task fetches a PDF, then hands the file to another app
 * and closes. onCreate reads Title, URL and FileName from the intent, falling back to the URL's
 * file name, and starts DownloadTask. The task streams the body into the app's files folder and
 * returns a path or null. onPostExecute opens the file through Common.openApp or shows an error
 * toast, and finishes the activity either way.
 */
package com.zalmelix.psccforparents;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the PDF at the "URL" extra into the app's folder (as "FileName", else the URL's file
 * name) and hands it to a viewer app through Common.openApp. A failed fetch says so and closes.
 */
public class PdfViewer extends AppCompatActivity {

    /**
     * Set once in onCreate and read by DownloadTask on its worker thread.
     */
    public String sTitle, sURL, sFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        sTitle    = getIntent().getStringExtra("Title");
        sURL      = getIntent().getStringExtra("URL");
        sFileName = getIntent().getStringExtra("FileName");
        // For example, with no FileName and a URL ending ".../Report%20Card.pdf", the file is
        // saved as "Report Card.pdf", and the status line shows that name.
        if (sFileName == null || sFileName.equals("")) sFileName = Common.getUrlFileName(sURL);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(sTitle == null ? "" : sTitle);

        ((TextView) findViewById(R.id.tvStatus)).setText("Downloading " + sFileName + " ...");

        // Runs on AsyncTask's default serial executor; the screen does nothing else until the task
        // completes.
        new DownloadTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the saved file's path, or null when the fetch failed (non-200, error, empty body).
     */
    public class DownloadTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {
            // The same name is used every time, so a repeat download overwrites the earlier copy.
            File objFile = new File(Common.getAppDir(PdfViewer.this), sFileName);
            HttpURLConnection objConnection = null;

            try {
                objConnection = (HttpURLConnection) new URL(sURL).openConnection();
                objConnection.setConnectTimeout(API.TIMEOUT);
                objConnection.setReadTimeout(API.TIMEOUT);
                objConnection.setRequestMethod("GET");

                // Only exactly 200 is accepted; any other status returns null before the file is
                // created.
                if (objConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

                // Counts the bytes written so an empty body can be detected after the loop.
                long lSize = 0;
                InputStream isPdf = objConnection.getInputStream();
                OutputStream osFile = new FileOutputStream(objFile);
                try {
                    byte[] bChunk = new byte[8192];
                    int iRead;
                    while ((iRead = isPdf.read(bChunk)) != -1) {
                        osFile.write(bChunk, 0, iRead);
                        lSize += iRead;
                    }
                } finally {
                    // The file is closed before the size check so its data is flushed and the
                    // delete below can succeed.
                    osFile.close();
                    isPdf.close();
                }

                if (lSize == 0) {
                    objFile.delete();
                    return null;
                }
                return objFile.getAbsolutePath();
            } catch (Exception e) {
                // A partial file from an interrupted stream is removed; for a file that was never
                // created, delete just returns false.
                objFile.delete();
                return null;
            } finally {
                if (objConnection != null) objConnection.disconnect();
            }
        }

        @Override
        public void onPostExecute(String sPath) {
            // If the user left during the download, the file stays in the app folder but is not
            // opened.
            if (isDestroyed() || isFinishing()) return;

            if (sPath == null) {
                Toast.makeText(PdfViewer.this, "An ERROR occurred while downloading the file, please re-try", Toast.LENGTH_LONG).show();
            }
            else {
                // openApp starts the viewer in a new task, so finishing this screen right after
                // does not close the viewer.
                Common.openApp(PdfViewer.this, sPath);
            }
            finish();
        }
    }
}
