/*
 * Text view that applies each typeface published by IxmeRioCommon, registering the observer once
 * in the three-argument constructor that the other two reach through this(...).
 */
package cloud.ixmerio.sdk.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.LifecycleOwner;

import cloud.ixmerio.sdk.common.IxmeRioCommon;

@Keep
public class IxmeRioCommonTextView extends AppCompatTextView {

    // Constructor for programmatically creating the text view
    public IxmeRioCommonTextView(Context context) {
        this(context, null);
    }

    // Constructor for XML inflation
    public IxmeRioCommonTextView(Context context, AttributeSet attrs) {
        // Defaults to the platform textViewStyle attribute, so inflated views use the theme's text
        // view style.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public IxmeRioCommonTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LifecycleOwner lifecycleOwner = null;
        if (context instanceof LifecycleOwner) {
            lifecycleOwner = (LifecycleOwner) context;
        }

        if (lifecycleOwner != null) {
            // The lambda calls setTypeface on this view for each value delivered, replacing any
            // typeface from XML attributes.
            IxmeRioCommon.Companion.getTypefaceLiveData().observe(lifecycleOwner, typeface -> {
                IxmeRioCommonTextView.this.setTypeface(typeface);
            });
        }

    }
}
