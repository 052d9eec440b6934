package sk.com.talsavia;

/** The shop host for the splash API: the same setting as ServerUrls. */
public class ServerConfig {
    public static String getBaseUrl() {
        return ServerUrls.getBaseUrl();
    }
}
