package sk.com.talsavia;

/**
 * The shop's web and API host. The host is a setting: the system property "talsavia.baseUrl" (or
 * setBaseUrl) points the app at another server, e.g. a loopback stand-in.
 */
public class ServerUrls {
    private static String baseUrl = System.getProperty("talsavia.baseUrl", "https://www.shop.example");

    /** Web base URL (scheme and host, no trailing slash); pages are baseUrl + path. */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /** API host; NetworkUtil forces it to https unless AppConstants.useAlternateServer is set. */
    public static String getServerHost() {
        return baseUrl;
    }

    /** API server used as it is when AppConstants.useAlternateServer is set. */
    public static String getAlternateServerUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }
}
