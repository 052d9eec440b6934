package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

/**
 * One status for every layer of the stack: the authenticator's TLV status code (2 bytes), the ASM
 * statusCode and the client's errorCode (a short). The UAF codes are those of the FIDO UAF 1.0
 * client API (ErrorCode); the SDK's own codes sit above 0xFF.
 */
public enum AuthenticatorStatus {
    OK(0x00, "Success"),
    WAIT_USER_ACTION(0x01, "Waiting for user action"),
    INSECURE_TRANSPORT(0x02, "Insecure transport"),
    USER_CANCELLED(0x03, "User cancelled"),
    UNSUPPORTED_VERSION(0x04, "Unsupported version"),
    NO_SUITABLE_AUTHENTICATOR(0x05, "No suitable authenticator"),
    PROTOCOL_ERROR(0x06, "Protocol error"),
    UNTRUSTED_FACET_ID(0x07, "Untrusted facet id"),
    KEY_DISAPPEARD_PERMANENTLY(0x09, "Key disappeared permanently"),
    AUTHENTICATOR_ACCESS_DENIED(0x0C, "Authenticator access denied"),
    USER_LOCKOUT(0x10, "User lockout"),
    USER_NOT_ENROLLED(0x11, "User not enrolled"),
    ERR_UNKNOWN(0xFF, "Unknown error"),
    NETWORK_ERROR(0x101, "Network error"),
    CAN_NOT_BE_USED_FIDO(0x102, "FIDO can not be used"),
    UNKNOWN_JAVA_SCRIPT_METHOD(0x103, "Unknown JavaScript method"),
    USER_FORCE_CANCEL(0x104, "User force cancelled"),
    PIN_FAILURE_COUNT(0x105, "Passcode failure count exceeded");

    private final int code;
    private final String message;

    AuthenticatorStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static String getMessage(int code) {
        for (AuthenticatorStatus s : values()) {
            if (s.code == code) {
                return s.message;
            }
        }
        return ERR_UNKNOWN.message;
    }
}
