package cloud.ixmerio.sdk.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver

/**
 * Base of the SDK's full-screen activities: the SDK's auth is carried through saved state, so a
 * recreated player keeps its user.
 */
abstract class IxmeRioBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IxmeRioDataSaver.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        IxmeRioDataSaver.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        IxmeRioDataSaver.onRestoreInstanceState(savedInstanceState)
    }

    /** Ends the screen. */
    open fun close() {
        finish()
    }
}
