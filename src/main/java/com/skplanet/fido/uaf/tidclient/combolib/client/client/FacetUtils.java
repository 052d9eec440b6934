/*
 * Helpers for UAF facet checking. They derive the caller's facet id from its signing certificate
 * and choose between that id and an app id. They fetch a trusted-facets list over HTTP, following
 * authorized redirects, and compare facet ids and origins. getFacetId builds on getApkKeyHash.
 * fetchTrustedFacets wraps the caller's handler so that it follows at most three redirects,
 * counted in a static field that every final outcome resets. isValidatedFacetId checks a facet id
 * against a fetched TrustedFacetsList, using isHttpsUrl and matchesFacetDomain.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.TrustedFacets;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.TrustedFacetsList;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import util.IntentLogger;
import exception.ASMException;
import net.jalvovia.AsyncHttpClient;
import net.jalvovia.HttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacetUtils {
    public static String TAG = IntentLogger.getTag(FacetUtils.class);
    /**
     * Static, so all fetches in the process share it. It counts the hops of the redirect chain in
     * progress.
     */
    private static int redirectCount = 0;

    /**
     * Any exception along the way is printed and turns into a null result, as does a uid with no
     * packages.
     */
    public static String getApkKeyHash(Activity act) {
        try {
            String callingPackage = act.getCallingPackage();
            int callingUid = act.getPackageManager().getApplicationInfo(callingPackage,
                    PackageManager.GET_SIGNATURES).uid;
            String[] packagesForUid = act.getPackageManager().getPackagesForUid(callingUid);

            if (packagesForUid == null) {
                return null;
            }

            // Only the first package for the calling uid, and only its first signature, are used.
            PackageInfo packageInfo = act.getPackageManager().getPackageInfo(packagesForUid[0],
                    PackageManager.GET_SIGNATURES);
            byte[] signatureBlob = packageInfo.signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(signatureBlob);

            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(input);

            // The facet id is the SHA-1 of the DER-encoded certificate, Base64-encoded without
            // padding or line wraps, after the prefix "android:apk-key-hash:".
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert.getEncoded());

            return "android:apk-key-hash:" + Base64.encodeToString(publicKey, Base64.NO_PADDING | Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null or empty appId returns the computed facet id, which may be null. A non-https appId
     * equal to that id, ignoring case, returns the id. Any other appId is returned unchanged.
     */
    public static String getFacetId(Activity activity, String appId) {
        String facetId = getApkKeyHash(activity);

        if (appId == null || appId.isEmpty() ) {
            return facetId;
        } else {
            if ( !appId.contains("https") && facetId != null && facetId.equalsIgnoreCase(appId) ) {
                return facetId;
            } else {

                return appId;
            }
        }

    }

    public static void fetchTrustedFacets(final String appID , final HttpResponseHandler callback) {
        final AsyncHttpClient client = new AsyncHttpClient();

        client.sendAsync(appID, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] body) {
                redirectCount = 0;
                callback.onSuccess(statusCode, headers, body);
            }

            @Override
            public void onErrorResponse(int statusCode, Map<String, List<String>> headers, byte[] body) {
                // Statuses 300, 301, 302, 303, 305 and 307 count as redirects. 304, 306 and all
                // other statuses go to the caller's onErrorResponse.
                if (statusCode >= 300 && statusCode <= 307 && statusCode != 304 && statusCode != 306) { // Redirect
                    // Pre-increment means hops 1 to 3 are followed and the fourth fails with
                    // UNTRUSTED_FACET_ID.
                    if (++redirectCount > 3) {
                        Log.e(HttpResponseHandler.TAG, "Too many(" + redirectCount + " times) redirect url.");
                        redirectCount = 0;

                        ASMException e = new ASMException(AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode());
                        callback.onFailure(e);
                        return;
                    }

                    // A redirect is followed only when the response header list contains "true".
                    // Otherwise the chain ends with UNTRUSTED_FACET_ID.
                    List<String> fidoAppIDRedirectAuthorized = headers.get("FIDO-AppID-Redirect-Authorized");
                    if(fidoAppIDRedirectAuthorized != null &&
                        fidoAppIDRedirectAuthorized.contains("true")) {

                        List<String> locations = headers.get("Location");
                        // The first Location value must start with https; a missing or plain-http
                        // target ends with INSECURE_TRANSPORT.
                        if(locations == null || locations.isEmpty() || !locations.get(0).startsWith("https")) {
                            redirectCount = 0;
                            ASMException e = new ASMException(AuthenticatorStatus.INSECURE_TRANSPORT.getCode());
                            callback.onFailure(e);
                            return;
                        }
                        // Recurses with the same caller handler and does not reset the counter, so
                        // hops add up across the chain.
                        fetchTrustedFacets(locations.get(0), callback);

                    } else {
                        redirectCount = 0;
                        ASMException e = new ASMException(AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode());
                        callback.onFailure(e);
                    }

                } else {
                    redirectCount = 0;
                    callback.onErrorResponse(statusCode, headers, body);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                redirectCount = 0;
                callback.onFailure(e);
            }
        });
    }

    public static boolean isHttpsUrl(String url) {
        if(url != null)
            return url.startsWith("https");
        return false;
    }

    public static boolean matchesFacetDomain(String appId, String facet) {
        String host = Pattern.quote(appId);

        Pattern p = Pattern.compile("(^" + "https://)(?:([^.]+)\\.)?" + host + "(?:[:/?#].*)?$");
        Matcher m = p.matcher(facet);

        return m.find();
    }

    public static boolean isValidatedFacetId(String appId, String facetId, TrustedFacetsList appIdInfo) {
        RpLog.logChunked(TAG, "isValidatedFacetID :" +appId +" facetID : " + facetId );
        if (appIdInfo == null || appIdInfo.getTrustedFacets() == null || appIdInfo.getTrustedFacets().size() == 0 ) {
            return false;
        }

        for ( TrustedFacets facet: appIdInfo.getTrustedFacets()) {
            if ( facet.getVersion().getMajor() == 1 && facet.getVersion().getMinor() == 0 ) {

                boolean isHttpsURL = false;
                try {
                    isHttpsURL = isHttpsUrl(facetId);
                    if ( !isHttpsURL)  {
                        if ( facet.getIds().contains(facetId)) {
                            return true;
                        }
                    } else {
                        for ( String appIdUri: facet.getIds() ) {
                            if ( !appIdUri.startsWith("http://" ) && matchesFacetDomain(appId, appIdUri)) {
                                if ( appIdUri.equals(facetId) ) {
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new ASMException(AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode());
                }
            }
        }

        return false;
    }

    public static boolean isSameOrigin(String src, String tar) {
        boolean result = false;
        try {
            URI srcUri = new URI(src);
            URI tarUri = new URI(tar);
            String srcOrigin = srcUri.getScheme() + srcUri.getHost() + srcUri.getPort();
            String tarOrigin = tarUri.getScheme() + tarUri.getHost() + tarUri.getPort();
            result = srcOrigin.equalsIgnoreCase(tarOrigin);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return result;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erasure makes the cast unchecked at runtime, so t leaves unchanged. The return type lets
        // callers write "throw sneakyThrow(t)" to end a path.
        throw (T) t;
    }
}
