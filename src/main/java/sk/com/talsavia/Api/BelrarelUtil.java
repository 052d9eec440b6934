/*
 * Static helpers for an Android app: device checks (a fixed build-ID list, signs of root, a
 * process name), downloading a WebView link through DownloadManager, reading the phone's contacts
 * into Member records with Korean-style number formatting, and reporting notification status and
 * active network type. Several methods reach the system through MainActivity.instance rather than
 * a passed Context, so that static field must be set before they run. getMemberList passes each
 * raw number through filtLinePhone and then isMobPhone, and the dashed form the first produces is
 * the form the second's pattern expects. Apart from the constants, no state is shared between
 * calls.
 */
package sk.com.talsavia.Api;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.tms.sdk.popup.AppPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.com.talsavia.MainActivity;
import sk.com.talsavia.R;

public class BelrarelUtil {
    public static String TAG = BelrarelUtil.class.getSimpleName();

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    /**
     * Strips a leading Korean country code with optional sign and dash, so "+82-10…", "-8210…" and
     * "8210…" all lose their prefix; any input that merely starts with 82 is stripped too.
     */
    private static final Pattern PAT_COUNTRY_CODE_KOREA = Pattern.compile("^(\\+|\\-)?82\\-?");
    private static final Pattern PAT_PHONE_NOP = Pattern.compile("^[\\d]{9,11}$");
    /**
     * Allows 2-3, 3-4 and 4 digit groups, so matching strings are 11 to 13 characters long, e.g.
     * "02-123-4567" or "010-1234-5678".
     */
    private static final Pattern PAT_PHONE = Pattern.compile("^[\\d]{2,3}\\-[\\d]{3,4}\\-[\\d]{4}$");
    /**
     * Needs a dash right after the 01x prefix, so "010-1234-5678" matches but the bare
     * "01012345678" does not.
     */
    private static final Pattern PAT_MOB_PHONE = Pattern.compile("^01(0|1|6|7|8|9)\\-[\\d\\-]+");


    /**
     * Returns false as soon as Build.ID equals one of the six listed values and true for any other
     * ID; the loop bound must track the array length.
     */
    public static boolean checkOCRDevice(Context activity) {
        String[] ocrDeviceId = new String[]{"a82xq", "a52sxq", "m33x", "a33x", "a34x", "a53x"};
        for (int i = 0; i < 6; i++) {
            if (android.os.Build.ID.equals(ocrDeviceId[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any single sign is enough: test-keys in the build tags returns at once, while the file,
     * package and su-launch checks only raise the flag and all still run.
     */
    public static boolean checkRootPermission(Context context) {
        String setFile = "";
        String[] packageName = new String[]{"com.devadvance.rootcloak","com.devadvance.rootcloakplus","com.koushikdutta.superuser","com.thirdparty.superuser","eu.chainfire.supersu","de.robv.android.xposed.installer","com.saurik.substrate","com.zachspong.temprootremovejb","com.amphoras.hidemyroot","com.amphoras.hidemyrootadfree","com.formyhm.hiderootPremium","com.formyhm.hideroot","com.noshufou.android.su","com.noshufou.android.su.elite","com.yellowes.su","com.topjohnwu.magisk","com.kingroot.kinguser","com.kingo.root","com.smedialink.oneclickroot","com.zhiqupk.root.global","com.alephzain.framaroot"};
        String[] fileName = new String[]{setFile+"/system/sbin/su",setFile+"/system/xbin/mu",setFile+"/system/bin/.ext/",setFile+"/system/xbin/.ext/",setFile+"/data/local/xbin/su/",setFile+"/data/local/bin/su/",setFile+"/data/local/su/",setFile+"/system/bin/failsafe/su",setFile+"/system/sd/xbin/su",setFile+"/su/bin/su",setFile+"/data/su",setFile+"/cache/su",setFile+"/dev/su",setFile+"/data/app/eu.chainfire.supersu",setFile+"/system/xbin/damonsu",setFile+"/system/xbin/sepolicy",setFile+"/system/etc/init.d/99SuperSUDaemon",setFile+"/system/bin/su",setFile+"/system/xbin/su",setFile+"/system/su",setFile+"/sbin/su",setFile+"/system/bin/.ext/.su",setFile+"/system/usr/su-backup",setFile+"/system/xbin/mu",setFile+"/system/app/SuperUser.apk",setFile+"/system/app/su.apk",setFile+"/system/app/Spapasu.apk",setFile+"/data/data/com.noshufou.android.su"};

        boolean result = false;

        String buildTags = android.os.Build.TAGS;

        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        // 1. look up the su binary with "which"; the output is only read, not evaluated
        Process exec = null;
        try {
            String[] args = { "/system/xbin/which", "su" };
            exec = Runtime.getRuntime().exec(args);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    exec.getInputStream()));
            in.readLine();
        } catch (Throwable t) {
        } finally {
            if (exec != null) {
                exec.destroy();
            }
        }
        // 2. check known su file paths
        for(int i=0;i<fileName.length;i++){
            File rootFile = new File(fileName[i]);
            // A path counts only if it is an existing regular file, so entries ending in '/' that
            // exist as directories never set the flag.
            if (rootFile.exists() && rootFile.isFile()) {
                result = true;
            }
        }
        // 3. check known root-related packages
        PackageManager pm = context.getPackageManager();
        for(int i=0;i<packageName.length;i++) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the next line means the package is installed; the first hit ends the loop.
                pm.getPackageInfo(packageName[i], 0);
                result = true;
                break;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // 4. a device that can start su counts as rooted
        try{
            // exec throws when no su binary can be started, so the flag is set only when the
            // launch succeeds; the started process is destroyed at once.
            exec = Runtime.getRuntime().exec("su");
            result = true;
            exec.destroy();
        }
        catch (Exception e) {

        }

        return result;
    }

    /**
     * Scans at most 300 running services and returns true if any process name contains the given
     * substring.
     */
    public static boolean checkRunningProcesses() {
        boolean returnValue = false;
        ActivityManager manager = (ActivityManager) MainActivity.instance.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> procList = manager.getRunningServices(300);
        if(procList!=null) {
            for(int i = 0; i<procList.size(); i++) {
                if(procList.get(i).process.contains("fridaserver")) {
                    returnValue=true;
                }
            }
        }

        return returnValue;
    }

    /**
     * contentLength is not read; contentDisposition only feeds the file-name guess, and the
     * request carries the WebView cookies and the given user agent.
     */
    public static void downLoadFileUrl(String url, String useragent,
                                String contentDisposition, String mimeType,
                                long contentLength){
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));

        String tempStr = contentDisposition;

        try {
            // If decoding fails the raw header is kept and the download still goes ahead.
            tempStr = URLDecoder.decode(tempStr, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // With two or more ';', text from the last one onward is dropped before the file name is guessed.
        if(tempStr.indexOf(";") != tempStr.lastIndexOf(";")) {
            // For example "attachment; filename=a.pdf; filename*=x" becomes "attachment;
            // filename=a.pdf"; a header with a single ';' is left whole.
            tempStr = tempStr.substring(0, tempStr.lastIndexOf(";"));
        }
        request.setMimeType(mimeType);
        String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("cookie", cookies); // pass the WebView cookies on
        request.addRequestHeader("User-Agent", useragent);
        request.setDescription("Downloading file...");
        // Title and saved file name come from the same guessFileName call, so the notification
        // shows the name the file gets in Downloads.
        request.setTitle(URLUtil.guessFileName(url, tempStr, mimeType));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, tempStr, mimeType)); // save into the public Downloads folder

        DownloadManager dm = (DownloadManager) MainActivity.instance.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(MainActivity.instance.getApplicationContext(), String.format(MainActivity.instance.getString(R.string.file_download_message)), Toast.LENGTH_LONG).show();
    }

    // contact entry
    public static class Member {
        public int id;
        public String name;
        public String mobilePhone;
        public String homePhone;
        public String officePhone;
        public String fax;
        public String homeAddr;
        public String homeZip;
        public String officeAddr;
        public String officeZip;
        public String email;
        public String memo;

        public String company;
        public String duty;
        public String homepage;
        public String birthday;
        public String groupName;
        /**
         * Stays 0 unless set elsewhere; getMemberList fills only id, name and the phone fields.
         */
        public long groupNo = 0;

        /**
         * Builds a one-record summary string from every field; null fields appear as "null".
         */
        public void log(String tag) {
            String line = "[" + id + "] " + name;
            line += "\n- " + mobilePhone + ", " + homePhone + ", " + officePhone + ", " + fax;
            line += ", " + homeAddr + ", " + homeZip;
            line += ", " + officeAddr + ", " + officeZip;
            line += ", " + email + ", " + memo;
            line += ", " + company + ", " + duty + ", " + homepage + ", " + birthday + ", " + groupName;
        }
    };

    /**
     * Returns one Member per contact that has at least one phone row, in contact-id order; numbers
     * filtLinePhone rejects are dropped, but the contact is still listed.
     */
    public static ArrayList<Member> getMemberList() {
        ArrayList<Member> list = new ArrayList<Member>();
        HashMap<Integer, Member> map = new HashMap<Integer, Member>();

        final ContentResolver resolver = MainActivity.instance.getContentResolver();
        // Sorting by CONTACT_ID keeps each contact's phone rows next to each other, which the
        // prevId grouping below relies on; unsorted rows would split one contact into several
        // Members.
        final Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

        final int columnContactId = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        final int columnPhoneType = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        final int columnName = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        final int columnPhone = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int prevId = -1;
        Member m = null;
        while (c.moveToNext()) {
            int id = c.getInt(columnContactId);
            int type = c.getInt(columnPhoneType);
            // A new id starts a new Member; later rows with the same id add numbers to it.
            if (id != prevId) {
                m = new Member();
                list.add(m);
                map.put(id, m);

                m.id = id;
                m.name = c.getString(columnName);
                prevId = id;
            }

            String phone = filtLinePhone(c.getString(columnPhone));
            if (phone != null) {
                // The mobile check runs before the row type, so a 01x number saved as home or work
                // still lands in mobilePhone.
                if (isMobPhone(phone)) {
                    // Only the first mobile number is kept, whereas home, office and fax take the
                    // last matching row.
                    if (m.mobilePhone == null) {
                        m.mobilePhone = phone;
                    }
                }
                else {
                    // Types other than home, work, company main and the three fax kinds are
                    // ignored.
                    switch (type) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            m.homePhone = phone;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                            m.officePhone = phone;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                            m.fax = phone;
                            break;
                    }
                }
            }
        }
        c.close();
        return list;
    }

    /**
     * Returns a dashed number or null; null or empty input also yields null. Example:
     * "+82-10-1234-5678" → "10-1234-5678" → "010-1234-5678", which passes the dashed check.
     */
    private static String filtLinePhone(String phone) {
        String res = null;
        if (phone == null || phone.length() == 0)
            return res;

        Matcher matcher = PAT_COUNTRY_CODE_KOREA.matcher(phone);

        String numOnly = matcher.replaceFirst("");
        // Restores the leading trunk 0 that international numbers omit, e.g. "1012345678" →
        // "01012345678".
        if (!numOnly.startsWith("0"))
            numOnly = "0" + numOnly;
        // Only the absence of '-' is checked here; the length alone picks the split, and lengths
        // other than 9 to 11 give null.
        if (numOnly.indexOf('-') == -1) {
            switch (numOnly.length()) {
                // "021234567" → "02-123-4567".
                case 9: // 02-XXX-YYYY
                    res = numOnly.substring(0, 2) + "-" + numOnly.substring(2, 5) + "-" + numOnly.substring(5);
                    break;
                case 10:
                    // "0212345678" → "02-1234-5678", while "0311234567" takes the else branch →
                    // "031-123-4567".
                    if (numOnly.startsWith("02")) // 02-XXXX-YYYY
                        res = numOnly.substring(0, 2) + "-" + numOnly.substring(2, 6) + "-"	+ numOnly.substring(6);
                    else // 03x-XXX-YYYY
                        res = numOnly.substring(0, 3) + "-" + numOnly.substring(3, 6) + "-"	+ numOnly.substring(6);
                    break;
                // "01012345678" → "010-1234-5678".
                case 11:// 0XX-XXXX-YYYY
                    res = numOnly.substring(0, 3) + "-" + numOnly.substring(3, 7) + "-" + numOnly.substring(7);
                    break;
            }
        } else if (PAT_PHONE.matcher(numOnly).matches()
                && (numOnly.length() >= 11 && numOnly.length() <= 13)) {
            // Already dashed input is kept as is only when it fits PAT_PHONE; the 11 to 13 length
            // bounds are the same range that pattern allows.
            res = numOnly;
        }
        return res;
    }

    /**
     * matches() requires the whole string to fit, and any digits or dashes may follow the first
     * dash.
     */
    public static boolean isMobPhone(String phone) {
        return PAT_MOB_PHONE.matcher(phone).matches();
    }

    /**
     * On API 26+ with a stored channel id, the app-wide switch and that channel's importance must
     * both allow notifications; otherwise only the app-wide switch counts, and below KitKat the
     * result is false.
     */
    public static boolean isNotificationEnabled(Context context){
        String tmsChannelID = AppPrefs.getPref(context, "noti_channel_id");
        boolean isNotificationEnabled = false;

        if (Build.VERSION.SDK_INT >= 26 && !tmsChannelID.isEmpty()) { // TMS notification channel
            try {
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    return false;
                }
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // getNotificationChannel returns null for an unknown id; the resulting exception
                // is caught and the method reports false.
                if (!TextUtils.isEmpty(tmsChannelID)
                        && notificationManager.getNotificationChannel(tmsChannelID).getImportance() != NotificationManager.IMPORTANCE_NONE) {
                    isNotificationEnabled = true;
                }
            } catch (Exception e) {
            }
            return isNotificationEnabled;
        }
        // Reached on API 26+ only when the stored channel id is empty.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // KITKAT
            NotificationManagerCompat manaCompat = NotificationManagerCompat.from(context);
            return manaCompat.areNotificationsEnabled();
        }
        return false;
    }

    /**
     * Returns "WIFI", "CELLULAR", "ETHERNET" or "" for the active network, using
     * NetworkCapabilities from API 23 and NetworkInfo before it; "" also covers no manager, no
     * network and other transports.
     */
    public static String isWIFIConnectedType(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // over M
            if (manager == null) {
                return "";
            }
            else {
                Network network = manager.getActiveNetwork();
                NetworkCapabilities nCap = manager.getNetworkCapabilities(network);

                if (nCap == null) {
                    return "";
                }
                else {
                    // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular
                    // transports is returned as "WIFI".
                    if (nCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "WIFI";
                    }
                    else if (nCap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return "CELLULAR";
                    }
                    else if (nCap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return "ETHERNET";
                    }
                    else {
                        return "";
                    }
                }
            }
        }
        else { // pre-M
            if (manager == null) {
                return "";

            }
            else {

                // Despite its name this holds whatever network is active, and its type decides the
                // result.
                NetworkInfo WIFI = manager.getActiveNetworkInfo();

                if (WIFI == null) {
                    return "";

                }
                else {
                    if(WIFI.getType() == ConnectivityManager.TYPE_WIFI) {
                        return "WIFI";
                    }
                    else if (WIFI.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return "CELLULAR";
                    }
                    else if (WIFI.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        return "ETHERNET";
                    }
                    else {
                        return "";
                    }
                }
            }
        }

    }


}
