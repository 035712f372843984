/*
 * Shows a weekly price chart and the grid position for one account and symbol. select starts a
 * background load: it first shows a cached copy from an atomic file in app storage, then fetches
 * 500 weekly bars, rewrites the cache and updates the chart on the UI thread. Each select, clear
 * and close increments revision, and every background step checks active with its token, so
 * results from a superseded load are dropped. parameters compares a grid's low, high and grids
 * with a current price, scaled by 1000, to fill the cell and level labels. onDisplay, onQuote and
 * onFailure tell the caller what was shown.
 */
package com.seltabex.app;

import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeGridWeek {
    final NativeGrid owner;
    final NativeActivity activity;
    final String account;
    final LinearLayout host;
    final TextView position, level, status;
    final NativeGridWeekChart chart;
    /**
     * Invoked on the UI thread. onDisplay fires when a chart model is shown, onQuote after each
     * successful fetch, and onFailure when a fetch fails.
     */
    Consumer<JSONObject> onQuote, onDisplay;
    Runnable onFailure;
    JSONObject quote;
    String symbol = "";
    /**
     * Volatile because the worker thread reads these fields through active while the UI thread
     * changes them.
     */
    volatile int revision;
    volatile boolean closed, loading;

    NativeGridWeek(NativeGrid parent) {
        owner = parent; activity = parent.a; account = parent.scope();
        host = activity.column(); host.setPadding(0, activity.dp(12), 0, activity.dp(12));
        LinearLayout head = new LinearLayout(activity);
        head.setBaselineAligned(false); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(owner.text("周 K · 网格位置", 15, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        position = owner.small("待设置网格"); position.setTextSize(10); position.setPadding(activity.dp(7), activity.dp(3), activity.dp(7), activity.dp(3));
        position.setBackground(activity.round(NativeGrid.SOFT, 6));
        LinearLayout marker = activity.column(); marker.setGravity(Gravity.RIGHT); marker.addView(position);
        level = owner.small("待设置区间"); level.setTextSize(10); level.setPadding(0, activity.dp(4), 0, 0);
        marker.addView(level); head.addView(marker); host.addView(head);
        chart = new NativeGridWeekChart(activity); host.addView(chart, new LinearLayout.LayoutParams(-1, activity.dp(500))); chart.setVisibility(View.GONE);
        status = owner.small("选择标的后显示周 K、BOLL 和 MACD"); owner.add(host, status, View.GONE);
    }

    /**
     * A token stays valid only while nothing has closed this view or started a newer load, and the
     * parent still reports this account as active.
     */
    boolean active(int expected) { return !closed && revision == expected && owner.active(account); }

    void select(String raw) {
        String selected = NativeData.symbol(raw);
        if (selected == null) { clear(); status.setText("此标的代码无法识别，请重新选择标的"); return; }
        // Selecting the symbol that is already shown starts no new load.
        if (selected.equals(symbol)) return;
        // The old quote and rows are cleared before the new token is taken, so a late result for
        // the previous symbol is discarded.
        symbol = selected; quote = null; chart.rows = null; int token = ++revision; loading = true;
        chart.setVisibility(View.GONE); status.setText("正在获取腾讯周线…");
        activity.work.execute(() -> {
            if (!active(token)) return;
            String previous = "";
            try {
                File file = file(selected);
                if (file.exists()) {
                    // Any failure while reading the cache is ignored and leaves previous empty,
                    // which forces the fetched data to be modelled.
                    JSONObject cached = new JSONObject(NativeData.read(new android.util.AtomicFile(file).openRead()));
                    previous = cached.toString(); JSONObject model = activity.reportData.get().gridWeekly(cached);
                    activity.runOnUiThread(() -> { if (active(token)) { quote = cached; chart.setData(model); chart.setVisibility(View.VISIBLE); status.setText("上次成功行情 · " + time(cached) + " · 正在更新"); if (onDisplay != null) onDisplay.accept(cached); } });
                }
            } catch (Exception ignored) {}
            if (!active(token)) return;
            try {
                JSONObject fetched = activity.data.kline(selected, "week", 500);
                if (!fetched.optBoolean("adjusted")) throw new IOException("未取得前复权周线");
                // If the fetched text matches the cached text, the model is not rebuilt. The chart
                // keeps the cached model, and onDisplay is not called a second time.
                boolean samePayload = fetched.toString().equals(previous);
                JSONObject model = samePayload ? null : activity.reportData.get().gridWeekly(fetched);
                // Re-checked before writing so that a superseded load does not overwrite the
                // cache.
                if (!active(token)) return; android.util.AtomicFile atomic = new android.util.AtomicFile(file(selected));
                FileOutputStream output = null;
                try { output = atomic.startWrite(); output.write(fetched.toString().getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(output); }
                catch (Exception ignored) { if (output != null) atomic.failWrite(output); }
                // Keeps the zoom and the distance of the window end from the newest bar. For
                // example, with 480 rows and windowEnd 470 the offset is 10, so after an update to
                // 481 rows the window ends at 471.
                activity.runOnUiThread(() -> { if (!active(token)) return; float zoom = chart.visibleCount; float end = chart.rows == null ? 0 : chart.rows.length() - chart.windowEnd; boolean restore = chart.rows != null; quote = fetched; loading = false; if (model != null) { chart.setData(model); if (restore) chart.setViewport(zoom, chart.rows.length() - end); } chart.setVisibility(View.VISIBLE); status.setText("腾讯 · 前复权 · 行情时间 " + time(fetched) + "（北京时间）\n双指缩放 · 单指拖动历史"); if (onQuote != null) onQuote.accept(fetched); if (model != null && onDisplay != null) onDisplay.accept(fetched); });
            } catch (Exception error) {
                // A failed fetch leaves any earlier quote and chart in place.
                activity.runOnUiThread(() -> { if (active(token)) { loading = false; status.setText(quote == null ? "周线暂未获取，请稍后重新打开；可继续填写参数" : "本次行情获取失败，保留上次行情 · " + time(quote)); if (onFailure != null) onFailure.run(); } });
            }
        });
    }

    void parameters(JSONObject parameters) {
        chart.setParameters(parameters); String label;
        // Labels stay at the unset text unless high > low > 0 and there are at least 2 grids.
        if (parameters == null || parameters.optLong("high") <= parameters.optLong("low") || parameters.optLong("low") <= 0 || parameters.optInt("grids") < 2) label = "待设置网格";
        else {
            long current = parameters.optLong("current");
            // Without a stored current price, the last close times 1000 is used, rounded.
            if (current == 0 && quote != null) current = Math.round(quote.optJSONArray("rows").optJSONObject(quote.optJSONArray("rows").length() - 1).optDouble("close") * 1000);
            if (current <= 0) label = "待设置网格";
            else if (current < parameters.optLong("low") || current > parameters.optLong("high")) label = "区间外";
            else label = "第 " + Math.max(1L, Math.min((long) parameters.optInt("grids"), Math.floorDiv((current - parameters.optLong("low")) * parameters.optInt("grids"), parameters.optLong("high") - parameters.optLong("low")) + 1L)) + " / " + parameters.optInt("grids") + " 格";
        }
        // The text is set only when it changes, so repeated calls do not trigger a relayout.
        if (!label.contentEquals(position.getText())) position.setText(label);
        long current = parameters == null ? 0 : parameters.optLong("current");
        // This fallback uses current(quote), which prefers quotePrice over the last close.
        if (current == 0 && quote != null) try { current = GridModel.mills(current(quote)); } catch (Exception ignored) {}
        String region = parameters == null ? "待设置区间" : GridModel.positionLevel(parameters.optLong("low"), parameters.optLong("high"), current);
        if (!region.contentEquals(level.getText())) level.setText(region);
        // The colour depends on whether the level text contains the character for high, the
        // character for low, or neither.
        level.setTextColor(region.contains("高") ? NativeGrid.RED : region.contains("低") ? 0xff087850 : NativeGrid.ACCENT);
    }

    void clear() {
        loading = false;
        // Invalidates any load still running, so its callbacks do nothing.
        revision++;
        symbol = "";
        quote = null;
        position.setText("待设置网格");
        level.setText("待设置区间");
        chart.setVisibility(View.GONE);
        status.setText("选择标的后显示周 K、BOLL 和 MACD");
    }

    /**
     * Permanent: closed is never reset, so every later background step and UI callback exits
     * early.
     */
    void close() { loading = false; closed = true; revision++; }

    // Cache file per account (hashed) and symbol.
    File file(String code) throws Exception {
        // The first 12 bytes of the SHA-256 of the account become 24 hex characters, so the raw
        // account never appears in the file name. The symbol is appended unchanged.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder(); for (int index = 0; index < 12; index++) name.append(String.format(Locale.ROOT, "%02x", digest[index] & 255));
        return new File(activity.getFilesDir(), "grid-week-" + name + "-" + code + ".json");
    }

    static String time(JSONObject payload) {
        String text = payload.optString("quoteTime");
        // Only an exact 14-digit value is reformatted, as date with hyphens and time with colons.
        // Any other text is returned unchanged.
        if (!text.isEmpty()) return text.replaceFirst("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$", "$1-$2-$3 $4:$5:$6");
        JSONArray rows = payload.optJSONArray("rows");
        return rows == null || rows.length() == 0 ? "时间未知" : rows.optJSONObject(rows.length() - 1).optString("date") + "（周线日期）";
    }

    static String current(JSONObject payload) {
        JSONArray rows = payload.optJSONArray("rows");
        double price = payload.optDouble("quotePrice", Double.NaN);
        // A finite, positive quotePrice wins over the last close. The value is rounded half-up to
        // 3 decimals with trailing zeros stripped, so 12.3456 becomes "12.346" and 12.300 becomes
        // "12.3".
        return BigDecimal.valueOf(!Double.isFinite(price) || price <= 0 ? rows.optJSONObject(rows.length() - 1).optDouble("close") : price).setScale(3, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
