/*
 * Draws a horizontal ruler with a buy range and a sell range, the gap between them as a third bar,
 * an optional marker and chip for the current price, and tick labels under the bars. Every draw
 * first calls measure(), which sets low, high and span from the four bounds and the price; x()
 * then maps any value onto the view's width. Labels go in one row when fitsOneRow finds no
 * overlap; otherwise they alternate between two rows.
 */
package com.seltabex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.Arrays;

final class NativeDivRuler extends View {
    /**
     * The bounds may come in either order, because drawSeg sorts each pair of ends before drawing.
     */
    private final double pBuyLow, pBuyHigh, pSellLow, pSellHigh, price;
    private final boolean hasPrice;
    private final int ink, mut, accent;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double low, high, span;

    NativeDivRuler(Context context, double pBuyLow, double pBuyHigh, double pSellLow, double pSellHigh,
                   double price, int ink, int mut, int accent) {
        super(context);
        this.pBuyLow = pBuyLow;
        this.pBuyHigh = pBuyHigh;
        this.pSellLow = pSellLow;
        this.pSellHigh = pSellHigh;
        this.price = price;
        // The price is shown only when it is finite and positive; otherwise it also stays out of
        // the scale.
        hasPrice = Double.isFinite(price) && price > 0;
        this.ink = ink;
        this.mut = mut;
        this.accent = accent;
        setContentDescription("分红定价区间尺");
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void measure() {
        double minimum = Math.min(Math.min(pBuyLow, pBuyHigh), Math.min(pSellLow, pSellHigh));
        double maximum = Math.max(Math.max(pBuyLow, pBuyHigh), Math.max(pSellLow, pSellHigh));
        if (hasPrice) {
            minimum = Math.min(minimum, price);
            maximum = Math.max(maximum, price);
        }
        low = minimum;
        high = maximum;
        // A range narrower than 1e-9 is widened by 2% of the value each way, or by 1 at zero, so
        // span is never zero; all bounds at 5 give 4.9 to 5.1.
        if (high - low < 1.0E-9D) {
            double padding = Math.abs(low) * 0.02D;
            if (padding == 0D) {
                padding = 1D;
            }
            low -= padding;
            high += padding;
        }
        span = high - low;
    }

    private float x(double value) {
        // Values outside low..high are pinned to the nearest edge.
        double ratio = Math.max(0D, Math.min(1D, (value - low) / span));
        return (float) ratio * getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        measure();
        float top = dp(21F);
        float height = dp(10F);
        float buyStart = x(pBuyLow);
        float buyEnd = x(pBuyHigh);
        float sellStart = x(pSellLow);
        float sellEnd = x(pSellHigh);

        drawSeg(canvas, buyStart, buyEnd, -4118216, top, height);
        // The middle bar spans from the buy high to the sell low.
        drawSeg(canvas, buyEnd, sellStart, -2632739, top, height);
        drawSeg(canvas, sellStart, sellEnd, -15497885, top, height);

        if (hasPrice) {
            // Keeps the 2.5dp-wide marker fully inside the view when the price sits at either end.
            float clamped = Math.max(dp(1.25F), Math.min((float) getWidth() - dp(1.25F), x(price)));
            paint.setColor(ink);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(
                    clamped - dp(1.25F),
                    top - dp(4F),
                    clamped + dp(1.25F),
                    top + height + dp(4F),
                    paint
            );
            drawPriceChip(canvas, clamped);
        }

        paint.setTextSize(dp(9F));
        paint.setTypeface(android.graphics.Typeface.DEFAULT);
        paint.setStyle(Paint.Style.FILL);
        float rowBottom = (float) getHeight() - dp(2F);
        float rowTop = (float) getHeight() - dp(14F);
        double[] ticks = distinctTicks();
        boolean single = fitsOneRow(ticks);
        for (int i = 0; i < ticks.length; i++) {
            // On two rows, even indices use the lower row and odd ones the upper, so four ticks
            // put 0 and 2 low and 1 and 3 high.
            drawLabel(canvas, ticks[i], single || i % 2 == 0 ? rowBottom : rowTop, anchorOf(i, ticks.length));
        }
    }

    /**
     * Lays the labels out left to right in tick order, with the same size and anchors as
     * drawLabel, and fails as soon as one starts before the previous one ends. A separate Paint
     * leaves the shared paint's state untouched.
     */
    private boolean fitsOneRow(double[] ticks) {
        Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        measurePaint.setTextSize(dp(9F));
        measurePaint.setTypeface(android.graphics.Typeface.DEFAULT);
        float previousRight = -1_000_000_000F;
        for (int i = 0; i < ticks.length; i++) {
            float width = measurePaint.measureText(fmt(ticks[i]));
            float left = x(ticks[i]);
            int anchor = anchorOf(i, ticks.length);
            if (anchor == 2) {
                left -= width;
            } else if (anchor != 0) {
                left -= width / 2F;
            }
            if (left < previousRight) {
                return false;
            }
            previousRight = left + width;
        }
        return true;
    }

    /**
     * Keeps the first of any values within 1e-9 of each other, in input order; a buy high equal to
     * the sell low gives three ticks.
     */
    private double[] distinctTicks() {
        double[] all = new double[]{pBuyLow, pBuyHigh, pSellLow, pSellHigh};
        double[] unique = new double[all.length];
        int count = 0;
        for (double value : all) {
            boolean exists = false;
            for (int i = 0; i < count; i++) {
                if (Math.abs(unique[i] - value) < 1.0E-9D) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                unique[count++] = value;
            }
        }
        return Arrays.copyOf(unique, count);
    }

    private void drawPriceChip(Canvas canvas, float centre) {
        String label = fmt(price);
        paint.setTextSize(dp(9.5F));
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        float textWidth = paint.measureText(label);
        float horizontalPadding = dp(7F);
        float chipWidth = textWidth + horizontalPadding * 2F;
        float chipHeight = dp(15F);
        float top = 0F;
        float left = centre - chipWidth / 2F;
        // The chip is centred on the marker but shifted to stay within the view's width.
        left = Math.max(0F, Math.min((float) getWidth() - chipWidth, left));

        paint.setColor(accent);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(left, top, left + chipWidth, top + chipHeight, chipHeight / 2F, chipHeight / 2F, paint);

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, left + chipWidth / 2F, top + chipHeight - dp(4.4F), paint);
        // The typeface is reset because the same paint draws the labels; the centre alignment set
        // here is replaced in drawLabel.
        paint.setTypeface(android.graphics.Typeface.DEFAULT);
    }

    private void drawSeg(Canvas canvas, float x1, float x2, int color, float y, float height) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        float radius = height / 2F;
        float left = Math.min(x1, x2);
        float right = Math.max(x1, x2);
        float minimumWidth = dp(7F);
        // Segments narrower than 7dp are widened around their centre, so an empty range still
        // shows as a short bar.
        if (right - left < minimumWidth) {
            float centre = (left + right) / 2F;
            left = centre - minimumWidth / 2F;
            right = centre + minimumWidth / 2F;
        }
        canvas.drawRoundRect(left, y, right, y + height, radius, radius, paint);
    }

    private void drawLabel(Canvas canvas, double value, float y, int anchor) {
        paint.setColor(mut);
        if (anchor == 0) {
            paint.setTextAlign(Paint.Align.LEFT);
        } else if (anchor == 2) {
            paint.setTextAlign(Paint.Align.RIGHT);
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
        }
        canvas.drawText(fmt(value), x(value), y, paint);
    }

    private String fmt(double value) {
        return String.format("%.2f", value);
    }

    /**
     * 0 means left-aligned, 2 right-aligned and 1 centred: the first label starts at its tick, the
     * last ends at it, and a lone tick is centred.
     */
    private int anchorOf(int index, int total) {
        if (total < 2) {
            return 1;
        }
        if (index == 0) {
            return 0;
        }
        if (index == total - 1) {
            return 2;
        }
        return 1;
    }
}
