/*
 * Opens the school's online payment page for one fee voucher inside a WebView. onCreate reads the
 * voucher number from the intent and closes at once when offline. Otherwise it enables JavaScript,
 * keeps navigation inside the view, and loads the server's payment script with the URL-encoded
 * voucher as its query parameter.
 */
package com.zalmelix.psccforparents;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URLEncoder;

/**
 * The school's Blinq payment page for the voucher in the "VoucherNo" extra.
 */
public class PayViaBlinq extends AppCompatActivity {

    public String sVoucherNo;
    public WebView wvPayment;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_via_blinq);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Pay via Blinq");

        // This may be null when the extra is absent, and it is then sent as an empty VoucherNo.
        sVoucherNo = getIntent().getStringExtra("VoucherNo");

        // Payment needs a connection, so offline users are sent straight back.
        if (Common.isOffline(PayViaBlinq.this)) {
            Toast.makeText(PayViaBlinq.this, "Internet is required to perform this action", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        wvPayment = (WebView) findViewById(R.id.wvPayment);
        // The payment page needs its scripts; the matching lint warning is suppressed on onCreate.
        wvPayment.getSettings().setJavaScriptEnabled(true);
        // Links on the payment page open inside this WebView.
        wvPayment.setWebViewClient(new WebViewClient());

        String sVoucher = "";
        try {
            // Encoding keeps spaces or '&' in a voucher number from breaking the query, e.g. "A
            // 12&3" becomes "A+12%263".
            sVoucher = URLEncoder.encode(sVoucherNo == null ? "" : sVoucherNo, "UTF-8");
        } catch (Exception ignored) {}

        // This uses the same base as API.POST, so the api.server property moves this page too.
        wvPayment.loadUrl(API.getServer() + "pay-blinq.php?VoucherNo=" + sVoucher);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
