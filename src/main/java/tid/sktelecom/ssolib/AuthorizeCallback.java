/*
 * Reacts to the result of an earlier step. On "OK" it encrypts the stored SSO token and any ID and
 * password with one AES key. It wraps that key with an RSA public key read from preferences, fills
 * the SSORequest body and device info according to the service type, validates the request and
 * passes it to SSOInterface.showLoginPage for /auth/authorize.do. Each failure sets the static
 * SSOInterface.lastResult and calls finishAndSendResult(callback) before returning. When
 * showLoginPage succeeds, AuthorizeResultCallback carries the flow on with the AES key string and
 * start time.
 */
package tid.sktelecom.ssolib;

import android.net.Uri;
import android.text.TextUtils;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;

import appinfo.AppInfoUtil;
import app.prefs.PrefsStore;
import app.security.AesCrypto;
import app.security.DeviceUtils;
import app.security.RsaUtil;
import app.security.SsoLog;
import app.security.SsoRequestValidator;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * Holds every input of one authorize attempt as final fields, so the request can be built only
 * once the earlier step has answered through onResponse or onError.
 */
class AuthorizeCallback implements SSOInterface.ResponseCallback {
  final SSOInterface owner;
  final SSOInterface.ResultCallback callback;
  /**
   * The raw service type as the caller gave it; the body may carry a different, mapped type, so
   * later checks use one or the other on purpose.
   */
  final String serviceType;
  final String loginId;
  final boolean localAutoLogin;
  final PrefsStore prefs;
  /**
   * Shared mutable map: "id", "pw" and "recommended_id" are removed once copied into the body, and
   * what remains is handed to showLoginPage.
   */
  final HashMap params;
  final SSORequest ssoRequest;
  final boolean isChannelLogin;
  final boolean isRealName;
  final String userId;
  final String linkChannelId;
  final String multiAppLinkCode;
  final LoginWithWebviewParam webviewParam;
  /**
   * When true, no encrypted token-info list is attached even for resolved types 11 or 81.
   */
  final boolean skipSessions;
  final String channelName;
  final boolean realName;

  AuthorizeCallback(SSOInterface owner, SSOInterface.ResultCallback callback, String serviceType,
                    String loginId, boolean localAutoLogin, PrefsStore prefs,
                    HashMap params, SSORequest ssoRequest, boolean isChannelLogin,
                    boolean isRealName, String userId, String linkChannelId, String multiAppLinkCode,
                    LoginWithWebviewParam webviewParam, boolean skipSessions,
                    String channelName, boolean realName) {
    this.owner = owner;
    this.callback = callback;
    this.serviceType = serviceType;
    this.loginId = loginId;
    this.localAutoLogin = localAutoLogin;
    this.prefs = prefs;
    this.params = params;
    this.ssoRequest = ssoRequest;
    this.isChannelLogin = isChannelLogin;
    this.isRealName = isRealName;
    this.userId = userId;
    this.linkChannelId = linkChannelId;
    this.multiAppLinkCode = multiAppLinkCode;
    this.webviewParam = webviewParam;
    this.skipSessions = skipSessions;
    this.channelName = channelName;
    this.realName = realName;
  }

  @Override
  public void onResponse(String result, String errorCode) {
    if ("OK".equals(result)) {
      // Service type 20 with three stored tokens: run the token task in the background
      Thread removeTokenThread = null;
      if ("20".equals(serviceType)) {
        // The thread runs alongside the encryption below and is joined only after the device info
        // is filled, so the token removal overlaps the key work.
        ArrayList<SSOToken> tokens = SSOInterface.getDBHandler(SSOInterface.context).getTokens();
        if (tokens.size() == 3) {
          removeTokenThread = new Thread(new RemoveTokenTask(this, tokens));
          removeTokenThread.start();
        }
      }

      // Stays null when loginId is null or empty, which makes legacy body types fail with
      // COMMON_ERROR_NO_TOKENS unless this is a channel login.
      SSOToken requestedToken = null;
      if (loginId != null && !"".equals(loginId)) {
        requestedToken = SSOInterface.getDBHandler(SSOInterface.context).getToken(loginId, localAutoLogin);
      }

      String encryptedSSOToken = null;
      String encryptedSessionKey = null;
      String encryptedAccessTokenValue = null;
      AesCrypto aesCrypto;

      try {
        // One AesCrypto instance encrypts every value in this request; its key string is both
        // RSA-wrapped into the session key and handed to AuthorizeResultCallback, so both sides
        // work with the same key.
        aesCrypto = new AesCrypto(null);
        // Any exception in this block, including building the key from the stored modulus and
        // exponent, is reported as COMMON_ERROR_ENCRYPT_FAIL.
        PublicKey publicKey = RsaUtil.buildPublicKey(
            prefs.getDecrypted("PREF_RSA_MODULUS", ""),
            prefs.getDecrypted("PREF_RSA_EXPONENT", ""));

        if (requestedToken != null) {
          encryptedSSOToken = aesCrypto.encryptString(requestedToken.getSSOToken());
        }

        // the AES session key is sent RSA-encrypted with the server's public key
        encryptedSessionKey = RsaUtil.encryptRsa(aesCrypto.getKeyString(), publicKey);

        String paramId = (String) params.get("id");
        String paramPassword = (String) params.get("pw");
        // The ID and password move out of params into the body in encrypted form, so only the
        // encrypted copy goes into the request.
        if (paramId != null && paramId.length() > 0) {
          params.remove("id");
          ssoRequest.getBodyData().setID(aesCrypto.encryptString(paramId));
        }
        if (paramPassword != null && paramPassword.length() > 0) {
          params.remove("pw");
          ssoRequest.getBodyData().setPW(aesCrypto.encryptString(paramPassword));
        }

        // The encrypted access token is only used later for secondary types on a migrated device;
        // elsewhere it is computed but not sent.
        if (SsoRequestValidator.isSecondaryType(serviceType)) {
          encryptedAccessTokenValue = aesCrypto.encryptString(
              SSOInterface.getDBHandler(SSOInterface.context).getAccessToken(loginId));
        }
      } catch (Exception e) {
        SsoLog.error(e.getMessage());
        SSOInterface.lastResult =
            SSOInterface.buildError(ErrorCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, loginId);
        SSOInterface.finishAndSendResult(callback);
        return;
      }

      // Read after the try block, where aesCrypto is definitely assigned; reused at the
      // session-token step and by the result callback.
      String keyStringForWebview = aesCrypto.getKeyString();

      ssoRequest.setClientType("ANDROID");
      ssoRequest.getDeviceInfo().setImei(DeviceUtils.getPlaceholder(SSOInterface.context));
      ssoRequest.getDeviceInfo().setDeviceId(DeviceUtils.getDeviceId(SSOInterface.context, true));
      ssoRequest.getDeviceInfo().setAppName(SSOInterface.getAppPackageName());
      String packageName = AppInfoUtil.getInAppPackageName(SSOInterface.context);

      // Joining first makes the reported token count reflect what RemoveTokenTask removed; the
      // count is only set when that thread was started.
      if (removeTokenThread != null) {
        try {
          removeTokenThread.join();
          ssoRequest.getBodyData().setSSOTokenCount(
              String.valueOf(SSOInterface.getDBHandler(SSOInterface.context).getTokenCount()));
        } catch (Exception e) {
        }
      }

      ssoRequest.getBodyData().setLocalAutoLoginYN(localAutoLogin ? "Y" : "N");

      // Body types carry a token pair or an access token; every other type has both session fields
      // cleared.
      if (SsoRequestValidator.isBodyType(serviceType)) {
        if (SsoRequestValidator.isLegacyCode(serviceType) && requestedToken == null && !isChannelLogin) {
          SSOInterface.lastResult = ErrorCode.COMMON_ERROR_NO_TOKENS;
          SSOInterface.finishAndSendResult(callback);
          return;
        }

        // A migrated device sends the access token, plus the unified device ID when one is stored,
        // in place of the session ID and token pair. A non-migrated device falls back to the pair,
        // URL-encoded.
        if (SsoRequestValidator.isSecondaryType(serviceType)) {
          if (SsoRequestValidator.isMigrated(SSOInterface.context)) {
            if (!TextUtils.isEmpty(encryptedAccessTokenValue)) {
              ssoRequest.getBodyData().setAccessToken(encryptedAccessTokenValue);
              String migratedDevId = SSOInterface.getDBHandler(SSOInterface.context).getUnifiedDeviceId();
              if (!TextUtils.isEmpty(migratedDevId)) {
                ssoRequest.getDeviceInfo().setDeviceId(migratedDevId);
              }
            }
          } else if (requestedToken != null) {
            ssoRequest.getBodyData().setSSOSessionID(Uri.encode(requestedToken.getSessionID()));
            ssoRequest.getBodyData().setSSOToken(Uri.encode(encryptedSSOToken));
          }
        } else if (requestedToken != null) {
          ssoRequest.getBodyData().setSSOSessionID(Uri.encode(requestedToken.getSessionID()));
          ssoRequest.getBodyData().setSSOToken(Uri.encode(encryptedSSOToken));
        }
      } else {
        ssoRequest.getBodyData().setSSOSessionID(null);
        ssoRequest.getBodyData().setSSOToken(null);
      }

      // Decided on the raw serviceType, while KID below is decided on the mapped type; for a
      // channel login these differ, e.g. "11" maps to "10".
      if (SsoRequestValidator.isClientType(serviceType)) {
        ssoRequest.getBodyData().setSessionKey(Uri.encode(encryptedSessionKey));
      } else {
        ssoRequest.getBodyData().setSessionKey(null);
      }

      // Unknown types are rejected only after the session fields were set, so the body is left
      // partly filled with a null service type.
      if (!SsoRequestValidator.isKnownType(serviceType)) {
        SsoLog.debugWithTag(SsoLog.getTag(), "not match serviceType:" + serviceType);
        ssoRequest.getBodyData().setServiceType(null);
        SSOInterface.lastResult = SSOInterface.buildError(
            ErrorCode.COMMON_ERROR_INVAILD_PARAM,
            new Exception("not match serviceType:" + serviceType), null, null);
        SSOInterface.finishAndSendResult(callback);
        return;
      }

      // channel logins are sent with the base service type of their group
      if (serviceType.equals("11") || serviceType.equals("12") || serviceType.equals("1B")) {
        // Example: "81" as a channel login is sent as "80" with no agree flag; as a direct login
        // it stays "81" with ChannelAgreeProcess "Y" when isRealName is set.
        ssoRequest.getBodyData().setServiceType(isChannelLogin ? "10" : serviceType);
      } else if (serviceType.equals("81") || serviceType.equals("82")) {
        ssoRequest.getBodyData().setServiceType(isChannelLogin ? "80" : serviceType);
        if (!isChannelLogin) {
          ssoRequest.getBodyData().setChannelAgreeProcess(isRealName ? "Y" : "N");
        }
      } else if (serviceType.equals("31")) {
        ssoRequest.getBodyData().setServiceType(isChannelLogin ? "30" : serviceType);
      } else {
        ssoRequest.getBodyData().setServiceType(serviceType);
      }

      // Checks the mapped type, so a channel login of "11", sent as "10", still gets the device
      // name.
      if (ssoRequest.getBodyData().getServiceType().equals("10")
          || ssoRequest.getBodyData().getServiceType().equals("80")
          || ssoRequest.getBodyData().getServiceType().equals("30")
          || ssoRequest.getBodyData().getServiceType().equals("92")) {
        ssoRequest.getBodyData().setUserDeviceName(DeviceUtils.getUrlEncodedDeviceName(SSOInterface.context));
      } else {
        ssoRequest.getBodyData().setUserDeviceName(null);
      }

      if (SsoRequestValidator.isClientType(ssoRequest.getBodyData().getServiceType())) {
        ssoRequest.getBodyData().setKID(prefs.getDecrypted("PREF_RSA_KID", null));
      } else {
        ssoRequest.getBodyData().setKID(null);
      }

      // Type 30 or 31 sends userId as LoginID plus loginId as SSOLoginID when present; 80 sends
      // loginId as LoginID; other web types send it as SSOLoginID.
      if (SsoRequestValidator.isWebType(ssoRequest.getBodyData().getServiceType())) {
        if (ssoRequest.getBodyData().getServiceType().equals("30")
            || ssoRequest.getBodyData().getServiceType().equals("31")) {
          ssoRequest.getBodyData().setLoginID(Uri.encode(userId));
          if (loginId != null && loginId.length() > 0) {
            ssoRequest.getBodyData().setSSOLoginID(Uri.encode(loginId));
          }
        } else if (ssoRequest.getBodyData().getServiceType().equals("80")) {
          ssoRequest.getBodyData().setLoginID(Uri.encode(loginId));
        } else {
          ssoRequest.getBodyData().setSSOLoginID(Uri.encode(loginId));
        }
      } else {
        ssoRequest.getBodyData().setSSOLoginID(null);
      }

      if (SsoRequestValidator.isMobileType(ssoRequest.getBodyData().getServiceType())) {
        if (linkChannelId != null && linkChannelId.length() > 0) {
          ssoRequest.getBodyData().setLinkChannelID(linkChannelId);
        }
        if (multiAppLinkCode != null && multiAppLinkCode.length() > 0) {
          ssoRequest.getBodyData().setMultiAppLinkCode(multiAppLinkCode);
        }
      }

      String recommendId = (String) params.get("recommended_id");
      if (recommendId != null && recommendId.length() > 0) {
        params.remove("recommended_id");
        ssoRequest.getBodyData().setRecommendedID(recommendId);
      }

      // EnableInapp is "Y" only when an in-app package name was found; type 92 leaves the field
      // untouched.
      if (!ssoRequest.getBodyData().getServiceType().equals("92")) {
        ssoRequest.getBodyData().setEnableInapp(packageName == null ? "N" : "Y");
      }

      if (ssoRequest.getBodyData().getServiceType().equals("35")) {
        // webviewParam must be non-null for types 35, 21, 26 and 2A, since each dereferences it
        // directly.
        ssoRequest.getBodyData().setEncryptedCi(webviewParam.getEncryptedCi());
      }

      // Channel logins were already mapped to 10 or 80, so only direct logins of 11 or 81 reach
      // this branch.
      if (!skipSessions && (ssoRequest.getBodyData().getServiceType().equals("11")
          || ssoRequest.getBodyData().getServiceType().equals("81"))) {
        String tokenInfo = owner.getTokenInfoString();
        try {
          if (!TextUtils.isEmpty(tokenInfo)) {
            String encryptedInfo = aesCrypto.encryptString(tokenInfo);
            ssoRequest.getBodyData().setSSOSessions(encryptedInfo);
          }
        } catch (Exception e) {
          SSOInterface.lastResult = SSOInterface.buildError(
              ErrorCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, loginId);
          SSOInterface.finishAndSendResult(callback);
          return;
        }
      }

      if ("26".equals(ssoRequest.getBodyData().getServiceType())
          || "21".equals(ssoRequest.getBodyData().getServiceType())) {
        String sessionToken = webviewParam.getSessionToken();
        try {
          if (!TextUtils.isEmpty(sessionToken)) {
            // The Base64-decoded token bytes are encrypted with a new AesCrypto built from the
            // same key string as the rest of the request.
            byte[] sessionTokenBytes = DeviceUtils.decodeBase64(sessionToken);
            String encryptedToken = new AesCrypto(keyStringForWebview).encrypt(sessionTokenBytes);
            ssoRequest.getBodyData().setSessionToken(encryptedToken);
          }
        } catch (Exception e) {
          SsoLog.error(e.getMessage());
          SSOInterface.lastResult =
              SSOInterface.buildError(ErrorCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, loginId);
          SSOInterface.finishAndSendResult(callback);
          return;
        }
      }

      if ("2A".equals(ssoRequest.getBodyData().getServiceType())) {
        String termsChannelId = webviewParam.getChannelId();
        String termsOfferStlId = webviewParam.getTermsOfferId();
        ssoRequest.getBodyData().setTermsChannelId(termsChannelId);
        ssoRequest.getBodyData().setTermsOfferStlId(termsOfferStlId);
      }

      // Validation runs on the fully built body with its mapped type; a failure reports only
      // COMMON_ERROR_INVAILD_PARAM, without an exception.
      if (!SsoRequestValidator.validateRequest(ssoRequest, ssoRequest.getBodyData().getServiceType())) {
        SSOInterface.lastResult = ErrorCode.COMMON_ERROR_INVAILD_PARAM;
        SSOInterface.finishAndSendResult(callback);
        return;
      }

      // Start time is used for the elapsed-milliseconds figure in the failure log here, and is
      // also handed to the result callback.
      long startTime = System.currentTimeMillis();
      String[] statusCodeAndError = new String[2];
      SSOInterface.lastResult = SSOInterface.showLoginPage(owner, ssoRequest, "/auth/authorize.do", params,
          new AuthorizeResultCallback(this, keyStringForWebview, startTime, statusCodeAndError));

      // On success nothing is reported here; the outcome arrives later through
      // AuthorizeResultCallback.
      if (SSOInterface.lastResult != ErrorCode.COMMON_SUCCESS) {
        SsoLog.debugWithFields(DefaultConstants.tagPrefix, "API Call", "fail",
            SSOInterface.getAppPackageName(),
            "/auth/authorize.do [" + SSOInterface.lastResult.getErrorCode() + "],"
                + (System.currentTimeMillis() - startTime));
        SSOInterface.finishAndSendResult(callback);
      }
    } else {
      // Any result other than "OK" is reported as an encryption failure tagged with the keys
      // endpoint, and no request is built.
      SSOInterface.lastResult =
          SSOInterface.buildError(ErrorCode.COMMON_ERROR_ENCRYPT_FAIL, null,
              "/auth/api/v1/keys.do", null);
      SSOInterface.finishAndSendResult(callback);
    }
  }

  @Override
  public void onError(ErrorCode error) {
    SSOInterface.lastResult = error;
    SSOInterface.finishAndSendResult(callback);
  }
}
