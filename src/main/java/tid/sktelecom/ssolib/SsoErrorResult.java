/*
 * Gathers context about a failure and turns it into an ErrorList through LogSender.Builder:
 * identifiers, request flags, the cause and three free-text strings. ErrorReporter creates a fresh
 * instance per report, fills it from SSOInterface statics, then builds and sends it to
 * DefaultConstants.getHostUrl(). ErrorCode instead keeps one long-lived instance per constant and
 * fills it through the protected setters.
 */
package tid.sktelecom.ssolib;

import android.content.Context;
import android.util.Log;

import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;
import com.skt.tid.common.data.ErrorList;

import app.logsender.LogSender;
import app.security.DeviceUtils;
import appinfo.AppInfoUtil;

import tid.sktelecom.ssolib.common.DefaultConstants;

public class SsoErrorResult {
    private String appId;
    private String appSecret;

    private String errorReason;
    private String serviceType;
    private boolean requireLogin;
	private boolean skipAuth;
	private String apiValue;
	private String apiName;
    private String errorDetail;
    private String errorMessage;
    private Throwable cause;
    private String deviceKey;
    private String callerId;

    /**
     * 오류 정보를 초기화 시키는 생성자
     *
     * @param appId      에러 코드
     * @param appSecret  재시도 유형
     */
    public SsoErrorResult(String appId, String appSecret) {
        // The constructor needs SSOInterface's context. If it is null, for example when ErrorCode
        // is initialized first, every field stays null and later reports carry none of these
        // values.
        if ( SSOInterface.getContext() == null ) {
            Log.e("SSOErrorResult", "SSOInterface context is null.");
            return;
        }
        this.appId = appId;
        this.appSecret = appSecret;
        // deviceKey holds the app's package name and is later sent as the builder's browser
        // package value.
        this.deviceKey = AppInfoUtil.getInAppPackageName(SSOInterface.getContext());
        this.serviceType = DefaultConstants.sdkVersion;
    }

    protected void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
    protected void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }
    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    protected void setCause(Throwable cause) {
        this.cause = cause;
    }
    protected Throwable getCause() {
        return cause;
    }

    /**
     * 요청한 API 정보를 셋팅
     */
    public void setRequestInfo(String clientId,String deviceId,boolean requireLogin,boolean skipAuth,String callerId) {
        // clientId is stored as apiName and deviceId as apiValue; buildErrorList passes them in
        // that order to withSdkInfo.
        this.apiName = clientId;
        this.apiValue = deviceId;
        this.requireLogin = requireLogin;
        this.skipAuth = skipAuth;
        this.callerId= callerId;
    }
    protected String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 알릴 정보를 설정한다.
     *
     * @return ErrorList
     */
    protected ErrorList buildErrorList(Context context) {
        // Uses SSOInterface's stored context rather than the context argument. A null device id is
        // replaced by fixed text so the builder always receives a value.
        String tenantId = DeviceUtils.getDeviceId(SSOInterface.getContext(), false);
        if ( tenantId == null ) tenantId = "deviceId not created.";
        String fidoDeviceId = DeviceInfo.getDeviceInfo().getDeviceID();

        LogSender.Builder builder = new LogSender.Builder(context, appId, appSecret);
        builder.withSdkInfo(apiName,apiValue,requireLogin,skipAuth);
        builder.withSdkVersion(serviceType);
        builder.withDeviceId(tenantId);
        builder.withException(cause);
        // The free-text fields go to differently named builder slots: errorDetail to loginId,
        // errorMessage to requestUri, errorReason to requestData, callerId to accessToken.
        builder.withLoginId(errorDetail);
        builder.withRequestUri(errorMessage);
        builder.withRequestData(errorReason);
        builder.withAccessToken(callerId);
        builder.withFidoDeviceId(fidoDeviceId);
        builder.withBrowserPackage(deviceKey);
        return builder.build();
    }

    /**
     * Error가 발생했을 때 정보를 알리는 클래스 <p> 사용 방법 예 : <p>
     * <pre>
     *    SsoErrorResult.ErrorReporter reporter = new SsoErrorResult.ErrorReporter(ErrorCode.COMMON_ERROR_JSON_PARSE);
     *    reporter.report(context, exception, "detail");
     * </pre>
     */
    protected static class ErrorReporter {
        private SsoErrorResult errorResult;

        /**
         * errorCode와 retryType으로 발생한 오류 정보를 초기화 함.
         *
         * @param errorCode
         */
        public ErrorReporter(ErrorCode errorCode) {
            // Builds its own SsoErrorResult, separate from the shared one inside the ErrorCode
            // constant, using the code and retry type as appId and appSecret.
            errorResult = new SsoErrorResult(errorCode.getErrorCode(), errorCode.getRetryType());
        }

        /**
         * error 정보를 알림
         *
         * @param context
         * @param e       throw된 exception 정보
         * @param reason  exception 외 발생한 reason
         */
        public void report(Context context, Throwable e, String reason) {
            // Request info comes from SSOInterface statics at report time, and callerId is always
            // empty for reports sent this way.
            errorResult.setRequestInfo(SSOInterface.clientId, SSOInterface.appName, SSOInterface.isChannelLogin, SSOInterface.isRealName, "");
            errorResult.setCause(e);
            errorResult.setErrorReason(reason);
            // The error list is built and sent immediately, so each report call sends once with
            // the values set just before it.
            new LogSender(context, DefaultConstants.getHostUrl()).sendErrorList(errorResult.buildErrorList(context));
        }
    }
}
