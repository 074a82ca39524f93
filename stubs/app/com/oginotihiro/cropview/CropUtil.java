/*
 * Stand-in for com.oginotihiro.cropview.CropUtil (the crop view library is not served here).
 * Own code written from the one caller (Page_crop): saveOutput writes the bitmap as a JPEG of the
 * given quality to the Uri through the ContentResolver.
 */
package com.oginotihiro.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.OutputStream;

public class CropUtil {
    public static boolean saveOutput(Context context, Uri saveUri, Bitmap croppedImage, int quality) {
        try (OutputStream out = context.getContentResolver().openOutputStream(saveUri)) {
            return croppedImage.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            return false;
        }
    }
}
