package com.skplanet.fido.uaf.tidclient;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;

/** The name of the UAFIntentType at the number the operations are built with. */
public final class UafIntentType {
    private UafIntentType() {
    }

    public static String valueOf(int ordinal) {
        return UAFIntentType.values()[ordinal].name();
    }
}
