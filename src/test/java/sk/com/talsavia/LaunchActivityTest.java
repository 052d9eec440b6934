/*
 * Tests the splash screen built from values saved in the B-Shopping_Prefs preferences: a customer
 * name, three texts with a named colour, and an image file path. The activity is only created, not
 * resumed, so its views are checked before the window shows. The first test then moves the main
 * looper clock forward four seconds to see the splash finish with RESULT_OK, and the second shows
 * what is hidden when nothing is saved.
 */
package sk.com.talsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void showsTheSavedNameTextsAndImageThenClosesAfterFourSeconds() throws Exception {
        // A real 4 by 4 PNG in the app's files directory, so the saved path points at an image
        // that can be decoded.
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "splash.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs().edit().putString("splashCustomerName", "Kim").putString("splashText1", "Hello")
                .putString("splashText2", "Sale").putString("splashText3", "Today").putString("splashTextColor", "WHITE")
                .putString("splashImagePath", image.getPath()).putString("splashImageDefaultYn", "0")
                .putString("recentAppVersion", "1.0").commit();

        // created but not yet drawn: the animations run once the window shows
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).create().get();

        TextView name = splash.findViewById(R.id.member_name);
        // The saved name is joined to the launch_name string with one space.
        assertEquals("Kim " + splash.getString(R.string.launch_name), name.getText().toString());
        TextView text3 = splash.findViewById(R.id.text3);
        assertEquals("Today", text3.getText().toString());
        // The colour name "WHITE" becomes Color.WHITE on the texts.
        assertEquals(Color.WHITE, text3.getCurrentTextColor());
        assertTrue(((ImageView) splash.findViewById(R.id.launch_image)).getDrawable() instanceof BitmapDrawable);

        assertFalse(splash.isFinishing());
        // Advances the paused looper clock by 4000 ms, which runs the delayed close; before that
        // the splash is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }

    @Test
    public void withoutSavedTextsTheTextsAreHiddenAndTheDefaultImageStays() {
        // Only a path to a missing file and a version are saved, with no name or texts.
        prefs().edit().putString("splashImagePath", "/nonexistent.png").putString("recentAppVersion", "1.0").commit();

        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).create().get();

        assertEquals(View.GONE, splash.findViewById(R.id.member_name).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.text1).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.line1).getVisibility());
        // A missing file leaves the layout's own image, which is not a BitmapDrawable.
        assertFalse(((ImageView) splash.findViewById(R.id.launch_image)).getDrawable() instanceof BitmapDrawable);
    }
}
