/*
 * Activity that finishes as soon as it is created, showing nothing and setting no result.
 */
package sk.com.talsavia;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
