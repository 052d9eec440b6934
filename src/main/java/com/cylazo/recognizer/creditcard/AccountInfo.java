/*
 * Holds the recognizer's account settings as key/value strings, with defaults put into the map by
 * the private constructor. getInstance lazily creates one shared instance. loadFromAssets can then
 * override or add entries from the asset file AccountInfo.txt. The getters read the map on each
 * call, so values read after loading reflect the file.
 */
package com.cylazo.recognizer.creditcard;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

class AccountInfo {
    private  Map<String,String> mValues = new HashMap<String, String>();

    private static AccountInfo instance = null;

    private AccountInfo() {
        mValues.put("developerKey", "YOUR_DEVELOPER_KEY");
        mValues.put("appKey", "YOUR_APP_KEY");
        mValues.put("capKey", "ocr.local.bankcard.v7");
        mValues.put("cloudUrl", "no");
    }

    static AccountInfo getInstance() {
        if (instance == null) {
            instance = new AccountInfo();
        }
        return instance;
    }

    String getAppKey() {
        return mValues.get("appKey");
    }

    String getCapKey() {
        return mValues.get("capKey");
    }

    String getCloudUrl() {
        return mValues.get("cloudUrl");
    }

    String getDeveloperKey() {
        return mValues.get("developerKey");
    }

    /**
     * Reads key=value lines in UTF-8, skipping lines that start with # and empty lines. A line
     * must split into exactly two parts or it is ignored. For example, a=b=c gives three parts,
     * and key= gives one because split drops trailing empty strings. Any key is stored, not only
     * the four defaults, and a later line for the same key wins.
     */
    boolean loadFromAssets(Context context) {
        boolean result = false;
        InputStream inputStream = null;
        try {
            AssetManager assetManager = context.getResources().getAssets();
            inputStream = assetManager.open("AccountInfo.txt");
            InputStreamReader inputReader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(inputReader);

            String line = bufferedReader.readLine();
            while(line != null) {
                if(line.startsWith("#") || line.equalsIgnoreCase("")) {
                    // skip comments and empty lines
                } else {
                    String splitItems[] = line.split("=");
                    if(splitItems.length == 2) {
                        if(splitItems[1] != null && splitItems[1].length() > 0) {
                            if(mValues.get(splitItems[0]) != null) {
                                mValues.remove(splitItems[0]);
                            }
                            mValues.put(splitItems[0], splitItems[1]);
                        } else {
                            return result;
                        }
                    }
                }
                line = bufferedReader.readLine();
            }

            // Reached only when every line has been read; an IOException, such as a missing asset,
            // leaves result false with the defaults and any entries already applied.
            result = true;
        } catch (IOException e) {
        } finally {
            // Runs on every exit, including the early return inside the loop, so the asset stream
            // is always closed when it was opened.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }
}
