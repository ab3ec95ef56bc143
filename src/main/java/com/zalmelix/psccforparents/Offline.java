/*
 * An activity that only shows the offline layout and has no logic of its own.
 */
package com.zalmelix.psccforparents;

import android.app.Activity;
import android.os.Bundle;

public class Offline extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline);
	}
}
