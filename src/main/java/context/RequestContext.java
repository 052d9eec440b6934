/*
 * Carries one request between steps. It fixes the activity, the intent and the request type when
 * built, and keeps one changeable reply string. The type given to the builder wins; without it the
 * constructor parses the intent's "UAFIntentType" extra. Message, channel bindings and origin are
 * read fresh from the intent extras on each call, so they always match the intent.
 */
package context;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;

/**
 * One client request as it travels through the ASM requesters and receivers: the client activity,
 * the caller's intent (message, channelBindings, origin), its UAFIntentType and the ASM's reply.
 */
public class RequestContext {
    private final Activity activity;
    private final Intent intent;
    private final UAFIntentType uafIntentType;
    /**
     * The reply; it starts as the builder's message and is replaced by setMessage.
     */
    private String message;

    private RequestContext(RequestContextBuilder builder) {
        this.activity = builder.activity;
        this.intent = builder.intent;
        this.message = builder.message;
        UAFIntentType type = builder.uafIntentType;
        // An explicit builder type skips parsing entirely; a missing intent or missing extra
        // leaves the type null.
        if (type == null && intent != null && intent.getStringExtra("UAFIntentType") != null) {
            try {
                // valueOf needs the exact enum constant name, case included; any other text throws
                // and is turned into a null type.
                type = UAFIntentType.valueOf(intent.getStringExtra("UAFIntentType"));
            } catch (IllegalArgumentException ignored) {
                type = null;
            }
        }
        this.uafIntentType = type;
    }

    public Activity getActivity() {
        return activity;
    }

    private String extra(String name) {
        return intent == null ? null : intent.getStringExtra(name);
    }

    /**
     * Reads the intent's "message" extra, not the reply field that getResponse returns.
     */
    public String getUafMessage() {
        return extra("message");
    }

    public String getChannelBindings() {
        return extra("channelBindings");
    }

    public String getOrigin() {
        return extra("origin");
    }

    public UAFIntentType getUafIntentType() {
        return uafIntentType;
    }

    public UAFIntentType getIntentType() {
        return uafIntentType;
    }

    /** The request's name in logs: its UAFIntentType. */
    public String getName() {
        // A null type gives the text "null".
        return String.valueOf(uafIntentType);
    }

    /** The ASM's reply (its "message" extra). */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getResponse() {
        return message;
    }

    public String getResponseString() {
        return message;
    }

    @Override
    public String toString() {
        return "RequestContext{type=" + uafIntentType + ", message=" + message + "}";
    }

    public static class RequestContextBuilder {
        private final Activity activity;
        private final Intent intent;
        private UAFIntentType uafIntentType;
        private String message;

        public RequestContextBuilder(Activity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        public RequestContextBuilder setUafIntentType(UAFIntentType uafIntentType) {
            this.uafIntentType = uafIntentType;
            return this;
        }

        public RequestContextBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public RequestContext build() {
            return new RequestContext(this);
        }
    }
}
