/*
 * Base activity that logs its create, resume, pause and destroy callbacks through RpLog, tagging
 * each entry with the concrete subclass's simple name.
 */
package app.base;

import android.app.Activity;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.util.RpLog;

public class LoggingActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        // Super runs first because Activity throws SuperNotCalledException if it is skipped.
        super.onCreate(bundle);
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
