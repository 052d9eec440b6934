/*
 * Button that takes its typeface from the shared typeface source in IxmeRioCommon; the shorter
 * constructors delegate to the three-argument one, where the observer is registered.
 */
package cloud.ixmerio.sdk.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatButton;
import androidx.lifecycle.LifecycleOwner;

import cloud.ixmerio.sdk.common.IxmeRioCommon;


@Keep
public class IxmeRioCommonButton extends AppCompatButton {

    // Constructor for programmatically creating the button
    public IxmeRioCommonButton(Context context) {
        this(context, null);
    }

    // Constructor for XML inflation
    public IxmeRioCommonButton(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public IxmeRioCommonButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LifecycleOwner lifecycleOwner = null;
        // Only the context object itself is tested, so a wrapping context around an activity fails
        // the check and the button keeps its initial typeface.
        if (context instanceof LifecycleOwner) {
            lifecycleOwner = (LifecycleOwner) context;
        }

        if (lifecycleOwner != null) {
            IxmeRioCommon.Companion.getTypefaceLiveData().observe(lifecycleOwner, typeface -> {
                IxmeRioCommonButton.this.setTypeface(typeface);
            });
        }

    }
}
