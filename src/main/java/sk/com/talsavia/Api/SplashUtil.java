/*
 * Keeps a local copy of the splash screen image and its text in the SharedPreferences file
 * "B-Shopping_Prefs". getSplashImagePath fetches splash metadata for a device type and stores the
 * text color and up to three text lines. It calls getSplashImage when the image name differs from
 * the saved one, or when the saved file is missing or has the wrong size. getSplashImage downloads
 * the image, accepts it only if its content length equals the expected size, replaces the previous
 * file and records the new path, name and default flag. Both share one lazily built Retrofit
 * service whose OkHttp client adds the WebView cookies for the base URL to every request, and both
 * read MainActivity.instance when their responses arrive.
 */
package sk.com.talsavia.Api;

import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import sk.com.talsavia.MainActivity;
import sk.com.talsavia.ServerConfig;

public class SplashUtil {
    public static String TAG = "SplashUtil";

    /**
     * Built on the first getApiService call and reused afterwards; okHttpClient is handled the
     * same way by getOkHttpClient.
     */
    private static ApiList apiService;

    private static OkHttpClient okHttpClient;

    /**
     * Returns "" for null or empty input, returns a string that already starts in upper case
     * unchanged, and otherwise upper-cases only the first character: "splash" gives "Splash".
     */
    private static String capitalize(String str) {
        if(str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Finds the directory by removing the last path segment from path, then deletes each entry
     * there whose name equals that segment: "/files/splash.png" lists "/files/" and deletes
     * "splash.png". Any exception, including one raised when the directory cannot be listed, is
     * ignored.
     */
    private static void deleteFile(String path){
        try{
            Uri directory = Uri.parse(path);
            File dir = new File(path.replace(directory.getLastPathSegment(), ""));
            File[] files = dir.listFiles();
            for(int i = 0; i < files.length; i++){
                if(files[i].getName().equals(directory.getLastPathSegment())){
                    files[i].delete();
                }
            }
        }
        catch (Exception e){
        }
    }

    /**
     * The "/" is appended because Retrofit requires a base URL ending in a slash; Gson turns JSON
     * response bodies into the response classes.
     */
    public static ApiList getApiService() {
        if (apiService == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(ServerConfig.getBaseUrl() + "/");
            builder.client(getOkHttpClient());
            builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            Retrofit retrofit = builder.build();
            ApiList apiServ = retrofit.create(ApiList.class);
            apiService = apiServ;
        }
        return apiService;
    }

    /**
     * Returns null when there is no CookieManager, when url is not a valid URL (the URL object
     * serves only as this check) or when no cookie is stored; otherwise returns the cookie header
     * string for url.
     */
    public static String getCookieFromAppCookieManager(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager == null) {
            return null;
        }
        URL urLl = null;
        try {
            urLl = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
        String cookie = cookieManager.getCookie(url);
        if (cookie == null) {
            return null;
        }
        return cookie;
    }

    private static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            ConnectionPool connectionPool = new ConnectionPool(5, 1L, TimeUnit.SECONDS);
            OkHttpClient.Builder builderObj = new OkHttpClient.Builder();
            builderObj.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    // Cookies are looked up for the base URL on every request rather than for the
                    // request's own URL, so cookies the WebView sets later are picked up.
                    String cookies = SplashUtil.getCookieFromAppCookieManager(ServerConfig.getBaseUrl());
                    if (cookies != null){
                        // OkHttp throws on header values with illegal characters; that exception
                        // is dropped and the request goes out without cookies.
                        try { requestBuilder.addHeader("Cookie", cookies); } catch (Exception e) { }
                    }
                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
            builderObj.connectTimeout(3, TimeUnit.MINUTES);
            builderObj.followRedirects(true);
            builderObj.readTimeout(3, TimeUnit.MINUTES);
            builderObj.retryOnConnectionFailure(false);
            builderObj.writeTimeout(3, TimeUnit.MINUTES);
            builderObj.connectionPool(connectionPool);
            okHttpClient = builderObj.build();
        }
        return okHttpClient;
    }

    /**
     * imageSize must be a decimal integer, and imagePath and imageName are joined with no
     * separator added.
     */
    public static void getSplashImage(final String imageName, final String imagePath, final String imageSize, final String defaultYn, final Callback callback){
        final ApiList apiSplash = getApiService();
        Call<ResponseBody> callSplash = apiSplash.getSplashImage(imagePath + imageName);
        callSplash.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    ResponseBody body = response.body();
                    final String[] fileName = new String[1];
                    SharedPreferences sPrefs = MainActivity.instance.getSharedPreferences("B-Shopping_Prefs", 0);
                    // contentLength is -1 when the server does not send it, so such a response
                    // never matches and nothing is saved or reported.
                    long contentLength = body.contentLength();
                    int userGivenLimit = Integer.parseInt(imageSize);
                    if(contentLength == userGivenLimit) {
                        String uriPath = sPrefs.getString("splashImagePath", "");
                        if(uriPath != "") {
                            File deleteFile = new File(uriPath);
                            if(deleteFile.exists()){ SplashUtil.deleteFile(uriPath); };
                        }
                        final SharedPreferences.Editor editor = sPrefs.edit();
                        // The body is read on a separate thread because Retrofit delivers
                        // onResponse on the Android main thread, where network reads are not
                        // allowed.
                        new Thread() {
                            public void run() {
                                fileName[0] = writeResponseBodyToDisk(response.body(), imageName);
                                if(fileName[0] != ""){
                                    editor.putString("splashImagePath", fileName[0]);
                                    editor.putString("splashImageFileName", imageName);
                                    editor.putString("splashImageDefaultYn", defaultYn);
                                    editor.commit();
                                }
                            }
                        }.start();
                        // Runs without waiting for the writer thread, so the file and preferences
                        // may not be updated yet, and it receives the same body that thread is
                        // reading.
                        if (callback != null) { callback.callback(body); }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                String message = "FAIL: getSplashImage: " + t;
            }
        });
    }

    /**
     * callback receives the parsed response after the preferences step, even when that step
     * throws.
     */
    public static void getSplashImagePath(final String devType, final Callback callback) {
        final ApiList apiSplash = getApiService();
        Call<ApiResponseSplashImage> callSplash = apiSplash.getSplashImagePath(devType);
        callSplash.enqueue(new retrofit2.Callback<ApiResponseSplashImage>() {
            @Override
            public void onResponse(Call<ApiResponseSplashImage> call, Response<ApiResponseSplashImage> response) {
                if (!response.isSuccessful()) {
                    ResponseBody errorBody = response.errorBody();
                    String message = "FAIL: getSplashImagePath: " + errorBody.toString();
                } else {
                    ApiResponseSplashImage resp = response.body();
                    try {
                        SharedPreferences sPrefs = MainActivity.instance.getSharedPreferences("B-Shopping_Prefs", 0);
                        String savedImageName = sPrefs.getString("splashImageFileName", "");
                        SharedPreferences.Editor sPrefEditor = sPrefs.edit();
                        // Splits on the literal "||": "Hi||Sale" stores splashText1 "Hi",
                        // splashText2 "Sale" and splashText3 "", and parts beyond the third are
                        // ignored.
                        String[] textContents = resp.textContents.split("\\|\\|");
                        sPrefEditor.putString("splashTextColor", resp.textColor);
                        if(textContents.length > 0) { sPrefEditor.putString("splashText1", textContents[0]); } else { sPrefEditor.putString("splashText1", ""); }
                        if(textContents.length > 1) { sPrefEditor.putString("splashText2", textContents[1]); } else { sPrefEditor.putString("splashText2", ""); }
                        if(textContents.length > 2) { sPrefEditor.putString("splashText3", textContents[2]); } else { sPrefEditor.putString("splashText3", ""); }
                        sPrefEditor.commit();
                        // A new image name starts a download; its null callback means that
                        // download reports to no one.
                        if(resp.imageName != null && !savedImageName.equals(resp.imageName)) {
                            SplashUtil.getSplashImage(resp.imageName, resp.imagePath, resp.imageSize, resp.defaultYn, null);
                        }
                        else {
                            String savedImgPath = sPrefs.getString("splashImagePath", "");
                            File imgFile = new File(savedImgPath);
                            // Also downloads again when the saved file is gone or its byte length
                            // differs from imageSize.
                            if (!imgFile.exists() || imgFile.length() != Integer.parseInt(resp.imageSize)) {
                                SplashUtil.getSplashImage(resp.imageName, resp.imagePath, resp.imageSize, resp.defaultYn, null);
                            }
                        }
                    }
                    catch (Exception e) {}
                    // Reached even when the block above throws, for example on a null textContents
                    // or a non-numeric imageSize, because the catch swallows the exception and
                    // skips only the remaining steps.
                    if (callback != null){
                        callback.callback(resp);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponseSplashImage> call, Throwable t) {
                String message = "FAIL: getSplashImagePath: " + t;
            }
        });
    }

    /**
     * Returns the written file's path on success and "" on any IOException.
     */
    private static String writeResponseBodyToDisk(ResponseBody body, String fileName) {
        try {
            byte[] fileReader = new byte[4096];
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            String uriPath = "";
            String baseDir = "";
            try {
                File externalDir = MainActivity.instance.getExternalFilesDir(null);
                // Prefers the app's external files directory and falls back to internal storage
                // when it is unavailable or the lookup throws.
                baseDir = String.valueOf(externalDir != null ? externalDir : MainActivity.instance.getFilesDir());
            }
            catch (Exception e) {
                baseDir = String.valueOf(MainActivity.instance.getFilesDir());
            }
            uriPath = baseDir + File.separator + fileName;
            MainActivity.instance.getFilesDir();
            try {
                File futureStudioIconFile = new File(uriPath);
                String basePath = new File(baseDir).getCanonicalPath() + File.separator;
                // Refuses names that resolve outside baseDir, such as "../x", by comparing
                // canonical paths; the trailing separator also stops a sibling such as "filesX"
                // from passing.
                if (!futureStudioIconFile.getCanonicalPath().startsWith(basePath)) {
                    return "";
                }
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(futureStudioIconFile);
                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {  break; }
                    outputStream.write(fileReader, 0, read);
                    fileSizeDownloaded += read;
                    String message = "file download: " + fileSizeDownloaded + " of " + fileSize;
                }
                outputStream.flush();
                return uriPath;
            } catch (IOException e) {
                return "";
            } finally {
                // Streams are closed even after a failed write; an IOException from close reaches
                // the outer catch and makes the result "".
                if (inputStream != null) { inputStream.close(); }
                if (outputStream != null) { outputStream.close(); }
            }
        } catch (IOException e) { return ""; }
    }
}
