/*
 * Static helpers for the card scanner. They crop, rotate and Base64-encode bitmaps, write bitmaps
 * and text to files, and copy the recognizer's JSON result into a DioCreditCardInfo. The methods
 * share no state. Using the class for any of them also loads the native library behind
 * getBlurValue.
 */
package com.cylazo.recognizer.creditcard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;

import com.cylazo.recognizer.creditcard.DioCreditCardInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Returns null for a missing or recycled source. Otherwise it copies the cardRect region, and
     * the int casts truncate each value: a rect of 10.7, 20.2 to 110.9, 80.5 becomes x 10, y 20,
     * width 100, height 60. The region must lie inside the bitmap, or createBitmap throws.
     */
    public static Bitmap cropImage( Bitmap inImage, RectF cardRect )
    {
        if( inImage == null || inImage.isRecycled() )
            return null;

        Bitmap cropImg = Bitmap.createBitmap( inImage, (int)cardRect.left, (int)cardRect.top, (int)cardRect.width(), (int)cardRect.height() );

        return cropImg;
    }

    /**
     * Produces a Base64 string with no line breaks. The image is a quality-80 JPEG resized to
     * exactly 500 by 318, whatever the source aspect ratio. A null or recycled input, or any
     * failure, yields an empty string.
     */
    public static String getBase64EncodedString( Bitmap inImage )
    {
        if( inImage == null || inImage.isRecycled() )
            return "";
        try
        {
            Bitmap outImage = Bitmap.createScaledBitmap( inImage, 500, 318, false );
            if( outImage == null || outImage.isRecycled() )
                return "";

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            outImage.compress( Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream );
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            String imgJsonString = "";

            try
            {
                imgJsonString = Base64.encodeToString( byteArray, Base64.NO_WRAP );
            }catch( Exception e )
            {
                imgJsonString = "";
            }

            // createScaledBitmap can return the source itself when it is already 500 by 318. Only
            // a distinct scaled copy is recycled, so the caller's bitmap stays usable.
            if( outImage != inImage )
                outImage.recycle();

            return imgJsonString;
        }
        catch( Exception e )
        {

        }

        return "";
    }


    /**
     * "cardnumber" and "validdate" are required and "pos" is optional. Every JSON read happens
     * before the first setter, so any JSONException leaves ownerInfo unchanged, and the error is
     * only printed.
     */
    public static void parsingResult( String jsonResult, DioCreditCardInfo ownerInfo )
    {
        try
        {
            JSONObject jsonObject = new JSONObject( jsonResult );
            String creditNumber = jsonObject.getString("cardnumber");

            JSONArray numberPos = null;
            if( jsonObject.has("pos") )
                numberPos = jsonObject.getJSONArray("pos");

            String cardExpiryDate = jsonObject.getString("validdate");
            String[] results = cardExpiryDate.split("/");

            if( numberPos != null )
            {
                // Each pos entry is [left, top, width, height]. For example, [12, 40, 30, 44]
                // becomes Rect(12, 40, 42, 84). An entry of another length leaves a null slot at
                // its index, so indices still line up with the entries.
                Rect[] numberRects = new Rect[numberPos.length()];

                for( int idx = 0; idx < numberPos.length(); idx++ )
                {
                    JSONArray tempNumRect = numberPos.getJSONArray( idx );

                    if( tempNumRect.length() == 4 )
                    {
                        int left = tempNumRect.getInt(0);
                        int top = tempNumRect.getInt(1);
                        int width = tempNumRect.getInt(2);
                        int height = tempNumRect.getInt(3);

                        Rect numRect = new Rect( left, top, left+width, top+height );

                        numberRects[idx] = numRect;
                    }
                }

                ownerInfo.setNumberRects( numberRects );
            }

            ownerInfo.setNumber( creditNumber );
            // The expiry is set only when validdate holds exactly one "/", giving its two halves.
            // Text with no slash, or with two slashes, leaves the expiry unset.
            if( results.length == 2 )
                ownerInfo.setExpiryDate( results[0], results[1] );

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // 영상 회전
    public static Bitmap rotateImage( Bitmap bitmap, int degrees )
    {
        if( bitmap == null )
            return null;

        // A nonzero angle rotates about the centre with filtering, and the bounds grow to fit: 90
        // degrees turns 640x480 into 480x640. Zero degrees returns a mutable copy. On
        // OutOfMemoryError the input comes back unchanged.
        Bitmap outBitmap = null;

        try
        {
            if( degrees != 0)
            {
                Matrix matrix = new Matrix();
                matrix.setRotate( degrees, (float)bitmap.getWidth()/2, (float)bitmap.getHeight()/2 );

                outBitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
                // sameAs compares size, config and pixels. When the rotated copy matches the
                // input, the input is returned instead.
                if( !bitmap.sameAs( outBitmap ) )
                {
                    bitmap = outBitmap;
                }
            }else
            {
                bitmap = bitmap.copy( bitmap.getConfig(), true );
            }

        }catch ( OutOfMemoryError ex )
        {
            ex.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Writes credit_N.png into the app-private credit_result folder, using the first N from 1 up
     * whose PNG does not exist yet. A non-null str goes to credit_N.txt with the same N. For
     * example, with credit_1.png and credit_2.png present, both files use N = 3.
     */
    public static void saveBitmap( Context context, Bitmap bitmap, String str )
    {
        File dirFile = new File( context.getFilesDir(), "credit_result" );
        if( !dirFile.exists() )
            dirFile.mkdirs();

        File file;
        int idx = 0;
        do {
            idx++;
            String fileName = String.format("credit_%d.png", idx);
            file = new File( dirFile, fileName );
        }while ( file.exists() );


        FileOutputStream fos = null;
        try{
            fos = new FileOutputStream( file );
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, fos );
        }catch( FileNotFoundException e ){
            e.printStackTrace();
        }finally {
            if( fos != null ){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        File textFile;
        if( str != null )
        {
            String fileName = String.format("credit_%d.txt", idx);
            textFile = new File( dirFile, fileName );

            fos = null;

            try
            {
                fos = new FileOutputStream( textFile );

                fos.write( str.getBytes() );

            }catch ( IOException e )
            {
                e.printStackTrace();
            }finally
            {
                if( fos != null )
                {
                    try
                    {
                        fos.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Writes a quality-90 JPEG to path and replaces any file already there. A missing parent
     * folder raises FileNotFoundException, which is only printed.
     */
    public static void saveImage( String path, Bitmap bitmap )
    {
        FileOutputStream fos = null;
        try
        {
            File file = new File( path );

            fos = new FileOutputStream( file );
            bitmap.compress( Bitmap.CompressFormat.JPEG, 90, fos );
        }catch ( FileNotFoundException e )
        {
            e.printStackTrace();
        }finally
        {
            if( fos != null )
            {
                try
                {
                    fos.close();
                }catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

    }

    public native static double getBlurValue( byte[] bytes, int width, int height );

    /**
     * Runs once when the class is initialized. If native-lib cannot be loaded, the class fails to
     * initialize and no Utils method can be used.
     */
    static
    {
        System.loadLibrary("native-lib");
    }
}
