/*
 * Layout that animates a chosen view while the layout is touched, with the listener passing every
 * event on to normal click handling; nothing animates until setZoomView supplies the target.
 */
package cloud.ixmerio.sdk.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.constraintlayout.widget.ConstraintLayout;

import sk.com.talsavia.R;

/**
 * Plays ixmerio_zoom_out on the zoom view when pressed and ixmerio_zoom_in when the touch ends.
 */
@SuppressLint("ClickableViewAccessibility")
public final class IxmeRioZoomEffectLayout extends ConstraintLayout {
    private View zoomView;
    public IxmeRioZoomEffectLayout(Context context) {
        this(context, null);
    }

    public IxmeRioZoomEffectLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IxmeRioZoomEffectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Being clickable makes the layout's own onTouchEvent accept ACTION_DOWN; otherwise later
        // events of the gesture would not arrive and the release animation would never start.
        setClickable(true);
        setOnTouchListener((v, event) -> {
            if(zoomView == null) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    zoomView.clearAnimation();
                    zoomView.startAnimation(
                            AnimationUtils.loadAnimation(zoomView.getContext(), R.anim.ixmerio_zoom_out
                            )
                    );
                    break;
                // Cancel counts as a release so the view is restored when a parent such as a
                // scroller takes over the gesture.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    zoomView.clearAnimation();
                    zoomView.startAnimation(
                            AnimationUtils.loadAnimation(zoomView.getContext(), R.anim.ixmerio_zoom_in
                            )
                    );
                    break;
            }
            // Returning false passes every event on to onTouchEvent, so click handling still runs;
            // ACTION_MOVE and other actions are ignored here.
            return false;
        });
    }

    public final View getZoomView() {
        return this.zoomView;
    }

    public final void setZoomView(View zoomView) {
        this.zoomView = zoomView;
    }
}
