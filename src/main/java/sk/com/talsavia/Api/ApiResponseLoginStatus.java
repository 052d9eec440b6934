package sk.com.talsavia.Api;

/** Login state of the web session (1 = yes). */
public class ApiResponseLoginStatus {
    public int loginYn;
    public int autoLoginYn;
    public String memId;
    public String custName;
    /** "1" for a login through a social network account. */
    public String snsLoginYn;
    public String tidLoginId;
}
