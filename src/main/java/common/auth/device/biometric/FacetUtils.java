package common.auth.device.biometric;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/** Whether fingerprint login can be used on this device: a sensor and at least one enrolled finger. */
public class FacetUtils {
    private final FingerprintManagerCompat fingerprintManager;

    public FacetUtils(Context context) {
        fingerprintManager = FingerprintManagerCompat.from(context);
    }

    public boolean isAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }
}
