package com.skplanet.fido.uaf.tidclient.combolib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMActivity;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AuthenticatorSelectorActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.androidkeystore.AndroidKeyStoreStandIn;

/**
 * Test support: the device (caller signature, fingerprint sensor, keystore stand-in) and the
 * activity hops Robolectric does not run by itself (host -> FIDO client -> ASM and back).
 */
public final class FidoHarness {
    /** A self-signed DER certificate standing for the caller app's signing certificate. */
    private static final String CALLER_CERT =
            "MIIBTjCB9aADAgECAggu8k7LuhVhhjAKBggqhkjOPQQDAjAbMRkwFwYDVQQDExBGSURPIHRlc3QgY2FsbGVyMCAXDTI2MTIxNzA5MTI0M1oYDzIxMjYxMTIzMDkxMjQzWjAbMRkwFwYDVQQDExBGSURPIHRlc3QgY2FsbGVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEz5LqHgk9uCt9XCVLHY2cnkJ4WEHOB6D/E06qWicWlky0xheymJKVzdyvQJ7sHLlcL2KwqTQYyxbMxtrUIfXvxKMhMB8wHQYDVR0OBBYEFAq492l+is3JSYO9gcitCR4BKmNdMAoGCCqGSM49BAMCA0gAMEUCIB7wJnhfjf+aH7B+RCK23EwpqM+g2aS7WYFWQ8Izt9t2AiEA+OV8VQ1VUJsItt0bUDA7JT0GyKggMlS/jktBAdEvieE=";

    /** What the ASM activity does once it waits for the user. */
    public interface UserAction {
        void act(ASMActivity asm);
    }

    public static final UserAction TOUCH = asm -> touch(true);

    /** A finger on the sensor once the authenticator listens (it may first answer a key choice). */
    public static void touch(boolean recognised) {
        for (int i = 0; i < 10; i++) {
            try {
                if (recognised) {
                    fingerprint().authenticationSucceeds();
                } else {
                    fingerprint().authenticationFails();
                }
                idle();
                return;
            } catch (IllegalStateException notListening) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            }
        }
        throw new AssertionError("the authenticator never listened for a fingerprint");
    }

    /** Types the digits on the passcode keypad (keys are found by the digit they carry). */
    public static UserAction passcode(String digits) {
        return asm -> typePasscode(asm, digits);
    }

    public static void typePasscode(ASMActivity asm, String digits) {
        for (char digit : digits.toCharArray()) {
            for (int i = 0; i <= 9; i++) {
                int id = asm.getResources().getIdentifier("keyPad" + i, "id", asm.getPackageName());
                android.view.View key = asm.findViewById(id);
                if (String.valueOf(digit).equals(key.getTag())) {
                    key.performClick();
                    break;
                }
            }
        }
        idle();
    }

    /** Runs an RP process: every FIDO client intent the host starts is run and its result handed back. */
    public static void pumpHost(Activity host, BooleanSupplier done, UserAction action) {
        for (int round = 0; round < 10; round++) {
            await(() -> done.getAsBoolean() || shadowOf(host).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
            if (next == null) {
                return;
            }
            Result result = runClient(next.intent, action);
            shadowOf(host).receiveResult(next.intent, result.resultCode, result.data);
            if (done.getAsBoolean()) {
                // a completion status may follow
                idle();
            }
        }
    }

    private FidoHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Caller signature, fingerprint hardware with one enrolled finger, USE_FINGERPRINT, empty keystore. */
    public static void setUpDevice() {
        Application app = app();
        AndroidKeyStoreStandIn.install();
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(Base64.decode(CALLER_CERT, Base64.DEFAULT))};
        shadowOf(app.getPackageManager()).setPackagesForUid(info.applicationInfo.uid, app.getPackageName());
        fingerprint().setIsHardwareDetected(true);
        fingerprint().setDefaultFingerprints(1);
    }

    public static ShadowFingerprintManager fingerprint() {
        return (ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(app().getSystemService(FingerprintManager.class));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (and lets worker threads run) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The result an activity finished with. */
    public static final class Result {
        public final int resultCode;
        public final Intent data;

        Result(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Runs the FIDO client activity for the intent the host started, with every ASM it starts; the
     * ASM's user step is answered by the action (null: none expected).
     */
    public static Result runClient(Intent clientIntent, UserAction action) {
        ActivityController<ComboActivity> controller = Robolectric.buildActivity(ComboActivity.class, clientIntent);
        ComboActivity client = controller.get();
        shadowOf(client).setCallingPackage(app().getPackageName());
        controller.setup();
        ShadowActivity shadowClient = shadowOf(client);
        for (int hop = 0; hop < 20 && !client.isFinishing(); hop++) {
            idle();
            ShadowActivity.IntentForResult next = shadowClient.getNextStartedActivityForResult();
            if (next == null) {
                break;
            }
            Result asmResult;
            if (next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(AuthenticatorSelectorActivity.class.getName())) {
                asmResult = runSelector(next.intent);
            } else {
                asmResult = runAsm(next.intent, action);
            }
            shadowClient.receiveResult(next.intent, asmResult.resultCode, asmResult.data);
        }
        // a trusted-facets check ends the client from its fetch
        for (int i = 0; i < 100 && !client.isFinishing(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        return new Result(shadowClient.getResultCode(), shadowClient.getResultIntent());
    }

    /** The selector answers with its first group. */
    public static int selectorShown;

    private static Result runSelector(Intent intent) {
        selectorShown++;
        ActivityController<AuthenticatorSelectorActivity> c = Robolectric.buildActivity(AuthenticatorSelectorActivity.class, intent).setup();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        return new Result(shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
    }

    public static Result runAsm(Intent intent, UserAction action) {
        ActivityController<ASMActivity> controller = Robolectric.buildActivity(ASMActivity.class, intent);
        ASMActivity asm = controller.get();
        shadowOf(asm).setCallingPackage(app().getPackageName());
        controller.setup();
        idle();
        if (!asm.isFinishing() && action != null) {
            action.act(asm);
        }
        for (int i = 0; i < 10 && !asm.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        return new Result(shadowOf(asm).getResultCode(), shadowOf(asm).getResultIntent());
    }
}
