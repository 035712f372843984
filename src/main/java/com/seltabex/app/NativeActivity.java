/*
 * Hosts five pages in one activity whose views are all built in code, switched by a bottom tab bar
 * through show. The grid page hands gridScroll's column to NativeGrid, and every other page clears
 * the shared page column and redraws it from JSON read fresh from data.prefs. Slow work goes
 * through async: it runs on a cached thread pool, and its result is posted back to the UI thread
 * only while the activity is alive. Signing out, by hand or after a 401, dismisses the dialogs
 * listed in openSheets and redraws the current page.
 */
package com.seltabex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher and host of every page, built in code like NativeGrid: 自选, 分红, 网格, 估值 and
 * 我的 behind a bottom bar. Watchlist stocks and groups, and dividend plans, are JSON kept in
 * data.prefs; the grid keeps its own ledger.
 */
public class NativeActivity extends Activity {
    /**
     * Each entry is {tag, label}. The tag is stored on its tab, names the icon drawn for it, and
     * is the name show dispatches on. Array order is the tab order from left to right.
     */
    static final String[][] PAGES = {{"watch", "自选"}, {"plan", "分红"}, {"grid", "网格"}, {"globe", "估值"}, {"profile", "我的"}};
    /**
     * closeSheets walks a copy of this list, so a dismiss that changes the list during the loop
     * does not break the iteration.
     */
    final List<Dialog> openSheets = new ArrayList<>();
    /**
     * Jobs run here until onDestroy shuts the pool down. After that the pool accepts no new jobs.
     */
    final ExecutorService work = Executors.newCachedThreadPool();
    /**
     * Each call hands out a new NativeReport, so no report state carries over from one stock to
     * the next.
     */
    final Supplier<NativeReport> reportData = NativeReport::new;
    NativeData data;
    NativeGrid grid;
    /**
     * pageName stays empty until the first show. watchGroup holds the id of the group chosen on
     * 自选; when that id matches no group, drawWatch replaces it.
     */
    String pageName = "", watchGroup = "";
    /**
     * Both scroll views sit in one FrameLayout, and show makes exactly one of them visible.
     */
    ScrollView gridScroll, pageScroll;
    /**
     * The children of tabs are TextViews in PAGES order, each tagged with its page name.
     */
    LinearLayout gridBody, page, tabs;

    /**
     * data and grid must exist before the tab loop, because tabs are made by grid.text. The tabs
     * must exist before show runs, because show recolours them.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        data = new NativeData(this);
        grid = new NativeGrid(this);
        LinearLayout root = column();
        FrameLayout host = new FrameLayout(this);
        gridScroll = new ScrollView(this);
        pageScroll = new ScrollView(this);
        gridBody = column();
        page = column();
        for (LinearLayout body : new LinearLayout[]{gridBody, page}) body.setPadding(dp(18), dp(18), dp(18), dp(28));
        gridScroll.addView(gridBody);
        pageScroll.addView(page);
        host.addView(pageScroll);
        host.addView(gridScroll);
        // Full width, zero height and weight 1, so the page host fills all the height left above
        // the tab bar.
        root.addView(host, new LinearLayout.LayoutParams(-1, 0, 1));
        tabs = new LinearLayout(this);
        tabs.setBackgroundColor(Color.WHITE);
        tabs.setPadding(0, dp(6), 0, dp(6));
        for (String[] item : PAGES) {
            TextView tab = grid.text(item[1], 11, false);
            tab.setGravity(Gravity.CENTER);
            tab.setTag(item[0]);
            tab.setCompoundDrawablePadding(dp(3));
            tab.setOnClickListener(clicked -> show(item[0]));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(tabs);
        setContentView(root);
        // The first page is valuation when the launching intent asks for it, and the watchlist
        // otherwise.
        show(pane(getIntent()) ? "globe" : "watch");
    }

    /** The widget opens the app with pane=valuation. */
    static boolean pane(Intent intent) { return "valuation".equals(intent.getStringExtra("pane")); }

    /**
     * setIntent makes later getIntent calls see this intent. Only a valuation request switches
     * pages; any other intent leaves the current page as it is.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (pane(intent)) show("globe");
    }

    @Override protected void onResume() {
        super.onResume();
        // The grid is re-entered only while it is on screen for a signed-in user. When signed out,
        // the grid page shows the login prompt built in openGrid instead.
        if (pageName.equals("grid") && data.user() != null) grid.enter();
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // When the grid is showing to a signed-in user, grid.back gets the first chance to handle
        // the press. A true result consumes it, so the activity stays open.
        if (pageName.equals("grid") && data.user() != null && grid.back()) return;
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // shutdown lets jobs already queued finish but takes no new ones. Their results are then
        // dropped by the isDestroyed check in async.
        grid.close();
        work.shutdown();
        super.onDestroy();
    }

    /**
     * Rounds to the nearest pixel. For example, 18dp at density 2.75 is 49.5, and adding 0.5
     * before truncating gives 50.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    GradientDrawable round(int color, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    GradientDrawable outline(int fill, float radiusDp, int stroke) {
        GradientDrawable shape = round(fill, radiusDp);
        // Math.max keeps the stroke at least one pixel wide even when dp(1) rounds down to 0 on a
        // low-density screen.
        shape.setStroke(Math.max(1, dp(1)), stroke);
        return shape;
    }

    void closeSheets() { for (Dialog sheet : new ArrayList<>(openSheets)) sheet.dismiss(); openSheets.clear(); }

    /** Runs job off the UI thread, then hands its result, or its error's message, to the UI thread. */
    <T> void async(Callable<T> job, Consumer<T> done, Consumer<String> failed) {
        // Any Exception thrown by the job, checked or runtime, goes to failed. Only one of done or
        // failed runs for each job.
        work.execute(() -> {
            try {
                T result = job.call();
                // The isDestroyed check runs on the UI thread, so a reply that arrives after the
                // activity is gone touches no views.
                runOnUiThread(() -> { if (!isDestroyed()) done.accept(result); });
            } catch (Exception error) {
                // When the error has no message of its own, a generic network-error text is shown
                // instead.
                String message = error.getMessage() == null ? "网络异常" : error.getMessage();
                runOnUiThread(() -> { if (!isDestroyed()) failed.accept(message); });
            }
        });
    }

    /**
     * Called by background syncs for every failure. Only a 401 for the account that is still
     * signed in signs out; a late reply for an account already switched away is ignored.
     */
    void backgroundAuthFailure(Exception error, String account) {
        // Any other error, a blank account, or an account that no longer matches the session
        // leaves the session untouched.
        if (!(error instanceof NativeData.AuthFailure) || account.isEmpty() || !account.equals(data.account())) return;
        // The sign-out happens on the calling thread before the UI work is posted. Redrawing
        // pageName then shows the current page in its signed-out form.
        data.logout();
        runOnUiThread(() -> {
            closeSheets();
            Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_LONG).show();
            show(pageName);
        });
    }

    /**
     * Recolours every tab icon and label, marking only the tab whose tag equals name, then fills
     * exactly one of the two scroll views.
     */
    void show(String name) {
        pageName = name;
        for (int index = 0; index < tabs.getChildCount(); index++) {
            TextView tab = (TextView) tabs.getChildAt(index);
            int color = tab.getTag().equals(name) ? NativeGrid.ACCENT : NativeGrid.MUTED;
            // A new icon drawable is made for each tab on every call, in the accent colour for the
            // chosen tab and the muted colour for the rest.
            NativeIcons icon = new NativeIcons((String) tab.getTag(), color);
            icon.setBounds(0, 0, dp(24), dp(24));
            tab.setCompoundDrawables(null, icon, null, null);
            tab.setTextColor(color);
            tab.setSelected(tab.getTag().equals(name));
        }
        boolean gridPage = name.equals("grid");
        gridScroll.setVisibility(gridPage ? View.VISIBLE : View.GONE);
        pageScroll.setVisibility(gridPage ? View.GONE : View.VISIBLE);
        // The grid page returns here, so the page column keeps its old views, hidden.
        if (gridPage) { openGrid(); return; }
        page.removeAllViews();
        if (name.equals("watch")) drawWatch();
        else if (name.equals("plan")) drawPlans();
        else if (name.equals("globe")) drawValuation();
        else drawProfile();
        // Each redraw starts the page back at the top.
        pageScroll.scrollTo(0, 0);
    }

    /**
     * A signed-out user gets only a prompt whose button goes to 我的. A signed-in user's grid is
     * first attached to gridBody and then opened.
     */
    void openGrid() {
        if (data.user() == null) {
            gridBody.removeAllViews();
            gridBody.addView(grid.text("红利网格", 26, true));
            LinearLayout card = grid.card();
            card.addView(grid.small("网格账本按账号保存并同步，请先登录。"));
            grid.add(card, grid.primary("去登录", () -> show("profile")), 14);
            grid.add(gridBody, card, 16);
            return;
        }
        grid.attach(gridBody);
        grid.open();
    }

    JSONArray stored(String key) {
        // A missing key reads as "[]". Stored text that can't be parsed also gives an empty array,
        // so the next store under that key replaces it.
        try { return new JSONArray(data.prefs.getString(key, "[]")); } catch (Exception broken) { return new JSONArray(); }
    }

    /**
     * apply writes the value asynchronously, but later reads through the same preferences see it
     * at once.
     */
    void store(String key, Object json) { data.prefs.edit().putString(key, json.toString()).apply(); }

    /**
     * Returns the name saved with the symbol in the watchlist, or the symbol itself when that
     * stock isn't listed.
     */
    String stockName(String symbol) {
        JSONArray stocks = stored("watch:stocks");
        for (int index = 0; index < stocks.length(); index++) {
            if (stocks.optJSONObject(index).optString("symbol").equals(symbol)) return stocks.optJSONObject(index).optString("name");
        }
        return symbol;
    }

    /**
     * Builds three parts from top to bottom: a search row whose results add stocks, chips for
     * every group with the current one highlighted, and a card for each stock in the current
     * group.
     */
    void drawWatch() {
        page.addView(grid.text("自选", 26, true));
        LinearLayout search = new LinearLayout(this);
        search.setGravity(Gravity.CENTER_VERTICAL);
        EditText query = grid.input("输入名称或代码", "", false);
        LinearLayout results = column();
        search.addView(query, new LinearLayout.LayoutParams(0, -2, 1));
        TextView go = grid.chip("搜索", () -> {
            String text = query.getText().toString().trim();
            // A blank query does nothing and leaves earlier results on screen.
            if (text.isEmpty()) return;
            results.removeAllViews();
            results.addView(grid.small("正在搜索…"));
            // The "searching" line is replaced by the results, by a not-found note, or by the
            // error message.
            async(() -> data.search(text), found -> {
                results.removeAllViews();
                if (found.length() == 0) results.addView(grid.small("未找到，请换个名称或代码"));
                for (int index = 0; index < found.length(); index++) {
                    JSONObject item = found.optJSONObject(index);
                    grid.add(results, grid.plain("＋ " + item.optString("name") + "   " + item.optString("code"), () -> addStock(item)), 2);
                }
            }, message -> { results.removeAllViews(); results.addView(grid.small("搜索暂不可用：" + message)); });
        });
        LinearLayout.LayoutParams goParams = new LinearLayout.LayoutParams(-2, -2);
        goParams.leftMargin = dp(8);
        search.addView(go, goParams);
        grid.add(page, search, 16);
        grid.add(page, results, 6);
        JSONArray stocks = stored("watch:stocks"), groups = stored("watch:groups");
        // The page opens on NativeGroups.first, and falls back to it when its group is gone.
        JSONObject current = group(groups, watchGroup);
        // The assignment inside the call stores the fallback id in watchGroup, so later chips,
        // renaming and addStock all use it.
        if (current == null) current = group(groups, watchGroup = NativeGroups.first(groups));
        LinearLayout chips = new LinearLayout(this);
        for (int index = 0; index < groups.length(); index++) {
            JSONObject group = groups.optJSONObject(index);
            TextView chip = grid.chip(group.optString("name"), () -> { watchGroup = group.optString("id"); show("watch"); });
            // The identity test works because group returns the very object held in the same
            // groups array.
            if (group == current) chip.setBackground(round(NativeGrid.SOFT, 9));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.rightMargin = dp(8);
            chips.addView(chip, params);
        }
        chips.addView(grid.chip("＋ 新建分组", () -> groupSheet(null)));
        // A copy that never changes, for the lambda to capture, because current may be reassigned
        // above.
        JSONObject renamed = current;
        // The default group has no rename button.
        if (current != null && !current.optString("id").equals(NativeGroups.DEFAULT)) chips.addView(grid.plain("  重命名", () -> groupSheet(renamed)));
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.addView(chips);
        grid.add(page, chipScroll, 16);
        // A missing current group yields an empty list, and so only the empty-state hint is shown.
        JSONArray items = NativeGroups.items(stocks, current == null ? new JSONArray() : new JSONArray().put(current));
        if (items.length() == 0) grid.add(page, grid.small("搜索股票，加入自选"), 16);
        for (int index = 0; index < items.length(); index++) {
            JSONObject stock = items.optJSONObject(index);
            LinearLayout card = grid.card();
            LinearLayout identity = column();
            identity.addView(grid.text(stock.optString("name"), 15, true));
            grid.add(identity, grid.small(stock.optString("code")), 4);
            grid.row(card, identity, grid.chip("分组", () -> assignSheet(stock)), 10);
            // Tapping anywhere on a card outside its 分组 chip opens the stock report.
            card.setOnClickListener(clicked -> report(stock));
            grid.add(page, card, 12);
        }
    }

    /**
     * Returns the first group whose id equals id, or null when there is none.
     */
    static JSONObject group(JSONArray groups, String id) {
        for (int index = 0; index < groups.length(); index++) {
            if (groups.optJSONObject(index).optString("id").equals(id)) return groups.optJSONObject(index);
        }
        return null;
    }

    /** The first stock makes the default group; later ones join it and the group on screen. */
    void addStock(JSONObject item) {
        try {
            // Market and code are joined first. For example, "sh" and "600036" give "sh600036",
            // while a blank market leaves a bare code whose market comes from its first digit.
            String symbol = NativeData.symbol(item.optString("market") + item.optString("code"));
            JSONArray stocks = stored("watch:stocks"), groups = stored("watch:groups");
            // Only a stock that some group lists is on the watchlist; one left in no group goes back in as new.
            for (int index = 0; index < groups.length(); index++) {
                if (NativeGroups.contains(groups.optJSONObject(index), symbol)) { Toast.makeText(this, "已在自选中", Toast.LENGTH_SHORT).show(); return; }
            }
            // The loop runs backwards so that removing an entry doesn't shift the ones still to be
            // checked. This drops any old entries for the symbol before it is added again.
            for (int index = stocks.length() - 1; index >= 0; index--) {
                if (stocks.optJSONObject(index).optString("symbol").equals(symbol)) stocks.remove(index);
            }
            stocks.put(new JSONObject().put("symbol", symbol).put("code", item.optString("code")).put("name", item.optString("name")));
            // With no groups yet, the default groups are built from the stock list. Otherwise the
            // symbol goes into the default group and the group on screen, which is a single group
            // when watchGroup is the default one.
            groups = groups.length() == 0 ? NativeGroups.defaults(stocks)
                    : NativeGroups.assign(groups, symbol, new HashSet<>(Arrays.asList(NativeGroups.DEFAULT, watchGroup)));
            store("watch:stocks", stocks);
            store("watch:groups", groups);
            show("watch");
        } catch (Exception invalid) { Toast.makeText(this, invalid.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /** Creates a group (existing null) or renames one; a bad or repeated name shows its message. */
    void groupSheet(JSONObject existing) {
        // Everything is read when save is pressed, so the form carries no state of its own until
        // then.
        LinearLayout form = column();
        EditText name = grid.field(form, "分组名", existing == null ? "" : existing.optString("name"), false);
        TextView error = grid.small("");
        error.setTextColor(NativeGrid.RED);
        grid.add(form, error, 8);
        // The one-element array lets the save lambda reach the dialog that is created only after
        // the lambda is.
        Dialog[] dialog = new Dialog[1];
        grid.add(form, grid.primary("保存", () -> {
            try {
                JSONArray groups = stored("watch:groups");
                // A new group gets "g_" followed by the first eight hex characters of a random
                // UUID. A rename keeps the group's existing id.
                String id = existing == null ? "g_" + UUID.randomUUID().toString().substring(0, 8) : existing.optString("id");
                // An invalid name throws. The catch below puts the message in the red error line
                // and leaves the sheet open.
                NativeGroups.validateName(groups, id, name.getText().toString().trim());
                // A new group starts with an empty symbol list, and its name is set on the next
                // line like a rename.
                if (existing == null) groups.put(new JSONObject().put("id", id).put("symbols", new JSONArray()));
                group(groups, id).put("name", name.getText().toString().trim());
                store("watch:groups", groups);
                // The saved group becomes the group shown when 自选 is redrawn.
                watchGroup = id;
                dialog[0].dismiss();
                show("watch");
            } catch (Exception invalid) { error.setText(invalid.getMessage()); }
        }), 12);
        dialog[0] = grid.sheet(existing == null ? "新建分组" : "重命名分组", "", form, null, null);
    }

    /**
     * Each group gets one checkbox, ticked when the group already holds this stock's symbol.
     */
    void assignSheet(JSONObject stock) {
        LinearLayout form = column();
        JSONArray groups = stored("watch:groups");
        List<CheckBox> boxes = new ArrayList<>();
        for (int index = 0; index < groups.length(); index++) {
            JSONObject group = groups.optJSONObject(index);
            CheckBox box = new CheckBox(this);
            box.setText(group.optString("name"));
            box.setTag(group.optString("id"));
            box.setChecked(NativeGroups.contains(group, stock.optString("symbol")));
            boxes.add(box);
            grid.add(form, box, 4);
        }
        Dialog[] dialog = new Dialog[1];
        grid.add(form, grid.primary("保存分组", () -> {
            Set<String> selected = new HashSet<>();
            // Each box's tag is its group id, so selected ends up as the set of ids that were
            // ticked.
            for (CheckBox box : boxes) if (box.isChecked()) selected.add((String) box.getTag());
            // The groups array read when the sheet opened is the one assigned and stored,
            // replacing whatever is under the key at save time.
            store("watch:groups", NativeGroups.assign(groups, stock.optString("symbol"), selected));
            dialog[0].dismiss();
            show("watch");
        }), 14);
        dialog[0] = grid.sheet("分组 · " + stock.optString("name"), "选择这只股票所在的分组", form, null, null);
    }

    /** The stock report: daily K-line from the quote server, the report engine's model, a strategy card. */
    void report(JSONObject stock) {
        // The sheet opens at once with a status line and the plan button, and the chart and
        // strategy card are added when the K-line data arrives.
        String symbol = stock.optString("symbol");
        LinearLayout body = column();
        TextView status = grid.small("正在获取日 K…");
        body.addView(status);
        grid.add(body, grid.ghost("分红计划", () -> planDivSheet(symbol)), 14);
        grid.sheet(stock.optString("name") + " · " + stock.optString("code"), "日 K · MA5 / MA10 · MACD · 成交量", body, null, null);
        // Fetches 120 daily bars and turns them into the model read by both the chart and the
        // strategy card.
        async(() -> reportData.get().daily(data.kline(symbol, "day", 120)), model -> {
            status.setText("点按图表查看当日价格");
            // Inserting at indexes 1 and 2 puts the chart and the card below the status line and
            // above the plan button, which stays last.
            body.addView(new NativeChart(this, model), 1, new LinearLayout.LayoutParams(-1, dp(380)));
            body.addView(strategyCard(model), 2);
        }, message -> status.setText("日 K 获取失败：" + message));
    }

    /**
     * The diagram is drawn from fixed coordinates, not from the model. Only the last line of the
     * card reads the model, for its latest signal.
     */
    LinearLayout strategyCard(JSONObject model) {
        LinearLayout card = grid.card();
        card.setBackground(outline(Color.WHITE, 18, -1975569));
        card.addView(grid.text("MACD 信号策略", 15, true));
        NativeStrategy diagram = new NativeStrategy(this, 250, NativeGrid.INK, NativeGrid.ACCENT, NativeGrid.MUTED,
                0xffeee9f3, 0xffbe2634, 0xff087850, getResources().getDisplayMetrics().density)
                .grid(60, 130, 200)
                .zone(400, 40, 150, 110)
                .res(40, 60, 612, 60)
                .dashed(40, 210, 612, 210)
                .path(40, 170, 110, 205, 180, 185, 260, 140, 340, 90, 420, 62, 490, 80, 560, 130, 612, 160)
                .ma5(40, 180, 110, 195, 180, 185, 260, 150, 340, 105, 420, 75, 490, 82, 560, 118, 612, 150)
                .ma10(40, 190, 110, 196, 180, 192, 260, 168, 340, 128, 420, 96, 490, 88, 560, 106, 612, 132)
                .avg(40, 175, 612, 120)
                .dot(180, 185, "1")
                .dotOut(500, 84, "2")
                .caption(180, 232, "金叉买入", 1)
                .captionL(420, 24, "死叉减仓", 1);
        grid.add(card, diagram, 10);
        grid.add(card, grid.small("① DIF 上穿 DEA：零轴下为「买入」（半仓），零轴上为「加仓」（满仓）。\n"
                + "② DIF 下穿 DEA：零轴上为「减仓」（留半仓），零轴下为「清仓」。\n"
                + "图中上方虚线为压力位，下方虚线为支撑位；信号只作参考。"), 8);
        JSONArray signals = model.optJSONArray("signals"), rows = model.optJSONArray("rows");
        // Takes the last entry of signals, or null when there are none.
        JSONObject last = signals == null || signals.length() == 0 ? null : signals.optJSONObject(signals.length() - 1);
        // The signal's index points into rows, and that row's date is shown beside the signal's
        // label.
        grid.add(card, grid.text(last == null ? "近 60 日无信号" : "最近信号：" + rows.optJSONObject(last.optInt("index")).optString("date")
                + " " + last.optString("label"), 14, true), 10);
        return card;
    }

    /**
     * Plans are one JSON object keyed by symbol. A missing or unreadable value gives an empty
     * object.
     */
    JSONObject divPlans() {
        try { return new JSONObject(data.prefs.getString("div:plans", "{}")); } catch (Exception broken) { return new JSONObject(); }
    }

    /** The dividend plan sheet: six numbers and a note; its save button runs NativeActivityPlanDivSaveRunnable. */
    void planDivSheet(String symbol) {
        // Dismisses the dialogs in openSheets, such as the report sheet, before the plan sheet
        // opens.
        closeSheets();
        JSONObject plan = divPlans().optJSONObject(symbol);
        if (plan == null) plan = new JSONObject();
        LinearLayout form = column();
        String[] labels = {"每股分红（元）", "买入股息率 下限 %", "买入股息率 上限 %", "卖出股息率 下限 %", "卖出股息率 上限 %", "当前价格（元）"};
        String[] keys = {"dps", "buyLow", "buyHigh", "sellLow", "sellHigh", "price"};
        EditText[] fields = new EditText[6];
        // A key the plan lacks gives an empty string, so a new plan opens with blank fields.
        for (int index = 0; index < 6; index++) fields[index] = grid.field(form, labels[index], plan.optString(keys[index]), true);
        NativeNote note = new NativeNote(this);
        note.setDocument(plan.optJSONObject("note"));
        grid.add(form, grid.small("笔记"), 14);
        grid.add(form, note, 7);
        TextView error = grid.small("");
        error.setTextColor(NativeGrid.RED);
        grid.add(form, error, 10);
        Dialog[] dialog = new Dialog[1];
        // The dialog array is handed over before its element is set at the next step. The runnable
        // keeps the array, so it sees the dialog once it exists.
        grid.add(form, grid.primary("保存分红计划", new NativeActivityPlanDivSaveRunnable(this, fields[0], fields[1],
                fields[2], fields[3], fields[4], fields[5], note, symbol, dialog, error)), 12);
        dialog[0] = grid.sheet("分红计划 · " + stockName(symbol), "按每股分红与股息率换算买卖价格", form, null, null);
    }

    /** Checks the six fields, stores the plan with its note, closes the sheet and redraws 分红. */
    void savePlanDiv(EditText dps, EditText buyLow, EditText buyHigh,
            EditText sellLow, EditText sellHigh, EditText price, NativeNote note, String symbol, Dialog[] dialog, TextView error) {
        EditText[] fields = {dps, buyLow, buyHigh, sellLow, sellHigh, price};
        double[] value = new double[6];
        try {
            // A blank or non-numeric field fails to parse, and the save stops with a request to
            // fill in all six values.
            for (int index = 0; index < 6; index++) value[index] = Double.parseDouble(fields[index].getText().toString().trim());
        } catch (NumberFormatException empty) { error.setText("请填写全部六项数值"); return; }
        // Writing !(one > 0) also rejects NaN, which parses from the text "NaN".
        for (double one : value) if (!(one > 0) || Double.isInfinite(one)) { error.setText("各项需为大于0的数值"); return; }
        if (value[1] > value[2] || value[3] > value[4]) { error.setText("股息率下限不能高于上限"); return; }
        // The sell band must lie wholly below the buy band. A buy band of 5–6% with a sell band of
        // 3–4% passes, but a sell upper of 5 fails because it is not below the buy lower of 5.
        if (value[4] >= value[1]) { error.setText("卖出股息率须低于买入股息率"); return; }
        try {
            JSONObject plans = divPlans();
            // Saving replaces any earlier plan for the same symbol.
            plans.put(symbol, new JSONObject().put("symbol", symbol).put("name", stockName(symbol)).put("dps", value[0])
                    .put("buyLow", value[1]).put("buyHigh", value[2]).put("sellLow", value[3]).put("sellHigh", value[4])
                    .put("price", value[5]).put("note", note.toDocument()));
            store("div:plans", plans);
        } catch (Exception failed) { error.setText("未保存：" + failed.getMessage()); return; }
        if (dialog[0] != null) dialog[0].dismiss();
        // Only the 分红 page is redrawn. A save started from a stock report redraws nothing.
        if (pageName.equals("plan")) show("plan");
    }

    void drawPlans() {
        page.addView(grid.text("分红计划", 26, true));
        JSONObject plans = divPlans();
        if (plans.length() == 0) {
            LinearLayout empty = grid.card();
            empty.addView(grid.small("暂无分红计划\n在自选股的个股报告里点「分红计划」添加。"));
            grid.add(page, empty, 16);
        }
        for (Iterator<String> keys = plans.keys(); keys.hasNext(); ) {
            JSONObject plan = plans.optJSONObject(keys.next());
            double dps = plan.optDouble("dps");
            // Prices from yields: the high buy yield gives the low buy price, and so on.
            double buyLow = dps / plan.optDouble("buyHigh") * 100, buyHigh = dps / plan.optDouble("buyLow") * 100;
            double sellLow = dps / plan.optDouble("sellHigh") * 100, sellHigh = dps / plan.optDouble("sellLow") * 100;
            LinearLayout card = grid.card();
            grid.row(card, grid.text(plan.optString("name"), 15, true), grid.small(plan.optString("symbol")), 8);
            NativeDivRuler ruler = new NativeDivRuler(this, buyLow, buyHigh, sellLow, sellHigh, plan.optDouble("price"),
                    NativeGrid.INK, NativeGrid.MUTED, NativeGrid.ACCENT);
            grid.add(card, ruler, 12);
            // The ruler draws into whatever height it gets, so it is given one.
            ruler.getLayoutParams().height = dp(58);
            // Locale.ROOT keeps a dot as the decimal mark, whatever the device locale.
            grid.add(card, grid.small(String.format(java.util.Locale.ROOT, "买入 %.2f — %.2f · 卖出 %.2f — %.2f · 每股分红 %s",
                    buyLow, buyHigh, sellLow, sellHigh, plan.optString("dps"))), 8);
            // The note's text is added only when rendering it gives some characters.
            CharSequence rendered = NativeNote.renderDocument(plan.optJSONObject("note"));
            if (rendered != null && rendered.length() > 0) {
                TextView note = grid.text("", 14, false);
                note.setText(rendered);
                grid.add(card, note, 10);
            }
            String symbol = plan.optString("symbol");
            // Tapping a plan card reopens its sheet for editing.
            card.setOnClickListener(clicked -> planDivSheet(symbol));
            grid.add(page, card, 12);
        }
    }

    /**
     * The cached snapshot is shown at once, and then a refresh runs, both on every draw and from
     * the 刷新 button.
     */
    void drawValuation() {
        page.addView(grid.text("指数估值", 26, true));
        LinearLayout card = grid.card(), rows = column();
        TextView stamp = grid.small("");
        card.addView(rows);
        grid.add(card, stamp, 10);
        grid.add(page, card, 16);
        showValuation(rows, stamp, data.prefs.getString(ValuationWidget.CACHE, null));
        Runnable refresh = () -> {
            stamp.setText("正在刷新…");
            async(() -> {
                // The cached text is passed in along with the new reference data. A null result
                // becomes an IOException, so the failure path runs.
                String json = ValuationWidget.snapshot(data.reference(), data.prefs.getString(ValuationWidget.CACHE, null));
                if (json == null) throw new IOException("暂无有效估值");
                // The new snapshot is cached from the pool thread before it reaches the UI, so the
                // next draw starts from it.
                data.prefs.edit().putString(ValuationWidget.CACHE, json).apply();
                return json;
            }, json -> showValuation(rows, stamp, json), message -> stamp.setText("刷新失败：" + message));
        };
        grid.add(page, grid.ghost("刷新", refresh), 14);
        refresh.run();
    }

    /** The same four rows as the widget; a stale value is marked. */
    void showValuation(LinearLayout rows, TextView stamp, String json) {
        rows.removeAllViews();
        JSONObject snapshot;
        try { snapshot = new JSONObject(json); } catch (Exception none) { stamp.setText("暂无估值数据"); return; }
        JSONArray items = snapshot.optJSONArray("rows");
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // A stale value gets a trailing mark and the muted colour, while a fresh one is shown
            // in the accent colour.
            TextView value = grid.text(item.optString("v") + (item.optBoolean("stale") ? " · 旧" : ""), 17, true);
            value.setTextColor(item.optBoolean("stale") ? NativeGrid.MUTED : NativeGrid.ACCENT);
            grid.row(rows, grid.text(item.optString("n"), 15, false), value, 8);
        }
        stamp.setText(snapshot.optString("at"));
    }

    /**
     * Draws the hero, then either the login form or the signed-in account card, then the update
     * card.
     */
    void drawProfile() {
        NativeHero hero = new NativeHero(this, NativeGrid.ACCENT);
        hero.setBackground(round(0xff9b89dc, 26));
        page.addView(hero, new LinearLayout.LayoutParams(-1, dp(180)));
        LinearLayout account = grid.card();
        JSONObject user = data.user();
        if (user == null) {
            account.addView(grid.text("登录", 18, true));
            EditText name = grid.field(account, "账号", "", false);
            EditText password = grid.field(account, "密码", "", false);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            TextView error = grid.small("");
            error.setTextColor(NativeGrid.RED);
            grid.add(account, error, 8);
            // The button starts with an empty action, and the real listener is set next so that it
            // can refer to the button itself.
            TextView login = grid.primary("登录", () -> {});
            login.setOnClickListener(clicked -> {
                // The button is disabled while the request runs and is enabled again only on
                // failure. On success the page is redrawn in its signed-in form.
                login.setEnabled(false);
                error.setText("");
                String who = name.getText().toString(), secret = password.getText().toString();
                async(() -> data.login(who, secret), signedIn -> show("profile"),
                        message -> { login.setEnabled(true); error.setText(message); });
            });
            grid.add(account, login, 12);
        } else {
            account.addView(grid.text(user.optString("account"), 18, true));
            grid.add(account, grid.small("已登录 · 注册于 " + NativeGrid.displayTime(user.optString("createdAt"))), 4);
            // Signing out closes the sheets in openSheets and redraws 我的 in its signed-out form.
            grid.add(account, grid.ghost("退出登录", () -> { data.logout(); closeSheets(); show("profile"); }), 14);
        }
        grid.add(page, account, 16);
        LinearLayout update = grid.card();
        update.addView(grid.text("应用更新", 18, true));
        TextView status = grid.small("当前版本 " + NativeUpdate.localVersion(this));
        LinearLayout actions = column();
        grid.add(update, status, 6);
        // An empty container that checkUpdate fills with a download button when a newer version
        // exists.
        grid.add(update, actions, 0);
        grid.add(update, grid.ghost("检查更新", () -> checkUpdate(status, actions)), 12);
        grid.add(page, update, 16);
    }

    /**
     * Clears any earlier download button, fetches the update info off the UI thread, and offers a
     * download only when the remote version is newer.
     */
    void checkUpdate(TextView status, LinearLayout actions) {
        status.setText("正在检查更新…");
        actions.removeAllViews();
        async(NativeUpdate::fetchInfo, info -> {
            String local = NativeUpdate.localVersion(this);
            // A comparison result of zero or less means the remote version is not newer than the
            // installed one.
            if (NativeUpdate.compareVersions(info.optString("version"), local) <= 0) { status.setText("已是最新版本 " + local); return; }
            status.setText("发现新版本 " + info.optString("version") + "（当前 " + local + "）");
            grid.add(actions, grid.primary("下载并安装", () -> {
                actions.removeAllViews();
                status.setText("正在下载 0%");
                // The progress callback is invoked off the UI thread, so each percentage is posted
                // back to the UI thread before it touches the status text.
                async(() -> NativeUpdate.download(this, info, percent -> runOnUiThread(() -> status.setText("正在下载 " + percent + "%"))), file -> {
                    status.setText("下载完成 · " + file.getName());
                    // Without permission to install, the system screen for this app's unknown-sources switch opens.
                    startActivity(NativeUpdate.canInstall(this) ? NativeUpdate.installIntent(file)
                            : new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                }, message -> status.setText("更新失败：" + message));
            }), 10);
        }, message -> status.setText("检查更新失败：" + message));
    }
}
