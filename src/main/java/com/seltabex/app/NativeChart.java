/*
 * Draws a daily price chart from one JSON object: candles with MA5 and MA10 lines, a MACD panel,
 * volume bars, support and pressure guides, signal tags and a readout for a tapped row. All
 * drawing happens in a fixed 380 by 440 logical space that onDraw stretches to the view's width
 * and height. onDraw also recomputes step, low and high, which x(), y() and onTouchEvent read
 * afterwards, so the touch-to-row mapping uses whatever the most recent draw left there. Tags are
 * placed last, searching for spots that avoid the rectangles of everything drawn before them.
 */
package com.seltabex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeChart extends View {
    final JSONObject data;
    /**
     * ma5, ma10, dif, dea and bar are read at the same index as rows, so each is expected to hold
     * at least as many entries as rows.
     */
    final JSONArray rows, ma5, ma10, dif, dea, bars, signals;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final int red = Color.rgb(224, 49, 58), green = Color.rgb(0, 141, 103);
    /**
     * left and right bound the plotted columns in logical units; right, step, low and high are
     * rewritten on every draw.
     */
    float left = 8, right, step, low, high;
    int selected = -1;
    NativeChart(Context context, JSONObject data) {
        super(context);
        this.data = data;
        rows = data.optJSONArray("rows");
        ma5 = data.optJSONArray("ma5");
        ma10 = data.optJSONArray("ma10");
        dif = data.optJSONArray("dif");
        dea = data.optJSONArray("dea");
        bars = data.optJSONArray("bar");
        signals = data.optJSONArray("signals");
        setContentDescription("K线图，可点击查看价格");
    }
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (rows == null || rows.length() == 0) return;
        float scale = getWidth() / 380f;
        float ch = 440f;
        int count = rows.length();
        c.save();
        c.scale(scale, getHeight() / ch);
        right = 335;
        // For 60 rows, step is (335 - 8) / 60 = 5.45 units per candle.
        step = (right - left) / count;
        low = Float.MAX_VALUE; high = -Float.MAX_VALUE;
        // The MACD and volume maxima start above zero, so the later divisions by them never divide
        // by zero.
        double macd = 0.001, maxVol = 1;
        for (int i = 0; i < count; i++) {
            JSONObject r = rows.optJSONObject(i);
            low = Math.min(low, (float) Math.min(r.optDouble("low"), Math.min(ma5.optDouble(i), ma10.optDouble(i))));
            high = Math.max(high, (float) Math.max(r.optDouble("high"), Math.max(ma5.optDouble(i), ma10.optDouble(i))));
            macd = Math.max(macd, Math.max(Math.abs(dif.optDouble(i)), Math.max(Math.abs(dea.optDouble(i)), Math.abs(bars.optDouble(i)))));
            maxVol = Math.max(maxVol, r.optDouble("vol"));
        }
        // Pads the range by 18% on each side: low 10 and high 12 give pad 0.36 and a range of 9.64
        // to 12.36. The 0.001 floor keeps high above low when every value is equal.
        float pad = Math.max(0.001f, (high - low) * 0.18f);
        high += pad; low -= pad;
        // Holds rectangles covering candles and moving-average segments; signal tags are kept out
        // of them.
        List<RectF> danger = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            float y = 95 + i * 34;
            line(c, left, y, right, y, 0xffe9e9ee, 1);
            // Each label inverts y(): for the line at y = 95 it shows high minus one thirtieth of
            // the range.
            text(c, String.format(Locale.ROOT, "%.2f", high - (high - low) * (y - 90) / 150), right + 4, y + 4, 0xff898989, 9);
        }
        text(c, "━ MA5  ━ MA10", 10, 18, 0xff777777, 11);
        for (int i = 0; i < count; i++) {
            JSONObject r = rows.optJSONObject(i);
            float cx = x(i);
            float hy = y(r.optDouble("high")), ly = y(r.optDouble("low")), oy = y(r.optDouble("open")), cy = y(r.optDouble("close"));
            int color = r.optDouble("close") >= r.optDouble("open") ? red : green;
            line(c, cx, hy, cx, ly, color, 1);
            paint.setColor(color); c.drawRect(cx - 4, Math.min(oy, cy), cx + 4, Math.max(Math.min(oy, cy) + 1, Math.max(oy, cy)), paint);
            danger.add(new RectF(cx - 6, hy - 4, cx + 6, ly + 4));
            if (i > 0) {
                line(c, x(i - 1), y(ma5.optDouble(i - 1)), cx, y(ma5.optDouble(i)), 0xff222222, 1.5f);
                line(c, x(i - 1), y(ma10.optDouble(i - 1)), cx, y(ma10.optDouble(i)), 0xffd9a400, 1.5f);
                float a = Math.min(y(ma5.optDouble(i)), y(ma10.optDouble(i))) - 4, b = Math.max(y(ma5.optDouble(i)), y(ma10.optDouble(i))) + 4;
                danger.add(new RectF(cx - step, a, cx + 4, b));
            }
            // MACD bars hang from the zero line at 307, scaled so the largest absolute DIF, DEA or
            // bar value spans 30 units; a bar of half that maximum rises 15 units.
            float bh = (float) (bars.optDouble(i) / macd * 30); paint.setColor(bh >= 0 ? red : green); c.drawRect(cx - 4, Math.min(307, 307 - bh), cx + 4, Math.max(308, 307 - bh), paint);
            if (i > 0) {
                line(c, x(i - 1), 307 - (float) (dif.optDouble(i - 1) / macd * 30), cx, 307 - (float) (dif.optDouble(i) / macd * 30), red, 1);
                line(c, x(i - 1), 307 - (float) (dea.optDouble(i - 1) / macd * 30), cx, 307 - (float) (dea.optDouble(i) / macd * 30), 0xffc9a000, 1);
            }
            paint.setColor(color); c.drawRect(cx - 4, 407 - (float) (r.optDouble("vol") / maxVol * 42), cx + 4, 407, paint);
        }
        // Support is the lowest low over all rows, taken before padding, so it always lies inside
        // the drawn range.
        double support = Double.MAX_VALUE; for (int i = 0; i < rows.length(); i++) support = Math.min(support, rows.optJSONObject(i).optDouble("low"));
        guide(c, support, "支撑", green);
        // Pressure is drawn only when the key is present and lies strictly inside the padded price
        // range.
        double pressure = data.optDouble("pressure", Double.NaN); if (!Double.isNaN(pressure) && pressure > low && pressure < high) guide(c, pressure, "压力", 0xff9c752e);
        if (signals != null) for (int i = 0; i < signals.length(); i++) {
            // Without a tone key, the tone comes from the buy flag, giving either buy or clear.
            // Buy and reduce each get their own colour, and any other tone gets the third.
            JSONObject signal = signals.optJSONObject(i); int day = signal.optInt("index"); String tone = signal.optString("tone", signal.optBoolean("buy") ? "buy" : "clear"); int color = "buy".equals(tone) ? 0xffbe2634 : "reduce".equals(tone) ? 0xffb26a00 : 0xff087850; String label = signal.optString("label");
            if (day < 0 || day >= rows.length()) continue;
            // MACD-panel signals skip the placement search and sit 23 units above the DIF point,
            // starting no further right than 38 units before the right edge.
            if ("macd".equals(signal.optString("panel"))) { float by = 307 - (float) (dif.optDouble(day) / macd * 30); tag(c, label, Math.min(right - 38, x(day)), by - 23, color); continue; }
            // w matches the width tag() computes, so the searched box is the same box that is
            // later drawn.
            float px = x(day), py = y(rows.optJSONObject(day).optDouble("close")); paint.setTextSize(10); float w = paint.measureText(label) + 12; float bestScore = Float.MAX_VALUE; RectF bestBox = null;
            // 逐格搜索不与已绘元素重叠、离收盘点最近的标签位置
            for (int ty = 28; ty < 250; ty += 13) for (int tx = 8; tx < right - w; tx += 13) {
                RectF box = new RectF(tx, ty, tx + w, ty + 18); boolean hit = false; for (RectF other : danger) if (RectF.intersects(box, other)) { hit = true; break; } if (hit) continue;
                // The score is the distance from the close point to the nearest edge of the box,
                // and is zero when the point lies inside it.
                float score = (float) Math.hypot(Math.max(box.left - px, Math.max(0, px - box.right)), Math.max(box.top - py, Math.max(0, py - box.bottom)));
                if (score < bestScore) { bestScore = score; bestBox = box; }
            }
            // The leader line runs to the box's nearest x at its middle height. The box plus a
            // 3-unit margin then joins danger, so later tags avoid it.
            if (bestBox != null) { line(c, px, py, Math.max(bestBox.left, Math.min(bestBox.right, px)), bestBox.centerY(), color, 0.7f); tag(c, label, bestBox.left, bestBox.top, color); danger.add(new RectF(bestBox.left - 3, bestBox.top - 3, bestBox.right + 3, bestBox.bottom + 3)); }
        }
        text(c, "MACD", 8, 273, 0xff777777, 10); text(c, "成交量", 8, 359, 0xff777777, 10);
        text(c, data.optString("volume"), 90, 359, 0xff777777, 9);
        text(c, rows.optJSONObject(0).optString("date"), 8, 430, 0xff777777, 9); text(c, rows.optJSONObject(rows.length() - 1).optString("date"), 265, 430, 0xff777777, 9);
        if (selected >= 0) {
            // The selection draws a vertical line across all panels and prints that row's close,
            // high and low at the top.
            JSONObject r = rows.optJSONObject(selected); line(c, x(selected), 25, x(selected), 408, 0xff8b7d9b, 0.7f);
            text(c, r.optString("date") + "  收 " + r.optDouble("close") + "  高 " + r.optDouble("high") + "  低 " + r.optDouble("low"), 8, 16, 0xff333333, 10);
        }
        c.restore();
    }
    /**
     * x() gives the centre of column i; y() maps low to 240 and high to 90, the 150-unit price
     * panel.
     */
    float x(int i) { return left + (i + .5f) * step; } float y(double v) { return 240 - (float) ((v - low) / (high - low)) * 150; }
    void line(Canvas c, float ax, float ay, float bx, float by, int color, float width) { paint.setColor(color); paint.setStrokeWidth(width); c.drawLine(ax, ay, bx, by, paint); }
    void text(Canvas c, String s, float x, float y, int color, float size) { paint.setColor(color); paint.setTextSize(size); c.drawText(s, x, y, paint); }
    void tag(Canvas c, String s, float x, float y, int color) { paint.setTextSize(10); float w = paint.measureText(s) + 12; paint.setColor(color); c.drawRoundRect(x, y, x + w, y + 18, 3, 3, paint); text(c, s, x + 6, y + 13, 0xffffffff, 10); }
    void guide(Canvas c, double value, String label, int color) { line(c, left, y(value), right, y(value), color, .5f); text(c, label + String.format(Locale.ROOT, " %.2f", value), right - 75, y(value) - 3, color, 9); }
    /**
     * Converts the touch x into chart units using the step from the last draw, then clamps the row
     * index to 0..count-1. Without rows a tap selects nothing.
     */
    @Override public boolean onTouchEvent(MotionEvent e) { if (e.getAction() == MotionEvent.ACTION_UP && rows != null) { selected = Math.max(0, Math.min(rows.length() - 1, (int) ((e.getX() / getWidth() * 380 - left) / step))); invalidate(); performClick(); } return true; }
    @Override public boolean performClick() { super.performClick(); return true; }
}
