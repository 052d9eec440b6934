package sk.com.talsavia.Api;

/** Reply of savePushInfoDevice: code 200 when saved. */
public class ApiResponseSavePushInfoDevice {
    public int code;
}
