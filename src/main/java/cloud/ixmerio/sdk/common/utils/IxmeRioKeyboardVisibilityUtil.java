/*
 * Detects the soft keyboard opening and closing by watching global layout passes of a window's
 * decor view and comparing the visible display height between passes. The lifecycle observer
 * attaches the layout listener on ON_CREATE and removes it on ON_DESTROY. attachKeyboardListeners
 * and detachKeyboardListeners can also be called directly. Either callback may be null, and the
 * last detected state is kept in keypadShown.
 */
package cloud.ixmerio.sdk.common.utils;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.lifecycle.LifecycleEventObserver;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IxmeRioKeyboardVisibilityUtil {
    private final Window window;
    private final Function2<Integer, Integer, Unit> onShowKeyboard;
    private final Function0<Unit> onHideKeyboard;
    private final LifecycleEventObserver lifecycleObserver;
    private final Rect windowVisibleDisplayFrame;
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private int lastVisibleDecorViewHeight;
    private boolean keypadShown;
    private static final int MIN_KEYBOARD_HEIGHT_PX = 350;
    public static final Companion Companion = new Companion(null);
    /**
     * Bit 2 of mask replaces onShowKeyboard with null, and bit 4 replaces onHideKeyboard with
     * null. The marker is not used.
     */
    public IxmeRioKeyboardVisibilityUtil(Window window, Function2 onShowKeyboard, Function0 onHideKeyboard, int mask, DefaultConstructorMarker marker) {
        this(window, (mask & 2) != 0 ? null : onShowKeyboard, (mask & 4) != 0 ? null : onHideKeyboard);
    }

    public IxmeRioKeyboardVisibilityUtil(Window window, Function2<? super Integer, ? super Integer, Unit> onShowKeyboard, Function0<Unit> onHideKeyboard) {
        super();
        this.window = window;
        this.onShowKeyboard = (Function2<Integer, Integer, Unit>) onShowKeyboard;
        this.onHideKeyboard = onHideKeyboard;
        this.lifecycleObserver = (source, event) -> {
            switch (event) {
                case ON_CREATE:
                    attachKeyboardListeners();
                    break;
                case ON_DESTROY:
                    detachKeyboardListeners();
                    break;
                default:
                    break;
            }
        };
        this.windowVisibleDisplayFrame = new Rect();
        this.onGlobalLayoutListener = () -> {
            this.window.getDecorView().getWindowVisibleDisplayFrame(this.windowVisibleDisplayFrame);
            int visibleDecorViewHeight = this.windowVisibleDisplayFrame.height();
            // A stored height of zero marks the first pass. onShowKeyboard is then called with the
            // computed height whether or not a keyboard is up, and keypadShown is left unchanged.
            if (this.lastVisibleDecorViewHeight != 0) {
                // A change of the visible height by more than MIN_KEYBOARD_HEIGHT_PX means the keyboard opened or closed
                if (this.lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                    // For example, with a last height of 1800 and a new one of 1000, 1800 > 1000 +
                    // 350, so this branch runs. A decor height of 2000, a frame bottom of 1000 and
                    // a navigation height of 100 then give a keyboard height of 900.
                    int keyboardHeight = this.window.getDecorView().getHeight() - this.windowVisibleDisplayFrame.bottom
                            - getSoftNavigationHeight();
                    if (this.onShowKeyboard != null) {
                        this.onShowKeyboard.invoke(keyboardHeight, this.windowVisibleDisplayFrame.bottom);
                    }
                    this.keypadShown = true;
                } else if (this.lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) {
                    if (this.onHideKeyboard != null) {
                        this.onHideKeyboard.invoke();
                    }
                    this.keypadShown = false;
                }
            } else {
                int keyboardHeight = this.window.getDecorView().getHeight() - this.windowVisibleDisplayFrame.bottom
                        - getSoftNavigationHeight();
                if (this.onShowKeyboard != null) {
                    this.onShowKeyboard.invoke(keyboardHeight, this.windowVisibleDisplayFrame.bottom);
                }
            }
            // The height is stored on every pass, including shifts of 350 pixels or less that
            // match neither branch. Each comparison is therefore against the latest pass, not
            // against the last keyboard change.
            this.lastVisibleDecorViewHeight = visibleDecorViewHeight;
        };
    }

    /**
     * A missing system dimen gives identifier 0, and looking up 0 throws, so the catch returns 0.
     * The result is subtracted when computing the keyboard height.
     */
    private final int getSoftNavigationHeight() {
        try {
            Resources resources = this.window.getContext().getResources();
            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            Resources resources1 = this.window.getContext().getResources();
            return resources1.getDimensionPixelOffset(id);
        } catch (Exception e) {
            return 0;
        }
    }
    public final void attachKeyboardListeners() {
        // Removing first keeps repeated attach calls from registering the same listener twice.
        this.window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this.onGlobalLayoutListener);
        this.window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this.onGlobalLayoutListener);
    }

    public final void detachKeyboardListeners() {
        this.window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this.onGlobalLayoutListener);
    }


    public final LifecycleEventObserver getLifecycleObserver() {
        return this.lifecycleObserver;
    }

    /**
     * Starts false and changes only when a pass crosses the threshold, never on the first pass.
     */
    public final boolean isShowKeypad() {
        return this.keypadShown;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
