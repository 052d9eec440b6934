/*
 * Helpers that let an RP client find out which FIDO authenticators exist and whether the device
 * can use fingerprints. getProviderFidoData reads registrations from the local DeviceEnvironment
 * when this app is itself the provider. Otherwise it asks the provider app's content provider and
 * rebuilds the records from the returned Bundle. checkFidoState reduces the device's condition to
 * a single FIDO_STATE. buildPrepareRequest starts a PrepareRequestBuilder preset for scheme-based
 * OIDC.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;
import com.skplanet.fido.uaf.tidclient.data.ProviderAuthenticatorVo;
import com.skplanet.fido.uaf.tidclient.data.ProviderFidoData;
import com.skplanet.fido.uaf.tidclient.data.UriType;

import app.base.Encoding;
import storage.AuthRecord;
import uaf.asm.DeviceEnvironment;

import java.util.List;

public class RpClientHelper {

    public enum FIDO_STATE{OK, DISABLE, NO_PERMISSION, NOT_HAS_ENROLLED_FINGERPRINT, UNSUPPORTED_VERSION};

    /**
     * Returns the first entry whose URI type is a consumer and whose app ID equals appId, or null
     * if none does. TextUtils.equals treats two nulls as equal, so a null appId matches an entry
     * that has no app ID.
     */
    public static AuthenticatorResult.AuthenticatorInfo findConsumerAuthenticator(List<AuthenticatorResult.AuthenticatorInfo> authenticatorInfos, String appId) {
        for (int i = 0; i < authenticatorInfos.size(); i++) {
            if (UriType.isConsumer(authenticatorInfos.get(i).getUriType()) && TextUtils.equals(appId, authenticatorInfos.get(i).getAppId())) {
                return authenticatorInfos.get(i);
            }
        }
        return null;
    }

    /**
     * The local branch of getProviderFidoData reports this fixed value as the provider's SDK
     * version.
     */
    public static String getSdkVersion() {
        return "1.1.0";
    }


    @SuppressLint("Recycle")
    public static ProviderFidoData getProviderFidoData(Context context, String providerAppPackageName, String providerUri) {
        ProviderFidoData providerFidoData = new ProviderFidoData();
        // Comparing package names picks the path. If this app is the provider, no IPC is needed
        // and records come straight from local storage, with user names left as stored rather than
        // Base64-decoded.
        if (TextUtils.equals(context.getPackageName(), providerAppPackageName)) {
            providerFidoData.setSdkVersion(getSdkVersion());
            DeviceEnvironment deviceEnvironment = new DeviceEnvironment(context);
            List<AuthRecord> authRecordList = deviceEnvironment.getRegistrations();
            for (int i = 0; i < authRecordList.size(); i++) {
                ProviderAuthenticatorVo consumerAuthenticator = new ProviderAuthenticatorVo();
                consumerAuthenticator.setUserName(authRecordList.get(i).getUserName());
                consumerAuthenticator.setAuthenticatorIndex(authRecordList.get(i).getAuthenticatorIndex());
                providerFidoData.setKeyInformation(consumerAuthenticator);
            }
        } else {
            Uri uri = Uri.parse(providerUri);
            ContentResolver cr = context.getContentResolver();

            // A null client means no provider answers this URI, for instance when the provider app
            // is not installed, and an empty ProviderFidoData is returned. The client is used only
            // for that test and is released at once; the call itself goes through the resolver.
            ContentProviderClient contentProviderClient = cr.acquireContentProviderClient(uri);
            if (contentProviderClient != null) {
                contentProviderClient.release();
                // The provider must answer the method name "getProviderFidoInformation()" with a
                // Bundle holding "sdkVersion" and a "keyInformation" string array. A null Bundle
                // returns the result still empty.
                Bundle bundle = cr.call(uri, "getProviderFidoInformation()", null, null);
                if (bundle == null) {
                    return providerFidoData;
                }

                String sdkVersion = bundle.getString("sdkVersion");
                providerFidoData.setSdkVersion(sdkVersion);

                String[] keyInformation = bundle.getStringArray("keyInformation");
                if (keyInformation != null && keyInformation.length > 0) {
                    for (String key : keyInformation) {
                        RpLog.logChunked("RpclientHelper", "keyInformation : " + key);
                        // Each entry is one JSON object parsed into ProviderAuthenticatorVo.
                        // Entries without a user name are skipped; the rest have their user name
                        // passed through Encoding.decodeBase64 before they are added.
                        ProviderAuthenticatorVo authRecord = new Gson().fromJson(key, ProviderAuthenticatorVo.class);
                        RpLog.logChunked("RpclientHelper", providerUri + " / keyInformation : " + providerFidoData.toString());
                        if (authRecord != null  && !TextUtils.isEmpty(authRecord.getUserName())){
                            String userName = authRecord.getUserName();
                            userName = Encoding.decodeBase64(userName);
                            RpLog.logChunked("getProviderFIdoInformation", providerUri + " / Key Information : " + key + " / " + Encoding.sha256Base64(userName));
                            authRecord.setUserName(userName);
                            providerFidoData.setKeyInformation(authRecord);
                        }
                    }
                }
            }
        }
        return providerFidoData;
    }

    public static int getApiVersion() {
        return 1;
    }

    public static PrepareRequestBuilder buildPrepareRequest(boolean isOnlyProviderAuthenticator) {
        return new PrepareRequestBuilder().setOIDCApplicationType(OidcApplicationType.SCHEME).setOnlyProviderAuthenticator(isOnlyProviderAuthenticator);
    }

    /**
     * The checks run in a fixed order and the first failure wins. For example, a device on API 22
     * without the fingerprint permission reports NO_PERMISSION, not UNSUPPORTED_VERSION, and
     * hardware and enrollment are queried only on API 23 or later.
     */
    public static FIDO_STATE checkFidoState(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return FIDO_STATE.NO_PERMISSION;
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return FIDO_STATE.UNSUPPORTED_VERSION;

        }
        else if(!FingerprintManagerCompat.from(context).isHardwareDetected()){
            return  FIDO_STATE.DISABLE;
        }
        else if(!FingerprintManagerCompat.from(context).hasEnrolledFingerprints()){
            return FIDO_STATE.NOT_HAS_ENROLLED_FINGERPRINT;
        }
        return FIDO_STATE.OK;
    }
}
