package sk.com.talsavia.Api;

import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;

import b0.b0_2;
import b0.d0_2;
import b0.e0_2;
import b0.k_2;
import b0.w_2;
import b0.z_2;

import h0.d;
import h0.f_2;
import h0.t_2;
import h0.u_2;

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

    private static ApiList apiService;

    private static z_2 okHttpClient;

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

    public static ApiList getApiService() {
        if (apiService == null) {
            u_2.b builder = new u_2.b();
            builder.c(ServerConfig.getBaseUrl() + "/");
            builder.g(getOkHttpClient());
            builder.b(h0.a0.a.a.f());
            u_2 retrofit = builder.e();
            ApiList apiServ = retrofit.b(ApiList.class);
            apiService = apiServ;
        }
        return apiService;
    }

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
        String cookie = cookieManager.getCookie(urLl.getHost());
        if (cookie == null) {
            return null;
        }
        return cookie;
    }

    private static z_2 getOkHttpClient() {
        if (okHttpClient == null) {
            k_2 connectionPool = new k_2(5, 1L, TimeUnit.SECONDS);
            z_2.a builderObj = new z_2.a();
            builderObj.a(new w_2() {
                @Override
                public d0_2 intercept(w_2.a chain) throws IOException {
                    b0_2.a requestBuilder = chain.o().h();
                    String cookies = SplashUtil.getCookieFromAppCookieManager(ServerConfig.getBaseUrl());
                    if (cookies != null){
                        try { requestBuilder.a("Cookie", cookies); } catch (Exception e) { }
                    }
                    b0_2 request = requestBuilder.b();
                    return chain.a(request);
                }
            });
            builderObj.d(3, TimeUnit.MINUTES);
            builderObj.g(true);
            builderObj.L(3, TimeUnit.MINUTES);
            builderObj.M(false);
            builderObj.W(3, TimeUnit.MINUTES);
            builderObj.e(connectionPool);
            okHttpClient = builderObj.b();
        }
        return okHttpClient;
    }

    public static void getSplashImage(final String imageName, final String imagePath, final String imageSize, final String defaultYn, final Callback callback){
        final ApiList apiSplash = getApiService();
        d<e0_2> callSplash = apiSplash.getSplashImage(imagePath + imageName);
        callSplash.l(new f_2<e0_2>() {
            @Override
            public void d(d<e0_2> call, t_2<e0_2> response) {
                if(response.f()){
                    e0_2 body = response.a();
                    final String[] fileName = new String[1];
                    SharedPreferences sPrefs = MainActivity.instance.getSharedPreferences("B-Shopping_Prefs", 0);
                    long contentLength = body.o();
                    int userGivenLimit = Integer.parseInt(imageSize);
                    if(contentLength == userGivenLimit) {
                        String uriPath = sPrefs.getString("splashImagePath", "");
                        if(uriPath != "") {
                            File deleteFile = new File(uriPath);
                            if(deleteFile.exists()){ SplashUtil.deleteFile(uriPath); };
                        }
                        final SharedPreferences.Editor editor = sPrefs.edit();
                        new Thread() {
                            public void run() {
                                fileName[0] = writeResponseBodyToDisk(response.a(), imageName);
                                if(fileName[0] != ""){
                                    editor.putString("splashImagePath", fileName[0]);
                                    editor.putString("splashImageFileName", imageName);
                                    editor.putString("splashImageDefaultYn", defaultYn);
                                    editor.commit();
                                }
                            }
                        }.start();
                        if (callback != null) { callback.callback(body); }
                    }
                }
            }

            @Override
            public void b(d<e0_2> call, Throwable t) {
                String message = "FAIL: getSplashImage: " + t;
            }
        });
    }

    public static void getSplashImagePath(final String devType, final Callback callback) {
        final ApiList apiSplash = getApiService();
        d<ApiResponseSplashImage> callSplash = apiSplash.getSplashImagePath(devType);
        callSplash.l(new f_2<ApiResponseSplashImage>() {
            @Override
            public void d(d<ApiResponseSplashImage> call, t_2<ApiResponseSplashImage> response) {
                if (!response.f()) {
                    e0_2 errorBody = response.d();
                    String message = "FAIL: getSplashImagePath: " + errorBody.toString();
                } else {
                    ApiResponseSplashImage resp = response.a();
                    try {
                        SharedPreferences sPrefs = MainActivity.instance.getSharedPreferences("B-Shopping_Prefs", 0);
                        String savedImageName = sPrefs.getString("splashImageFileName", "");
                        SharedPreferences.Editor sPrefEditor = sPrefs.edit();
                        String[] textContents = resp.textContents.split("\\|\\|");
                        sPrefEditor.putString("splashTextColor", resp.textColor);
                        if(textContents.length > 0) { sPrefEditor.putString("splashText1", textContents[0]); } else { sPrefEditor.putString("splashText1", ""); }
                        if(textContents.length > 1) { sPrefEditor.putString("splashText2", textContents[1]); } else { sPrefEditor.putString("splashText2", ""); }
                        if(textContents.length > 2) { sPrefEditor.putString("splashText3", textContents[2]); } else { sPrefEditor.putString("splashText3", ""); }
                        sPrefEditor.commit();
                        if(resp.imageName != null && !savedImageName.equals(resp.imageName)) {
                            SplashUtil.getSplashImage(resp.imageName, resp.imagePath, resp.imageSize, resp.defaultYn, null);
                        }
                        else {
                            String savedImgPath = sPrefs.getString("splashImagePath", "");
                            File imgFile = new File(savedImgPath);
                            if (!imgFile.exists() || imgFile.length() != Integer.parseInt(resp.imageSize)) {
                                SplashUtil.getSplashImage(resp.imageName, resp.imagePath, resp.imageSize, resp.defaultYn, null);
                            }
                        }
                    }
                    catch (Exception e) {}
                    if (callback != null){
                        callback.callback(resp);
                    }
                }
            }

            @Override
            public void b(d<ApiResponseSplashImage> call, Throwable t) {
                String message = "FAIL: getSplashImagePath: " + t;
            }
        });
    }

    private static String writeResponseBodyToDisk(e0_2 body, String fileName) {
        try {
            byte[] fileReader = new byte[4096];
            long fileSize = body.o();
            long fileSizeDownloaded = 0;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            String uriPath = "";
            String baseDir = "";
            try {
                baseDir = String.valueOf(MainActivity.instance.getExternalFilesDir(null));
            }
            catch (Exception e) {
                baseDir = String.valueOf(MainActivity.instance.getFilesDir());
            }
            uriPath = baseDir + File.separator + fileName;
            MainActivity.instance.getFilesDir();
            try {
                File futureStudioIconFile = new File(uriPath);
                String basePath = new File(baseDir).getCanonicalPath() + File.separator;
                if (!futureStudioIconFile.getCanonicalPath().startsWith(basePath)) {
                    return "";
                }
                inputStream = body.d();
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
                if (inputStream != null) { inputStream.close(); }
                if (outputStream != null) { outputStream.close(); }
            }
        } catch (IOException e) { return ""; }
    }
}
