/*
 * Stand-in for the OCR vendor's licence checker (the real one can't be had). It never grants a
 * licence: isLicensed is always false and checkLicense always refuses, so the card recognizer stops
 * at its licence check (ERROR_CODE_LICENSE_CHECK_FAILED).
 */
package com.selvasai;

import android.content.Context;

import java.io.File;

public final class LicenseChecker {
    /** Code for a licence file that is there but not accepted. */
    public static final int LICENSE_REFUSED = 3;
    /** Code for a missing licence file. */
    public static final int LICENSE_FILE_MISSING = 2;

    private LicenseChecker() {
    }

    public static boolean isLicensed(Context context) {
        return false;
    }

    public static int checkLicense(Context context, String path) {
        if (path == null || !new File(path).isFile()) {
            return LICENSE_FILE_MISSING;
        }
        return LICENSE_REFUSED;
    }
}
