/*
 * Shrinks tall bitmaps: any bitmap over 900 pixels high is rescaled with filtering to exactly 900
 * by 900, whatever its aspect ratio, and others are returned as they are.
 */
package jp.velnolor.sakurachat.func;

import android.graphics.Bitmap;
import android.util.Log;

public class Class_bitmap {
    /**
     * Class_bitmap.java
     * 画像を指定サイズに圧縮
     */
    public void Class_bitmap(){

    }
    public Bitmap changeBitmapSize(Bitmap crop_bitmap){
        Integer height = new Integer(crop_bitmap.getHeight());
        Integer width = new Integer(crop_bitmap.getWidth());
        Log.d("height", String.valueOf(height));
        Log.d("width", String.valueOf(width));


        if (crop_bitmap.getHeight() > 900) {
            return (Bitmap.createScaledBitmap(crop_bitmap, 900, 900, true));
        }
        return crop_bitmap;
    }
}
