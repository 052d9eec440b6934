/*
 * Decides whether the installed app needs an update by comparing its version name with the latest
 * version returned by the server. Both values are stored in AppSession, and the callback gets true
 * or false. compareVersion does the numeric comparison and getCurrentVersion reads the installed
 * version name.
 */
package sk.com.talsavia.Api;

import android.content.Context;
import android.content.pm.PackageManager;

import retrofit2.Call;
import retrofit2.Response;

import sk.com.talsavia.AppSession;

public class VersionCheckUtil {
    private static final String TAG = "VersionCheckUtil";
    public static final int NEEDS_UPDATE = 1;
    public static final int NEEDS_NO_UPDATE = 0;

    public static void checkLatestVersion(final Context acContext, final Callback callback){
        // Until a successful response arrives, latestVersion holds the installed version, so a
        // failed check leaves it equal to the current one.
        AppSession.latestVersion = getCurrentVersion(acContext);
        Call<ApiResponseVersion> call = NetworkUtil.getApiService().getLatestVersion();
        call.enqueue(new retrofit2.Callback<ApiResponseVersion>() {
            @Override
            public void onResponse(Call<ApiResponseVersion> call, Response<ApiResponseVersion> response) {
                // On an error response, and on a network failure below, the callback is never
                // called.
                if (!response.isSuccessful()) {
                    String message = "FAIL: initDevice: " + response.errorBody().toString();
                } else {
                    ApiResponseVersion resp = response.body();
                    String currentVersion = getCurrentVersion(acContext);
                    AppSession.latestVersion = resp.version;
                    AppSession.currentVersion = currentVersion;
                    if(compareVersion(currentVersion, resp.version) == NEEDS_UPDATE) {
                        String message = "NEEDS_UPDATE : " + currentVersion + " TO " + resp.version;
                        callback.callback(true);
                    } else {
                        String message = "NEEDS_NO_UPDATE : " + currentVersion + " VS " + resp.version;
                        callback.callback(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponseVersion> call, Throwable t) {
                String message = "FAIL: initDevice: " + t;
            }
        });
    }

    /**
     * Compares dot-separated numeric segments from left to right and returns NEEDS_UPDATE only
     * when ver1 is lower. For example, "1.2" vs "1.10" compares 2 with 10 and needs an update,
     * while "1.2" and "1.2.0" are equal. A null argument gives NEEDS_NO_UPDATE, and a non-numeric
     * segment such as "1.0-beta" throws NumberFormatException.
     */
    public static int compareVersion(String ver1, String ver2) {

        if(ver1 == null || ver2 == null) return NEEDS_NO_UPDATE;

        String[] str1 = ver1.split("\\.");
        String[] str2 = ver2.split("\\.");

        int maxLength = Math.max(str1.length, str2.length);

        // Missing parts count as 0
        for(int i=0;i<maxLength;i++){
            Integer v1 = i < str1.length?Integer.parseInt(str1[i]):0;
            Integer v2 = i < str2.length?Integer.parseInt(str2[i]):0;
            if(v1<v2)
                return NEEDS_UPDATE;
            else if(v1>v2)
                return NEEDS_NO_UPDATE;
        }

        //Both are equal
        return NEEDS_NO_UPDATE;
    }

    /**
     * Returns null when the package is not found.
     */
    public static String getCurrentVersion(Context acContext){
        String version = null;
        try {
            version = acContext.getPackageManager().getPackageInfo(acContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            String message = "err NameNotFoundException -> " + e.toString();
        }
        return version;
    }
}
