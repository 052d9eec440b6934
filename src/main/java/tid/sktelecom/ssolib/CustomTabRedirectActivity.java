package tid.sktelecom.ssolib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the browser's redirect back from the login page in the custom tab (the app's own
 * scheme) and hands it to the waiting CustomTabAuthResultActivity.
 */
public class CustomTabRedirectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(CustomTabAuthResultActivity.createResultIntent(this, getIntent().getData()));
        finish();
    }
}
