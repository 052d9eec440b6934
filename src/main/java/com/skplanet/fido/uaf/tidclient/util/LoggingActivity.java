/*
 * Base activity that logs onCreate, onResume, onPause and onDestroy under the runtime subclass's
 * simple name, so each subclass appears by its own name; the lines show only when RpLog debugging
 * is enabled.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Activity;
import android.os.Bundle;

public class LoggingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RpLog.logInfo(getClass().getSimpleName(), " --- onCreate ---");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RpLog.logInfo(getClass().getSimpleName(), " --- onDestroy ---");
	}

	@Override
	protected void onPause() {
		super.onPause();
		RpLog.logInfo(getClass().getSimpleName(), " --- onPause ---");
	}

	@Override
	protected void onResume() {
		super.onResume();
		RpLog.logInfo(getClass().getSimpleName(), " --- onResume ---");
	}
}
