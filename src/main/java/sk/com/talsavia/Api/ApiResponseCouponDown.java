package sk.com.talsavia.Api;

/** Reply of couponDown (no field is read). */
public class ApiResponseCouponDown {
}
