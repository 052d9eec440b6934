/*
 * Base activity that applies the app theme and carries the SDK's app id and uid across a state
 * restore. onSaveInstanceState writes both values into the bundle. When the bundle holds APP_ID,
 * onCreate initializes VellezoSdk if it is not yet initialized and restores the uid. Failures
 * during the restore are printed and otherwise ignored.
 */
package co.vellezo.offerwall.ui.common

import vellezo.sdk.VellezoSdk
import sk.com.talsavia.R
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicInteger

open class BaseActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so that it applies to the views the activity creates.
    setTheme(R.style.Vellezo_AppTheme_NoActionBar)
    super.onCreate(savedInstanceState)
    if (savedInstanceState != null && savedInstanceState.containsKey("APP_ID")) {
      val appId : String? = savedInstanceState.getString("APP_ID")
      try {
        val sdk : VellezoSdk = VellezoSdk
        if (!sdk.isInitialized) {
          sdk.init(this.applicationContext, appId)
        }
        val savedUid : String? = savedInstanceState.getString("UID", null)
        // With no saved uid, the SDK keeps whatever uid it already has.
        if (savedUid != null) {
          sdk.params.uid = savedUid
          co.vellezo.offerwall.utils.VellezoLog.log("load uid from state : " + sdk.params.uid)
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    val sdk : VellezoSdk = VellezoSdk
    outState.putString("APP_ID", sdk.params.appId)
    outState.putString("UID", sdk.params.uid)
    super.onSaveInstanceState(outState)
  }

  /**
   * Up navigation behaves like a back press.
   */
  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  companion object {
    private val mCurrentActivityId : AtomicInteger = AtomicInteger(1)
  }
}
