package com.seltabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric only supplies android's org.json; nothing here touches views.
@RunWith(RobolectricTestRunner.class)
public class NativeReportTest {
    final NativeReport report = new NativeReport();

    // Each row is a flat candle: open = close, high = close + 1, low = close - 1.
    static JSONObject payload(double... close) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < close.length; i++) rows.put(new JSONObject().put("date", "d" + i).put("open", close[i])
            .put("close", close[i]).put("high", close[i] + 1).put("low", close[i] - 1).put("vol", 34500));
        return new JSONObject().put("rows", rows).put("adjusted", true);
    }

    static double[] wave(int n) {
        double[] close = new double[n];
        for (int i = 0; i < n; i++) close[i] = 10 + 3 * Math.sin(i / 4.0) + 3 * Math.sin(i / 16.0);
        return close;
    }

    @Test public void bollStartsAtTheTwentiethRow() throws Exception {
        double[] close = new double[20];
        for (int i = 0; i < 20; i++) close[i] = i + 1;
        JSONObject model = report.gridWeekly(payload(close));
        assertTrue(model.getJSONArray("mid").isNull(18));
        assertTrue(model.getJSONArray("upper").isNull(18));
        // Closes 1..20: mean 10.5, population variance (20² - 1) / 12 = 33.25.
        assertEquals(10.5, model.getJSONArray("mid").getDouble(19), 1e-9);
        assertEquals(10.5 + 2 * Math.sqrt(33.25), model.getJSONArray("upper").getDouble(19), 1e-9);
        assertEquals(10.5 - 2 * Math.sqrt(33.25), model.getJSONArray("lower").getDouble(19), 1e-9);
    }

    @Test public void macdSeedsEveryEmaWithTheFirstValue() throws Exception {
        JSONObject model = report.gridWeekly(payload(10, 11));
        assertEquals(0, model.getJSONArray("dif").getDouble(0), 0);
        // EMA12 = 10 + 2/13, EMA26 = 10 + 2/27, so dif = 2/13 - 2/27 = 28/351.
        // dea = 0 + 2/10 × dif; bar = 2 × (dif - dea) = 1.6 × dif.
        double dif = 28.0 / 351;
        assertEquals(dif, model.getJSONArray("dif").getDouble(1), 1e-12);
        assertEquals(0.2 * dif, model.getJSONArray("dea").getDouble(1), 1e-12);
        assertEquals(1.6 * dif, model.getJSONArray("bar").getDouble(1), 1e-12);
    }

    @Test public void goldenCrossIsBAboveZeroAndSmallBBelow() throws Exception {
        // A rise from the seed lifts dif (28/351) above dea at once: B, full position.
        JSONObject above = report.gridWeekly(payload(10, 11));
        assertEquals("[{\"i\":1,\"type\":\"B\"}]", above.getJSONArray("marks").toString());
        assertEquals(10, above.getInt("cap"));
        // The dip puts dif below zero (清 at 1); the rebound to 10.7 gives dif ≈ -0.0058 against
        // dea ≈ -0.0139, crossing while still negative: b, half position.
        JSONObject below = report.gridWeekly(payload(10, 9, 10.7));
        assertEquals("[{\"i\":1,\"type\":\"清\"},{\"i\":2,\"type\":\"b\"}]", below.getJSONArray("marks").toString());
        assertTrue(below.getJSONArray("dif").getDouble(2) < 0);
        assertEquals(5, below.getInt("cap"));
    }

    @Test public void deathCrossIsReduceAboveZeroAndClearBelow() throws Exception {
        // B at 1; by row 5 dif (≈0.060) has fallen under dea (≈0.103) but is still positive.
        JSONObject above = report.gridWeekly(payload(10, 11, 12, 11, 10, 9));
        assertEquals("[{\"i\":1,\"type\":\"B\"},{\"i\":5,\"type\":\"减\"}]", above.getJSONArray("marks").toString());
        assertEquals(5, above.getInt("cap"));
        // A fall from the seed: dif = -28/351 < dea = 0.2 × dif.
        JSONObject below = report.gridWeekly(payload(10, 9));
        assertEquals("[{\"i\":1,\"type\":\"清\"}]", below.getJSONArray("marks").toString());
        assertEquals(0, below.getInt("cap"));
    }

    @Test public void swingsNeedTheWholeNineRowWindow() throws Exception {
        // Highs peak at 6 on row 4, lows bottom at 0 on row 8; row 12 has no four rows after it.
        JSONObject model = report.gridWeekly(payload(1, 2, 3, 4, 5, 4, 3, 2, 1, 2, 3, 4, 5));
        assertEquals("[{\"index\":4,\"kind\":\"high\",\"value\":6},{\"index\":8,\"kind\":\"low\",\"value\":0}]",
            model.getJSONArray("swings").toString());
        // A flat top is marked once, on its first row.
        JSONObject flat = report.gridWeekly(payload(1, 2, 3, 4, 5, 5, 4, 3, 2, 1));
        assertEquals("[{\"index\":4,\"kind\":\"high\",\"value\":6}]", flat.getJSONArray("swings").toString());
    }

    @Test public void everyWeeklySeriesMatchesRows() throws Exception {
        JSONObject model = report.gridWeekly(payload(wave(25)));
        for (String key : new String[]{"rows", "mid", "upper", "lower", "dif", "dea", "bar"})
            assertEquals(key, 25, model.getJSONArray(key).length());
    }

    @Test public void dailyKeepsTheNewestSixtyRows() throws Exception {
        double[] close = wave(70);
        JSONObject model = report.daily(payload(close));
        for (String key : new String[]{"rows", "ma5", "ma10", "dif", "dea", "bar"}) {
            JSONArray series = model.getJSONArray(key);
            assertEquals(key, 60, series.length());
            if (!key.equals("rows")) for (int i = 0; i < 60; i++) assertTrue(key, Double.isFinite(series.getDouble(i)));
        }
        assertEquals("d10", model.getJSONArray("rows").getJSONObject(0).getString("date"));
        // ma5 of the newest row averages closes 65..69 of the full history.
        assertEquals((close[65] + close[66] + close[67] + close[68] + close[69]) / 5, model.getJSONArray("ma5").getDouble(59), 1e-12);
        double high = Double.NEGATIVE_INFINITY;
        for (int i = 10; i < 70; i++) high = Math.max(high, close[i] + 1);
        assertEquals(high, model.getDouble("pressure"), 1e-12);
        assertEquals("最新量 3.45万", model.getString("volume"));
        // Signals are the weekly marks on the same rows, shifted into the window; earlier ones drop.
        JSONArray marks = report.gridWeekly(payload(close)).getJSONArray("marks"), signals = model.getJSONArray("signals");
        int k = 0;
        for (int i = 0; i < marks.length(); i++) {
            JSONObject mark = marks.getJSONObject(i);
            if (mark.getInt("i") < 10) continue;
            JSONObject signal = signals.getJSONObject(k++);
            assertEquals(mark.getInt("i") - 10, signal.getInt("index"));
            String type = mark.getString("type");
            assertEquals(type.equals("B") ? "buy加仓" : type.equals("b") ? "buy买入" : type.equals("减") ? "reduce减仓" : "clear清仓",
                signal.getString("tone") + signal.getString("label"));
        }
        assertEquals(k, signals.length());
        // This wave produces all four kinds inside the window.
        for (String label : new String[]{"加仓", "买入", "减仓", "清仓"}) assertTrue(label, signals.toString().contains(label));
    }

    @Test public void dailyAveragesWhatExistsOnAShortHistory() throws Exception {
        JSONObject model = report.daily(payload(10, 12, 17));
        assertEquals(3, model.getJSONArray("rows").length());
        assertEquals(10, model.getJSONArray("ma5").getDouble(0), 0);
        assertEquals(13, model.getJSONArray("ma5").getDouble(2), 1e-12);
        assertEquals(13, model.getJSONArray("ma10").getDouble(2), 1e-12);
    }
}
