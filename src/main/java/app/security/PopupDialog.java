/*
 * Shows a dimmed, translucent popup with an optional icon, title, body and one or two buttons, all
 * given at construction. onCreate inflates the layout, binds the views, then runs the setters,
 * whose null checks hide each missing part. The close button has no listener of its own: it takes
 * the left listener when left text is set, and otherwise the right one if right text is set. When
 * both buttons show, they get fixed sizes from dpToPx.
 */
package app.security;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sk.com.talsavia.R;

public class PopupDialog extends Dialog {
    /**
     * Icon type keys that setIcon compares with iconType, ignoring case; they are not final, so
     * reassigning one changes what setIcon matches.
     */
    public static String TYPE_ONE = "type1";
    public static String TYPE_TWO = "type2";
    public static String TYPE_THREE = "type3";

    private String iconType;
    private String title;
    private String body;
    private String leftText;
    private String rightText;
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;

    private ImageButton closeButton;
    private ImageView iconView;
    private TextView titleView;
    private TextView bodyView;
    private Button leftButton;
    private Button rightButton;

    /**
     * Held by each instance. The constructor sets it, so onCreate uses the context given to this
     * dialog.
     */
    private Context appContext;

    /**
     * Scales dp by the context's display metrics; for example 130 dp at density 2.0 gives 260.0,
     * which callers truncate with an int cast.
     */
    public static float dpToPx(Context context, float dp)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public PopupDialog(Context context, String iconType, String title, String body,
                       String leftText, String rightText, View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        appContext = context;
        this.iconType = iconType;
        this.title = title;
        this.body = body;
        this.leftText = leftText;
        this.rightText = rightText;
        this.leftListener = leftListener;
        this.rightListener = rightListener;
    }

    /**
     * One-button form: leftText and leftListener stay null, so onCreate hides the left button and
     * gives the close button rightListener.
     */
    public PopupDialog(Context context, String iconType, String title, String body, String rightText, View.OnClickListener rightListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        appContext = context;
        this.iconType = iconType;
        this.title = title;
        this.body = body;
        this.rightText = rightText;
        this.rightListener = rightListener;
    }

    /**
     * Must run after setContentView, since findViewById only finds these ids once the layout is
     * inflated; every setter dereferences these fields.
     */
    private void bindViews() {
        closeButton = findViewById(R.id.ssolib_popup_top_close);
        iconView = findViewById(R.id.ssolib_popup_icon);
        titleView = findViewById(R.id.ssolib_popup_textview_title);
        bodyView = findViewById(R.id.ssolib_popup_textview_body);
        leftButton = findViewById(R.id.ssolib_popup_btn_left);
        rightButton = findViewById(R.id.ssolib_popup_btn_right);
    }

    private void setBody(String str) {
        if (str == null) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setText(str);
            bodyView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * The else branch runs when text is set or the listener is null; with the one-button
     * constructor it puts a null listener on the close button, which setRightButton then replaces.
     */
    private void setLeftButton(String str, View.OnClickListener listener) {
        if (str == null && listener != null) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setText(str);
            leftButton.setOnClickListener(listener);
            closeButton.setOnClickListener(listener);
        }
    }

    /**
     * A null or unmatched type leaves the icon as the layout defines it; all three known types set
     * the same drawable.
     */
    private void setIcon(String type) {
        if(TYPE_ONE.equalsIgnoreCase(type)) {
            iconView.setImageResource(R.drawable.ssolib_img_popup_icon_notice);
        } else if(TYPE_TWO.equalsIgnoreCase(type)) {
            iconView.setImageResource(R.drawable.ssolib_img_popup_icon_notice);
        } else if(TYPE_THREE.equalsIgnoreCase(type)) {
            iconView.setImageResource(R.drawable.ssolib_img_popup_icon_notice);
        }
    }

    /**
     * Reads the leftText field, not a parameter: with no left text the close button takes this
     * listener, so this must run after setLeftButton to override what it set.
     */
    private void setRightButton(String str, View.OnClickListener listener) {
        if (str == null) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setText(str);
            rightButton.setOnClickListener(listener);

            if(leftText == null) {
                closeButton.setOnClickListener(listener);
            }
        }
    }

    private void setTitleText(String str) {
        if (str == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(str);
            titleView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A fresh LayoutParams replaces the window attributes, dimming what lies behind the dialog
        // to 70 percent; other attributes keep LayoutParams defaults.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();

        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.ssolib_activity_dialog_popup);
        // 바인드
        bindViews();

        setIcon(iconType);

        setTitleText(title);

        setBody(body);

        setLeftButton(leftText, leftListener);

        setRightButton(rightText, rightListener);

        if (title == null) {
            titleView.setVisibility(View.GONE);
        }

        leftButton.setBackgroundResource(R.drawable.ssolib_btn_main_negative);
        leftButton.setTextColor(appContext.getResources().getColor(android.R.color.black));
        rightButton.setBackgroundResource(R.drawable.ssolib_btn_main_positive);
        rightButton.setTextColor(appContext.getResources().getColor(android.R.color.white));

        // Only a two-button popup gets explicit sizes: each button is 130 by 50 dp, with 4 dp
        // margins on their facing sides for an 8 dp gap.
        if (leftText == null) {
            leftButton.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams((int)dpToPx(appContext, 130), (int)dpToPx(appContext, 50));
            leftLp.setMargins(0, 0, (int)dpToPx(appContext, 4), 0);
            leftButton.setLayoutParams(leftLp);

            LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams((int)dpToPx(appContext, 130), (int)dpToPx(appContext, 50));
            rightLp.setMargins((int)dpToPx(appContext, 4), 0, 0, 0);
            rightButton.setLayoutParams(rightLp);
        }


    }
}
