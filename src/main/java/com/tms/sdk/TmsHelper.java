/*
 * The create factory writes the project id into SdkSettings as a side effect. It then returns an
 * object that only keeps the three arguments.
 */
package com.tms.sdk;

import android.content.Context;

import com.tms.sdk.popup.SdkSettings;

/** Deprecated set-up helper: records the FCM sender (project) id. */
@Deprecated
public class TmsHelper {
    private final String packageName;
    private final Boolean useIid;
    private final String projectId;

    private TmsHelper(String packageName, Boolean useIid, String projectId) {
        this.packageName = packageName;
        this.useIid = useIid;
        this.projectId = projectId;
    }

    public static TmsHelper create(Context context, String packageName, Boolean iid, String projectId) {
        // The setting is written before construction, so it stays stored even if the returned
        // object is thrown away.
        SdkSettings.setGcmProjectId(context, projectId);
        return new TmsHelper(packageName, iid, projectId);
    }
}
