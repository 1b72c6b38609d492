package com.cylelix.quiz.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to the oval of its bounds (a circle in square bounds, as for avatars),
 * scaled to fill the bounds and centred.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint bitmapPaint;
    private final Matrix shaderMatrix = new Matrix();
    private final RectF drawRect = new RectF();

    /**
     * A null bitmap (BitmapFactory gives one for data that is not an image) throws
     * IllegalArgumentException, so a failed image load is not kept as an empty drawable.
     */
    public RoundedDrawable(Bitmap bitmap) {
        if (bitmap == null)
            throw new IllegalArgumentException("RoundedDrawable needs a bitmap");

        this.bitmap = bitmap;

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Centre-crop: the bitmap is scaled so that it covers the bounds, and the overflow on the
        // longer side is cut evenly.
        float scale = Math.max(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f);
        bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        drawRect.set(getBounds());
        canvas.drawOval(drawRect, bitmapPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the oval are left transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
}
