/*
 * Runs the settings screen for login, fingerprint login, push notification consent, the video
 * preference, cache clearing and version info. onCreate registers this activity as the click
 * listener for every control. It then sets each on/off layout pair from the system notification
 * state, the "B-Shopping_Prefs" flags, AppSession.loginStatus and an asynchronous server query,
 * and checks the Android keystore for a fingerprint key. onClick dispatches on the view id. Push
 * toggles write preference flags, send a three-flag config request, re-register the device with
 * NetworkUtil and show a dialog stamped with today's date. Login actions instead hand a "kind"
 * code back to the caller through setResult and finish, and fingerprint setup goes through
 * initCipher and FingerprintAuthDialog, which reports back to onFingerprintEnrolled.
 */
package sk.com.talsavia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tms.sdk.api.request.SetConfigRequest;
import com.tms.sdk.core.ApiClient;
import com.tms.sdk.popup.SdkSettings;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import storage.prefs.core.lib.PreferenceStore;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

import sk.com.talsavia.Api.ApiResponseLoginStatus;
import sk.com.talsavia.Api.ApiResponsePushInfoDevice;
import sk.com.talsavia.Api.ApiResponseSavePushInfoDevice;
import sk.com.talsavia.Api.Callback;
import sk.com.talsavia.Api.BelrarelUtil;
import sk.com.talsavia.Api.NetworkUtil;
import sk.com.talsavia.Api.VersionCheckUtil;

/**
 * A single onClick serves every registered view. Login-type actions are not performed here; they
 * are returned to the calling activity as result intents, so the caller must have started this
 * screen for a result to see them.
 */
public class SettingActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {


    /**
     * Alias of the AES secret key looked up in AndroidKeyStore. onCreate shows the fingerprint row
     * only if a key under this alias exists, and initCipher loads the same alias to initialise the
     * enrollment cipher.
     */
    private static final String KEY_NAME = "sk_stoa_default_key";
    /**
     * Name of the shared preferences file. It holds the push flags (GCMToken, GCMTokenNight, their
     * Cust variants, GCMTokenInfo, GCMTokenLive) and the use_fingerprint flag. Mode 0 used
     * elsewhere equals Context.MODE_PRIVATE.
     */
    private static final String B_Shopping_Prefs = "B-Shopping_Prefs";
    /**
     * Set only in onCreate from loginStatus.loginYn == 1 and left false when loginStatus is null.
     * The push handlers use it to choose between the Cust keys for logged-in users and the plain
     * keys otherwise.
     */
    private boolean loggedIn = false;
    private boolean autoLogin = false;
    /**
     * True when loginStatus.snsLoginYn is "1"; a true value keeps the fingerprint row hidden in
     * onCreate.
     */
    private boolean snsLogin = false;

    /**
     * Application context taken from MainActivity.instance in onCreate and passed to every
     * NetworkUtil call and to the license intent.
     */
    private Context context;
    private LinearLayout openLicenseContainer;
    private RelativeLayout autoLoginOnLayout;
    private RelativeLayout autoLoginOffLayout;
    private RelativeLayout pushOnLayout;
    private RelativeLayout pushOffLayout;
    private RelativeLayout pushEventOnLayout;
    private RelativeLayout pushEventOffLayout;
    private RelativeLayout fingerLoginOnLayout;
    private RelativeLayout fingerLoginOffLayout;
    private RelativeLayout nightPushOnLayout;
    private RelativeLayout nightPushOffLayout;
    private RelativeLayout videoPermissionOnLayout;
    private RelativeLayout videoPermissionOffLayout;
    private Button pushSettingGoButton;
    /**
     * Snapshot of the system notification permission taken once in onCreate. It decides whether
     * the push rows start enabled and whether the server push query runs; it is not refreshed
     * while this screen stays open.
     */
    private Boolean notificationEnabled;

    /**
     * Assigned in onCreate and again in the finger_login_off branch before initCipher runs.
     * initCipher dereferences it, so it must have been set by one of these first.
     */
    private KeyStore keyStore;

    /**
     * Asks VersionCheckUtil asynchronously and updates the version rows in its callback. The
     * callback receives a Boolean: true shows the update-needed container, the update button and
     * AppSession.latestVersion, and false shows the new-version container and update text instead.
     */
    private void showVersionInfo() {
        VersionCheckUtil.checkLatestVersion(this, new Callback() {
            @Override
            public void callback(Object response) {
                boolean isLatestVersion = (Boolean) response;

                if (isLatestVersion) {
                    findViewById(R.id.need_update_container).setVisibility(View.VISIBLE); // 업데이트 필요 visible
                    findViewById(R.id.setting_update).setVisibility(View.VISIBLE);// 업데이트 버튼 visible
                    findViewById(R.id.update_textview).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.latest_version_textview)).setText(getString(R.string.latest_version) + AppSession.latestVersion); // 최신 버전

                } else {
                    findViewById(R.id.new_version_con).setVisibility(View.VISIBLE);//최신 버전 visible
                    findViewById(R.id.update_textview).setVisibility(View.VISIBLE);
                    findViewById(R.id.need_update_container).setVisibility(View.GONE);
                    findViewById(R.id.setting_update).setVisibility(View.GONE);
                }

                ((TextView) findViewById(R.id.current_version_texview)).setText(" " + AppSession.currentVersion); // 현재버전
            }
        });
    }

    /**
     * 자동 로그인 visible 처리
     */
    private void setAutoLoginVisible(boolean visible) {
        // Shows exactly one of the two auto-login layouts; onCreate calls it with the autoLogin
        // flag taken from the session.
        if (visible) {
            autoLoginOffLayout.setVisibility(View.GONE);
            autoLoginOnLayout.setVisibility(View.VISIBLE);
        } else {
            autoLoginOffLayout.setVisibility(View.VISIBLE);
            autoLoginOnLayout.setVisibility(View.GONE);

        }
    }

    /**
     * 지문 로그인 visible 처리
     */
    private void setFingerLoginVisible(boolean visible) {
        // Shows one of the two fingerprint layouts. Callers are onCreate (stored use_fingerprint
        // flag), the disable confirmation and onFingerprintEnrolled.
        if (visible) {
            fingerLoginOffLayout.setVisibility(View.GONE);
            fingerLoginOnLayout.setVisibility(View.VISIBLE);
        } else {
            fingerLoginOffLayout.setVisibility(View.VISIBLE);
            fingerLoginOnLayout.setVisibility(View.GONE);

        }
    }

    /**
     * 로그인 상태 visible 처리
     */
    private void setLoginStatusVisible(boolean visible) {
        // True shows the logged-in container with the member name and hides the logged-out one.
        // Only onCreate calls this, passing loggedIn, which can be true only when loginStatus is
        // non-null, so the name lookup below has a session to read.
        if (visible) {
            findViewById(R.id.logout_container).setVisibility(View.GONE);
            findViewById(R.id.login_container).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.member_name)).setText(AppSession.loginStatus.custName.replace(" ", "") + getString(R.string.member_sir));
        } else {
            findViewById(R.id.logout_container).setVisibility(View.VISIBLE);
            findViewById(R.id.login_container).setVisibility(View.GONE);
        }
    }

    /**
     * 영상 권한 visible 처리
     */
    private void setVideoPermissionVisible(boolean visible) {
        // The two layouts always get opposite visibility, so the on row shows exactly when the
        // stored videoState is true.
        videoPermissionOnLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        videoPermissionOffLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }


    /**
     * 모든 푸시 수신 안함
     */
    private void disableAllPush() {


        // Produces a four-digit year, two-digit month and two-digit day separated by dots; the
        // text is inserted into the confirmation dialog message below.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy.MM.dd");
        // Device registration id from the push SDK, read through MainActivity.instance and passed
        // to NetworkUtil.initDevice further down.
        String regId = SdkSettings.getRegistrationId(MainActivity.instance);
        SharedPreferences.Editor top_editor = getSharedPreferences(B_Shopping_Prefs, 0).edit();

        // 푸시 설정 정보 중에 알림 수신, 야간 수신 - 아닌 경우에 대해 온라인상의 설정값도 업데이트
        new SetConfigRequest(this).setConfig("Y", "N","N", new ApiClient.ApiCallback() {
            @Override
            public void onResult(String code, JSONObject response) {

            }
        });

        // Logged-in users clear the Cust variants and everyone else clears the plain keys;
        // GCMTokenLive is cleared in both cases. This check reads loginStatus.loginYn directly
        // instead of the loggedIn field.
        SharedPreferences.Editor editor = getSharedPreferences(B_Shopping_Prefs, 0).edit();

        if (AppSession.loginStatus != null && AppSession.loginStatus.loginYn == 1) {
            editor.putBoolean("GCMTokenCust", false);
            editor.putBoolean("GCMTokenNightCust", false);
        } else {
            editor.putBoolean("GCMToken", false);
            editor.putBoolean("GCMTokenNight", false);
        }
        editor.putBoolean("GCMTokenLive", false);
        // commit writes synchronously, so the cleared flags are on disk before the device is
        // re-registered and the dialog opens.
        editor.commit();

        // 혜택/이벤트 알림
        pushEventOnLayout.setVisibility(View.GONE);
        // Turning push off also forces the night row off, because night push is only offered while
        // event push is on.
        pushEventOffLayout.setVisibility(View.VISIBLE);

        // 야간 수신
        nightPushOnLayout.setVisibility(View.GONE);
        nightPushOffLayout.setVisibility(View.VISIBLE);

        String agreeDate = date_format.format(new Date());
        // Re-registers the device with the push flag false and no extra data.
        NetworkUtil.initDevice(regId, false, null, context);
        // Non-cancelable dialog with a no-op confirm button. Its message is the
        // push_agree_no_settting_2023 text with today's formatted date filled into its
        // placeholder.
        new AlertDialog.Builder(this)
                .setTitle(R.string.push_agree_no_title)
                .setMessage(String.format(getString(R.string.push_agree_no_settting_2023), agreeDate))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        // super handles the back navigation first; the onExit call that follows has an empty body.
        super.onBackPressed();
        onExit();
    }

    private void onExit() {

    }

    /**
     * 지문 등록 알림창 (등록된 지문이 없을 때)
     */
    private void showFingerprintSettingDialog() {
        // Shown when no fingerprint is enrolled. The positive button is labelled cancel and does
        // nothing; the negative button is labelled confirm and opens the system security settings
        // so a fingerprint can be enrolled.
        new AlertDialog.Builder(this)
                .setTitle(R.string.fingerprint_login_setting)
                .setMessage(R.string.fingerprint_login_setting_message2)
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Loads the AndroidKeyStore, fetches the secret key under keyName with no password and
     * initialises the cipher. Encrypt mode is initialised without an IV so the cipher generates
     * its own, while any other mode uses the supplied ivParameterSpec. It returns true on success
     * and false on InvalidAlgorithmParameterException, and every other listed exception is
     * rethrown as a RuntimeException. The only caller passes ENCRYPT_MODE and a null IV.
     */
    private boolean initCipher(Cipher cipher, String keyName, int mode, IvParameterSpec ivParameterSpec) {
        try {
            // Loading with a null parameter is how the Android keystore is opened; it must happen
            // before getKey can read entries.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName,
                    null);

            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key, ivParameterSpec);
            }

            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Dispatches every click by view id; ids without a case fall to default and do nothing.
     */
    @Override
    public void onClick(View v) {

        // This formatter and the registration id below are built on every click, and only the push
        // branches use them.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy.MM.dd");

        String regId = SdkSettings.getRegistrationId(MainActivity.instance);

        switch (v.getId()) {

            // Clears the WebView caches through MainActivity.instance, then shows a message dialog
            // whose only button dismisses it.
            case R.id.delete_cache:  // 캐시 삭제
                MainActivity.instance.clearWebCaches();
                new AlertDialog.Builder(this)
                        .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setMessage(getString(R.string.clear_cache_message)).show();

                break;

            // The on layout is visible while fingerprint login is enabled, so clicking it offers
            // to disable it. The editor is created up front and captured by the dialog listener.
            // The flag is written only when the user confirms; without enrolled fingerprints the
            // settings prompt appears instead.
            case R.id.finger_login_on: // 지문 - > 편리한 지문 로그인 설정 후 해제
                SharedPreferences.Editor editor_logout = getSharedPreferences(B_Shopping_Prefs, Context.MODE_PRIVATE).edit();
                if (!FingerprintManagerCompat.from(MainActivity.instance).hasEnrolledFingerprints()) {
                    showFingerprintSettingDialog();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.fingerprint_login_setting)
                            .setMessage(R.string.fingerprint_not_use)
                            .setNegativeButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setFingerLoginVisible(false);
                                            editor_logout.putBoolean(getString(R.string.use_fingerprint), false);
                                            // apply writes asynchronously, unlike the commit calls
                                            // used for the push flags.
                                            editor_logout.apply();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();

                }
                break;

            // Enables fingerprint login. It builds an AES/CBC/PKCS7 cipher over the key stored
            // under KEY_NAME, wraps it in a CryptoObject and opens FingerprintAuthDialog at the
            // NEW_FINGERPRINT_ENROLLED stage. The stored flag changes only later, in
            // onFingerprintEnrolled.
            case R.id.finger_login_off: // 지문 - > 편리한 지문 로그인 설정
                if (!FingerprintManagerCompat.from(MainActivity.instance).hasEnrolledFingerprints()) {
                    showFingerprintSettingDialog();
                } else {
                    try {
                        keyStore = KeyStore.getInstance("AndroidKeyStore");
                    } catch (KeyStoreException e) {
                        throw new RuntimeException("Failed to get an instance of KeyStore", e);
                    }

                    try {
                        // The generator instance is not kept; this call only verifies that
                        // AndroidKeyStore supplies AES, and if it does not, the click ends with a
                        // RuntimeException.
                        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                        throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
                    }

                    Cipher cipher;
                    try {
                        cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                                + "/" + KeyProperties.BLOCK_MODE_CBC
                                + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                    } catch (NoSuchAlgorithmException |
                            NoSuchPaddingException e) {
                        throw new RuntimeException("Failed to get an instance of Cipher", e);
                    }

                    // A false return (bad algorithm parameters) skips the dialog silently and the
                    // row stays off.
                    if (initCipher(cipher, KEY_NAME, Cipher.ENCRYPT_MODE, null)) {
                        FingerprintAuthDialog dialogFragment = new FingerprintAuthDialog();
                        dialogFragment.setCancelable(false);
                        dialogFragment.setCryptoObject(new FingerprintManagerCompat.CryptoObject(cipher));
                        dialogFragment.setStage(FingerprintAuthDialog.Stage.NEW_FINGERPRINT_ENROLLED);
                        // Any exception thrown while showing the fragment is swallowed, so the
                        // screen stays unchanged.
                        try {
                            dialogFragment.show(getFragmentManager(), "myFragment");
                        } catch (Exception e) {
                        }

                    }
                }

                break;

            // -1 is Activity.RESULT_OK. Kind 103 is returned to the caller, which acts on it after
            // this screen finishes.
            case R.id.auto_login_on://자동 로그인 끄기
                Intent intent_dynamic = new Intent();
                intent_dynamic.putExtra("kind", 103);
                setResult(-1, intent_dynamic);
                finish();
                break;

            // Returns kind 102 with RESULT_OK; the logout confirmation below returns the same
            // code.
            case R.id.auto_login_off://자동 로그인 설정
                Intent intent = new Intent();
                intent.putExtra("kind", 102);
                setResult(-1, intent);
                finish();
                break;

            // Returns kind 104 for SNS login and closes the screen.
            case R.id.sns_login://SNS 로그인
                Intent snsBackIntent = new Intent();
                snsBackIntent.putExtra("kind", 104);
                setResult(-1, snsBackIntent);
                finish();
                break;

            case R.id.open_license_container://Open Source License

                // CLEAR_TOP together with SINGLE_TOP reuses an existing LicenseActivity at the top
                // of the stack instead of stacking a second copy.
                Intent licenseIntent = new Intent(context, LicenseActivity.class);
                licenseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(licenseIntent);

                break;

            case R.id.btn_setting_back: // 백버튼
                finish();
                break;

            // Returns kind 101; the push_off branch returns the same code when a logged-out user
            // agrees to log in.
            case R.id.login_btn: // 로그인

                Intent loginIntent = new Intent();
                loginIntent.putExtra("kind", 101);
                setResult(-1, loginIntent);
                finish();

                break;

            // The cancel button has a null listener, so it only dismisses. Confirm returns kind
            // 102 and finishes, and the dialog cannot be dismissed by tapping outside it.
            case R.id.logout_btn: // 로그아웃
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getString(R.string.setting_logout_message))
                        .setPositiveButton(getString(R.string.cancel), null)
                        .setNegativeButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent logoutIntent = new Intent();
                                        logoutIntent.putExtra("kind", 102);
                                        setResult(-1, logoutIntent);
                                        finish();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                break;
            case R.id.setting_update:
                // The market scheme URI names this app's package so the store listing for it
                // opens.
                Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                startActivity(updateIntent);
                break;

            // The off layout is visible while event push is off, so clicking it turns event push
            // on. It sends flags Y/Y/N, sets GCMTokenCust or GCMToken to true depending on
            // loggedIn, and re-registers with mainPush true. It then shows a dated confirmation.
            case R.id.push_event_off: {//푸시(업데이트에 의한 내용 추가 및 개인화 푸시)   알림
                new SetConfigRequest(this).setConfig("Y", "Y","N", new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(String code, JSONObject response) {

                    }
                });
                boolean mainPush = true;
                if (AppSession.loginStatus != null && loggedIn) {
                    SharedPreferences.Editor editor3 = getSharedPreferences(B_Shopping_Prefs, 0).edit();
                    editor3.putBoolean("GCMTokenCust", true);
                    editor3.commit();
                } else {
                    SharedPreferences.Editor editor2 = getSharedPreferences(B_Shopping_Prefs, 0).edit();
                    editor2.putBoolean("GCMToken", true);
                    editor2.commit();
                }

                // 혜택/이벤트알림 Visible?
                pushEventOnLayout.setVisibility(View.VISIBLE);
                pushEventOffLayout.setVisibility(View.GONE);

                // 야간 수신 Visible?
                nightPushOnLayout.setVisibility(View.GONE);
                nightPushOffLayout.setVisibility(View.VISIBLE);

                String agreeDate = date_format.format(new Date());
                NetworkUtil.initDevice(regId, mainPush, null, context);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.push_agree_yes_title)
                        .setMessage(String.format(getString(R.string.push_agree_yes_settting_2023), agreeDate))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            }
            break;


            // Clicking the on layout asks whether to change or keep. Change runs disableAllPush,
            // which clears the flags and informs the server, and keep only dismisses.
            case R.id.push_event_on: { //푸시 알림 ON 클릭 시 변경/유지 확인
                new AlertDialog.Builder(this).setNegativeButton(MainActivity.instance.getString(R.string.change2), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                disableAllPush();
                            }
                        }).setPositiveButton(getString(R.string.keep2), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setMessage(getString(R.string.event_push_change_agree2)).show();

            }
            break;


            // Turns night push on only if the base push flag for the current login mode
            // (GCMTokenCust when logged in, GCMToken otherwise) is already true. Otherwise it only
            // shows the night_push_agree_check message and changes nothing.
            case R.id.push_night_off://야간 수신 ON
                SharedPreferences top_preferences = getSharedPreferences(B_Shopping_Prefs, 0);
                SharedPreferences.Editor top_editors = top_preferences.edit();
                boolean pushEnabled = false;

                if (AppSession.loginStatus != null && loggedIn) {
                    pushEnabled = top_preferences.getBoolean("GCMTokenCust", false);
                } else {
                    pushEnabled = top_preferences.getBoolean("GCMToken", false);
                }

                if (pushEnabled) {
                    if (AppSession.loginStatus != null && loggedIn) {
                        // The night flag is written under the key that matches the base flag just
                        // checked, so logged-in and guest settings stay separate.
                        top_editors.putBoolean("GCMTokenNightCust", true);
                    } else {
                        top_editors.putBoolean("GCMTokenNight", true);
                    }
                    top_editors.commit();

                    // 알림 수신/야간 수신 동의 상태값 업데이트
                    new SetConfigRequest(MainActivity.instance).setConfig("Y", "Y","Y", new ApiClient.ApiCallback() {
                        @Override
                        public void onResult(String code, JSONObject response) {

                        }
                    });
                    nightPushOnLayout.setVisibility(View.VISIBLE);
                    nightPushOffLayout.setVisibility(View.GONE);

                    // This initDevice overload takes an extra string; "1" is sent here and "0" in
                    // the night-off branch.
                    NetworkUtil.initDevice(regId, true, "1", null, context);

                    String format = date_format.format(new Date());
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.night_push_agree_yes_title)
                            .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setMessage(String.format(getString(R.string.night_push_agree_yes_2023), format))
                            .show();

                } else {
                    new AlertDialog.Builder(this)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setMessage(getString(R.string.night_push_agree_check)).show();
                }
                break;


            // Turns night push off. isAlert reads the current base push flag so the server keeps
            // the event consent as it is. For example, a logged-in user with GCMTokenCust true
            // sends Y/Y/N, and with it false sends Y/N/N.
            case R.id.push_night_on://야간 수신 OFF

                SharedPreferences top_preferencesNight = getSharedPreferences(B_Shopping_Prefs, 0);
                SharedPreferences.Editor top_editorsNight = top_preferencesNight.edit();
                top_editorsNight.putBoolean("GCMTokenNight", false);

                boolean isAlert = false;
                if (AppSession.loginStatus != null && loggedIn) {
                    top_editorsNight.putBoolean("GCMTokenNightCust", false);
                    isAlert = top_preferencesNight.getBoolean("GCMTokenCust", false);
                } else {
                    top_editorsNight.putBoolean("GCMTokenNight", false);
                    isAlert = top_preferencesNight.getBoolean("GCMToken", false);
                }


                // Both night keys are written in one commit before the server request and
                // re-registration.
                top_editorsNight.commit();

                // 알림 수신/야간 수신 동의 상태값 업데이트
                new SetConfigRequest(MainActivity.instance).setConfig("Y", (isAlert) ? "Y" : "N","N", new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(String code, JSONObject response) {

                    }
                });

                nightPushOnLayout.setVisibility(View.GONE);
                nightPushOffLayout.setVisibility(View.VISIBLE);

                // Re-registers with the push flag true and "0" for night, matching the night-on
                // branch, which sends "1".
                NetworkUtil.initDevice(regId, true, "0", null, context);

                String format = date_format.format(new Date());
                new AlertDialog.Builder(this)
                        .setTitle(R.string.night_push_agree_no_title)
                        .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(String.format(getString(R.string.night_push_agree_no_2023), format))
                        .show();


                break;

            // Shown only when system notifications are disabled. It opens this app's system
            // details page and finishes this screen at once, so the next time the screen opens
            // onCreate reads the notification state again.
            case R.id.push_setting_go: // 푸시 알림 OFF 아래 ~ 이동 버튼 클릭
                Intent intents = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intents.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intents, 0);
                finish();
                break;

            // If base push is already on for the current login mode, it returns kind 105
            // immediately. Otherwise it asks for push consent first, and only after the user
            // agrees and confirms the follow-up dialog is kind 105 returned, so 105 is reached
            // only with push enabled.
            case R.id.card_push_con: //전체동의 / 개인화 맞춤 혜택 알림 시작 ~알림 OFF => 알림 ON 으로 변경

                SharedPreferences top_preferencesCardPush = getSharedPreferences(B_Shopping_Prefs, 0);
                boolean isPushEnabled = false;

                if (AppSession.loginStatus != null && loggedIn) {
                    isPushEnabled = top_preferencesCardPush.getBoolean("GCMTokenCust", false);
                } else {
                    isPushEnabled = top_preferencesCardPush.getBoolean("GCMToken", false);
                }

                if (isPushEnabled) {
                    Intent intent_card_push = new Intent();
                    intent_card_push.putExtra("kind", 105);
                    setResult(-1, intent_card_push);
                    finish();
                } else {
                    new AlertDialog.Builder(this).setNegativeButton(MainActivity.instance.getString(R.string.push_agree), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The editor is created inside the agree listener, so nothing
                                    // is written if the user picks cancel.
                                    SharedPreferences.Editor editor2 = getSharedPreferences(B_Shopping_Prefs, 0).edit();

                                    // 알림 수신/야간 수신 동의 상태값 업데이트
                                    new SetConfigRequest(SettingActivity.this).setConfig("Y", "Y","N", new ApiClient.ApiCallback() {
                                        @Override
                                        public void onResult(String code, JSONObject response) {

                                        }
                                    });

                                    if (AppSession.loginStatus != null && loggedIn) {
                                        editor2.putBoolean("GCMTokenCust", true);
                                        editor2.commit();
                                    } else {
                                        editor2.putBoolean("GCMToken", true);
                                        editor2.commit();
                                    }

                                    // 혜택/이벤트 알림 Visible?
                                    pushEventOnLayout.setVisibility(View.VISIBLE);
                                    pushEventOffLayout.setVisibility(View.GONE);

                                    Date toDay = new Date();
                                    String toDayStr = date_format.format(toDay);
                                    NetworkUtil.initDevice(regId, true, null, context);

                                    // Uses the push_agree_yes_2022 message with today's date;
                                    // confirming this non-cancelable dialog sends the result and
                                    // closes the screen.
                                    new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.push_agree_yes_title).setMessage(String.format(getString(R.string.push_agree_yes_2022), toDayStr)).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent intent_push = new Intent();
                                                    intent_push.putExtra("kind", 105);
                                                    setResult(-1, intent_push);
                                                    finish();

                                                }
                                            }).setCancelable(false).create().show();


                                }
                            }).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }).setMessage(getString(R.string.card_push_agree_check2))
                            .show();


                }

                break;

            // The off layout is visible while informational push is off. A logged-out user (null
            // status or loginYn 0) is offered login through kind 101. A logged-in user gets a
            // server save with "1", and the UI changes only when the response is non-null with
            // code 200.
            case R.id.push_off:  //  ~ 버튼 클릭 후 로그인 상태 여부


                if (AppSession.loginStatus == null || AppSession.loginStatus.loginYn == 0) { //로그인 상태가 아닐 때.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.skstoa)
                            .setNegativeButton(MainActivity.instance.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("kind", 101);
                                            setResult(-1, returnIntent);
                                            finish();
                                        }
                                    }).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setMessage(getString(R.string.login_need_url_message)).show();
                } else {
                    NetworkUtil.saveInfoPushDevice("1",new Callback() {
                        @Override
                        public void callback(Object response) {
                            if(response!=null){
                                ApiResponseSavePushInfoDevice response2= ((ApiResponseSavePushInfoDevice) response);
                                // GCMTokenInfo is stored only after the server accepts; a failed
                                // or null response leaves the flag, layouts and dialog untouched.
                                if(response2.code==200) {
                                    SharedPreferences.Editor editor2 = getSharedPreferences(B_Shopping_Prefs, 0).edit();
                                    editor2.putBoolean("GCMTokenInfo", true);
                                    editor2.commit();
                                    pushOnLayout.setVisibility(View.VISIBLE);
                                    pushOffLayout.setVisibility(View.GONE);
                                    new AlertDialog.Builder(SettingActivity.this)
                                            .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setMessage(getString(R.string.info_push_agree_yes)).show();
                                }


                            }



                        }
                    },context);

                }
                break;

            // Turns informational push off with "0". It runs only when loginStatus exists and
            // loginYn is non-zero, so a logged-out click does nothing, and as with push_off, local
            // state changes only on a 200 response.
            case R.id.push_on: //맞춤쇼핑알림 OFF  ~ ON

                if (AppSession.loginStatus != null && AppSession.loginStatus.loginYn != 0) {
                    NetworkUtil.saveInfoPushDevice("0", new Callback() {
                        @Override
                        public void callback(Object response) {
                            if(response!=null){
                                ApiResponseSavePushInfoDevice response2= ((ApiResponseSavePushInfoDevice) response);
                                if(response2.code==200) {
                                    SharedPreferences.Editor editor2 = getSharedPreferences(B_Shopping_Prefs, 0).edit();
                                    editor2.putBoolean("GCMTokenInfo", false);
                                    editor2.commit();
                                    pushOnLayout.setVisibility(View.GONE);
                                    pushOffLayout.setVisibility(View.VISIBLE);
                                    new AlertDialog.Builder(SettingActivity.this)
                                            .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                }
                                            })
                                            .setMessage(getString(R.string.info_push_agree_no)).show();

                                }

                            }

                        }
                    }, context);
                }

                break;

            // The video preference lives in PreferenceStore under "videoState", not in
            // B-Shopping_Prefs. Each click writes the new value and redraws the pair immediately.
            case R.id.permission_video_off:
                PreferenceStore.putBoolean("videoState", true);
                setVideoPermissionVisible(true);
                break;

            case R.id.permission_video_on:
                PreferenceStore.putBoolean("videoState", false);
                setVideoPermissionVisible(false);
                break;

            default:
                break;
        }
    }

    /**
     * Called back after fingerprint enrollment. Neither parameter is read, so every call stores
     * use_fingerprint as true and shows the on layout; apply writes it asynchronously.
     */
    public void onFingerprintEnrolled(boolean success, FingerprintManagerCompat.CryptoObject cryptoObject) {
        SharedPreferences.Editor editor = getSharedPreferences(B_Shopping_Prefs, Context.MODE_PRIVATE).edit();
        editor.putBoolean(getString(R.string.use_fingerprint), true);
        editor.apply();
        setFingerLoginVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Requires MainActivity.instance to be set; the activity fails here if it is not.
        context = MainActivity.instance.appContext;

        // Built from MainActivity.instance and used near the end of onCreate to check for
        // fingerprint hardware.
        FingerprintManagerCompat fingerPrintHelper = FingerprintManagerCompat.from(MainActivity.instance);

        openLicenseContainer = (LinearLayout) findViewById(R.id.open_license_container);
        openLicenseContainer.setOnClickListener(this);

        pushOnLayout = (RelativeLayout) findViewById(R.id.push_on);
        pushOnLayout.setOnClickListener(this);
        pushOffLayout = (RelativeLayout) findViewById(R.id.push_off);
        pushOffLayout.setOnClickListener(this);
        findViewById(R.id.card_push_con).setOnClickListener(this);

        pushSettingGoButton = (Button) findViewById(R.id.push_setting_go);
        pushSettingGoButton.setOnClickListener(this);

        pushEventOnLayout = (RelativeLayout) findViewById(R.id.push_event_on);
        pushEventOnLayout.setOnClickListener(this);
        pushEventOffLayout = (RelativeLayout) findViewById(R.id.push_event_off);
        pushEventOffLayout.setOnClickListener(this);

        nightPushOnLayout = (RelativeLayout) findViewById(R.id.push_night_on);
        nightPushOnLayout.setOnClickListener(this);
        nightPushOffLayout = (RelativeLayout) findViewById(R.id.push_night_off);
        nightPushOffLayout.setOnClickListener(this);

        videoPermissionOnLayout = (RelativeLayout)findViewById(R.id.permission_video_on);
        videoPermissionOnLayout.setOnClickListener(this);
        videoPermissionOffLayout = (RelativeLayout)findViewById(R.id.permission_video_off);
        videoPermissionOffLayout.setOnClickListener(this);

        // Defaults to false, so the video row starts in the off state until the user enables it.
        setVideoPermissionVisible(PreferenceStore.getBoolean("videoState", false));

        autoLoginOnLayout = (RelativeLayout) findViewById(R.id.auto_login_on);
        autoLoginOnLayout.setOnClickListener(this);
        autoLoginOffLayout = (RelativeLayout) findViewById(R.id.auto_login_off);
        autoLoginOffLayout.setOnClickListener(this);

        fingerLoginOnLayout = (RelativeLayout) findViewById(R.id.finger_login_on);
        fingerLoginOnLayout.setOnClickListener(this);
        fingerLoginOffLayout = (RelativeLayout) findViewById(R.id.finger_login_off);
        fingerLoginOffLayout.setOnClickListener(this);
        findViewById(R.id.delete_cache).setOnClickListener(this);
        ImageButton btnSettingBack = (ImageButton) findViewById(R.id.btn_setting_back);
        btnSettingBack.setOnClickListener(this);

        Button logoutBtn = (Button) findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(this);
        Button loginBtn = (Button) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(this);

        Button updateBtn = (Button) findViewById(R.id.setting_update);
        updateBtn.setOnClickListener(this);


        findViewById(R.id.sns_login).setOnClickListener(this);

        // Asynchronous; the version rows are filled in later by its callback.
        showVersionInfo();

        LinearLayout systemPushSettting = (LinearLayout) findViewById(R.id.system_push_setting);

        // With notifications allowed, the settings link is hidden and the event and night rows
        // start from the plain GCMToken keys. The night row is on only when both GCMToken and
        // GCMTokenNight are true. The informational row always starts off, and the server query
        // below may correct all three rows later.
        notificationEnabled = BelrarelUtil.isNotificationEnabled(context);
        if (notificationEnabled) {
            pushSettingGoButton.setVisibility(View.GONE);
            systemPushSettting.setVisibility(View.GONE);


            SharedPreferences preferences = getSharedPreferences(B_Shopping_Prefs, 0);

            if (preferences.getBoolean("GCMToken", false)) {
                pushEventOnLayout.setVisibility(View.VISIBLE);
                pushEventOffLayout.setVisibility(View.GONE);
            } else {
                pushEventOnLayout.setVisibility(View.GONE);
                pushEventOffLayout.setVisibility(View.VISIBLE);
            }


            if (preferences.getBoolean("GCMToken", false) && preferences.getBoolean("GCMTokenNight", false)) {
                nightPushOnLayout.setVisibility(View.VISIBLE);
                nightPushOffLayout.setVisibility(View.GONE);
            } else {
                nightPushOnLayout.setVisibility(View.GONE);
                nightPushOffLayout.setVisibility(View.VISIBLE);
            }

            // 정보성 알림
            pushOnLayout.setVisibility(View.GONE);
            pushOffLayout.setVisibility(View.VISIBLE);

            // Enabling the layouts lets them fire their click listeners; the disabled branch below
            // turns them off so no push toggle can be used.
            pushOffLayout.setEnabled(true);
            pushOnLayout.setEnabled(true);

            pushEventOffLayout.setEnabled(true);
            nightPushOnLayout.setEnabled(true);
            nightPushOffLayout.setEnabled(true);
            nightPushOnLayout.setEnabled(true);
            findViewById(R.id.card_push_con).setEnabled(true);

        } else {
            // Notifications blocked: the link to system settings is shown, every push row is
            // forced to its off layout and disabled, and the card push container is disabled as
            // well.
            pushSettingGoButton.setVisibility(View.VISIBLE);
            systemPushSettting.setVisibility(View.VISIBLE);

            pushOnLayout.setVisibility(View.GONE);
            pushOffLayout.setVisibility(View.VISIBLE);

            pushEventOnLayout.setVisibility(View.GONE);
            pushEventOffLayout.setVisibility(View.VISIBLE);


            nightPushOnLayout.setVisibility(View.GONE);
            nightPushOffLayout.setVisibility(View.VISIBLE);

            pushOnLayout.setEnabled(false);
            pushOffLayout.setEnabled(false);

            pushEventOnLayout.setEnabled(false);
            pushEventOffLayout.setEnabled(false);
            nightPushOffLayout.setEnabled(false);
            nightPushOnLayout.setEnabled(false);
            findViewById(R.id.card_push_con).setEnabled(false);
        }


        // Session flags are derived only when a status exists; snsLoginYn must be non-null here
        // because equals is called on it.
        if (AppSession.loginStatus != null) {
            loggedIn = (AppSession.loginStatus.loginYn == 1) ? true : false;
            autoLogin = (AppSession.loginStatus.autoLoginYn == 1) ? true : false;
            snsLogin = (AppSession.loginStatus.snsLoginYn.equals("1")) ? true : false;

            // Created before the asynchronous request and captured by its callback, which writes
            // GCMTokenCust from the server answer.
            SharedPreferences.Editor editor = getSharedPreferences(B_Shopping_Prefs, 0).edit();

            if (notificationEnabled) {

                // Runs whenever a login status exists and notifications are allowed, even when
                // loginYn is 0. A 200 response overrides the rows set from local preferences. Each
                // field counts as on only when it equals "1", so null or other values mean off.
                NetworkUtil.getInfoPushDevice(new Callback() {
                    @Override
                    public void callback(Object response) {
                        if (response != null) {
                            ApiResponsePushInfoDevice moudle = (ApiResponsePushInfoDevice) response;
                            if (moudle.code == 200) {
                                if ((moudle.ALARM_PUSH_YN != null) && moudle.ALARM_PUSH_YN.equals("1")) { // 1 : 수신 , 0 :미수신
                                    pushOnLayout.setVisibility(View.VISIBLE);
                                    pushOffLayout.setVisibility(View.GONE);
                                } else {
                                    pushOnLayout.setVisibility(View.GONE);
                                    pushOffLayout.setVisibility(View.VISIBLE);
                                }

                                if ((moudle.EVENT_PUSH_YN != null) && moudle.EVENT_PUSH_YN.equals("1")) {
                                    pushEventOnLayout.setVisibility(View.VISIBLE);
                                    pushEventOffLayout.setVisibility(View.GONE);

                                    editor.putBoolean("GCMTokenCust", true);
                                } else {
                                    pushEventOnLayout.setVisibility(View.GONE);
                                    pushEventOffLayout.setVisibility(View.VISIBLE);

                                    editor.putBoolean("GCMTokenCust", false);
                                }
                                editor.commit();


                                // Night is shown on only when both EVENT_PUSH_YN and NIGHT_PUSH_YN
                                // are "1", the same dependency the local-preference path applies.
                                if ((moudle.EVENT_PUSH_YN != null) && moudle.EVENT_PUSH_YN.equals("1")) {
                                    if ((moudle.NIGHT_PUSH_YN != null) && moudle.NIGHT_PUSH_YN.equals("1")) {
                                        nightPushOnLayout.setVisibility(View.VISIBLE);
                                        nightPushOffLayout.setVisibility(View.GONE);
                                    } else {
                                        nightPushOnLayout.setVisibility(View.GONE);
                                        nightPushOffLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    nightPushOnLayout.setVisibility(View.GONE);
                                    nightPushOffLayout.setVisibility(View.VISIBLE);
                                }


                            }


                        }


                    }
                }, context);
            }

        }

        // Stays null if the keystore cannot be opened or has no entry under KEY_NAME; each
        // exception is only printed, and a null key keeps the fingerprint row hidden.
        SecretKey key = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            key = (SecretKey) keyStore.getKey(KEY_NAME,
                    null);
        } catch (KeyStoreException e1) {
            e1.printStackTrace();
        } catch (CertificateException e1) {
            e1.printStackTrace();
        } catch (UnrecoverableKeyException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // 지문 하드웨어가 있고 일반 로그인 상태이며 키가 있을 때만 지문 로그인 노출
        if (fingerPrintHelper.isHardwareDetected() && (AppSession.loginStatus != null && !snsLogin)) {
            if (key != null) {
                findViewById(R.id.finger_container).setVisibility(View.VISIBLE);
            }
        }

        // Reads the flag through MainActivity.instance from the same preferences file name that
        // onClick and onFingerprintEnrolled write to.
        setFingerLoginVisible(MainActivity.instance.getSharedPreferences(B_Shopping_Prefs, 0).getBoolean(getString(R.string.use_fingerprint), false));
        // Applied last, after the session flags above have been derived; both calls use false when
        // no login status exists.
        setLoginStatusVisible(loggedIn);
        setAutoLoginVisible(autoLogin);
    }

    /**
     * Only delegates to the superclass; this screen keeps no state to save on pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only delegates; the screen's state is not refreshed on resume, only in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
