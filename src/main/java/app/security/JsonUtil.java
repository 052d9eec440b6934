/*
 * Converts objects to and from JSON with a new Gson for each call. toJson2 and fromJson2 log any
 * exception through SsoLog and return null, while fromJsonArray lets parse errors reach the
 * caller.
 */
package app.security;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import tid.sktelecom.ssolib.model.SSOBaseResult;

public class JsonUtil {
    public static String toJson2(Object obj){
        String result = null;
        Gson gson;
        try {
            gson = new Gson();
            result = gson.toJson(obj);
        }catch(Exception e){
            SsoLog.warn(e.toString());
        }
        return result;
    }

    public static final <T> List<T> fromJsonArray(String json, Class<T[]> clazz){
        Gson gson = new Gson();
        T[] array = gson.fromJson(json, clazz);
        return Arrays.asList(array);
    }

    public static <T> T fromJson2(String restResult, Class<T> clazz) {
        Object result = null;

        try {
            Gson gson = new Gson();
            result = gson.fromJson(restResult, clazz);
            // The result is assigned before postProcess runs, so if postProcess throws, the
            // exception is logged and the parsed object is still returned.
            if(result instanceof SSOBaseResult){
                ((SSOBaseResult) result).postProcess();
            }
        } catch(Exception e) {
            SsoLog.warn(e.getMessage());
        }

        return (T)result;
    }
}
