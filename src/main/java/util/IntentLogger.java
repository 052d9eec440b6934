/*
 * Logs every extra of an Intent through RpLog.logChunked under one fixed tag, between a start line
 * and an end line. getTag returns the same tag for every class.
 */
package util;

import android.content.Intent;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.util.RpLog;

import java.util.Iterator;

public class IntentLogger {

	public static void dumpIntent(Class clazz, Intent intent) {
		String tag = getTag(clazz);
		// A null intent, or one without extras, logs nothing, not even the marker lines.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Iterator<String> iterator = extras.keySet().iterator();
				RpLog.logChunked(tag, "Dumping Intent start");
				while (iterator.hasNext()) {
					String key = iterator.next();
					// String concatenation calls each value's toString, and a null value prints as
					// "null".
					RpLog.logChunked(tag, "[" + key + "=" + extras.get(key) + "]");
				}
				RpLog.logChunked(tag, "Dumping Intent end");
			}
		}
	}

	public static String getTag(Class clazz) {
		return "ExampleFIDOClient";
	}
}
