package sk.com.talsavia.Api;

/** Plain reply of the shop API (no field is read). */
public class ApiResponse {
}
