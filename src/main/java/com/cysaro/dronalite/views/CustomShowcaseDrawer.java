package com.cysaro.dronalite.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * ShowcaseView drawer of the home walkthrough: fills the screen with the background colour set by
 * the caller and cuts a clear circle (with a thin ring in the showcase colour) round the target.
 */
public class CustomShowcaseDrawer implements ShowcaseDrawer {

    private final float radius;
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint basicPaint = new Paint();
    private int backgroundColour = Color.argb(180, 0, 0, 0);

    public CustomShowcaseDrawer(Resources resources) {
        radius = 48 * resources.getDisplayMetrics().density;
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * resources.getDisplayMetrics().density);
        ringPaint.setColor(Color.WHITE);
    }

    @Override
    public void setShowcaseColour(int colour) {
        ringPaint.setColor(colour);
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas canvas = new Canvas(buffer);
        canvas.drawCircle(x, y, radius * scaleMultiplier, erasePaint);
        canvas.drawCircle(x, y, radius * scaleMultiplier, ringPaint);
    }

    @Override
    public int getShowcaseWidth() {
        return (int) (radius * 2);
    }

    @Override
    public int getShowcaseHeight() {
        return (int) (radius * 2);
    }

    @Override
    public float getBlockedRadius() {
        return radius;
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
        backgroundColour = backgroundColor;
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        bitmapBuffer.eraseColor(backgroundColour);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, basicPaint);
    }
}
