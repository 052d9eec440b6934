/*
 * Rejects a null context, or one whose getApplicationContext() returns null, by throwing
 * IllegalArgumentException; otherwise returns quietly.
 */
package com.tms.sdk.validation;

import android.content.Context;

/** Checks the context handed to TmsManager. */
public class ContextValidator {

    public static void validate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // The second check needs the first, since it calls into the context.
        if (context.getApplicationContext() == null) {
            throw new IllegalArgumentException("context has no application context");
        }
    }
}
