package sk.com.talsavia.Api;

/** Latest app version, dotted integers. */
public class ApiResponseVersion {
    public String version;
}
