package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sk.com.talsavia.R

/** Test access to a running detail player screen and the page shown for each short. */
internal class DetailPlayerScreen<T : Activity>(val controller: ActivityController<T>) {
    val activity: T get() = controller.get()

    val recyclerView: RecyclerView
        get() = activity.findViewById<View>(R.id.activityShortsDetailSwipeFeedView).findViewById(R.id.recyclerView)

    /** Lays the feed out so that its first pages get holders. */
    fun layout() {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    fun pageView(position: Int): IxmeRioShortformWebView =
        recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.holderShortsDetailVideoIxmeRioWebView)

    fun pageUrl(position: Int): String? =
        shadowOf(pageView(position).findViewById<WebView>(R.id.viewShortsIxmeRioWebView)).lastLoadedUrl

    companion object {
        /** Runs [open] from a host activity and starts the screen it launched. */
        fun <T : Activity> start(type: Class<T>, open: (Activity) -> Unit): DetailPlayerScreen<T> {
            val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            open(host)
            val intent: Intent = shadowOf(host).nextStartedActivity
            check(intent.component!!.className == type.name) { "started ${intent.component}" }
            return DetailPlayerScreen(Robolectric.buildActivity(type, intent).setup())
        }
    }
}
