/*
 * Activity that calls finish in onCreate, so it closes right after it starts.
 */
package net.teltavia.plugin;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Finish this activity */
		finish();
	}
}
