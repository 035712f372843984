/*
 * Exercises the grid pages of a signed-in activity: the home summary and calendar, the add-plan
 * form, the plan screen and its versions, management, daily sale records, statistics and sync
 * between two devices. Each test gets a fresh account and a started device; plans and sales are
 * mostly written straight into the grid's model and store, then the page is read back. Device
 * changes are simulated by destroying the activity, waiting for the grid's local and cloud
 * executors to end, and deleting or moving the database and clearing the preferences before
 * starting again. Waits go through Ui.until because loading, saving and syncing finish off the
 * main thread.
 */
package com.seltabex.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The grid pages through the started activity, signed in, with the stub running. */
@RunWith(RobolectricTestRunner.class)
public class GridPagesTest {
    /**
     * The date is taken in Asia/Shanghai rather than in the host's zone, and every day and month
     * the tests build starts from it.
     */
    static final String TODAY = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
    /**
     * JUnit makes a new instance for each test, so each test signs in with its own account and
     * sees no other test's server data.
     */
    final String account = "grid-" + UUID.randomUUID();
    ActivityController<NativeActivity> controller;
    NativeActivity activity;
    NativeGrid grid;

    @Before public void start() throws Exception { TestServer.start(); device(); }

    /**
     * Stopping through leave makes each test wait for the grid's executors to finish before the
     * next test deletes or reuses the database.
     */
    @After public void stop() throws Exception { leave(); }

    /** Ends this device and waits for its grid to close its store. */
    void leave() throws Exception {
        controller.pause().stop().destroy();
        // Both executors must end within 10 seconds each; otherwise the test fails before files
        // are deleted or renamed under a running store.
        assertTrue(grid.local.awaitTermination(10, SECONDS) && grid.cloud.awaitTermination(10, SECONDS));
    }

    /** Starts the app, signs in and opens the grid page, then waits for the ledger and its first sync. */
    void device() throws Exception {
        // Started without an intent, so the app opens on its default page and the grid is shown
        // explicitly below.
        controller = Robolectric.buildActivity(NativeActivity.class).setup();
        activity = controller.get();
        grid = activity.grid;
        activity.data.login(account, "secret");
        activity.show("grid");
        // loaded means the ledger has been read; busy clearing means the first sync has ended, so
        // later steps start from a settled state.
        Ui.until(() -> grid.loaded && !grid.busy);
    }

    /** Ends this device and wipes its app data (database, session); the database moves into keep when given. */
    void wipe(File keep) throws Exception {
        leave();
        Context context = RuntimeEnvironment.getApplication();
        File database = context.getDatabasePath("dividend-grid.db");
        // Every file whose name starts with the database name is moved, which takes companion
        // files along with the main database file.
        if (keep != null) for (File file : database.getParentFile().listFiles()) if (file.getName().startsWith(database.getName())) assertTrue(file.renameTo(new File(keep, file.getName())));
        context.deleteDatabase(database.getName());
        // Clearing native_v2 drops the session, so the next device must sign in again, which
        // device does.
        context.getSharedPreferences("native_v2", Context.MODE_PRIVATE).edit().clear().commit();
    }

    View page() { return activity.gridBody; }

    /**
     * Fails with a readable message when a step expected a sheet but none is open.
     */
    View sheet() {
        assertFalse("no sheet open", activity.openSheets.isEmpty());
        return activity.openSheets.get(activity.openSheets.size() - 1).getWindow().getDecorView();
    }

    /** A grid-mode plan saved as the app saves one (unit profit gap × shares); returns its id. */
    String plan(String name, String code, long low, long high, long gapMicros, long shares) throws Exception {
        // current starts at low, and the profit rule "shares" makes each sale earn the gap times
        // the share count.
        JSONObject data = new JSONObject().put("name", name).put("code", code).put("calcMode", "grid").put("low", low).put("high", high)
            .put("current", low).put("gapMicros", gapMicros).put("shares", shares).put("profitRule", "shares").put("enabled", true);
        // deriveMode runs first because automaticUnit reads the plan data it returns.
        GridModel.deriveMode(data).put("unitCents", GridModel.automaticUnit(data));
        String id = GridModel.targetId(name, code);
        TextView status = new TextView(activity);
        // The commit gets an empty list and one throwaway TextView for both status arguments,
        // since the test reads the model, not the status text.
        grid.commit("plan", id, new JSONArray(), data, false, null, status, status);
        // Waiting until saving clears makes sure the plan has been written before a sale refers to
        // it.
        Ui.until(() -> grid.model.plans.containsKey(id) && !grid.saving);
        return id;
    }

    /**
     * 1,000,000 gap micros is a gap of 1.00, so 1.00 × 200 shares gives the ¥200.00 a sale.
     */
    String bank() throws Exception { return plan("招商银行", "sh600036", 30000, 40000, 1_000_000, 200); } // ¥200.00 a sale

    /**
     * 400,000 gap micros is a gap of 0.40, and 0.40 × 300 shares gives ¥120.00.
     */
    String pingan() throws Exception { return plan("平安银行", "sz000001", 10000, 14000, 400_000, 300); } // ¥120.00 a sale

    /** Sets the day's total for a plan through the store's daily write, then reloads the ledger. */
    void sell(String id, String date, int count) throws Exception {
        JSONObject current = grid.model.plans.get(id).getJSONObject("current");
        // The daily write needs the day's current revision and the plan's current version id and
        // unit, so the total replaces the day's count for that version.
        grid.store.writeDaily(grid.scope(), id, date, grid.model.dayRevision(id, date), count, current.getString("id"), current.getJSONObject("data").getLong("unitCents"));
        grid.load(false);
        // The wait ends once the reloaded model counts exactly count sales for that plan and day.
        Ui.until(() -> GridModel.count(grid.model.records(date, id)) == count);
    }

    /**
     * Sends down, one move halfway and up at toX over 100 ms; with toX equal to x it acts as a
     * tap, otherwise as a horizontal swipe.
     */
    static void touch(View view, float x, float y, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
        Ui.until(() -> true);
    }

    static List<String> texts(List<TextView> views) {
        List<String> out = new ArrayList<>();
        for (TextView view : views) out.add(view.getText().toString());
        return out;
    }

    static String text(View root, String part) { return Ui.find(root, part).getText().toString(); }

    /** The values under every metric captioned caption. */
    static List<String> metrics(View root, String caption) {
        List<String> values = new ArrayList<>();
        // Ui.all matches by containment, so the equals check keeps only labels whose text is
        // exactly the caption; the value is the second child of the label's row.
        for (TextView label : Ui.all(root, caption)) if (label.getText().toString().equals(caption)) values.add(((TextView) ((ViewGroup) label.getParent()).getChildAt(1)).getText().toString());
        return values;
    }

    static String metric(View root, String caption) { return metrics(root, caption).get(0); }

    /**
     * The month total is the first text containing ¥ in the home summary.
     */
    String monthTotal() { return text(grid.homeSummaryHost, "¥"); }

    @Test public void homeShowsTheMonthTodayPlansCalendarAverageAndHeatmap() throws Exception {
        String bank = bank(), pingan = pingan();
        String lastMonth = LocalDate.parse(TODAY).minusMonths(1).toString();
        sell(bank, TODAY, 2);
        sell(pingan, lastMonth, 3);
        // Only today's two bank sales fall in this month: 2 × ¥200.00 = ¥400.00; last month's 3 ×
        // ¥120.00 goes elsewhere.
        Ui.until(() -> monthTotal().equals("¥400.00"));
        assertEquals("+400.00", metric(page(), "今日已记收益"));
        assertEquals("2 笔", metric(page(), "当月卖出笔数"));
        assertEquals(List.of("本月 2 笔", "本月 0 笔"), texts(Ui.all(page(), "本月 ")));
        assertTrue(Ui.has(page(), "¥200.00") && Ui.has(page(), "¥120.00"));
        // Income lies on one day this month, so the daily average equals the ¥400.00 total.
        assertEquals("¥ 400.00", metric(page(), "平均每日收益"));
        // Calendar cells are found by content description, built from the date and that day's
        // income.
        Ui.clickDescribed(page(), TODAY + " 收益 400.00");
        assertTrue(Ui.has(sheet(), TODAY + " 卖出明细") && Ui.has(sheet(), "2 笔卖出"));
        activity.closeSheets();
        // The heatmap holds this month's one target; a tap on its box lists that target's records.
        NativeGrid.IncomeHeatmap heatmap = Ui.views(page(), NativeGrid.IncomeHeatmap.class).get(0);
        Ui.until(() -> heatmap.boxes.size() == 1 && heatmap.boxes.get(0).width() > 0);
        // Start and end x are the same, so the touch is a tap on the first box's centre.
        touch(heatmap, heatmap.boxes.get(0).centerX(), heatmap.boxes.get(0).centerY(), heatmap.boxes.get(0).centerX());
        assertTrue(Ui.has(sheet(), "招商银行 · 收益明细") && Ui.has(sheet(), "卖出 2 笔"));
        activity.closeSheets();
        // A right swipe on the summary shows last month; a left one may not pass the current month.
        View summary = grid.homeSummaryHost.getChildAt(0);
        // Swiping right from x 20 to 300 goes back a month, where pingan's 3 × ¥120.00 make
        // ¥360.00.
        touch(summary, 20, 20, 300);
        assertEquals("¥360.00", monthTotal());
        assertTrue(Ui.has(page(), "当月每日收益 · " + lastMonth.substring(0, 7)));
        // The first left swipe returns to this month; the second would pass it, so homeMonth must
        // stay on the current month.
        touch(grid.homeSummaryHost.getChildAt(0), 300, 20, 20);
        touch(grid.homeSummaryHost.getChildAt(0), 300, 20, 20);
        assertEquals(TODAY.substring(0, 7), grid.homeMonth);
        // The month picker goes back to last month too.
        Ui.click(page(), TODAY.substring(0, 7) + " ▾");
        List<NumberPicker> pickers = Ui.views(sheet(), NumberPicker.class);
        // The first picker holds the year and the second the month, both set from lastMonth's
        // "yyyy-MM" text.
        pickers.get(0).setValue(Integer.parseInt(lastMonth.substring(0, 4)));
        pickers.get(1).setValue(Integer.parseInt(lastMonth.substring(5, 7)));
        Ui.click(sheet(), "确定");
        assertEquals("¥360.00", monthTotal());
        assertEquals("¥ 360.00", metric(page(), "平均每日收益"));
    }

    @Test public void addPlanThroughTheForm() {
        Ui.click(page(), "新增标的");
        View form = sheet();
        Ui.field(form, "输入名称或代码").setText("红利");
        Ui.click(form, "搜索");
        Ui.until(() -> Ui.has(form, "红利ETF   510880"));
        Ui.click(form, "红利ETF   510880");
        assertTrue(Ui.has(form, "已选择 · 红利ETF"));
        // The weekly chart and the quote arrive; the quote fills the current price.
        Ui.until(() -> Ui.has(form, "行情时间 2026-12-15 15:00:00 · 可修改"));
        // The quote's price fills the current-price field, which stays editable.
        assertEquals("2.912", Ui.field(form, "当前价格").getText().toString());
        assertEquals(View.VISIBLE, Ui.views(form, NativeGridWeekChart.class).get(0).getVisibility());
        // An ETF starts in grid mode: gap and shares give the grid count and the fund.
        Ui.field(form, "价格下限").setText("2.5");
        Ui.field(form, "价格上限").setText("3.5");
        Ui.field(form, "价差").setText("0.1");
        Ui.field(form, "每份股数").setText("1000");
        Ui.until(() -> Ui.has(form, "压力测试"));
        // (3.5 − 2.5) / 0.1 gives 10 grids; 2.912 is 0.412 above the lower bound, which falls in
        // the fifth step of 0.1.
        assertEquals("10 份", metric(form, "网格份数"));
        assertEquals("30,000.00", metric(form, "总投入资金（元）"));
        assertEquals("第 5 / 10 格", metric(form, "当前所在网格"));
        // The unit profit is the gap times the shares: 0.1 × 1000 = 100.00.
        assertEquals("100.00", metric(form, "每份收益（元）"));
        assertEquals("28,472.00", metric(form, "累计投入本金（元）"));
        Ui.click(form, "确认新增");
        Ui.until(() -> activity.openSheets.isEmpty());
        assertEquals(1, grid.model.plans.size());
        assertEquals("2.5 — 3.5", metric(page(), "网格区间"));
        assertEquals("¥100.00", metric(page(), "每笔卖出收益"));
        assertTrue(Ui.has(page(), "红利ETF") && Ui.has(page(), "sh510880"));
    }

    @Test public void planScreenShowsTheWeekParametersAnalysisAndKeepsVersions() throws Exception {
        bank();
        Ui.click(page(), "参数设置 ›");
        // The screen is only checked once the week data has its quote, has stopped loading and the
        // analysis has been drawn.
        Ui.until(() -> grid.pageWeek.quote != null && !grid.pageWeek.loading && Ui.has(page(), "压力测试"));
        assertEquals(View.VISIBLE, grid.pageWeek.chart.getVisibility());
        assertTrue(Ui.has(page(), "历史参数（1）") && Ui.has(page(), "网格参数") && Ui.has(page(), "网格概况") && Ui.has(page(), "收益分析"));
        // The live quote 37.17 stands for the current price on this screen.
        assertEquals("37.17", metric(page(), "当前价格"));
        // 37.17 falls in the eighth of the ten steps between the plan's bounds, which the screen
        // reports as the upper part of the range.
        assertEquals("第 8 / 10 格", grid.pageWeek.position.getText().toString());
        assertEquals("区间高位", grid.pageWeek.level.getText().toString());
        // Edit: a new share count saves a second version.
        Ui.click(page(), "修改参数");
        View form = sheet();
        assertTrue(Ui.has(form, "修改网格参数"));
        Ui.until(() -> Ui.has(form, "行情时间"));
        Ui.field(form, "每份股数").setText("300");
        // The projected amount changes as soon as the share count is typed, so the wait shows the
        // form recalculated before saving.
        Ui.until(() -> Ui.has(form, "预计占用 ¥105,000.00"));
        Ui.click(form, "保存为新版本");
        Ui.until(() -> Ui.has(page(), "历史参数（2）"));
        assertEquals("300", metric(page(), "每份股数"));
        Ui.click(page(), "历史参数（2）");
        View history = sheet();
        // The history lists the newest version first, marked as in use, and each version keeps its
        // own share count.
        assertEquals(List.of("V2 · 当前使用", "V1"), texts(Ui.all(history, "V")).subList(0, 2));
        assertEquals(List.of("300", "200"), metrics(history, "每份股数"));
    }

    @Test public void manageDisablesRenamesAndMovesPlans() throws Exception {
        String bank = bank(), pingan = pingan();
        Ui.click(page(), "标的管理");
        // Switches follow plan order, so index 1 is pingan's, the second plan created.
        Ui.views(page(), Switch.class).get(1).setChecked(false);
        Ui.until(() -> !GridModel.enabled(grid.model.plans.get(pingan)) && !grid.saving);
        Ui.click(page(), "设置别名");
        Ui.field(sheet(), "别名").setText("银行一号");
        Ui.click(sheet(), "保存别名");
        Ui.until(() -> "银行一号".equals(grid.model.aliases.get(bank)) && !grid.saving);
        // The first 下移 button belongs to the first plan, bank, so bank moves below pingan.
        Ui.click(page(), "下移");
        Ui.until(() -> new ArrayList<>(grid.model.plans.keySet()).equals(List.of(pingan, bank)));
        assertEquals(List.of("平安银行", "银行一号"), texts(Ui.all(page(), "银行")).subList(0, 2));
        // The 已停用 filter lists only disabled plans, so pingan shows and the aliased bank does not.
        Ui.press(page(), "已停用");
        assertTrue(Ui.has(page(), "平安银行") && !Ui.has(page(), "银行一号"));
        activity.onBackPressed();
        // Back leaves management; the home page counts one enabled plan and hides the disabled
        // one.
        assertTrue(Ui.has(page(), "我的标的 1") && Ui.has(page(), "银行一号"));
        assertFalse(Ui.has(page(), "平安银行"));
    }

    /** Opens today's calendar cell on home, showing income, and the first record in it. */
    void openTodaysRecord(String income) {
        // The cell is found by its content description and the record by its " · 卖出 " text in the
        // day sheet.
        Ui.clickDescribed(page(), TODAY + " 收益 " + income);
        Ui.click(sheet(), " · 卖出 ");
    }

    @Test public void recordSalesAsADailyTotalThenEditAndDeleteARecord() throws Exception {
        bank();
        Ui.click(page(), "本月 0 笔");
        Ui.field(sheet(), "笔数").setText("3");
        // The sheet shows the change against the day's existing total: 0 existing plus 3 new, at
        // ¥200.00 each making ¥600.00.
        assertEquals("原有 0 笔 ＋ 新增 3 笔", text(sheet(), "原有"));
        assertEquals("¥600.00", text(sheet(), "¥600"));
        Ui.click(sheet(), "保存卖出记录");
        Ui.until(() -> Ui.has(page(), "本月 3 笔"));
        // Raising the day's total adds only the difference, to the same record.
        Ui.click(page(), "本月 3 笔");
        assertEquals("3", Ui.field(sheet(), "笔数").getText().toString());
        Ui.field(sheet(), "笔数").setText("5");
        // From 3 to 5 the sheet adds 2, and the save updates the same record rather than adding
        // one.
        assertEquals("原有 3 笔 ＋ 新增 2 笔", text(sheet(), "原有"));
        Ui.click(sheet(), "保存卖出记录");
        Ui.until(() -> Ui.has(page(), "本月 5 笔"));
        assertEquals(1, grid.model.sales.size());
        assertEquals("¥1,000.00", monthTotal());
        // Lowering it takes the difference off.
        Ui.click(page(), "本月 5 笔");
        Ui.field(sheet(), "笔数").setText("4");
        // Lowering to 4 shows the new value as the day's total instead of as an addition.
        assertEquals("4 笔（当日总数）", text(sheet(), "当日总数"));
        Ui.click(sheet(), "保存卖出记录");
        Ui.until(() -> Ui.has(page(), "本月 4 笔"));
        // Edit the record itself, then delete it.
        openTodaysRecord("800.00");
        // 4 × ¥200.00 = ¥800.00, matching the total after lowering from 5 to 4.
        assertTrue(Ui.has(sheet(), "4 笔 × ¥200.00 = ¥800.00"));
        Ui.click(sheet(), "编辑这条记录");
        assertEquals("4", Ui.field(sheet(), "笔数").getText().toString());
        Ui.field(sheet(), "笔数").setText("2");
        assertEquals("¥400.00", text(sheet(), "¥400"));
        Ui.click(sheet(), "保存卖出记录");
        Ui.until(() -> Ui.has(page(), "本月 2 笔"));
        assertEquals("¥400.00", monthTotal());
        openTodaysRecord("400.00");
        Ui.click(sheet(), "删除这条记录");
        Ui.click(sheet(), "确认删除");
        // Deleting the only record empties the sales map and brings the month back to zero.
        Ui.until(() -> grid.model.sales.isEmpty() && Ui.has(page(), "本月 0 笔"));
        assertEquals("¥0.00", monthTotal());
    }

    @Test public void statisticsByMonthYearAndAllWithChartsAndLedger() throws Exception {
        String bank = bank(), pingan = pingan();
        String month = TODAY.substring(0, 7), lastYear = LocalDate.parse(TODAY).minusYears(1).toString();
        sell(bank, TODAY, 2);
        sell(pingan, TODAY, 3);
        sell(bank, lastYear, 1);
        Ui.click(page(), "历史统计");
        // Today holds bank's 2 × ¥200.00 plus pingan's 3 × ¥120.00, ¥760.00, which is the current
        // month's total.
        assertTrue(Ui.has(page(), "+760.00"));
        assertEquals("¥ 760.00", metric(page(), "平均每日收益"));
        // The bars and the running total; a tap on today's bar shows its amount.
        NativeGrid.GridChart bars = Ui.views(page(), NativeGrid.GridChart.class).get(0);
        Ui.until(() -> bars.amounts);
        // day is the zero-based index of today's bar, so left + (day + 0.5) × step is that bar's
        // centre.
        int day = Integer.parseInt(TODAY.substring(8)) - 1;
        touch(bars, bars.left + (day + 0.5f) * bars.step, 50, bars.left + (day + 0.5f) * bars.step);
        assertEquals(TODAY + " · ¥760.00", text(page(), " · ¥"));
        // The second chart is drawn as a line, the running total.
        assertTrue(Ui.views(page(), NativeGrid.GridChart.class).get(1).line);
        // The previous month is empty; the next arrow comes back.
        Ui.all(page(), "‹").get(1).performClick();
        assertTrue(Ui.has(page(), "+0.00") && Ui.has(page(), "暂无非零收益"));
        Ui.click(page(), "›");
        assertTrue(Ui.has(page(), month + " ▾"));
        Ui.click(page(), "月收益");
        // The monthly average is ¥760.00, the current month's total, without last year's ¥200.00.
        assertEquals("¥ 760.00", metric(page(), "平均每月收益"));
        Ui.click(page(), "年收益");
        assertTrue(Ui.has(page(), "历年收益") && Ui.has(page(), "+960.00"));
        // The year bars carry both sales' amounts as labels.
        NativeGrid.GridChart years = Ui.views(page(), NativeGrid.GridChart.class).get(0);
        Ui.until(() -> years.amounts);
        // Years in order: last year's single sale of ¥200 and this year's ¥760.
        assertEquals(Arrays.asList("200", "760"), years.labelTexts);
        // All sales make ¥960.00 over two years, ¥480.00 a year.
        assertEquals("¥ 480.00", metric(page(), "平均每年收益"));
        // Calendar drill-down: last year's cell opens that year.
        Ui.click(page(), lastYear.substring(0, 4) + "年");
        assertTrue(Ui.has(page(), lastYear.substring(0, 4) + "年 ▾") && Ui.has(page(), "+200.00"));
        // The month picker and the ledger with its target filter.
        Ui.click(page(), "日收益");
        Ui.click(page(), month + " ▾");
        List<NumberPicker> pickers = Ui.views(sheet(), NumberPicker.class);
        pickers.get(0).setValue(Integer.parseInt(lastYear.substring(0, 4)));
        Ui.click(sheet(), "确定");
        // Setting only the year picker keeps the month, so the page shows last year's month with
        // its one ¥200.00 sale.
        assertTrue(Ui.has(page(), lastYear.substring(0, 7) + "累计收益") && Ui.has(page(), "+200.00"));
        Ui.click(page(), "卖出记录 ›");
        assertEquals(1, Ui.all(page(), "卖出 1 笔").size());
        Ui.click(page(), lastYear.substring(0, 7) + " ▾");
        // Moving the ledger to this year's month lists today's two records.
        Ui.views(sheet(), NumberPicker.class).get(0).setValue(Integer.parseInt(TODAY.substring(0, 4)));
        Ui.click(sheet(), "确定");
        assertEquals(2, Ui.all(page(), " · 卖出 ").size());
        // The spinner's third entry filters the ledger to pingan, leaving only its three-sale
        // record.
        Ui.views(page(), Spinner.class).get(0).setSelection(2);
        Ui.until(() -> Ui.all(page(), " · 卖出 ").size() == 1);
        assertTrue(Ui.has(page(), "卖出 3 笔"));
    }

    @Test public void syncPushesTheQueueAndASecondDeviceRestoresIt() throws Exception {
        String bank = bank();
        sell(bank, TODAY, 2);
        Ui.until(() -> !grid.store.pending(grid.scope()) && !grid.busy);
        // Once nothing is pending, the server's op list must be as long as the local operations,
        // showing the queue went up in full.
        JSONObject server = activity.data.apiForOwner(account, "/api/grid?display=1&generation="
            + URLEncoder.encode(activity.data.user().getString("createdAt"), "UTF-8"), "GET", null);
        assertEquals(grid.model.operations.length(), server.getJSONArray("ops").length());
        // Wiping the database and session and starting again forces the ledger to be restored from
        // the server alone.
        wipe(null);
        device();
        Ui.until(() -> grid.model.plans.containsKey(bank) && Ui.has(page(), "本月 2 笔"));
        assertEquals("¥400.00", monthTotal());
        assertFalse(grid.store.pending(grid.scope()));
    }

    @Test public void conflictingEditsFromTwoDevicesAreShownAndResolved() throws Exception {
        String bank = bank();
        sell(bank, TODAY, 3);
        Ui.until(() -> !grid.store.pending(grid.scope()) && !grid.busy);
        // Offline, this device lowers the day to 4; a second device raises the synced 3 to 5.
        String api = System.getProperty("seltabex.api");
        // The first device's database is kept in the cache folder so that device can be brought
        // back after the second one has synced.
        File kept = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first-device");
        assertTrue(kept.mkdirs());
        try {
            // Nothing listens on port 9 of the loopback address, so the lowered total stays queued
            // locally.
            System.setProperty("seltabex.api", "http://127.0.0.1:9");
            sell(bank, TODAY, 4);
            Ui.until(() -> !grid.busy);
        } finally { System.setProperty("seltabex.api", api); }
        // The wipe moves the first device's database files into kept before deleting them from
        // their normal place.
        wipe(kept);
        device();
        Ui.until(() -> grid.model.plans.containsKey(bank) && GridModel.count(grid.model.records(TODAY, bank)) == 3);
        sell(bank, TODAY, 5);
        Ui.until(() -> !grid.store.pending(grid.scope()) && !grid.busy);
        // Back on the first device: its queued edit goes up and the other comes down.
        wipe(null);
        // Moving the kept files back restores the first device with its queued edit still unsent.
        for (File file : kept.listFiles()) assertTrue(file.renameTo(RuntimeEnvironment.getApplication().getDatabasePath(file.getName())));
        device();
        Ui.until(() -> Ui.has(page(), "有 1 条记录待核对，暂未计入收益 ›"));
        // The conflicting record is held back for review, so it adds nothing to the month until it
        // is resolved.
        assertEquals("¥0.00", monthTotal());
        Ui.click(page(), "有 1 条记录待核对");
        Ui.click(sheet(), " · 卖出 ");
        assertTrue(Ui.has(sheet(), "4 笔 × ¥200.00"));
        Ui.click(sheet(), "5 笔 × ¥200.00");
        Ui.click(sheet(), "确认保留");
        // Keeping 5 sales at ¥200.00 resolves the conflict and gives ¥1,000.00.
        Ui.until(() -> !Ui.has(page(), "待核对") && monthTotal().equals("¥1,000.00"));
        assertEquals("5 笔", metric(page(), "当月卖出笔数"));
    }
}
