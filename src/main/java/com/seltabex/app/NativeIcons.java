/*
 * A Drawable that renders one line icon chosen by its type string on a 24 by 24 grid stretched to
 * the drawable's bounds. Any unrecognised type draws a plus sign. Icons are mostly 2.2-unit
 * strokes with round caps and joins; the palette and tag icons add filled dots. The colour's own
 * alpha is combined with the alpha set through setAlpha, and a colour filter is passed straight to
 * the shared paint.
 */
package com.seltabex.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class NativeIcons extends Drawable {
    /**
     * Compared with equals in draw, so a case-mismatched name falls through to the plus sign.
     */
    final String type;
    final int color;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Holds the value from setAlpha; it takes effect on the next draw.
     */
    int alpha = 255;

    NativeIcons(String type, int color) {
        this.type = type;
        this.color = color;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        // The two axes scale independently, so non-square bounds distort the icon, and stroke
        // width scales as well, e.g. 48 by 48 bounds give a 4.4-pixel stroke.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        // With an opaque colour and alpha 128 the paint alpha is 128; a colour with alpha 128 and
        // alpha 128 gives 128 * 128 / 255 = 64.
        paint.setColor(color);
        // setColor replaces the paint's alpha, so the one set through setAlpha is applied again.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        // The style is reset on each draw because the palette and tag icons switch the shared
        // paint to FILL part-way; without this, the next draw would fill outlines.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();

        if (type.equals("watch")) {
            path.moveTo(12, 3);
            path.lineTo(15, 9);
            path.lineTo(21, 10);
            path.lineTo(16.5f, 14);
            path.lineTo(18, 21);
            path.lineTo(12, 17);
            path.lineTo(6, 21);
            path.lineTo(7.5f, 14);
            path.lineTo(3, 10);
            path.lineTo(9, 9);
            path.close();
            canvas.drawPath(path, paint);
        } else if (type.equals("plan")) {
            canvas.drawCircle(12, 12, 9, paint);
            canvas.drawCircle(12, 12, 5, paint);
            canvas.drawLine(12, 12, 21, 3, paint);
        } else if (type.equals("grid")) {
            // x and y each take only 3 and 13, giving four 7 by 7 squares at the grid's corners.
            for (int y = 3; y <= 13; y += 10) {
                for (int x = 3; x <= 13; x += 10) {
                    canvas.drawRoundRect(x, y, x + 7, y + 7, 1.5f, 1.5f, paint);
                }
            }
        } else if (type.equals("profile")) {
            canvas.drawCircle(12, 7, 4, paint);
            // Only the upper half of the oval is stroked, from its left point through y = 12 to
            // its right point at y = 19.5, so the part of the oval below 24 is never drawn.
            canvas.drawArc(4, 12, 20, 27, 180, 180, false, paint);
        } else if (type.equals("globe")) {
            canvas.drawCircle(12, 12, 9, paint);
            canvas.drawOval(6, 3, 18, 21, paint);
            canvas.drawLine(3, 12, 21, 12, paint);
        } else if (type.equals("chart")) {
            path.moveTo(4, 4);
            path.lineTo(4, 20);
            path.lineTo(21, 20);
            canvas.drawPath(path, paint);
            canvas.drawLine(9, 14, 9, 10, paint);
            canvas.drawLine(14, 14, 14, 6, paint);
            canvas.drawLine(19, 14, 19, 3, paint);
        } else if (type.equals("search")) {
            canvas.drawCircle(10, 10, 6, paint);
            canvas.drawLine(15, 15, 21, 21, paint);
        } else if (type.equals("palette")) {
            canvas.drawOval(3, 3, 21, 20, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(8, 8, 1.5f, paint);
            canvas.drawCircle(14, 7, 1.5f, paint);
            canvas.drawCircle(17, 12, 1.5f, paint);
            canvas.drawCircle(7, 14, 1.5f, paint);
        } else if (type.equals("sparkle")) {
            path.moveTo(12, 3);
            path.lineTo(14, 10);
            path.lineTo(21, 12);
            path.lineTo(14, 14);
            path.lineTo(12, 21);
            path.lineTo(10, 14);
            path.lineTo(3, 12);
            path.lineTo(10, 10);
            path.close();
            canvas.drawPath(path, paint);
        } else if (type.equals("check")) {
            path.moveTo(5, 12.5f);
            path.lineTo(10, 17.5f);
            path.lineTo(19, 6.5f);
            canvas.drawPath(path, paint);
        } else if (type.equals("close")) {
            canvas.drawLine(6, 6, 18, 18, paint);
            canvas.drawLine(18, 6, 6, 18, paint);
        } else if (type.equals("down")) {
            canvas.drawLine(12, 4, 12, 16, paint);
            path.moveTo(7, 12);
            path.lineTo(12, 18);
            path.lineTo(17, 12);
            canvas.drawPath(path, paint);
            canvas.drawLine(5, 20, 19, 20, paint);
        } else if (type.equals("refresh")) {
            // Starting at -60 degrees and sweeping 300 clockwise leaves a 60-degree gap centred on
            // the top of the circle, where the arrowhead path is drawn.
            canvas.drawArc(new RectF(4, 5, 20, 21), -60, 300, false, paint);
            path.moveTo(12.2f, 3.2f);
            path.lineTo(16.8f, 5.6f);
            path.lineTo(14.2f, 9.8f);
            canvas.drawPath(path, paint);
        } else if (type.equals("tag")) {
            path.moveTo(13, 3);
            path.lineTo(21, 3);
            path.lineTo(21, 11);
            path.lineTo(11, 21);
            path.lineTo(3, 13);
            path.close();
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(17.4f, 6.6f, 1.4f, paint);
        } else if (type.equals("target")) {
            canvas.drawCircle(12, 12, 8.4f, paint);
            canvas.drawCircle(12, 12, 2, paint);
            canvas.drawLine(12, 2, 12, 5.4f, paint);
            canvas.drawLine(12, 18.6f, 12, 22, paint);
            canvas.drawLine(2, 12, 5.4f, 12, paint);
            canvas.drawLine(18.6f, 12, 22, 12, paint);
        } else {
            canvas.drawLine(12, 5, 12, 19, paint);
            canvas.drawLine(5, 12, 19, 12, paint);
        }
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; }

    /**
     * The filter is set on the paint, so it stays in effect for every later draw until replaced.
     */
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }

    /**
     * Reported as translucent regardless of colour or alpha, since strokes leave most of the
     * bounds transparent.
     */
    @SuppressWarnings("deprecation")
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
