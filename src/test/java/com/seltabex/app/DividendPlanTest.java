/*
 * Checks the dividend-plan sheet opened from a watched stock: six numeric fields validated and
 * saved, a rich-text note whose bold, colour and bullet formatting survive saving, and the plan's
 * card on the 分红 page with prices drawn on a ruler. The setup starts the server, builds the
 * activity and adds one stock, sh600036, which the sheet is opened for either from its row or
 * directly through planDivSheet. Helpers always act on the top-most open sheet, so a sheet opened
 * from another sheet is the one filled and read.
 */
package com.seltabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Dividend plans from the report's button, with a formatted note, listed with a ruler on 分红. */
@RunWith(RobolectricTestRunner.class)
public class DividendPlanTest {
    /**
     * The order here is the order fill writes values and the order of the first six columns in
     * each refused case.
     */
    static final String[] LABELS = {"每股分红", "买入股息率 下限", "买入股息率 上限", "卖出股息率 下限", "卖出股息率 上限", "当前价格"};
    NativeActivity activity;

    @Before public void start() throws Exception {
        TestServer.start();
        activity = Robolectric.buildActivity(NativeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // One watched stock gives the watch page a 600036 row to click and gives planDivSheet a
        // known code.
        activity.addStock(new JSONObject().put("market", "sh").put("code", "600036").put("name", "招商银行"));
    }

    /**
     * The last entry of openSheets is the sheet on top, so a sheet opened from the stock's sheet
     * is the one returned.
     */
    View sheet() { return activity.openSheets.get(activity.openSheets.size() - 1).getWindow().getDecorView(); }

    void fill(String... values) { for (int i = 0; i < 6; i++) Ui.field(sheet(), LABELS[i]).setText(values[i]); }

    /**
     * True only when a single bold StyleSpan covers the whole range from start to end; a bold span
     * that covers just part of it does not count.
     */
    static boolean bold(Spanned text, int start, int end) {
        for (StyleSpan span : text.getSpans(start, end, StyleSpan.class)) {
            if (span.getStyle() == Typeface.BOLD && text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end) return true;
        }
        return false;
    }

    @Test public void savesAPlanWithItsNoteAndShowsItOnARuler() {
        // Clicking the stock's row opens its sheet, whose button then opens the plan sheet on top
        // of it.
        Ui.click(activity.page, "600036");
        Ui.press(sheet(), "分红计划");
        assertTrue(Ui.has(sheet(), "分红计划 · 招商银行"));
        fill("1.5", "4.5", "6.5", "3.2", "4.2", "32.8");
        EditText editor = Ui.views(sheet(), NativeNote.class).get(0).editor();
        editor.setText("高股息\n回落再买");
        // A collapsed caret formats its whole line.
        editor.setSelection(1);
        Ui.clickDescribed(sheet(), "加粗");
        // Offset 6 lies in the second line, which starts at offset 4, so the bullet goes on that
        // line only.
        editor.setSelection(6);
        Ui.clickDescribed(sheet(), "项目符号");
        Ui.press(sheet(), "保存分红计划");
        // A valid save closes every open sheet, the stock's sheet included.
        assertTrue(activity.openSheets.isEmpty());
        Ui.press(activity.tabs, "分红");
        // Prices are dividend / yield: 1.5 / 6.5% .. 1.5 / 4.5% to buy, 1.5 / 4.2% .. 1.5 / 3.2% to sell.
        assertTrue(Ui.has(activity.page, "买入 23.08 — 33.33 · 卖出 35.71 — 46.88 · 每股分红 1.5"));
        NativeDivRuler ruler = Ui.views(activity.page, NativeDivRuler.class).get(0);
        // The ruler keeps prices computed from the values in the fields, so 150 / 6.5 is 1.5 /
        // 6.5% = 23.08 and 150 / 3.2 is 1.5 / 3.2% = 46.88.
        assertEquals(150 / 6.5, ReflectionHelpers.<Double>getField(ruler, "pBuyLow"), 1e-9);
        assertEquals(150 / 3.2, ReflectionHelpers.<Double>getField(ruler, "pSellHigh"), 1e-9);
        assertEquals(32.8, ReflectionHelpers.<Double>getField(ruler, "price"), 1e-9);
        Spanned note = (Spanned) Ui.find(activity.page, "高股息").getText();
        assertEquals("高股息\n• 回落再买", note.toString());
        // Offsets 0 to 3 cover the first line; 4 to 10 cover the bullet line, including the bullet
        // and its space, which must stay unbolded.
        assertTrue(bold(note, 0, 3) && !bold(note, 4, 10));
        // Tapping the card reopens the plan with its values and formatting; a save there redraws 分红.
        Ui.click(activity.page, "高股息");
        for (int i = 0; i < 6; i++) assertEquals(new String[]{"1.5", "4.5", "6.5", "3.2", "4.2", "32.8"}[i], Ui.field(sheet(), LABELS[i]).getText().toString());
        editor = Ui.views(sheet(), NativeNote.class).get(0).editor();
        assertEquals("高股息\n• 回落再买", editor.getText().toString());
        assertTrue(bold(editor.getText(), 0, 3) && !bold(editor.getText(), 4, 10));
        // Only the dividend changes; the card must show the new value after a save from the
        // reopened plan.
        Ui.field(sheet(), "每股分红").setText("1.3");
        Ui.press(sheet(), "保存分红计划");
        assertTrue(Ui.has(activity.page, "每股分红 1.3"));
    }

    @Test public void noteFormattingLeavesTheRestOfTheTextAsItWas() throws Exception {
        // planDivSheet opens the plan sheet for the stock id directly, without going through the
        // watch page.
        activity.planDivSheet("sh600036");
        NativeNote note = Ui.views(sheet(), NativeNote.class).get(0);
        EditText editor = note.editor();
        editor.setText("高股息\n回落再买");
        editor.setSelection(1);
        Ui.clickDescribed(sheet(), "加粗");
        // Unbolding one character keeps the bold on either side of it.
        editor.setSelection(1, 2);
        Ui.clickDescribed(sheet(), "加粗");
        // A collapsed caret at 5 sits inside the second line, so the whole line turns red.
        editor.setSelection(5);
        Ui.clickDescribed(sheet(), "颜色 red");
        // A new colour on one character leaves the rest of the line red.
        editor.setSelection(4, 5);
        Ui.clickDescribed(sheet(), "颜色 blue");
        // A bullet on a word mid-line goes at the line's start and keeps the line's colours.
        editor.setSelection(5, 6);
        Ui.clickDescribed(sheet(), "项目符号");
        assertEquals("高股息\n• 回落再买", editor.getText().toString());
        // The stored document keeps the unbolded middle character as its own run between two bold
        // ones, and keeps the blue run next to the red rest of the bullet line.
        assertEquals("[{\"type\":\"paragraph\",\"content\":[{\"text\":\"高\",\"bold\":true},{\"text\":\"股\"},{\"text\":\"息\",\"bold\":true}]},"
                + "{\"type\":\"bullet\",\"items\":[[{\"text\":\"回\",\"color\":\"blue\"},{\"text\":\"落再买\",\"color\":\"red\"}]]}]",
                note.toDocument().getJSONArray("blocks").toString());
    }

    @Test public void refusesMissingNonPositiveAndUnorderedValues() {
        activity.planDivSheet("sh600036");
        // Each case holds the six field values followed by the message the sheet must show; the
        // last case is refused because the sell upper bound equals the buy lower bound.
        String[][] cases = {
            {"", "4.5", "6.5", "3.2", "4.2", "32.8", "请填写全部六项数值"},
            {"1.5", "4.5", "6.5", "3.2", "4.2", "0", "各项需为大于0的数值"},
            {"1.5", "6.5", "4.5", "3.2", "4.2", "32.8", "股息率下限不能高于上限"},
            {"1.5", "4.5", "6.5", "3.2", "4.5", "32.8", "卖出股息率须低于买入股息率"}};
        for (String[] refused : cases) {
            fill(refused);
            Ui.press(sheet(), "保存分红计划");
            assertTrue(refused[6], Ui.has(sheet(), refused[6]));
        }
        // Every refused save leaves the plan sheet open and writes no plans to the preferences.
        assertEquals(1, activity.openSheets.size());
        assertFalse(activity.data.prefs.contains("div:plans"));
    }
}
