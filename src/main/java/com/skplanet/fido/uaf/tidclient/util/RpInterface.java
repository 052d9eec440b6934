/*
 * Holds the callback shapes of the prepare and FIDO calls. Each one pairs an OIDCError failure
 * with a typed success result.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;

/** Callbacks of the RpClient calls (on the main thread). */
public final class RpInterface {
    private RpInterface() {
    }

    public interface RpPrepareResultCallback {
        void onFailure(OIDCError error);

        void onResponse(AuthenticatorResult response);
    }

    /**
     * Differs from the prepare callback only in its success type.
     */
    public interface RpFidoResultCallback {
        void onFailure(OIDCError error);

        void onResponse(FidoResult response);
    }
}
