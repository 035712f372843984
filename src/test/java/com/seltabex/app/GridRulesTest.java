package com.seltabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the grid pages rest on: GridModel, NativeGridStore's queue, NativeGridWeek's cache and guard. */
@RunWith(RobolectricTestRunner.class)
public class GridRulesTest {
    static final String DAY = "2026-12-17";

    /** 招商银行 in grid mode: 30-40 in ten grids of 1.00, 200 shares each, ¥200.00 a sale. */
    static JSONObject plan() throws Exception {
        return new JSONObject().put("name", "招商银行").put("code", "sh600036").put("calcMode", "grid").put("low", 30000).put("high", 40000)
            .put("current", 37170).put("grids", 10).put("gapMicros", 1_000_000).put("shares", 200).put("fundCents", 7_000_000)
            .put("profitRule", "shares").put("enabled", true).put("unitCents", 20000);
    }

    static JSONObject sale(int count, String version, long unitCents) throws Exception {
        return new JSONObject().put("target", "t").put("date", DAY).put("version", version).put("unitCents", unitCents).put("count", count);
    }

    static JSONObject op(String id, String entity, long seq, JSONObject data, String... parents) throws Exception {
        return new JSONObject().put("id", id).put("entity", entity).put("kind", "sale").put("seq", seq)
            .put("parents", new JSONArray(List.of(parents))).put("deleted", false).put("data", data);
    }

    static void refused(String message, String kind, JSONObject data) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> GridModel.validate(kind, data)).getMessage());
    }

    @Test public void validationRefusesBadPlansSalesAliasesAndMoves() throws Exception {
        GridModel.validate("plan", plan());
        refused("请填写标的名称（最多40字）", "plan", plan().put("name", "  "));
        refused("价格上限需大于下限，价格最多三位小数", "plan", plan().put("current", 0));
        refused("计算模式无效", "plan", plan().put("calcMode", "x"));
        refused("预算不足一份100股，请调整参数", "plan", plan().put("shares", 250));
        refused("每笔收益超出范围", "plan", plan().put("unitCents", 100_000_001));
        GridModel.validate("sale", sale(3, "v1", 100));
        refused("日期无效", "sale", sale(3, "v1", 100).put("date", "1899-12-31"));
        refused("请填写有效卖出笔数", "sale", sale(0, "v1", 100));
        refused("请先选择标的", "sale", sale(3, "", 100));
        refused("别名最多40字", "alias", new JSONObject().put("alias", "别".repeat(41)));
        refused("别名最多40字", "alias", new JSONObject().put("alias", 5));
        GridModel.validate("move", new JSONObject().put("before", ""));
        refused("排序位置无效", "move", new JSONObject().put("before", "bad id"));
    }

    @Test public void fundAndSharesFollowEachOther() throws Exception {
        // Amount mode buys whole lots within the fund (2.86 lots → 2), and the gap follows from the grids.
        JSONObject amount = GridModel.deriveMode(new JSONObject().put("calcMode", "amount").put("low", 30000).put("high", 40000).put("grids", 10).put("fundCents", 10_000_000));
        assertEquals(200, amount.getLong("shares"));
        assertEquals(1_000_000, amount.getLong("gapMicros"));
        assertEquals(300, GridModel.sharesFromFund(30000, 40000, 10, 10_000_000));
        assertEquals(7_000_000, GridModel.fundFromShares(30000, 40000, 10, 200));
        assertThrows(IllegalArgumentException.class, () -> GridModel.fundFromShares(30000, 40000, 10, 150));
        assertEquals("当前价差对应100份，请调整至2—50份", assertThrows(IllegalArgumentException.class, () -> GridModel.deriveMode(
            new JSONObject().put("calcMode", "grid").put("low", 30000).put("high", 40000).put("gapMicros", 100_000).put("shares", 200))).getMessage());
        assertEquals("当前资金不足每份100股，请调整资金或份数", assertThrows(IllegalArgumentException.class, () -> GridModel.deriveMode(
            new JSONObject().put("calcMode", "amount").put("low", 30000).put("high", 40000).put("grids", 10).put("fundCents", 100_000))).getMessage());
        // A saved plan must carry linked values for whichever side drives it.
        refused("股数与总资金未完成联动", "plan", plan().put("fundDriver", "shares").put("fundCents", 7_000_100));
        refused("股数与预算未完成联动", "plan", plan().put("fundDriver", "fund").put("fundCents", 6_999_999));
    }

    @Test public void dailyChangeBringsTheDayToTheNewTotal() throws Exception {
        GridModel one = new GridModel(new JSONArray().put(op("a", "e1", 1, sale(3, "v1", 100))));
        // Raising adds the difference to the record with the same version and unit.
        JSONObject raise = one.dailyChange("t", DAY, 5, "v1", 100, "salt");
        JSONObject change = raise.getJSONArray("changes").getJSONObject(0);
        assertEquals("e1", change.getString("entity"));
        assertEquals("[\"a\"]", change.getJSONArray("parents").toString());
        assertEquals(5, change.getJSONObject("data").getInt("count"));
        assertEquals(3, raise.getLong("beforeCount"));
        assertEquals(500, raise.getLong("incomeCents"));
        // Under another version the difference becomes a new record.
        change = one.dailyChange("t", DAY, 5, "v2", 150, "salt").getJSONArray("changes").getJSONObject(0);
        assertTrue(change.getString("entity").startsWith("daily_"));
        assertEquals(0, change.getJSONArray("parents").length());
        assertEquals(2, change.getJSONObject("data").getInt("count"));
        // Lowering takes from the newest record first, deleting one taken to zero.
        GridModel two = new GridModel(new JSONArray().put(op("a", "e1", 1, sale(3, "v1", 100))).put(op("b", "e2", 2, sale(2, "v2", 150))));
        JSONObject lower = two.dailyChange("t", DAY, 2, "v1", 100, "salt");
        JSONArray changes = lower.getJSONArray("changes");
        assertEquals("e2", changes.getJSONObject(0).getString("entity"));
        assertTrue(changes.getJSONObject(0).getBoolean("deleted") && !changes.getJSONObject(0).has("data"));
        assertEquals(2, changes.getJSONObject(1).getJSONObject("data").getInt("count"));
        assertEquals(200, lower.getLong("incomeCents"));
        assertThrows(IllegalArgumentException.class, () -> one.dailyChange("t", DAY, -1, "v1", 100, "salt"));
        // Two edits of one record are a conflict: that day can't be set until it is resolved.
        GridModel conflicted = new GridModel(new JSONArray().put(op("a", "e1", 1, sale(3, "v1", 100)))
            .put(op("b", "e1", 2, sale(4, "v1", 100), "a")).put(op("c", "e1", 2, sale(5, "v1", 100), "a")));
        assertTrue(conflicted.sales.get(0).getBoolean("conflicted"));
        assertEquals("当天有待核对记录，请先在明细中处理", assertThrows(IllegalArgumentException.class,
            () -> conflicted.dailyChange("t", DAY, 6, "v1", 100, "salt")).getMessage());
    }

    @Test public void stressTestBuysEachLineDownToTheLow() throws Exception {
        JSONObject item = new JSONObject().put("low", 1000).put("high", 2000).put("grids", 10).put("current", 1550).put("shares", 100);
        // At 1.55: 5 base lots at 1.55, then one lot at each of 1.5, 1.4 … 1.1; everything valued at 1.0.
        JSONObject result = GridModel.stressTest(item);
        assertEquals(5, result.getInt("baseLots"));
        assertEquals(5, result.getInt("addLots"));
        assertEquals(77500, result.getLong("baseCents"));
        assertEquals(65000, result.getLong("addCents"));
        assertEquals(27500, result.getLong("baseLossCents"));
        assertEquals(15000, result.getLong("gridLossCents"));
        assertEquals(-42500, result.getLong("pnlCents"));
        assertEquals("-29.82", result.getString("rate"));
        // On a line the buys start one line lower: 1.4 … 1.0.
        assertEquals(60000, GridModel.stressTest(item.put("current", 1500)).getLong("addCents"));
        assertFalse(GridModel.stressTest(item.put("current", 2100)).getBoolean("available"));
        assertThrows(IllegalArgumentException.class, () -> GridModel.stressTest(item.put("current", 1550).put("shares", 150)));
    }

    @Test public void storeQueuesWritesUntilTheServerAcknowledgesThem() throws Exception {
        NativeGridStore store = new NativeGridStore(RuntimeEnvironment.getApplication());
        String me = "me:1";
        JSONObject first = store.write(me, "alias", "target_a", new JSONArray(), new JSONObject().put("alias", "一"), false);
        JSONObject second = store.write(me, "alias", "target_a", new JSONArray(), new JSONObject().put("alias", "二"), false);
        assertEquals(2, second.getLong("seq"));
        assertTrue(store.pending(me));
        assertFalse(store.pending("other:1"));
        store.acknowledge(me, new JSONArray().put(first.getString("id")).put("unknown"));
        assertEquals(second.getString("id"), store.read(me, true).getJSONObject(0).getString("id"));
        assertEquals(1, store.read(me, true).length());
        // Received ops are stored once and not pending; a received copy of a queued op leaves it queued.
        JSONObject foreign = op("f", "e1", 7, sale(1, "v1", 100));
        store.receive(me, new JSONArray().put(foreign).put(second).put(foreign));
        assertEquals(3, store.read(me, false).length());
        assertEquals(1, store.read(me, true).length());
        // The next write follows the highest seq, received ones included; a refused one writes nothing.
        assertEquals(8, store.write(me, "alias", "target_a", new JSONArray(), new JSONObject().put("alias", "三"), false).getLong("seq"));
        assertThrows(IllegalArgumentException.class, () -> store.write(me, "alias", "target_a", new JSONArray(), new JSONObject().put("alias", "长".repeat(41)), false));
        assertEquals(4, store.read(me, false).length());
        // A daily write checks the day's revision first: a second write from the same stale view is refused.
        String revision = new GridModel(store.read(me, false)).dayRevision("t", DAY);
        store.writeDaily(me, "t", DAY, revision, 3, "v1", 100);
        assertEquals("当天记录已更新，请重新打开后修改", assertThrows(IllegalStateException.class,
            () -> store.writeDaily(me, "t", DAY, revision, 5, "v1", 100)).getMessage());
        assertEquals(3, GridModel.count(new GridModel(store.read(me, false)).records(DAY, "t")));
        store.close();
    }

    /** A signed-in app whose grid owns the weekly panels under test. */
    static NativeActivity signedIn() throws Exception {
        TestServer.start();
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        activity.data.login("week-" + UUID.randomUUID(), "secret");
        return activity;
    }

    /** A panel that logs what it shows: the status text at each display, each quote and each failure. */
    static NativeGridWeek panel(NativeActivity activity, List<String> seen) {
        NativeGridWeek week = new NativeGridWeek(activity.grid);
        week.onDisplay = quote -> seen.add("display " + week.status.getText());
        week.onQuote = quote -> seen.add("quote " + NativeGridWeek.current(quote));
        week.onFailure = () -> seen.add("failure " + week.status.getText());
        return week;
    }

    @Test public void weekShowsItsCacheFirstAndKeepsItWhenAFetchFails() throws Exception {
        NativeActivity activity = signedIn();
        List<String> seen = new ArrayList<>();
        NativeGridWeek first = panel(activity, seen);
        first.select("600036");
        Ui.until(() -> !first.loading);
        assertEquals(List.of("quote 37.17", "display 腾讯 · 前复权 · 行情时间 2026-12-15 15:00:00（北京时间）\n双指缩放 · 单指拖动历史"), seen);
        assertTrue(first.file("sh600036").exists());
        // The next panel draws the cache at once; the same payload fetched again is not drawn twice.
        seen.clear();
        NativeGridWeek second = panel(activity, seen);
        second.select("sh600036");
        Ui.until(() -> !second.loading);
        assertEquals(List.of("display 上次成功行情 · 2026-12-15 15:00:00 · 正在更新", "quote 37.17"), seen);
        seen.clear();
        String quotes = System.getProperty("seltabex.quotes");
        try {
            System.setProperty("seltabex.quotes", "http://127.0.0.1:9");
            NativeGridWeek third = panel(activity, seen);
            third.select("sh600036");
            Ui.until(() -> !third.loading);
            assertEquals(List.of("display 上次成功行情 · 2026-12-15 15:00:00 · 正在更新", "failure 本次行情获取失败，保留上次行情 · 2026-12-15 15:00:00"), seen);
            assertEquals(View.VISIBLE, third.chart.getVisibility());
        } finally { System.setProperty("seltabex.quotes", quotes); }
    }

    /** Waits for the app's background work to have run tasks in all, then for what they posted back. */
    static void settle(ThreadPoolExecutor work, long tasks) {
        Ui.until(() -> work.getCompletedTaskCount() == tasks);
        Ui.until(() -> true);
    }

    @Test public void weekDropsResultsItNoLongerWants() throws Exception {
        NativeActivity activity = signedIn();
        ThreadPoolExecutor work = (ThreadPoolExecutor) activity.work;
        List<String> seen = new ArrayList<>();
        NativeGridWeek week = panel(activity, seen);
        // Only the last of two quick selections shows.
        long done = work.getCompletedTaskCount();
        week.select("sh600036");
        week.select("sz000001");
        settle(work, done + 2);
        assertEquals(List.of("quote 12.15", "display 腾讯 · 前复权 · 行情时间 2026-12-15 15:00:00（北京时间）\n双指缩放 · 单指拖动历史"), seen);
        // A panel cleared, or whose user signed out, during a fetch takes nothing from it.
        seen.clear();
        week.select("sh510880");
        week.clear();
        settle(work, done + 3);
        assertEquals("选择标的后显示周 K、BOLL 和 MACD", week.status.getText().toString());
        assertNull(week.quote);
        week.select("sh510880");
        activity.data.logout();
        settle(work, done + 4);
        assertEquals(List.of(), seen);
        assertEquals("正在获取腾讯周线…", week.status.getText().toString());
        // A code it can't read starts no fetch.
        week.select("abc");
        assertEquals("此标的代码无法识别，请重新选择标的", week.status.getText().toString());
        assertEquals(done + 4, work.getTaskCount());
    }
}
