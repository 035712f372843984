package com.seltabex.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns quote rows into the models NativeGridWeekChart and NativeChart draw. It keeps no state,
 * so one instance can serve every thread.
 */
final class NativeReport {
    NativeReport() {}

    /**
     * Weekly model: BOLL(20, 2), MACD(12, 26, 9), cross marks, swing points and the position cap.
     * Every series is indexed by row, so each is exactly as long as rows.
     */
    JSONObject gridWeekly(JSONObject payload) throws Exception {
        JSONArray rows = payload.getJSONArray("rows");
        int n = rows.length();
        double[] close = column(rows, "close"), high = column(rows, "high"), low = column(rows, "low");
        double[] mid = mean(close, 20), upper = new double[n], lower = new double[n];
        for (int i = 0; i < n; i++) {
            // The first 19 rows have no full window, so they become JSON nulls (gaps in the curve).
            if (i < 19) { mid[i] = upper[i] = lower[i] = Double.NaN; continue; }
            double sum = 0;
            for (int k = i - 19; k <= i; k++) sum += (close[k] - mid[i]) * (close[k] - mid[i]);
            // Population deviation: divide by 20, not 19.
            double band = 2 * Math.sqrt(sum / 20);
            upper[i] = mid[i] + band; lower[i] = mid[i] - band;
        }
        double[][] macd = macd(close);
        String[] cross = crosses(macd[0], macd[1]);
        JSONArray marks = new JSONArray(), swings = new JSONArray();
        int cap = 0;
        for (int i = 0; i < n; i++) {
            if (cross[i] != null) {
                marks.put(new JSONObject().put("i", i).put("type", cross[i]));
                // Buying above zero fills the position; a buy below zero or a reduce leaves half.
                cap = cross[i].equals("B") ? 10 : cross[i].equals("清") ? 0 : 5;
            }
            if (swing(high, i, 1)) swings.put(new JSONObject().put("index", i).put("kind", "high").put("value", high[i]));
            if (swing(low, i, -1)) swings.put(new JSONObject().put("index", i).put("kind", "low").put("value", low[i]));
        }
        return new JSONObject().put("rows", rows).put("mid", json(mid, 0)).put("upper", json(upper, 0))
            .put("lower", json(lower, 0)).put("dif", json(macd[0], 0)).put("dea", json(macd[1], 0))
            .put("bar", json(macd[2], 0)).put("marks", marks).put("swings", swings).put("cap", cap);
    }

    /**
     * Daily model for NativeChart. Everything is computed on all rows so the averages and EMAs
     * are warmed up, then only the newest 60 rows and their series are returned.
     */
    JSONObject daily(JSONObject payload) throws Exception {
        JSONArray all = payload.getJSONArray("rows");
        int n = all.length(), start = Math.max(0, n - 60);
        double[] close = column(all, "close");
        double[][] macd = macd(close);
        String[] cross = crosses(macd[0], macd[1]);
        JSONArray rows = new JSONArray(), signals = new JSONArray();
        double pressure = Double.NEGATIVE_INFINITY;
        for (int i = start; i < n; i++) {
            JSONObject row = all.getJSONObject(i);
            rows.put(row);
            pressure = Math.max(pressure, row.getDouble("high"));
            if (cross[i] == null) continue;
            String tone = cross[i].equalsIgnoreCase("b") ? "buy" : cross[i].equals("减") ? "reduce" : "clear";
            String label = cross[i].equals("B") ? "加仓" : cross[i].equals("b") ? "买入" : cross[i].equals("减") ? "减仓" : "清仓";
            signals.put(new JSONObject().put("index", i - start).put("tone", tone).put("label", label));
        }
        JSONObject model = new JSONObject().put("rows", rows).put("ma5", json(mean(close, 5), start))
            .put("ma10", json(mean(close, 10), start)).put("dif", json(macd[0], start))
            .put("dea", json(macd[1], start)).put("bar", json(macd[2], start)).put("signals", signals);
        // With no rows there is no pressure line or volume text; NativeChart draws nothing then.
        if (n > 0) model.put("pressure", pressure).put("volume", "最新量 " + volume(all.getJSONObject(n - 1).getDouble("vol")));
        return model;
    }

    static String volume(double vol) {
        if (vol >= 1e8) return String.format(Locale.ROOT, "%.2f亿", vol / 1e8);
        if (vol >= 1e4) return String.format(Locale.ROOT, "%.2f万", vol / 1e4);
        return String.format(Locale.ROOT, "%.0f", vol);
    }

    static double[] column(JSONArray rows, String key) throws Exception {
        double[] result = new double[rows.length()];
        for (int i = 0; i < result.length; i++) result[i] = rows.getJSONObject(i).getDouble(key);
        return result;
    }

    /**
     * Simple moving average; rows before a full window average what exists so far, which keeps
     * the first MA5/MA10 points finite.
     */
    static double[] mean(double[] values, int window) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            double sum = 0; int from = Math.max(0, i - window + 1);
            for (int k = from; k <= i; k++) sum += values[k];
            result[i] = sum / (i - from + 1);
        }
        return result;
    }

    /**
     * MACD(12, 26, 9) as {dif, dea, bar}. Every EMA starts at its first input instead of an
     * SMA, so there is no warm-up gap.
     */
    private static double[][] macd(double[] close) {
        int n = close.length; double[] dif = new double[n], dea = new double[n], bar = new double[n];
        double fast = 0, slow = 0;
        for (int i = 0; i < n; i++) {
            fast = i == 0 ? close[0] : fast + 2.0 / 13 * (close[i] - fast);
            slow = i == 0 ? close[0] : slow + 2.0 / 27 * (close[i] - slow);
            dif[i] = fast - slow;
            dea[i] = i == 0 ? dif[0] : dea[i - 1] + 2.0 / 10 * (dif[i] - dea[i - 1]);
            bar[i] = 2 * (dif[i] - dea[i]);
        }
        return new double[][]{dif, dea, bar};
    }

    /**
     * Cross type per row, null where DIF does not cross DEA. Golden crosses are B above zero and b
     * at or below it; death crosses are 减 above zero and 清 at or below it.
     */
    private static String[] crosses(double[] dif, double[] dea) {
        String[] type = new String[dif.length];
        for (int i = 1; i < dif.length; i++) {
            if (dif[i - 1] <= dea[i - 1] && dif[i] > dea[i]) type[i] = dif[i] > 0 ? "B" : "b";
            else if (dif[i - 1] >= dea[i - 1] && dif[i] < dea[i]) type[i] = dif[i] > 0 ? "减" : "清";
        }
        return type;
    }

    /**
     * sign 1 tests a swing high, -1 a swing low. The whole i-4..i+4 window must exist, and an
     * equal value earlier in it wins, so a flat top is marked once.
     */
    static boolean swing(double[] values, int i, int sign) {
        if (i < 4 || i + 4 >= values.length) return false;
        for (int k = i - 4; k <= i + 4; k++) {
            double d = sign * (values[k] - values[i]);
            if (d > 0 || (d == 0 && k < i)) return false;
        }
        return true;
    }

    // android's org.json rejects NaN, so missing values go out as JSON null.
    static JSONArray json(double[] values, int from) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = from; i < values.length; i++) result.put(Double.isNaN(values[i]) ? JSONObject.NULL : values[i]);
        return result;
    }
}
