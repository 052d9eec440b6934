package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

/** UAFIntentType of the FIDO client intent API (order = the int the operations send). */
public enum UAFIntentType {
    DISCOVER,
    DISCOVER_RESULT,
    CHECK_POLICY,
    CHECK_POLICY_RESULT,
    UAF_OPERATION,
    UAF_OPERATION_RESULT,
    UAF_OPERATION_COMPLETION_STATUS
}
