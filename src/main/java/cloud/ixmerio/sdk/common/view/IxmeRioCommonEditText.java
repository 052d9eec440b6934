/*
 * Text input field that mirrors the shared typeface from IxmeRioCommon, wiring the update in its
 * three-argument constructor like the matching button and text view.
 */
package cloud.ixmerio.sdk.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.lifecycle.LifecycleOwner;

import cloud.ixmerio.sdk.common.IxmeRioCommon;


@Keep
public class IxmeRioCommonEditText extends AppCompatEditText {
    public IxmeRioCommonEditText(Context context) {
        this(context, null);
    }

    public IxmeRioCommonEditText(Context context, AttributeSet attrs) {
        // Uses the AppCompat edit text style attribute as the default so inflated fields keep the
        // theme's input styling.
        this(context, attrs, androidx.appcompat.R.attr.editTextStyle);
    }

    public IxmeRioCommonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LifecycleOwner lifecycleOwner = null;
        // Without a LifecycleOwner context no observer is added, so the field keeps whatever
        // typeface inflation gave it.
        if (context instanceof LifecycleOwner) {
            lifecycleOwner = (LifecycleOwner) context;
        }

        if (lifecycleOwner != null) {
            IxmeRioCommon.Companion.getTypefaceLiveData().observe(lifecycleOwner, typeface -> {
                IxmeRioCommonEditText.this.setTypeface(typeface);
            });
        }

    }
}
