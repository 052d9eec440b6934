package facet;

/** Key aliases of the authenticator: "<AAID>|<base64url keyID>". */
public final class FacetUtils {
    private FacetUtils() {
    }

    public static String deriveAlias(String prefix, String keyId) {
        return prefix + "|" + keyId;
    }
}
