package sk.com.talsavia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The open-source licences of the libraries the app ships. */
public class LicenseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        ((TextView) findViewById(R.id.license_text)).setText(R.string.open_source_licenses);
    }
}
