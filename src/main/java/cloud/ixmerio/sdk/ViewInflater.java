/*
 * Inflates the player layout into the given view; since a root is passed, the views are attached
 * to it and that root is what getView returns.
 */
package cloud.ixmerio.sdk;

import sk.com.talsavia.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ViewInflater extends Lambda<View> implements Function0<View> {
    final Context context;
    final IxmeRioPlayerPreviewWebView parent;

    ViewInflater(Context context, IxmeRioPlayerPreviewWebView parent) {
        super(0);
        this.context = context;
        this.parent = parent;
    }

    @Override
    public final View invoke() {
        // The result is the parent itself, so findViewById searches the whole player view.
        return ViewGroup.inflate(this.context, R.layout.view_player_webview_ixmerio, (ViewGroup)this.parent);
    }
}
