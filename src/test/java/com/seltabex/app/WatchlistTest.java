package com.seltabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The watchlist with its groups, and the stock report. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {
    NativeActivity activity;

    @Before public void start() throws Exception {
        TestServer.start();
        activity = Robolectric.buildActivity(NativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    View sheet() { return activity.openSheets.get(activity.openSheets.size() - 1).getWindow().getDecorView(); }

    void search(String query) {
        Ui.field(activity.page, "输入名称或代码").setText(query);
        Ui.press(activity.page, "搜索");
        Ui.until(() -> !Ui.has(activity.page, "正在搜索"));
    }

    void add(String name) {
        search(name);
        Ui.click(activity.page, "＋ " + name);
    }

    void groupSheet(String button, String name) {
        Ui.click(activity.page, button);
        Ui.field(sheet(), "分组名").setText(name);
        Ui.press(sheet(), "保存");
    }

    @Test public void addsStocksAndSortsThemIntoGroups() {
        search("银行");
        assertTrue(Ui.has(activity.page, "＋ 工商银行   601398"));
        Ui.click(activity.page, "＋ 招商银行");
        add("平安银行");
        assertTrue(Ui.has(activity.page, "自选股"));
        assertTrue(Ui.has(activity.page, "招商银行") && Ui.has(activity.page, "平安银行"));
        groupSheet("＋ 新建分组", "银行股");
        assertTrue(activity.openSheets.isEmpty());
        assertTrue(Ui.has(activity.page, "搜索股票，加入自选"));
        groupSheet("＋ 新建分组", "银行股");
        assertTrue(Ui.has(sheet(), "已有同名分组"));
        activity.closeSheets();
        groupSheet("重命名", "大行");
        assertTrue(Ui.has(activity.page, "大行") && !Ui.has(activity.page, "银行股"));
        Ui.press(activity.page, "自选股");
        Ui.clickNear(activity.page, "招商银行", "分组");
        for (CheckBox box : Ui.views(sheet(), CheckBox.class)) if (box.getText().toString().equals("大行")) box.setChecked(true);
        Ui.press(sheet(), "保存分组");
        Ui.press(activity.page, "大行");
        assertTrue(Ui.has(activity.page, "招商银行"));
        assertFalse(Ui.has(activity.page, "平安银行"));
        // A stock unticked from every group is gone, and the same ＋ brings it back under 自选股.
        Ui.press(activity.page, "自选股");
        Ui.clickNear(activity.page, "平安银行", "分组");
        for (CheckBox box : Ui.views(sheet(), CheckBox.class)) box.setChecked(false);
        Ui.press(sheet(), "保存分组");
        assertFalse(Ui.has(activity.page, "平安银行"));
        add("平安银行");
        Ui.press(activity.page, "自选股");
        assertTrue(Ui.has(activity.page, "平安银行"));
        assertEquals(2, activity.stored("watch:stocks").length());
    }

    @Test public void groupNamesAndAddsFollowTheirRules() throws Exception {
        activity.addStock(new JSONObject().put("market", "sh").put("code", "600036").put("name", "招商银行"));
        for (String refused : new String[]{"自选股", "", "一二三四五六七八九十一二三四五六七八九十一"}) {
            groupSheet("＋ 新建分组", refused);
            assertTrue(refused, Ui.has(sheet(), "分组名须为1—20字，不可使用系统分组名"));
            activity.closeSheets();
        }
        groupSheet("＋ 新建分组", "银行股");
        // Renaming a group to its own name is allowed.
        groupSheet("重命名", "银行股");
        assertTrue(activity.openSheets.isEmpty());
        // A stock added while a group is on screen joins it and the default group.
        add("平安银行");
        assertTrue(Ui.has(activity.page, "平安银行") && !Ui.has(activity.page, "招商银行"));
        Ui.press(activity.page, "自选股");
        assertTrue(Ui.has(activity.page, "平安银行") && Ui.has(activity.page, "招商银行"));
        add("招商银行");
        assertEquals("已在自选中", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.stored("watch:stocks").length());
    }

    @Test public void reportDrawsTheChartFromTheStubsBars() throws Exception {
        activity.addStock(new JSONObject().put("market", "sh").put("code", "600036").put("name", "招商银行"));
        Ui.click(activity.page, "600036");
        assertTrue(Ui.has(sheet(), "招商银行 · 600036"));
        Ui.until(() -> !Ui.views(sheet(), NativeChart.class).isEmpty());
        NativeChart chart = Ui.views(sheet(), NativeChart.class).get(0);
        JSONObject model = new NativeReport().daily(activity.data.kline("sh600036", "day", 120));
        assertEquals(model.toString(), chart.data.toString());
        assertEquals(60, chart.rows.length());
        JSONObject last = model.getJSONArray("signals").getJSONObject(model.getJSONArray("signals").length() - 1);
        assertTrue(Ui.has(sheet(), "最近信号：" + model.getJSONArray("rows").getJSONObject(last.getInt("index")).getString("date")
                + " " + last.getString("label")));
        // A tap mid-chart, once drawn at 380 wide, selects the day drawn there: (190 - 8) / (327 / 60).
        chart.layout(0, 0, 380, 440);
        chart.draw(new Canvas(Bitmap.createBitmap(380, 440, Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, chart.getWidth() * 0.5f, 100, 0));
        assertEquals(33, chart.selected);
        // Data without rows draws nothing, and a tap on it selects nothing.
        NativeChart bare = new NativeChart(activity, new JSONObject());
        bare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 100, 0));
        assertEquals(-1, bare.selected);
    }

    @Test public void searchAndReportFailuresAreShown() throws Exception {
        search("茅台");
        assertTrue(Ui.has(activity.page, "未找到，请换个名称或代码"));
        // The stub has no bars for 工商银行.
        activity.addStock(new JSONObject().put("market", "sh").put("code", "601398").put("name", "工商银行"));
        Ui.click(activity.page, "601398");
        Ui.until(() -> Ui.has(sheet(), "日 K 获取失败：未知代码: sh601398"));
        assertTrue(Ui.views(sheet(), NativeChart.class).isEmpty());
        activity.closeSheets();
        String quotes = System.getProperty("seltabex.quotes");
        System.setProperty("seltabex.quotes", "http://127.0.0.1:1");
        try { search("银行"); } finally { System.setProperty("seltabex.quotes", quotes); }
        assertTrue(Ui.has(activity.page, "搜索暂不可用："));
    }
}
