package sk.com.talsavia.Api;

/** Reply of savePushLiveDevice (no field is read). */
public class ApiResponseSavePushLiveDevice {
}
