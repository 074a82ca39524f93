/*
 * Stand-in for com.oginotihiro.cropview.CropView (the crop view library is not served here).
 * Own code written from the callers (Page_crop): of(Uri).withAspect(x, y).initialize(Context) and
 * getOutput(). It shows the picked image fitted in the view with a frame of the given aspect,
 * the frame can be dragged, and getOutput() returns that part of the image at source resolution.
 */
package com.oginotihiro.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public class CropView extends View {
    private Uri mSource;
    private int mAspectX = 1, mAspectY = 1;
    private Bitmap mBitmap;
    private final Rect mFrame = new Rect();   // in bitmap pixels
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLastX, mLastY;

    public CropView(Context context) { super(context); }

    public CropView(Context context, AttributeSet attrs) { super(context, attrs); }

    public Builder of(Uri source) {
        mSource = source;
        return new Builder();
    }

    public class Builder {
        public Builder withAspect(int x, int y) {
            mAspectX = x;
            mAspectY = y;
            return this;
        }

        public void initialize(Context context) {
            try (InputStream in = context.getContentResolver().openInputStream(mSource)) {
                mBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                mBitmap = null;
            }
            if (mBitmap != null) {
                // the largest frame of the aspect, centred
                int w = mBitmap.getWidth(), h = mBitmap.getHeight();
                int fw = Math.min(w, h * mAspectX / mAspectY);
                int fh = fw * mAspectY / mAspectX;
                mFrame.set((w - fw) / 2, (h - fh) / 2, (w - fw) / 2 + fw, (h - fh) / 2 + fh);
            }
            invalidate();
        }
    }

    /** The framed part of the image, or null when the image could not be read. */
    public Bitmap getOutput() {
        if (mBitmap == null) return null;
        return Bitmap.createBitmap(mBitmap, mFrame.left, mFrame.top, mFrame.width(), mFrame.height());
    }

    private float scale() {
        return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float s = scale();
        float dx = (getWidth() - mBitmap.getWidth() * s) / 2, dy = (getHeight() - mBitmap.getHeight() * s) / 2;
        canvas.drawBitmap(mBitmap, null, new RectF(dx, dy, dx + mBitmap.getWidth() * s, dy + mBitmap.getHeight() * s), null);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(dx + mFrame.left * s, dy + mFrame.top * s, dx + mFrame.right * s, dy + mFrame.bottom * s, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mBitmap == null) return false;
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            float s = scale();
            int ox = (int) ((e.getX() - mLastX) / s), oy = (int) ((e.getY() - mLastY) / s);
            ox = Math.max(-mFrame.left, Math.min(mBitmap.getWidth() - mFrame.right, ox));
            oy = Math.max(-mFrame.top, Math.min(mBitmap.getHeight() - mFrame.bottom, oy));
            mFrame.offset(ox, oy);
            invalidate();
        }
        mLastX = e.getX();
        mLastY = e.getY();
        return true;
    }
}
