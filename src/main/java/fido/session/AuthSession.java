/*
 * Holds the state of one session: an Android Intent, a list of authenticator descriptions and a
 * map from integer keys to lists of app registrations. Callers fill it through the setters or by
 * changing the collections that the getters return, since neither getter copies.
 */
package fido.session;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AppRegistration;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.util.TraceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * It tracks the authentication session.
 */
public class AuthSession {
    private Intent intent;
    private List<AuthenticatorInfo> authenticators;
    private Map<Integer, List<AppRegistration>> registrations;

    public AuthSession() {
        authenticators = new ArrayList<AuthenticatorInfo>();
        // A ConcurrentHashMap, so several threads may add entries at once, but it rejects null
        // keys and null values.
        registrations = new ConcurrentHashMap<Integer, List<AppRegistration>>();
    }

    public Map<Integer, List<AppRegistration>> getRegistrations() {
        return registrations;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setAuthenticators(List<AuthenticatorInfo> authenticators) {
        this.authenticators = authenticators;
    }

    public List<AuthenticatorInfo> getAuthenticators() {
        return authenticators;
    }

    public Intent getIntent() {
        return this.intent;
    }

    @Override
    public String toString() {
        return TraceUtils.dumpGetters(this);
    }

}
