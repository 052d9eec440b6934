/*
 * Writes every extra of an Intent to the error log under the given tag, one "[key=value]" line
 * each between start and end markers. An intent with no extras logs nothing.
 */
package util2;

import android.content.Intent;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.util.RpLog;

import java.util.Iterator;

/**
 * Intent 관련 공통 로그 기능 처리
 */

public final class IntentLogger {
    public static void dumpIntentExtras(String logTag, Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras != null) {
            Iterator<String> keys = extras.keySet().iterator();
            RpLog.logErrorWithTag(logTag, "Dumping Intent start");
            while(keys.hasNext()) {
                String key = keys.next();
                // Values are joined by string concatenation, so a null value prints as "null".
                RpLog.logErrorWithTag(logTag,"[" + key + "=" + extras.get(key) + "]");
            }
            RpLog.logErrorWithTag(logTag,"Dumping Intent end");
        }
    }
}
