/*
 * Shows a splash screen built from values saved in the "B-Shopping_Prefs" preferences: an optional
 * stored image and an optional greeting with three text lines. A stored flag chooses the text
 * color. A main-thread Handler closes the screen with RESULT_OK and a fade 4000 ms after creation.
 * Any exception during setup finishes it at once with the same result. Whether splashText1 is
 * empty decides if the greeting block is hidden or animated in.
 */
package sk.com.talsavia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class LaunchActivity extends Activity {
    public static Context activeContext = null;
    private Handler handler;
    public boolean transitioning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long startTime = System.currentTimeMillis();

        long endTime = System.currentTimeMillis();

        setContentView(R.layout.activity_launch);
        ImageView imageView = (ImageView)this.findViewById(R.id.launch_image);

        try {
            // appPrefs setting
            SharedPreferences appPrefs = getSharedPreferences("B-Shopping_Prefs", 0);
            // Every key defaults to an empty string, so a missing entry behaves like an unset one.
            String imagePath = appPrefs.getString("splashImagePath", "");
            String imageDefaultYn = appPrefs.getString("splashImageDefaultYn", "");
            String memberName = appPrefs.getString("splashCustomerName", "");
            String text1 = appPrefs.getString("splashText1", "");
            String text2 = appPrefs.getString("splashText2", "");
            String text3 = appPrefs.getString("splashText3", "");

            TextView memberNameText = (TextView)findViewById(R.id.member_name);
            TextView text1View = (TextView)findViewById(R.id.text1);
            TextView text2View = (TextView)findViewById(R.id.text2);
            TextView text3View = (TextView)findViewById(R.id.text3);
            View line = (View)findViewById(R.id.line1);

            // Only splashText1 decides whether the greeting block is shown; text2 and text3 are
            // displayed even when empty.
            if(!text1.isEmpty()) {
                // FAKE_BOLD is ORed into the existing flags so other paint flags are kept.
                memberNameText.setPaintFlags(memberNameText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                // With a stored name N the label reads "N " followed by the launch_name string;
                // without one, only the string is shown.
                if(!memberName.isEmpty()) memberNameText.setText(memberName + " " + getString(R.string.launch_name));
                else memberNameText.setText(getString(R.string.launch_name));

                String textColor = appPrefs.getString("splashTextColor", "");
                // Only the exact value "WHITE" gives white text and line; any other value,
                // including empty, gives black.
                if(textColor.equals("WHITE")) {
                    memberNameText.setTextColor(Color.WHITE);
                    text1View.setTextColor(Color.WHITE);
                    text2View.setTextColor(Color.WHITE);
                    text3View.setTextColor(Color.WHITE);
                    line.setBackgroundColor(Color.WHITE);


                } else {
                    memberNameText.setTextColor(Color.BLACK);
                    text1View.setTextColor(Color.BLACK);
                    text2View.setTextColor(Color.BLACK);
                    text3View.setTextColor(Color.BLACK);
                    line.setBackgroundColor(Color.BLACK);
                }

                text1View.setText(text1);
                text2View.setText(text2);
                text3View.setText(text3);
            } else {
                memberNameText.setVisibility(View.GONE);
                text1View.setVisibility(View.GONE);
                text2View.setVisibility(View.GONE);
                text3View.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }

            // 4초 후 스플래시 종료
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    activeContext = null;
                    transitioning = false;

                    Intent myIntent = new Intent();
                    setResult(RESULT_OK, myIntent);
                    finish();
                    // Called right after finish so the fade applies to this activity's closing
                    // transition.
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            };

            // Fires once, 4000 ms after setup; handleMessage does not check the message's what
            // value.
            handler.sendEmptyMessageDelayed(0, 4000);

            //이미지 설정
            if (imagePath == "" || "1".equals(imageDefaultYn) || "".equals(appPrefs.getString("recentAppVersion", ""))) {
                //이미지 기본이미지 처리
            } else {
                // Reached when splashImageDefaultYn is not "1" and a recentAppVersion is stored;
                // otherwise the layout's image stays.
                File files = new File(imagePath);
                // A missing file silently keeps the layout's image and skips the background
                // animation.
                if(files.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
                    imageView.setImageBitmap(myBitmap);
                    //이미지 빽그라운드 효과
                    Animation animation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.launch_back);
                    imageView.startAnimation(animation);
                }
            }

            //텍스트 설정
            if(!text1.isEmpty()) {
                // Visibility is set again before the entry animations start on each view.
                memberNameText.setVisibility(View.VISIBLE);
                text1View.setVisibility(View.VISIBLE);
                text2View.setVisibility(View.VISIBLE);
                text3View.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);

                // Starts transparent so the name fades in over 300 ms while sliding 45 px to the
                // right.
                memberNameText.setAlpha(0f);
                memberNameText.animate()
                        .translationX(45)
                        .alpha(1f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }
                        });

                // 20 dp converted to pixels; at density 3.0 this is 60 px.
                final int width = (int) (20 * getResources().getDisplayMetrics().density);
                Animation animation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.launch_name);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // View animations only change drawing, so the final 20 dp width is applied
                        // to the line's layout params once its animation ends.
                        ViewGroup.LayoutParams ll =  line.getLayoutParams();
                        ll.width = width;
                        line.setLayoutParams(ll);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


                line.startAnimation(animation);

                animation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.launch_text1);
                text1View.startAnimation(animation);

                animation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.launch_text2);
                text2View.startAnimation(animation);

                animation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.launch_text3);
                text3View.startAnimation(animation);
            }
        } catch (Exception e) {
            // Any failure during setup ends the splash right away with the same OK result and fade
            // as the timer path.
            Intent myIntent = new Intent();
            setResult(RESULT_OK, myIntent);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

    }
}
