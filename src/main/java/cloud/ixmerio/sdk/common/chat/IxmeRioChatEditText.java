/*
 * Chat text input built on the common edit text that hides the copy/paste selection menu and
 * spell-check suggestions, and shows at most three wrapped lines.
 */
package cloud.ixmerio.sdk.common.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import cloud.ixmerio.sdk.common.view.IxmeRioCommonEditText;

public final class IxmeRioChatEditText extends IxmeRioCommonEditText {
    /**
     * 생성자
     */
    public IxmeRioChatEditText(Context context) {
        super(context);
    }

    /**
     * Of the three constructors, only this two-argument one, which layout inflation calls, sets
     * the menu block and line limits; the one- and three-argument constructors keep the parent's
     * defaults.
     */
    public IxmeRioChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Returning false everywhere keeps the text selection menu (copy/paste) from showing
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        // Horizontal scrolling is off, so long messages wrap onto new lines; past three lines the
        // text scrolls vertically instead of growing the field.
        setMaxLines(3);
        setHorizontallyScrolling(false);
    }

    public IxmeRioChatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isSuggestionsEnabled() {
        // Returning false keeps the spell-check suggestion popup from opening on tapped words.
        return false;
    }
}
