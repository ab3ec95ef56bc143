/*
 * Logs, under the tag "eSchool", whether the device has a connected network each time this
 * receiver gets a broadcast. The state is read from the connectivity service's active network info
 * and is only written to the log.
 */
package com.zalmelix.psccforparents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Any exception is swallowed, so a failure here only means nothing is logged.
		try {
			ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Counts as connected only when an active network exists and reports both available
			// and connected.
			if(conn != null && conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isAvailable() && conn.getActiveNetworkInfo().isConnected()) {
                Log.e("eSchool", "Internet Connected");
			}
			else {
                Log.e("eSchool", "Internet Disconnected");
			}
		}
		catch(Exception ex) {}
	}
}
