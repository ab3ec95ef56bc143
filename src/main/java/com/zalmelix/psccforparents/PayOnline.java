/*
 * A screen offering ways to pay one fee voucher, whose number arrives in the "VoucherNo" extra.
 * The Blinq option passes that number on to PayViaBlinq. The menu's download item opens the
 * voucher's PDF in PdfViewer, using a URL built from the server address and the voucher number.
 * The screen closes as soon as it opens when there is no connection.
 */
package com.zalmelix.psccforparents;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PayOnline extends AppCompatActivity {
    /**
     * Read once in onCreate. It is used both for the Blinq intent and for the download URL and
     * file name.
     */
    public String sVoucherNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_online);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        sVoucherNo = getIntent().getStringExtra("VoucherNo");


        // When offline, finish() closes the screen right after it is created.
        if(Common.isOffline(PayOnline.this)){
            Toast.makeText(PayOnline.this, "Internet is required to perform this action", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void payViaBlinq(View view) {
        Intent intent = new Intent(PayOnline.this, PayViaBlinq.class);
        intent.putExtra("VoucherNo", sVoucherNo);
        startActivity(intent);
    }

    public void payViaAlpha(View view) {

    }

    public void payViaCard(View view) {

    }

    public void payViaJazzCash(View view) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.iDownload:
                // For example, voucher "F100" gives the server address plus
                // "download-fee.php?FeeId=F100" and the file name "Fee Voucher - F100.pdf". The
                // number is appended as is.
                String sURL = API.getServer() + "download-fee.php?FeeId=" + sVoucherNo;
                String sFileName = "Fee Voucher - " + sVoucherNo + ".pdf";

                Intent intent = new Intent(this, PdfViewer.class);
                intent.putExtra("Title", "Fee Voucher");
                intent.putExtra("URL", sURL);
                intent.putExtra("FileName", sFileName);
                startActivity(intent);
                // break falls through to the superclass handler's return value instead of
                // returning true.
                break;

            case android.R.id.home:
                // The up arrow behaves like the back button.
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
