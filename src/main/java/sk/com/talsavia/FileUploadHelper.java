/*
 * Lets the page pick an image from the device and sends it back to the page as a data URL.
 * openFileChooser starts a system image picker with request code 116, and the chosen Uri is then
 * handed to onFileChosen. onFileChosen resolves the Uri to a file path and takes its MIME type
 * from the ContentResolver. A background task then reads and Base64-encodes the file and calls the
 * page's setImageData with data:<type>;base64,<data>. One shared instance keeps the first context
 * and WebView it was given.
 */
package sk.com.talsavia;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class FileUploadHelper {
    /**
     * Created lazily on the first getInstance call. Later calls ignore their arguments, so the
     * first context and WebView stay bound for as long as the static field lives.
     */
    private static FileUploadHelper instance = null;
    private Context context;
    private WebView webView;

    public static final FileUploadHelper getInstance(Context context,WebView webView){
        if (instance == null) {
            instance = new FileUploadHelper(context);
            instance.webView = webView;

            HashMap hashMap = new HashMap();
        }

        return instance;
    }

    private FileUploadHelper(Context context) {
        this.context = context;
    }

    /**
     * Reading and encoding run in doInBackground, off the main thread. The script is loaded in
     * onPostExecute on the main thread, where WebView calls belong. A failed read yields null and
     * nothing is sent to the page.
     */
    private void loadImageIntoWebView(final File file, final String format) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String content_base64 = null;

                content_base64 = encodeToBase64(file);
                if (content_base64 == null) {
                    return null;
                }

                return "javascript:setImageData(\"data:" + format + ";base64," + content_base64 + "\");";
            }

            @Override
            protected void onPostExecute(String imgScript) {
                super.onPostExecute(imgScript);
                if (imgScript != null) {
                    webView.loadUrl(imgScript);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * A document id such as image:42 is split at the colon, and 42 is looked up by _ID among
     * external images for its DATA path. Other content Uris are queried for DATA directly, and
     * other schemes use their path. A missing row or null DATA gives File(""), and reading that
     * fails in encodeToBase64. Range is suppressed because getColumnIndex can return -1.
     */
    @SuppressLint("Range")
    private File resolveFile(Uri uri) {
        String result = "";

        String authority = uri.getAuthority();
        // Only the media documents provider's ids and the downloads provider's "msf:" ids are media-store ids.
        if ("com.android.providers.media.documents".equals(authority)
                || ("com.android.providers.downloads.documents".equals(authority) && DocumentsContract.getDocumentId(uri).startsWith("msf:"))) {
            String wholeID = DocumentsContract.getDocumentId(uri);

            String pid = wholeID.split(":")[1];

            String[] column = { MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor yogi_cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] {pid}, null);
            int columnIndex = yogi_cursor.getColumnIndex(column[0]);
            if (yogi_cursor.moveToFirst()) {
                result = yogi_cursor.getString(columnIndex);
            }

            yogi_cursor.close();
        } else {
            String sync = uri.getLastPathSegment();
            String [] column = {MediaStore.Images.Media.DATA};

            if(uri.getScheme().equalsIgnoreCase("content")) {
                Cursor cursor = context.getContentResolver().query(uri, column, null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(column[0]);
                    result = cursor.getString(column_index);
                }
                cursor.close();
            } else {
                result = uri.getPath();
            }
        }

        return new File(result != null ? result : "");
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks, then encodes it with NO_WRAP so the
     * result has no line breaks and fits in the one-line JavaScript string. Returns null on any
     * read or close error.
     */
    public String encodeToBase64(final File file) {
        String base64 = new String();

        FileInputStream inputStream = null;
        ByteArrayOutputStream byteBuffer = null;
        int buffersize = 1024;
        byte[] buffer = new byte[buffersize];

        int len = 0;
        try {
            inputStream = new FileInputStream(file);
            byteBuffer = new ByteArrayOutputStream();

            while((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }

            byte[] fileArray = byteBuffer.toByteArray();

            base64 = new String(Base64.encodeToString(fileArray, Base64.NO_WRAP));
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
                byteBuffer.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return base64;
    }

    /**
     * Returns the ContentResolver's type or null; a null type is concatenated as the text null in
     * the data URL.
     */
    public String getMimeType(Uri uri) {
        String mimeType = null;

        ContentResolver cr = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        mimeType = cr.getType(uri);

        return mimeType;
    }

    /**
     * OPENABLE limits the picker to images that can be opened as streams; request code 116
     * identifies the result in the activity's onActivityResult.
     */
    public final void openFileChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        MainActivity.instance.startActivityForResult(Intent.createChooser(i, "File Chooser"), 116);
    }

    public final void onFileChosen(Uri result) {
        // A null Uri sends nothing to the page.
        if (result == null) {
            return;
        }

        File file = resolveFile(result);
        String format = getMimeType(result);

        loadImageIntoWebView(file, format);
    }
}
