/*
 * Supplies the user-facing texts for the FIDO dialogs and screens: Korean text when
 * RpClient.isKoreaLanguage() returns true, English otherwise. Each getter checks the language
 * again on every call and caches nothing, so a language change takes effect on the next string
 * fetched.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.skplanet.fido.uaf.tidclient.RpClient;

public class FidoStrings {

	public static String getOkText() {
		if (RpClient.isKoreaLanguage()) {
			return "확인";
		} else {
			return "OK";
		}
	}

	public static String getCancelText() {
		if (RpClient.isKoreaLanguage()) {
			return "취소";
		} else {
			return "Cancel";
		}
	}

	/**
	 * passcodeFailCount is inserted as-is next to a fixed limit of 5, so a count of 3 yields
	 * "(3/5)". That 5 appears literally in both language branches, so changing the reset threshold
	 * means editing both texts here.
	 */
	public static String getPasswordMismatchMessage(int passcodeFailCount) {
		if (RpClient.isKoreaLanguage()) {
			return "비밀번호가 일치하지 않습니다. (" + passcodeFailCount + "/5)\n5회 실패 시 비밀번호가 초기화 됩니다.";
		} else {
			return "FIDO Password does not match. (" + passcodeFailCount + "/5)\nPassword will be reset after 5 incorrect attempts\n";
		}
	}

	public static String getTrialExceededMessage() {
		if (RpClient.isKoreaLanguage()) {
			return "지문 인증 시도 횟수가 초과되었습니다.\n나중에 다시 시도해주세요";
		} else {
			return "Input trial is exceeded.\nPlease try next time";
		}
	}

	public static String getCancelRegistrationMessage() {
		if (RpClient.isKoreaLanguage()) {
			return "생체인증 등록을 취소하시겠습니까?";
		} else {
			return "Are you sure to cancel registration?";
		}
	}

	public static String getSimplePasswordAuthText() {
		if (RpClient.isKoreaLanguage()) {
			return "간편 비밀번호로 인증";
		} else {
			return "Using FIDO password";
		}
	}

	public static String getFingerprintScanMessage() {
		if (RpClient.isKoreaLanguage()) {
			return "등록된 지문을 인식해주세요.";
		} else {
			return "Please scan your fingerprint";
		}
	}

	public static String getFidoResetMessage() {
		if (RpClient.isKoreaLanguage()) {
			return "안전한 정보보호를 위해 생체인증이 초기화되었습니다. 휴대폰 본인 인증 후 다시 등록해주세요.";
		} else {
			return "In order to protect your information, FIDO authentication is reset. Please sign up again";
		}
	}

	public static String getPasswordTrialExceededMessage() {
		if (RpClient.isKoreaLanguage()) {
			return "비밀번호 입력 횟수를 초과하였습니다.";
		} else {
			return "Password input trial is exceeded";
		}
	}

	public static String getNewFidoPasswordMessage() {
		if (RpClient.isKoreaLanguage()) {
			return "간편 비밀번호를 입력해주세요.";
		} else {
			return "Please create a new FIDO password";
		}
	}
}
