package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/** ASM statusCode values the client compares with. */
public final class StatusCode {
    public static final Short UAF_ASM_STATUS_OK = 0x00;
    public static final Short UAF_ASM_STATUS_ERROR = 0x01;

    private StatusCode() {
    }
}
