package sk.com.talsavia.Api;

/** Reply to the device registration (no field is read). */
public class ApiResponseInitDevice {
}
