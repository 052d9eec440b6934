package sk.com.talsavia.Api;

/** Push settings the server holds for the logged-in member ("1"/"0"). */
public class ApiResponsePushInfoDevice {
    public int code;
    public String newCustomerYn;
    public String ALARM_PUSH_YN;
    public String EVENT_PUSH_YN;
    public String NIGHT_PUSH_YN;
}
