/*
 * Draws a fixed decorative illustration laid out in a 180 by 200 design space, scaled uniformly
 * and centred in whatever size the view is given. The only caller-supplied input is the accent
 * colour of the curved line. The view is excluded from accessibility, since it carries no
 * information.
 */
package com.seltabex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NativeHero extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int accent;

    NativeHero(Context context, int accent) {
        super(context);
        this.accent = accent;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The smaller ratio keeps the whole drawing visible; e.g. a 360 by 300 view gives scale
        // min(2, 1.5) = 1.5, a 270 by 300 drawing, and a left offset of (360 - 270) / 2 = 45.
        float scale = Math.min(getWidth() / 180f, getHeight() / 200f);
        canvas.translate((getWidth() - 180 * scale) / 2f, (getHeight() - 200 * scale) / 2f);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x35FFFFFF);
        canvas.drawCircle(91f, 108f, 76f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0xAAFFFFFF);
        canvas.drawOval(5f, 68f, 173f, 148f, paint);
        // The tilt applies to every shape drawn after it, including the two corner circles, until
        // restore at the end.
        canvas.rotate(-10f, 90f, 110f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xEEFFFFFF);
        canvas.drawRoundRect(31f, 49f, 150f, 175f, 25f, 25f, paint);
        paint.setColor(0x559B89DC);
        canvas.drawRoundRect(47f, 67f, 84f, 73f, 3f, 3f, paint);
        paint.setColor(0xFFA8DCCA);
        canvas.drawCircle(130f, 72f, 4f, paint);
        android.graphics.Path line = new android.graphics.Path();
        line.moveTo(45f, 142f);
        line.cubicTo(68f, 95f, 77f, 143f, 92f, 117f);
        line.cubicTo(106f, 95f, 123f, 130f, 135f, 94f);
        // The curve is stroked with round caps in the accent colour, while the other shapes use
        // fixed translucent or pastel colours.
        paint.setColor(accent);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFC5B8EF);
        canvas.drawCircle(143f, 35f, 16f, paint);
        paint.setColor(0xFFD9CFF5);
        canvas.drawCircle(25f, 169f, 18f, paint);
        canvas.restore();
    }
}
