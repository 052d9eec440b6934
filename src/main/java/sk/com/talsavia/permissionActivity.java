/*
 * Shows a privacy-policy consent screen with back disabled, so confirm is the only way out.
 * Confirming stores "checkDevicePrivacyPolicy" as true in "B-Shopping_Prefs", the same file
 * DownloadWebClient writes, and finishes with RESULT_OK.
 */
package sk.com.talsavia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class permissionActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission);

        findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.confirm_btn:
                /* 개인정보처리방침 동의함 */
                SharedPreferences loginPrefs = getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor loginEditor = loginPrefs.edit();
                loginEditor.putBoolean("checkDevicePrivacyPolicy", true);
                // commit writes synchronously, so the consent flag is stored before RESULT_OK is
                // set and the screen finishes.
                loginEditor.commit();
                setResult(Activity.RESULT_OK, new Intent());
                finish();

                break;
        }
    }
}
