package cloud.ixmerio.sdk.common.extension;

import android.content.Context;
import android.util.Log;

import cloud.ixmerio.sdk.common.R;

public final class LogExtensionKt {
    public static final void debugIxmeRioLog(String $this$debugIxmeRioLog) {
	}

    /**
     * The tag is looked up even when msg is null, and a null msg logs nothing. Otherwise msg is
     * formatted into ixmerio_empty_log and logged at error level.
     */
    public static final void emptyIxmeRioLog(Context $this$emptyLog, String msg) {
		String tag = $this$emptyLog.getString(R.string.ixmerio_log_tag);
		if (msg == null) {
			return;
		}
		Log.e(tag, $this$emptyLog.getString(R.string.ixmerio_empty_log, msg));
	}

    public static final void errorIxmeRioLog(String $this$errorIxmeRioLog) {
	}

    public static final void errorIxmeRioLog(Exception $this$errorIxmeRioLog) {
	}

    public static final void infoIxmeRioLog(String $this$infoIxmeRioLog) {
	}

    /**
     * Same as emptyIxmeRioLog, but using the ixmerio_null_log string.
     */
    public static final void nullIxmeRioLog(Context $this$nullLog, String msg) {
		String tag = $this$nullLog.getString(R.string.ixmerio_log_tag);
		if (msg == null) {
			return;
		}
		Log.e(tag, $this$nullLog.getString(R.string.ixmerio_null_log, msg));
	}
}
