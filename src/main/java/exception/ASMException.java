package exception;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

/**
 * A failed client step carrying a UAF error code. Built from an ASM status (fromAsm), the ASM's
 * generic error and access-denied codes become the client's UNKNOWN and AUTHENTICATOR_ACCESS_DENIED;
 * the other ASM codes share their value with the client code.
 */
public class ASMException extends RuntimeException {
    private static final int ASM_STATUS_ERROR = 0x01;
    private static final int ASM_STATUS_ACCESS_DENIED = 0x02;

    private final int errorCode;

    public ASMException(int errorCode) {
        super(AuthenticatorStatus.getMessage(errorCode));
        this.errorCode = errorCode;
    }

    public ASMException(int status, boolean fromAsm) {
        this(fromAsm ? fromAsmStatus(status) : status);
    }

    private static int fromAsmStatus(int status) {
        if (status == ASM_STATUS_ERROR) {
            return AuthenticatorStatus.ERR_UNKNOWN.getCode();
        }
        if (status == ASM_STATUS_ACCESS_DENIED) {
            return AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode();
        }
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
