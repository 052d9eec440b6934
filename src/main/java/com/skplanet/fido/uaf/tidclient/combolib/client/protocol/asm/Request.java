/*
 * Lists the six request types the client can send to an ASM.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

/** ASM requestType. */
public enum Request {
    GetInfo, Register, Authenticate, Deregister, GetRegistrations, OpenSettings
}
