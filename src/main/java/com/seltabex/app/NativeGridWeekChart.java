/*
 * Draws a weekly candlestick chart with upper, mid and lower price bands, optional grid price
 * levels, swing-point price labels and a MACD panel below, all in a view fixed at 500dp tall.
 * setData loads the JSON series and resets the viewport to the newest rows, and setParameters
 * supplies the grid levels; both end in changed(), which marks the view dirty. onDraw re-records
 * everything into a Picture only when dirty and otherwise just replays it. Touch handling turns
 * horizontal drags and two-finger pinches into setViewport calls, which clamp a fractional window
 * over the rows.
 */
package com.seltabex.app;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields hold the JSON input, the parsed series, the viewport and the layout values that
 * rebuild computes and the touch code reads back.
 */
final class NativeGridWeekChart extends View {
    final NativeActivity activity;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Picture picture = new Picture();
    JSONObject data;
    JSONArray rows, marks, swings;
    /**
     * These parallel series are read with row indices, so each must be at least as long as rows;
     * null entries become NaN.
     */
    double[] mid, upper, lower, dif, dea, hist;
    JSONObject parameters = new JSONObject();
    /**
     * Bars start = end - count through end - 1 are the ones drawn; builds counts how many times
     * the picture has been recorded.
     */
    int count = 60, end = 0, builds = 0;
    int minCount() { return Math.min(20, maxCount()); }
    /**
     * With rows this is rows.length() - 19, clamped to 1..260: 100 rows give 81, 300 rows give
     * 260, and 10 rows give 1.
     */
    int maxCount() { return rows == null ? 20 : Math.min(260, Math.max(1, rows.length() - 19)); }
    boolean dirty = true, moving = false, pinching = false;
    /**
     * left, right, top and bottom bound the price plot in pixels and step is pixels per bar, all
     * set in rebuild; the next four hold snapshots taken when a gesture starts.
     */
    float downX, downY, left, right, top, bottom, step, startEnd, scaleCount, scaleAnchor, initialSpan;
    /**
     * The viewport in row units: windowEnd is the exclusive right edge and visibleCount the width,
     * both possibly fractional while dragging or pinching.
     */
    float visibleCount = 60f, windowEnd = 0f;
    float visibleStart = 0f;
    double high, low;
    int pointerA = -1, pointerB = -1;
    /**
     * Holds the rectangles of the swing labels placed by the last rebuild; it is cleared and
     * refilled on each rebuild.
     */
    final List<RectF> priceLabels = new ArrayList<>();

    NativeGridWeekChart(NativeActivity a) {
        super(a);
        activity = a;
        setContentDescription("周K、BOLL和MACD；双指缩放，单指拖动历史");
        setFocusable(true);
    }

    /**
     * Expects a non-null array; null entries, and through optDouble any non-numeric ones, become
     * NaN so that curve() breaks its line there.
     */
    double[] values(JSONArray array) {
        int size = array.length();
        double[] result = new double[size];
        for (int i = 0; i < size; i++) result[i] = array.isNull(i) ? Double.NaN : array.optDouble(i);
        return result;
    }

    /**
     * Requires a "rows" array, since its length is read directly. The window is reset to the last
     * min(60, maxCount()) rows: 100 rows give count 60, windowEnd 100 and visibleStart 40.
     */
    void setData(JSONObject value) {
        data = value;
        rows = value.optJSONArray("rows");
        marks = value.optJSONArray("marks");
        swings = value.optJSONArray("swings");
        mid = values(value.optJSONArray("mid"));
        upper = values(value.optJSONArray("upper"));
        lower = values(value.optJSONArray("lower"));
        dif = values(value.optJSONArray("dif"));
        dea = values(value.optJSONArray("dea"));
        hist = values(value.optJSONArray("bar"));
        end = rows.length();
        count = Math.min(60, maxCount());
        windowEnd = end;
        visibleCount = count;
        visibleStart = end - count;
        changed();
    }

    /**
     * Only the six fields compared here trigger a redraw, and missing keys compare as 0 or false.
     * The new object is stored even when the redraw is skipped.
     */
    void setParameters(JSONObject value) {
        if (value == null) value = new JSONObject();
        boolean same = parameters.optLong("low") == value.optLong("low")
            && parameters.optLong("high") == value.optLong("high")
            && parameters.optLong("current") == value.optLong("current")
            && parameters.optInt("grids") == value.optInt("grids")
            && parameters.optBoolean("adjustedHigh") == value.optBoolean("adjustedHigh")
            && parameters.optBoolean("adjustedLow") == value.optBoolean("adjustedLow");
        parameters = value;
        if (!same) changed();
    }

    void setWindow(int size, int endIndex) {
        setViewport(size, endIndex);
    }

    /**
     * Size is clamped to [minCount, maxCount] and the end to [rows - maxCount + size, rows], so
     * the window never starts before row rows - maxCount. With 100 rows, size 30 and endIndex
     * 55.5: visibleStart is 25.5, end is ceil(55.5) = 56 and count is 56 - 25 = 31, so a partly
     * visible bar at each edge is still drawn.
     */
    void setViewport(float size, float endIndex) {
        if (rows == null) return;
        float nextVisible = Math.max(minCount(), Math.min(maxCount(), size));
        float nextEnd = Math.max(rows.length() - maxCount() + nextVisible, Math.min(rows.length(), endIndex));
        // Changes below 0.001 rows are ignored so that gesture moves which settle on the same
        // window cost no rebuild.
        if (Math.abs(nextVisible - visibleCount) < 0.001f && Math.abs(nextEnd - windowEnd) < 0.001f) return;
        visibleCount = nextVisible;
        windowEnd = nextEnd;
        visibleStart = nextEnd - nextVisible;
        end = (int) Math.ceil(nextEnd);
        count = end - (int) Math.floor(visibleStart);
        changed();
    }

    /**
     * Bar centres sit at index + 0.5; a fractional visibleStart slides them partly past the left
     * edge, where the clip in rebuild cuts them off.
     */
    float x(int index) {
        return left + ((index + 0.5f) - visibleStart) * step;
    }

    /**
     * The picture is re-recorded in the next onDraw, not here, so several changes within one frame
     * cost a single rebuild.
     */
    void changed() {
        dirty = true;
        postInvalidateOnAnimation();
    }

    /**
     * The width follows the parent's spec, but the height is always 500dp, matching the height
     * recorded in rebuild.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), activity.dp(500));
    }

    /**
     * The layout is derived from getWidth(), so a new size needs a new recording.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        dirty = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dirty) rebuild();
        canvas.drawPicture(picture);
    }

    /**
     * Maps low to bottom and high to top linearly; rebuild pads the range by at least 0.001, so
     * high - low is never zero.
     */
    float priceY(double value) {
        return bottom - (float)((value - low) / (high - low)) * (bottom - top);
    }

    /**
     * Paint is shared by every drawing step, so the path effect and fill style are reset
     * afterwards for the helpers that follow.
     */
    void line(Canvas c, float x1, float y1, float x2, float y2, int color, float width, boolean dash) {
        paint.setStyle(Paint.Style.STROKE); paint.setColor(color);
        paint.setStrokeWidth(activity.dp(width));
        paint.setPathEffect(dash ? new DashPathEffect(new float[]{activity.dp(5), activity.dp(4)}, 0) : null);
        c.drawLine(x1, y1, x2, y2, paint);
        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
    }

    void text(Canvas c, String value, float x, float y, int color, int size, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL); paint.setTextSize(activity.dp(size));
        paint.setTypeface(Typeface.DEFAULT); paint.setTextAlign(align); paint.setColor(color);
        c.drawText(value, x, y, paint);
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator whatever the device locale.
     */
    static String price(double value) { return String.format(Locale.ROOT, "%.3f", value); }

    /**
     * Walks count points from start; a non-finite value ends the current segment, so the next
     * finite value begins a new one with moveTo and no line bridges the gap.
     */
    void curve(Canvas c, double[] arr, int start, int color, boolean macd, double macdLow, double macdHigh) {
        Path path = new Path(); boolean started = false;
        for (int i = 0; i < count; i++) {
            int k = start + i; double v = arr[k];
            if (!Double.isFinite(v)) { started = false; continue; }
            float x = x(k), y = macd ? macdY(v, macdLow, macdHigh) : priceY(v);
            if (started) path.lineTo(x, y); else { path.moveTo(x, y); started = true; }
        }
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(activity.dp(1.2f)); c.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The MACD range maps onto a 95dp band whose bottom is at 465dp and whose top is at 370dp.
     */
    float macdY(double value, double macdLow, double macdHigh) {
        return activity.dp(465) - (float)((value - macdLow) / (macdHigh - macdLow)) * activity.dp(95);
    }

    /**
     * Draw order matters: the grid fill comes before the grid lines, the bands and candles come
     * before the labels, and the MACD bars come before the DIF and DEA curves that overlay them.
     */
    void rebuild() {
        dirty = false; builds++; Canvas c = picture.beginRecording(Math.max(1, getWidth()), activity.dp(500));
        priceLabels.clear();
        if (rows == null || rows.length() == 0) {
            text(c, "等待周线数据", activity.dp(12), activity.dp(30), NativeGrid.MUTED, 12, Paint.Align.LEFT);
            picture.endRecording(); return;
        }
        // step uses the fractional visibleCount, so bar spacing changes smoothly during a pinch.
        left = activity.dp(8); right = getWidth() - activity.dp(8); top = activity.dp(24); bottom = activity.dp(285);
        step = (right - left) / visibleCount; int start = end - count;
        // Grid prices arrive in thousandths: low 12500 becomes 12.5.
        double gridLow = parameters.optLong("low") / 1000.0;
        double gridHigh = parameters.optLong("high") / 1000.0;
        double current = parameters.optLong("current") / 1000.0;
        int grids = parameters.optInt("grids");
        boolean hasGrid = gridLow > 0 && gridHigh > gridLow && grids >= 2 && grids <= 50;
        // With no current price the last row's close is used, even when that row lies outside the
        // window.
        if (current <= 0) current = rows.optJSONObject(rows.length() - 1).optDouble("close");

        // The vertical range covers the current price, the visible highs and lows, the finite band
        // values and, when present, the grid limits.
        double min = current, max = current;
        for (int i = start; i < end; i++) {
            JSONObject row = rows.optJSONObject(i); min = Math.min(min, row.optDouble("low")); max = Math.max(max, row.optDouble("high"));
            if (Double.isFinite(lower[i])) min = Math.min(min, lower[i]);
            if (Double.isFinite(upper[i])) max = Math.max(max, upper[i]);
        }
        if (hasGrid) { min = Math.min(min, gridLow); max = Math.max(max, gridHigh); }
        // Pads by 16% of the span: min 10 and max 15 give a pad of 0.8, so low is 9.2 and high is
        // 15.8.
        double price_pad = Math.max(0.001, (max - min) * 0.16);
        low = min - price_pad; high = max + price_pad;
        List<RectF> used = new ArrayList<>();
        if (hasGrid) {
            // This local step is a price step per grid level and shadows the pixel step field
            // inside this block.
            double step = (gridHigh - gridLow) / grids;
            // level is the 1-based grid band holding the current price, clamped to 1..grids; the
            // epsilon puts a price sitting exactly on a line in the band above it. Low 10, high
            // 20, 5 grids and current 14 give step 2 and level 3, the 14 to 16 band.
            int level = (int)Math.max(1, Math.min(grids, Math.floor((current - gridLow) / step + 1.0e-9) + 1));
            if (current >= gridLow && current <= gridHigh) {
                paint.setColor(NativeGrid.SOFT);
                c.drawRect(left, priceY(gridLow + level * step), right, priceY(gridLow + (level - 1) * step), paint);
            }
            for (int i = 0; i <= grids; i++) {
                double price = gridLow + i * step;
                boolean adjusted = (i == grids && parameters.optBoolean("adjustedHigh"))
                    || (i == 0 && parameters.optBoolean("adjustedLow"));
                line(c, left, priceY(price), right, priceY(price), adjusted ? 0xffdf3038 : (i == 0 || i == grids ? 0xff8c78b1 : 0xffc8bfd4), i == 0 || i == grids ? 1f : .6f, true);
            }
            // These areas are reserved for the upper and lower limit text, so swing labels are
            // placed around them.
            used.add(new RectF(right - activity.dp(84), priceY(gridHigh) - activity.dp(18), right, priceY(gridHigh)));
            used.add(new RectF(right - activity.dp(84), priceY(gridLow), right, priceY(gridLow) + activity.dp(17)));
        }
        // The clip keeps partly visible bars and the band curves inside the plot width and above
        // the date row.
        c.save(); c.clipRect(left, 0, right, activity.dp(320));
        curve(c, upper, start, 0xffdf3038, false, 0, 0);
        curve(c, mid, start, 0xff4b93d0, false, 0, 0);
        curve(c, lower, start, 0xff008f16, false, 0, 0);
        // Bars are gathered into four paths so each colour takes one draw call; close >= open
        // counts as up.
        Path redWick = new Path(), greenWick = new Path(), redBody = new Path(), greenBody = new Path();
        for (int i = start; i < end; i++) {
            JSONObject row = rows.optJSONObject(i); float x = x(i); float width = Math.max(activity.dp(.8f), Math.min(activity.dp(6), step * .6f));
            float o = priceY(row.optDouble("open")), cl = priceY(row.optDouble("close"));
            boolean up = row.optDouble("close") >= row.optDouble("open");
            (up ? redWick : greenWick).moveTo(x, priceY(row.optDouble("high"))); (up ? redWick : greenWick).lineTo(x, priceY(row.optDouble("low")));
            (up ? redBody : greenBody).addRect(x - width / 2f, Math.min(o, cl), x + width / 2f, Math.max(Math.min(o, cl) + activity.dp(.7f), Math.max(o, cl)), Path.Direction.CW);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(.8f));
        paint.setColor(0xffdf3038); c.drawPath(redWick, paint); paint.setColor(0xff386c1b); c.drawPath(greenWick, paint);
        // Red bodies are filled white here and then stroked red below, which leaves up candles
        // hollow.
        paint.setStyle(Paint.Style.FILL); c.drawPath(greenBody, paint); paint.setColor(0xffffffff); c.drawPath(redBody, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setColor(0xffdf3038); c.drawPath(redBody, paint); paint.setStyle(Paint.Style.FILL);
        line(c, left, priceY(current), right, priceY(current), NativeGrid.ACCENT, 1.2f, true);
        // The current-price dot is drawn only when the window reaches the newest row, and it is
        // pinned to the right edge if that bar lies past it.
        if (end == rows.length()) {
            paint.setColor(NativeGrid.ACCENT);
            c.drawCircle(Math.min(right, x(rows.length() - 1)), priceY(current), activity.dp(3.5f), paint);
        }
        c.restore();

        // Each swing inside the window gets a label above it for a high or below it for a low,
        // stepping 15dp further out on each try. A slot is rejected above the top of the view,
        // below 310dp, or where it overlaps a reserved area; a swing with no free slot after five
        // tries gets no label.
        for (int i = 0; i < swings.length(); i++) {
            JSONObject swing = swings.optJSONObject(i); int index = swing.optInt("index");
            if (index < start || index >= end) continue;
            boolean high_point = swing.optString("kind").equals("high");
            float x = x(index), y = priceY(swing.optDouble("value")); String value = price(swing.optDouble("value"));
            paint.setTextSize(activity.dp(10)); float labelWidth = paint.measureText(value) + activity.dp(6);
            RectF placed = null;
            // Try up to five offsets above (highs) or below (lows) the point for a free label slot.
            for (int attempt = 0; attempt < 5 && placed == null; attempt++) {
                float labelTop = y + activity.dp(high_point ? (-18 - 3 - attempt * 15) : (4 + 3 + attempt * 15));
                float labelLeft = Math.max(left, Math.min(right - labelWidth, x - labelWidth / 2f));
                RectF candidate = new RectF(labelLeft, labelTop, labelLeft + labelWidth, labelTop + activity.dp(14));
                boolean overlap = candidate.top < 0 || candidate.bottom > activity.dp(310);
                for (RectF item : used) if (RectF.intersects(candidate, item)) { overlap = true; break; }
                if (!overlap) placed = candidate;
            }
            if (placed != null) {
                used.add(placed);
                priceLabels.add(placed);
                line(c, x, y, placed.centerX(), high_point ? placed.bottom : placed.top, 0xff9b90a7, .6f, false);
                paint.setColor(0xf5ffffff); c.drawRoundRect(placed, activity.dp(3), activity.dp(3), paint);
                text(c, value, placed.centerX(), placed.top + activity.dp(10.5f), high_point ? 0xffbd2630 : 0xff087850, 10, Paint.Align.CENTER);
            }
        }
        if (hasGrid) {
            text(c, "上限 " + price(gridHigh), right - activity.dp(2), priceY(gridHigh) - activity.dp(6),
                parameters.optBoolean("adjustedHigh") ? 0xffdf3038 : 0xff776293, 10, Paint.Align.RIGHT);
            text(c, "下限 " + price(gridLow), right - activity.dp(2), priceY(gridLow) + activity.dp(14),
                parameters.optBoolean("adjustedLow") ? 0xffdf3038 : 0xff776293, 10, Paint.Align.RIGHT);
        }
        // These dates belong to the first and last drawn bars, including bars that are only partly
        // visible.
        text(c, rows.optJSONObject(start).optString("date"), left, activity.dp(317), NativeGrid.MUTED, 9, Paint.Align.LEFT);
        text(c, rows.optJSONObject(end - 1).optString("date"), right, activity.dp(317), NativeGrid.MUTED, 9, Paint.Align.RIGHT);
        line(c, left, activity.dp(330), right, activity.dp(330), 0xffeee9f3, 1, false);
        text(c, "MACD", left, activity.dp(347), NativeGrid.INK, 12, Paint.Align.LEFT);
        // cap selects the status text: 10 and 5 each get their own text and colour, and any other
        // value falls to the third.
        int cap = data.optInt("cap");
        text(c, cap == 10 ? "当前满仓" : (cap == 5 ? "当前半仓" : "当前空仓"), right, activity.dp(347),
            cap == 10 ? 0xffdf3038 : (cap == 5 ? 0xffad8500 : 0xff008f16), 11, Paint.Align.RIGHT);
        // DIF and DEA are read from the last row whatever window is shown.
        text(c, "DIF " + price(dif[rows.length() - 1]), left, activity.dp(363), 0xffdf3038, 9, Paint.Align.LEFT);
        text(c, "DEA " + price(dea[rows.length() - 1]), left + activity.dp(94), activity.dp(363), 0xff008f16, 9, Paint.Align.LEFT);
        // Starting at ±0.00001 keeps zero inside the range and the range above zero, so macdY
        // never divides by zero.
        double macdLow = -.00001, macdHigh = .00001;
        for (int i = start; i < end; i++) {
            macdLow = Math.min(macdLow, Math.min(dif[i], Math.min(dea[i], hist[i])));
            macdHigh = Math.max(macdHigh, Math.max(dif[i], Math.max(dea[i], hist[i])));
        }
        float zero = macdY(0, macdLow, macdHigh); line(c, left, zero, right, zero, 0xffe8e3ee, .7f, false);
        Path redBars = new Path(), greenBars = new Path();
        for (int i = start; i < end; i++) {
            // Bars grow from the zero line and are at least 0.5dp tall.
            float x = x(i), y = macdY(hist[i], macdLow, macdHigh), width = Math.max(activity.dp(.6f), step * .56f);
            (hist[i] >= 0 ? redBars : greenBars).addRect(x - width / 2, Math.min(y, zero), x + width / 2, Math.max(Math.min(y, zero) + activity.dp(.5f), Math.max(y, zero)), Path.Direction.CW);
        }
        paint.setColor(0xffdf3038); c.drawPath(redBars, paint); paint.setColor(0xff008f16); c.drawPath(greenBars, paint);
        curve(c, dif, start, 0xffdf3038, true, macdLow, macdHigh); curve(c, dea, start, 0xff008f16, true, macdLow, macdHigh);
        // A mark is placed by its tag: "减" at the middle of that row's MACD values, "清" at their
        // highest and any other tag at their lowest. Tags b and B are drawn 12dp lower, and all
        // others 4dp higher.
        for (int i = 0; i < marks.length(); i++) {
            JSONObject mark = marks.optJSONObject(i); int k = mark.optInt("i");
            if (k < start || k >= end) continue; String tag = mark.optString("type");
            double markHigh = Math.max(dif[k], Math.max(dea[k], hist[k])), markLow = Math.min(dif[k], Math.min(dea[k], hist[k]));
            double value = tag.equals("减") ? (markHigh + markLow) / 2 : (tag.equals("清") ? markHigh : markLow);
            boolean buy = tag.equals("b") || tag.equals("B"); text(c, tag, x(k), macdY(value, macdLow, macdHigh) + activity.dp(buy ? 12 : -4), buy ? 0xffdf3038 : (tag.equals("减") ? 0xffad8500 : 0xff008f16), 10, Paint.Align.CENTER);
        }
        picture.endRecording();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (rows == null) return false;
        int action = event.getActionMasked();
        // Claiming the down event lets this view receive the rest of the gesture; startEnd is the
        // base every drag offset is measured from.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX(); downY = event.getY(); startEnd = windowEnd;
            moving = pinching = false; pointerA = pointerB = -1; return true;
        }
        // scaleAnchor is the row position under the fingers' midpoint. With windowEnd 100, 60 bars
        // and the midpoint at a quarter of the width, it is 40 + 15 = 55.
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2 && !pinching) {
            pointerA = event.getPointerId(0); pointerB = event.getPointerId(1);
            initialSpan = (float)Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            scaleCount = visibleCount;
            float center = (event.getX(0) + event.getX(1)) / 2f;
            float ratio = Math.max(0, Math.min(1, (center - left) / Math.max(1, right - left)));
            scaleAnchor = windowEnd - visibleCount + ratio * visibleCount;
            pinching = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (pinching) {
                int pa = event.findPointerIndex(pointerA), pb = event.findPointerIndex(pointerB);
                // Pinches that start with the fingers under 8dp apart are ignored, because such a
                // small span would blow up the ratio.
                if (pa >= 0 && pb >= 0 && initialSpan > activity.dp(8)) {
                    float span = (float)Math.hypot(event.getX(pb) - event.getX(pa), event.getY(pb) - event.getY(pa));
                    float center = (event.getX(pa) + event.getX(pb)) / 2f;
                    float ratio = Math.max(0, Math.min(1, (center - left) / Math.max(1, right - left)));
                    // The bar count scales inversely with the span, so doubling the finger
                    // distance turns 60 bars into 30.
                    float nextVisible = Math.max(minCount(), Math.min(maxCount(), scaleCount * initialSpan / Math.max(activity.dp(8), span)));
                    // The end is chosen so that scaleAnchor stays at the same fraction of the
                    // width under the fingers.
                    setViewport(nextVisible, scaleAnchor + (1f - ratio) * nextVisible);
                }
                return true;
            }
            // A drag starts only once horizontal motion passes 8dp and outweighs vertical motion,
            // so vertical scrolling still reaches the parent. Dragging right moves back in time:
            // 150px on a 300px plot showing 60 bars moves the end back 30 rows.
            float dx = event.getX() - downX, dy = event.getY() - downY;
            if (Math.abs(dx) > activity.dp(8) && Math.abs(dx) > Math.abs(dy)) {
                moving = true; getParent().requestDisallowInterceptTouchEvent(true);
                setViewport(visibleCount, startEnd - dx / Math.max(1, right - left) * visibleCount);
            }
            return true;
        }
        // Interception is handed back to the parent, and a touch that neither dragged nor pinched
        // counts as a click.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
            if (!moving && !pinching) performClick();
        }
        return true;
    }

    /**
     * The base call is kept so click listeners and accessibility events still fire.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
