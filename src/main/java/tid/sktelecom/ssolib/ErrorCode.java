/*
 * Defines the library's fixed error catalogue, where each constant carries a numeric code string,
 * a user-facing message and a two-digit retry type. The constructor attaches an SsoErrorResult
 * reporting object to most constants with codes below 2000. Callers fill that object through
 * setFailure or setFailureDetails before it is reported. Because enum constants are singletons,
 * that object is shared by every use of a given constant. Each later call overwrites the details
 * left by the previous one.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

public enum ErrorCode {
	/**
	 * Code "0" is on the constructor's exclusion list, so success never gets an error result
	 * object and the failure setters do nothing for it.
	 */
	COMMON_SUCCESS("0", "성공", "01"),							// 성공
	/**
	 * This constant shares code "1001" and its message with the _SYNC variant below; only the
	 * retry type differs ("02" here, "01" there). Looking a constant up by code alone is therefore
	 * ambiguous.
	 */
	COMMON_ERROR_NOT_INITAILIZE("1001", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1001)", "02"),					// 초기화 미진행
	COMMON_ERROR_NOT_INITAILIZE_SYNC("1001", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1001)", "01"),				// 초기화 미진행
	COMMON_ERROR_INVAILD_PARAM("1002", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1002)", "01"),					// 파라미터 오류
	/**
	 * Code "1003" is used by three constants (plain, _SYNC, _WEBVIEW) whose retry types are "03",
	 * "02" and "04". Use the constant, not the code, when the retry type matters.
	 */
	COMMON_ERROR_NETWORK_ERROR("1003", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1003)", "03"),					// 네트워크 오류
	COMMON_ERROR_NETWORK_ERROR_SYNC("1003", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1003)", "02"),				// 네트워크 오류
	COMMON_ERROR_NETWORK_ERROR_WEBVIEW("1003", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1003)", "04"),			// 네트워크 오류
	COMMON_ERROR_SSL_VERIFY_ERROR("1004", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1004)", "01"),					// SSL 검증 오류
	/**
	 * Codes 1005, 1006 and 1007 are excluded in the constructor, so these constants never hold an
	 * error result and setFailure calls on them are ignored.
	 */
	COMMON_ERROR_PREVIOUS_REQEUST_NOT_COMPLETED("1005", "이전 요청을 수행 중입니다. 잠시 후 다시 시도해 주십시오. (1005)", "02"),	// 이전 요청 수행 중
	COMMON_ERROR_CHANNEL_ID_LOGIN("1006", "Channel 로그인", "00"),
	COMMON_ERROR_NEW_ID_LOGIN("1007", "다른 T아이디로 로그인", "00"),
	COMMON_ERROR_UNKNOWN("1008", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1008)", "01"),							// 알수없는 오류
	COMMON_ERROR_READ_PHONE_STATE("1009", "전화 권한을 추가한 후, 다시 시도해 주시기 바랍니다. (1009)", "01"),	// 전화 권한 없음
	COMMON_ERROR_THIRDPARTY_AUTH("1010", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1010)", "01"),					// 3자 인증 오류
	COMMON_ERROR_REQUEST_TIMEOUT("1011", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1011)", "01"),					// 요청 시간 초과
	COMMON_ERROR_NO_DELEGATE_APP("1012", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1012)", "01"),					// 대리 App 없음

	COMMON_ERROR_ENCRYPT_FAIL("1101", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1101)", "01"),						// 암호화 실패
	COMMON_ERROR_DECRYPT_FAIL("1102", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1102)", "01"),						// 복호화 실패
	COMMON_ERROR_RSA_KEY_FAIL("1103", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1103)", "03"),						// RSA 키 획득 실패

	/**
	 * The token-state codes 1201 to 1204 are also excluded from error result creation, like the
	 * other "00" informational codes above.
	 */
	COMMON_ERROR_NO_TOKENS("1201", "SSO Token이 존재하지 않음", "00"),				// 없음
	COMMON_ERROR_INVALID_TOKENS("1202", "SSO Token이 유효하지 않음", "00"),			// 유효하지 않음
	COMMON_ERROR_LIMIT_TOKENS("1203", "SSO Token 개수 제한", "00"),					// 개수 제한
	COMMON_ERROR_NO_TMAP_ID_TOKEN("1204", "해당 ID의 Token이 존재하지 않음", "00"),	// 해당 ID의 Token 없음

	COMMON_ERROR_JSON_PARSE("1301", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1301)", "01"),					// JSON 파싱 오류
	COMMON_ERROR_RESULT_TYPE_ERROR("1302", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1302)", "02"),			// Result Type 이 정상이 아닌경우
	/**
	 * Code "1303" repeats in the _WEBVIEW constant below, which differs only by retry type "02".
	 */
	COMMON_ERROR_RESULT_NON_STANDARD("1303", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1303)", "01"),			// 정상범위 외의 응답을 처리하지 못함
	COMMON_ERROR_RESULT_NON_STANDARD_WEBVIEW("1303", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (1303)", "02"),	// 정상범위 외의 응답을 처리하지 못함 (WebView)
	/**
	 * 1400 is not excluded and is below 2000, so it does get an error result despite its "00"
	 * retry type.
	 */
	COMMON_ERROR_SERVER_RESULT_ERROR("1400", "Server result is error", "00"),		// Server Result Error

	/**
	 * 1500 is excluded, so user cancellation never carries cause or detail data.
	 */
	COMMON_ERROR_USER_CANCEL("1500", "사용자 취소", "00"),						// 사용자 취소

	/**
	 * 1600 and 1601 are not on the exclusion list and are below 2000, so both get error result
	 * objects.
	 */
	COMMON_ERROR_BLOCK_READ("1600", "COMMON_ERROR_BLOCK_READ", "00"),			// 블락킹 오류
	COMMON_ERROR_BLOCK_PUT("1601", "COMMON_ERROR_BLOCK_PUT", "00"),				// 블락킹 오류

	/**
	 * 5000 is not excluded but fails the below-2000 test, so errorResult stays null and every
	 * failure setter on this constant is a no-op.
	 */
	COMMON_ERROR_RESULT_FIDO("5000", "\uc77c\uc2dc\uc801\uc73c\ub85c \uc811\uc18d\uc774 \uc9c0\uc5f0\ub418\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc811\uc18d\ud558\uc5ec \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4. \uc0ac\uc6a9\uc5d0 \ubd88\ud3b8\uc744 \ub4dc\ub824 \ub300\ub2e8\ud788 \uc8c4\uc1a1\ud569\ub2c8\ub2e4. (5000)", "00");						// FIDO 결과 오류

	/**
	 * Numeric code kept as a string; the constructor parses it with Integer.parseInt, so it must
	 * stay all digits or enum initialization fails.
	 */
	private String errorCode;
	private String errorDescription;
	/**
	 * Two-digit retry type string; several constants share a code and differ only here.
	 */
	private String retryType;

	/**
	 * Null for excluded codes and for codes of 2000 or more. Otherwise it is one instance per
	 * constant, created once at class initialization and reused for every later failure.
	 */
	private SsoErrorResult errorResult;

	/**
	 * 2000 미만의 에러 코드 중 일부 코드를 제외하고 errorResult를 생성한다.
	 *
	 * @param errorCode       에러 코드
	 * @param errorDescription 오류 메시지
	 * @param retryType       재시도 유형
	 */
	ErrorCode(String errorCode, String errorDescription, String retryType) {
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
		this.retryType = retryType;

		// 특정 에러 발생시 예외 처리
		if ( !(errorCode.equals("0")) &&
			 !(this.errorCode.equals("1005")) &&
			 !(this.errorCode.equals("1006")) &&
			 !(this.errorCode.equals("1007")) &&
			 !(this.errorCode.equals("1201")) &&
			 !(this.errorCode.equals("1202")) &&
			 !(this.errorCode.equals("1203")) &&
			 !(this.errorCode.equals("1204")) &&
			 !(this.errorCode.equals("1500")) ) {
			// Example: "1600" parses to 1600 and gets a result, while "5000" gives 5000 and is
			// skipped. The code and retry type are passed as the SsoErrorResult's appId and
			// appSecret arguments.
			if ( Integer.parseInt(this.errorCode) < 2000 )
				errorResult = new SsoErrorResult(this.errorCode, this.retryType);
		}
	}

	/**
	 * @return 해당 에러 코드 값
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * @return 해당 에러 메시지
	 */
	public String getErrorDescription() {
		return errorDescription;
	}

	/**
	 * @return 에러 결과 값
	 */
	protected SsoErrorResult getErrorResult() {
		// Returns null for excluded or high codes, so callers must check before reporting.
		return errorResult;
	}

	/**
	 * @return 재시도 유형 값
	 */
	public String getRetryType() {
		return retryType;
	}

	/**
	 * 에러 발생시 Exception 을 설정한다.
	 *
	 * @param cause Exception
	 */
	protected void setCause(Throwable cause) {
		// Both checks are needed: constants without a result have nothing to set, and a null cause
		// leaves any earlier cause in place instead of clearing it.
		if(errorResult != null && cause != null){
			errorResult.setCause(cause);
		}
	}

	/**
	 * 에러 발생시 Detail 메시지를 설정한다.
	 *
	 * @param errorDetail Detail 메시지
	 */
	protected void setErrorDetail(String errorDetail) {
		// The detail string lands in the result's errorMessage field, not its errorDetail field. A
		// null argument keeps the previous value.
		if(errorResult != null && errorDetail != null){
			errorResult.setErrorMessage(errorDetail);
		}
	}

	/**
	 * 에러 발생시 Exception, Detail 메시지를 설정한다.
	 *
	 * @param cause Exception
	 * @param errorDetail Detail 메시지
	 */
	public void setFailure(Throwable cause, String errorDetail) {
		// The two setters touch different fields, so their order does not matter; either argument
		// may be null to leave that field unchanged.
		setCause(cause);
		setErrorDetail(errorDetail);
	}

	/**
	 * 에러 발생시 Exception, Detail 메시지와 추가 정보를 설정한다.
	 *
	 * @param cause Exception
	 * @param detailCode Detail 메시지
	 * @param shortReason 비어 있지 않으면 errorDetail 로 설정
	 * @param longReason 비어 있지 않으면 errorReason 으로 설정
	 */
	public void setFailureDetails(Throwable cause, String detailCode, String shortReason, String longReason) {
		setCause(cause);
		// detailCode goes through setErrorDetail, so it is stored as errorMessage on the result.
		setErrorDetail(detailCode);
		// TextUtils.isEmpty treats null and "" the same, so an empty shortReason keeps the earlier
		// errorDetail rather than blanking it.
		if(errorResult != null && !TextUtils.isEmpty(shortReason)) {
			errorResult.setErrorDetail(shortReason);
		}
		// Same rule for longReason, which fills errorReason; any field left unset keeps whatever
		// an earlier failure on this shared constant wrote.
		if(errorResult != null && !TextUtils.isEmpty(longReason)) {
			errorResult.setErrorReason(longReason);
		}
	}

}
