package sk.com.talsavia.Api;

/** Reply of zeroconfInfo (no field is read). */
public class ApiResponseZeroconfInfo {
}
