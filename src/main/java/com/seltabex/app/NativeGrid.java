/*
 * Runs a ledger page for price-grid plans and their recorded sales, keeping the data in a local
 * store keyed by an account scope. A single-thread local executor reads the store and builds a
 * GridModel, and the UI thread then draws one of several screens (home, plan parameters,
 * statistics, target management, sale ledger) into a body layout. Edits go through commit or
 * commitDaily, which write to the store, swap in a model read back from it, redraw and call sync.
 * sync pushes queued operations to /api/grid on a second executor and, when a restore is
 * requested, pages the server log back into the store. The flags owner, loaded, pending, busy,
 * restoreRequested, retryAt and closed link the two executors to the UI thread, and active(scope)
 * lets each late callback drop its result for a closed page or another account; draw does nothing
 * until attach has supplied body, and close stops both executors.
 */
package com.seltabex.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all page state for one activity; a change of account scope is detected in attach, which
 * empties the model and returns to the home screen instead of creating a new instance.
 */
final class NativeGrid {
    /**
     * Colors are packed ARGB values written as signed ints, shared by the view builders here and
     * by the two chart views below.
     */
    static final int INK = -14080461;
    static final int BLUE = -13538389;
    static final int ACCENT = -9414452;
    static final int SOFT = -1120004;
    static final int MUTED = -7436390;
    static final int RED = -1887678;
    static final int ORANGE = -4691178;
    final NativeActivity a;
    final NativeGridStore store;
    /**
     * Serializes every store read and write, so a commit never interleaves with a load, and the
     * closing task queued by close runs after pending writes.
     */
    final ExecutorService local = Executors.newSingleThreadExecutor();
    /**
     * Runs sync tasks one at a time; busy also keeps a second task from being queued while one is
     * in flight.
     */
    final ExecutorService cloud = Executors.newSingleThreadExecutor();
    /**
     * Replaced as a whole on the UI thread after a background read finishes; the drawing code
     * reads it directly.
     */
    GridModel model;
    /**
     * owner is the scope the current state belongs to; screen is one of home, params, stats,
     * manage or ledger, and draw falls back to home for anything else; selected is the plan id
     * shown on the params screen.
     */
    String owner = "", screen = "home", selected = "";
    /**
     * month is yyyy-MM and year is yyyy for the statistics and ledger screens; period is month,
     * year or all; filter is a plan id, or empty for all plans.
     */
    String month = today().substring(0, 7), year = month.substring(0, 4), period = "month", filter = "";
    /**
     * The two hosts are set only while the home screen is drawn, so a month swipe can refill the
     * summary and the chart without rebuilding the page; draw clears them first.
     */
    LinearLayout body, homeSummaryHost, homeChartHost;
    /**
     * Chart and quote component of the params screen, kept across redraws while the plan's symbol
     * stays the same, and closed when the screen is left through back, open or an account change.
     */
    NativeGridWeek pageWeek;
    ConnectivityManager connectivity;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Touched only on the UI thread: loaded holds drawing back until the first read for this scope
     * completes, and saving blocks a second commit while one is being written.
     */
    boolean loaded = false, saving = false;
    /**
     * Volatile because worker threads read them: closed makes active fail, pending mirrors
     * store.pending or is set after a local write, busy marks a running sync task, and
     * restoreRequested asks the next sync to pull the full server log.
     */
    volatile boolean closed = false, pending = false, busy = false, restoreRequested = false;
    /**
     * Epoch milliseconds before which sync refuses to start; set by the failure backoff and
     * cleared by a local save or by the network callback.
     */
    volatile long retryAt = 0;
    /**
     * Consecutive failed syncs, counted on the UI thread and used as the backoff exponent.
     */
    int failures = 0;
    /**
     * Number of rows the ledger screen shows; it grows by 50 per tap on the show-more button and
     * returns to 50 when the ledger is entered or a period is picked.
     */
    int ledgerLimit = 50;
    int drawCount = 0;
    /**
     * JSON text of the operations behind the current model, so load can skip the redraw when a
     * re-read returns the same ledger.
     */
    String appliedPayload = "";
    /**
     * Filter of the management screen: all, on (enabled plans only) or off (disabled plans only).
     */
    String manageFilter = "all";
    /**
     * Month shown in the home summary and chart, kept apart from month so that swiping on home
     * does not move the statistics period.
     */
    String homeMonth = today().substring(0, 7);

    /**
     * The store gets the application context, so it does not hold the activity; the network
     * callback registered here is removed again in close.
     */
    NativeGrid(NativeActivity activity) {
        this.a = activity;
        store = new NativeGridStore(activity.getApplicationContext());
        // GridModel's constructor declares a checked exception, so even the empty model has to be
        // wrapped.
        try { model = new GridModel(new JSONArray()); } catch (Exception e) { throw new IllegalStateException(e); }
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When a default network becomes available, the callback hops to the UI thread, clears the
        // backoff and tries a sync, but only if operations are pending or a restore was asked for;
        // sync still checks busy and the user itself.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                activity.runOnUiThread(() -> {
                    if (!closed && (pending || restoreRequested)) {
                        retryAt = 0;
                        sync(false);
                    }
                });
            }
        };
        // Registration can throw SecurityException without the network-state permission; the page
        // then syncs only when loads, saves and finished syncs trigger it.
        try { if (connectivity != null) connectivity.registerDefaultNetworkCallback(networkCallback); } catch (SecurityException ignored) { }
    }

    /**
     * Current date as yyyy-MM-dd in the fixed Asia/Shanghai zone, whatever the device zone is;
     * callers take the first 7 or 4 characters for the month or the year.
     */
    static String today() { return LocalDate.now(ZoneId.of("Asia/Shanghai")).toString(); }
    /**
     * Formats an amount in cents with two decimals and digit grouping: 123456 becomes 1,234.56 and
     * -5 becomes -0.05.
     */
    static String money(long cents) { return String.format(Locale.CHINA, "%,.2f", BigDecimal.valueOf(cents, 2)); }
    /**
     * Formats a price stored in thousandths with trailing zeros removed: 12500 gives 12.5 and 3000
     * gives 3.
     */
    static String price(long mills) { return BigDecimal.valueOf(mills, 3).stripTrailingZeros().toPlainString(); }
    /**
     * Scope key joining the account and the user's createdAt, so two users with the same account
     * but different creation times never share local data; it is empty when no user is signed in,
     * which load, sync and commit treat as signed out.
     */
    String scope() {
        JSONObject user = a.data.user();
        return user == null ? "" : a.data.account() + ":" + user.optString("createdAt", "");
    }

    /**
     * automaticUnit can throw ArithmeticException when the result does not fit; the card then
     * shows a fixed out-of-range text instead of failing the whole draw.
     */
    static String automaticMoney(JSONObject plan) {
        try { return money(GridModel.automaticUnit(plan)); }
        catch (ArithmeticException e) { return "金额超范围"; }
    }

    /**
     * Called with the page container each time the page is shown. Only when the scope differs from
     * owner is the state torn down: open sheets and the week chart are closed and the model
     * emptied with loaded false, so draw shows the loading text until the read for the new scope
     * finishes.
     */
    void attach(LinearLayout page) {
        body = page;
        String scope = scope();
        if (!scope.equals(owner)) {
            a.closeSheets();
            if (pageWeek != null) { pageWeek.close(); pageWeek = null; }
            owner = scope;
            loaded = false;
            appliedPayload = "";
            pending = false;
            retryAt = 0;
            screen = "home";
            selected = "";
            filter = "";
            try { model = new GridModel(new JSONArray()); } catch (Exception ignored) { }
        }
        // Reads the store without asking for a server restore; enter and open pass true instead.
        load(false);
    }

    /**
     * Guard used by every asynchronous callback: results are dropped once the page is closed, or
     * when the signed-in scope no longer matches the one the task started with.
     */
    boolean active(String scope) { return !closed && !scope.isEmpty() && scope.equals(scope()); }

    /**
     * Reads the ledger on the local executor, builds the next model off the UI thread, then swaps
     * it in on the UI thread and chains into sync. refresh is passed on as the restore flag, so
     * true also asks for a full pull from the server.
     */
    void load(boolean refresh) {
        String scope = scope();
        if (scope.isEmpty() || closed) return;
        owner = scope;
        // Queued behind any write already waiting on the local executor, so the read sees that
        // write.
        local.execute(() -> {
            if (closed) return;
            try {
                JSONArray remote = store.read(scope, false);
                String payload = remote.toString();
                GridModel next = new GridModel(remote);
                // Read in the same task as the ledger, so pending matches the data that is
                // applied.
                boolean hasQueuedChanges = store.pending(scope);
                a.runOnUiThread(() -> {
                    if (!active(scope)) return;
                    // The first load always counts as a change, even when the payload equals the
                    // empty default of appliedPayload.
                    boolean changed = !loaded || !payload.equals(appliedPayload);
                    model = next;
                    appliedPayload = payload;
                    loaded = true;
                    pending = hasQueuedChanges;
                    // Redraws only while the grid page is visible and the ledger text changed; a
                    // model swapped in while another page is open is shown by the next draw.
                    if (a.pageName.equals("grid") && changed) draw();
                    // Runs even when nothing changed, so a load is also the usual trigger for
                    // pushing queued operations.
                    sync(refresh);
                });
            } catch (Exception error) {
                // A read failure replaces the page with an error text, but only while the grid
                // page is still showing and the scope is unchanged.
                a.runOnUiThread(() -> {
                    if (!active(scope) || !a.pageName.equals("grid")) return;
                    body.removeAllViews();
                    body.addView(text("本机账本读取失败，请重新打开页面。", 15, false));
                });
            }
        });
    }

    /**
     * Entering the page reloads the store and requests a restore from the server.
     */
    void enter() { load(true); }

    /**
     * Resets to the home screen at the current month and closes any week chart, then draws from
     * the model already held so the page appears at once; the load with restore that follows
     * redraws if the stored data differs.
     */
    void open() {
        if (pageWeek != null) { pageWeek.close(); pageWeek = null; }
        screen = "home";
        month = today().substring(0, 7);
        homeMonth = month;
        year = month.substring(0, 4);
        filter = "";
        draw();
        a.gridScroll.scrollTo(0, 0);
        load(true);
    }

    /**
     * Starts a background sync unless one is running, the backoff has not expired, the page is
     * closed, no user is signed in or there is nothing to do. A restore request is recorded before
     * those checks, so a call that returns early still leaves it for the next sync started by the
     * network callback, a load or a finished sync.
     */
    void sync(boolean restore) {
        if (restore) restoreRequested = true;
        if (closed || a.data.user() == null || busy || System.currentTimeMillis() < retryAt
                || (!pending && !restoreRequested)) return;
        String scope = scope();
        String account = a.data.account();
        String generation = a.data.user().optString("createdAt", "");
        if (scope.isEmpty()) return;
        // Set on the UI thread before the task is queued and cleared only in the task's finally
        // block, so every exit path, the early returns included, releases it.
        busy = true;
        // The request is taken and cleared here, so a restore asked for while this task runs stays
        // set and is served by the follow-up sync in the finally block.
        boolean requestedRestore = restoreRequested;
        restoreRequested = false;
        cloud.execute(() -> {
            boolean succeeded = false;
            try {
                // Pushes queued operations in up to 5 rounds, so operations written while a
                // request is in flight go out in the same run; whatever is still queued after the
                // fifth round waits for the next sync.
                for (int pass = 0; pass < 5; pass++) {
                    // Checked before each request and again before acknowledging, so a task that
                    // outlives a sign-out or an account switch never writes into the store for the
                    // new scope.
                    if (!active(scope)) return;
                    // Each round reads the batch to send again, which picks up operations written
                    // during the previous request; an empty batch ends the push.
                    JSONArray operations = store.read(scope, true);
                    if (operations.length() == 0) break;
                    JSONObject response = a.data.apiForOwner(account, "/api/grid", "POST", new JSONObject()
                            .put("generation", generation).put("ops", operations));
                    JSONArray ack = response.optJSONArray("ack");
                    // The ack must list each posted operation id exactly once: the length check
                    // plus the removal from the set rejects missing, unknown and repeated ids.
                    // With posted ids x and y, an ack of [x, x] fails on the second x and nothing
                    // is acknowledged.
                    if (ack == null || ack.length() != operations.length()) throw new IllegalStateException("同步应答不完整");
                    Set<String> expected = new HashSet<>();
                    for (int index = 0; index < operations.length(); index++) expected.add(operations.getJSONObject(index).getString("id"));
                    for (int index = 0; index < ack.length(); index++) {
                        if (!expected.remove(ack.getString(index))) throw new IllegalStateException("同步应答标识不匹配");
                    }
                    if (!active(scope)) return;
                    // Acknowledged only after that validation, so a rejected or partial response
                    // leaves the whole batch queued for a retry.
                    store.acknowledge(scope, ack);
                }
                if (requestedRestore) {
                    // Page through the server log until no cursor is returned.
                    JSONArray rebuilt = new JSONArray();
                    // Cursors already seen; a server that returned the same cursor twice would
                    // otherwise keep this loop running forever.
                    Set<String> cursors = new HashSet<>();
                    String cursor = "";
                    int pages = 0;
                    // All pages are gathered in memory and handed to the store in one receive
                    // call, so a failure on any page leaves the stored ledger untouched by the
                    // restore.
                    do {
                        if (!active(scope)) return;
                        // display=1 and the generation go in the query string, URL-encoded as
                        // UTF-8, and the cursor is added only from the second page on.
                        JSONObject response = a.data.apiForOwner(account, "/api/grid?display=1&generation="
                                + URLEncoder.encode(generation, "UTF-8") + (cursor.isEmpty() ? "" : "&cursor="
                                + URLEncoder.encode(cursor, "UTF-8")), "GET", null);
                        // A response without an ops array fails the restore, so a malformed page
                        // never reaches the store.
                        JSONArray operations = response.optJSONArray("ops");
                        if (operations == null) throw new IllegalStateException("同步响应无效");
                        for (int index = 0; index < operations.length(); index++) rebuilt.put(operations.getJSONObject(index));
                        // isNull is checked first because org.json's optString turns a JSON null
                        // into the text null, which would be taken for another cursor.
                        cursor = response.isNull("cursor") ? "" : response.optString("cursor", "");
                        if (!cursor.isEmpty() && !cursors.add(cursor)) throw new IllegalStateException("同步分页重复");
                        pages++;
                        // At most 200 pages are read; if the 200th page still returns a cursor the
                        // restore fails with a too-much-data error instead of fetching more.
                        if (pages >= 200 && !cursor.isEmpty()) throw new IllegalStateException("同步数据量过大");
                    } while (!cursor.isEmpty());
                    if (!active(scope)) return;
                    store.receive(scope, rebuilt);
                }
                // Success clears the failure count and the backoff.
                failures = 0;
                retryAt = 0;
                succeeded = true;
            } catch (Exception error) {
                a.runOnUiThread(() -> {
                    if (!active(scope)) return;
                    // The wait doubles per failure starting at 60 seconds: 1 failure waits 60 s, 2
                    // wait 120 s, 4 wait 480 s, and from 5 failures on 32 × 30 s = 960 s is cut to
                    // the 900 s cap.
                    failures++;
                    // Exponential backoff, capped at 15 minutes.
                    retryAt = System.currentTimeMillis() + Math.min(15 * 60_000L,
                            (1L << Math.min(failures, 5)) * 30_000L);
                    // A failed restore is requested again, so it runs once the backoff has
                    // expired.
                    if (requestedRestore) restoreRequested = true;
                });
                // Reports the error to the activity on the worker thread, together with the
                // account the sync ran for.
                a.backgroundAuthFailure(error, account);
            } finally {
                // succeeded is false both for errors and for early returns on an inactive scope,
                // so only a completed run chains another restore.
                boolean retryRestore = succeeded;
                a.runOnUiThread(() -> {
                    busy = false;
                    // close() skips closing the store while busy is set, so a sync that outlives
                    // close() closes the store here, once busy is cleared.
                    if (closed) store.close();
                    if (!closed && a.data.user() != null) {
                        // Reloads so acknowledged or received operations show up; load then calls
                        // sync(false), which pushes again only if operations are still pending and
                        // no backoff applies.
                        load(false);
                        // A restore requested while this run was busy starts here; after a failure
                        // it waits for the backoff and another trigger instead.
                        if (retryRestore && restoreRequested) sync(false);
                    }
                });
            }
        });
    }

    /**
     * Writes one operation of the given kind to the store on the local executor, then swaps in a
     * model read back from the store and starts a sync. button is disabled while saving and error
     * receives a failure message; both may be one label, as the enable switch and moveTarget pass
     * a status view for each. dialog may be null when no sheet is open.
     */
    void commit(String kind, String id, JSONArray parents, JSONObject data, boolean delete, Dialog dialog, TextView button, TextView error) {
        // One save at a time: a second call while one is in flight is ignored and leaves button
        // and error as they are.
        if (saving) return;
        String scope = scope();
        if (scope.isEmpty()) { error.setText("请先登录"); return; }
        saving = true;
        button.setEnabled(false);
        local.execute(() -> {
            boolean written = false;
            try {
                // written records whether the store took the write, because the re-read that
                // follows can fail on its own.
                store.write(scope, kind, id, parents, data, delete);
                written = true;
                // After close only the store is closed here; no model refresh or UI work follows.
                if (closed) { store.close(); return; }
                GridModel next = new GridModel(store.read(scope, false));
                // saving is cleared before the active check, so the flag is released even when the
                // result is thrown away.
                a.runOnUiThread(() -> {
                    saving = false;
                    if (!active(scope)) return;
                    model = next;
                    // The new payload is recorded so a later load that reads the same ledger skips
                    // the redraw.
                    appliedPayload = next.operations.toString();
                    // A local write always leaves something to push, so pending is set without
                    // asking the store.
                    pending = true;
                    loaded = true;
                    if (dialog != null) dialog.dismiss();
                    draw();
                    Toast.makeText(a, "已保存", Toast.LENGTH_SHORT).show();
                    // Clears the backoff so the fresh change is pushed at once.
                    retryAt = 0;
                    sync(false);
                });
            } catch (Exception saved) {
                // The write already went through when only re-reading the ledger failed.
                boolean persisted = written;
                a.runOnUiThread(() -> {
                    saving = false;
                    if (!active(scope)) return;
                    // When the write succeeded but the re-read failed, the save is reported as
                    // done and load rebuilds the view from the store; the form closes instead of
                    // staying open with data that is already stored.
                    if (persisted) {
                        pending = true;
                        if (dialog != null) dialog.dismiss();
                        Toast.makeText(a, "已保存，正在恢复显示", Toast.LENGTH_SHORT).show();
                        load(false);
                        retryAt = 0;
                        sync(false);
                    } else {
                        // Only an unwritten save re-enables the button; a null message gets a
                        // generic check-your-input text.
                        button.setEnabled(true);
                        error.setText("未保存：" + (saved.getMessage() == null ? "请检查输入" : saved.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * Daily-total variant of commit: stores the entered total for target and date together with
     * the revision the form loaded. Unlike commit, dialog must not be null, because it is
     * dismissed without a check.
     */
    void commitDaily(String target, String date, String revision, int expectedCount, String version, long unitCents, Dialog dialog, TextView button, TextView error) {
        if (saving) return;
        String scope = scope();
        if (scope.isEmpty()) { error.setText("请先登录"); return; }
        saving = true;
        button.setEnabled(false);
        local.execute(() -> {
            boolean written = false;
            try {
                store.writeDaily(scope, target, date, revision, expectedCount, version, unitCents);
                written = true;
                if (closed) { store.close(); return; }
                GridModel next = new GridModel(store.read(scope, false));
                a.runOnUiThread(() -> {
                    saving = false;
                    if (!active(scope)) return;
                    model = next;
                    appliedPayload = next.operations.toString();
                    pending = true;
                    loaded = true;
                    dialog.dismiss();
                    draw();
                    Toast.makeText(a, "已保存当日总笔数", Toast.LENGTH_SHORT).show();
                    retryAt = 0;
                    sync(false);
                });
            } catch (Exception saved) {
                boolean persisted = written;
                a.runOnUiThread(() -> {
                    saving = false;
                    if (!active(scope)) return;
                    // Same recovery as in commit: a stored write is treated as saved even if the
                    // re-read failed.
                    if (persisted) {
                        pending = true;
                        dialog.dismiss();
                        load(false);
                        retryAt = 0;
                        sync(false);
                    } else {
                        button.setEnabled(true);
                        error.setText("未保存：" + (saved.getMessage() == null ? "请检查输入" : saved.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * Shuts the page down: closed is set first so callbacks already queued drop their results
     * through active, then the network callback is removed and both executors stop taking new
     * work.
     */
    void close() {
        if (pageWeek != null) pageWeek.close();
        closed = true;
        try { if (connectivity != null) connectivity.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) { }
        // Sync tasks already queued or running still complete after shutdown.
        cloud.shutdown();
        // Queued behind pending writes and loads, so the store closes only after them; while a
        // sync is busy, closing is left to that sync's finally block.
        local.execute(() -> { if (!busy) store.close(); });
        // Tasks already queued still run after shutdown, including the closing task added just
        // above.
        local.shutdown();
    }

    /**
     * Returns true when the back press was used to leave a nested screen for home, and false on
     * home so the caller handles it.
     */
    boolean back() {
        if (!screen.equals("home")) {
            if (pageWeek != null) { pageWeek.close(); pageWeek = null; }
            screen = "home";
            draw();
            a.gridScroll.scrollTo(0, 0);
            return true;
        }
        return false;
    }

    /**
     * Base text builder: font padding off and 2 dp extra line spacing; the button builders switch
     * both back to their defaults.
     */
    TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(INK);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(a.dp(2), 1);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Filled button at least 48 dp tall whose click runs action; ghost reuses it with an outline
     * and accent text.
     */
    TextView primary(String value, Runnable action) {
        TextView view = text(value, 15, true);
        view.setIncludeFontPadding(true);
        view.setLineSpacing(0, 1);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(a.dp(48));
        view.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10));
        view.setBackground(a.round(ACCENT, 15));
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    TextView ghost(String value, Runnable action) {
        TextView view = primary(value, action);
        view.setTextColor(ACCENT);
        view.setBackground(a.outline(Color.WHITE, 15, -1975569));
        return view;
    }

    /**
     * Borderless text action at least 36 dp tall; chip adds padding and a rounded fill to it.
     */
    TextView plain(String value, Runnable action) {
        TextView view = text(value, 12, false);
        view.setIncludeFontPadding(true);
        view.setLineSpacing(0, 1);
        view.setTextColor(-8953197);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(a.dp(36));
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    TextView chip(String value, Runnable action) {
        TextView view = plain(value, action);
        view.setPadding(a.dp(10), a.dp(7), a.dp(10), a.dp(7));
        view.setBackground(a.round(-988166, 9));
        return view;
    }

    /**
     * Opens a bottom-sheet dialog with a title, a close button, an optional subtitle, optional
     * content and an optional button, and returns it already shown. The dialog is added to the
     * activity's open-sheet list and removed on dismiss; a caller that sets its own dismiss
     * listener replaces that removal and must repeat it, as planForm does. The submit button
     * dismisses first and then runs onSubmit.
     */
    Dialog sheet(String title, String subtitle, View child, String buttonText, Runnable onSubmit) {
        Dialog dialog = new Dialog(a);
        a.openSheets.add(dialog);
        dialog.setOnDismissListener(done -> a.openSheets.remove(dialog));
        LinearLayout sheet = new LinearLayout(a) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Never taller than 92% of the screen.
                int screenLimit = (int) (a.getResources().getDisplayMetrics().heightPixels * 0.92);
                int parentLimit = MeasureSpec.getSize(heightSpec);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        parentLimit > 0 ? Math.min(screenLimit, parentLimit) : screenLimit, MeasureSpec.AT_MOST));
            }
        };
        sheet.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheetBackground = a.round(Color.WHITE, 26);
        // Only the top corners are rounded, because the sheet rests on the bottom edge.
        sheetBackground.setCornerRadii(new float[]{a.dp(26), a.dp(26), a.dp(26), a.dp(26), 0, 0, 0, 0});
        sheet.setBackground(sheetBackground);
        sheet.setClipToOutline(true);
        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(a.dp(22), a.dp(20), a.dp(22), a.dp(10));
        header.addView(text(title, 18, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = text("×", 21, false);
        close.setGravity(Gravity.CENTER);
        close.setTextColor(-6582102);
        close.setBackground(a.round(-856074, 30));
        close.setContentDescription("关闭弹层");
        close.setOnClickListener(clicked -> dialog.dismiss());
        close.setIncludeFontPadding(true);
        close.setLineSpacing(0, 1);
        // The close button is square: at least 30 dp, or the glyph's line height plus 8 dp if that
        // is larger.
        int closeSize = Math.max(a.dp(30), close.getPaint().getFontMetricsInt().bottom
                - close.getPaint().getFontMetricsInt().top + a.dp(8));
        header.addView(close, new LinearLayout.LayoutParams(closeSize, closeSize));
        sheet.addView(header);
        LinearLayout container = a.column();
        container.setPadding(a.dp(22), a.dp(8), a.dp(22), a.dp(26));
        container.setFocusableInTouchMode(true);
        if (subtitle != null && !subtitle.isEmpty()) add(container, small(subtitle), 0);
        if (child != null) add(container, child, subtitle == null || subtitle.isEmpty() ? 0 : 14);
        // The button sits 12 dp below the content; the content gets 14 dp of space only when a
        // subtitle sits above it.
        if (buttonText != null) add(container, primary(buttonText, () -> { dialog.dismiss(); if (onSubmit != null) onSubmit.run(); }), 12);
        // Content scrolls inside the capped sheet, so long forms stay reachable.
        ScrollView scrollable = new ScrollView(a);
        scrollable.setFillViewport(false);
        scrollable.setVerticalScrollBarEnabled(false);
        scrollable.addView(container);
        sheet.addView(scrollable, new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(sheet);
        Window window = dialog.getWindow();
        // The transparent window background lets only the rounded sheet show, the sheet rests at
        // the bottom, and the resize mode keeps focused fields above the keyboard.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // -1 is MATCH_PARENT, so the sheet spans the window width.
        window.setLayout(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The container is focusable in touch mode and takes focus, so no input field is focused
        // when the sheet opens.
        container.requestFocus();
        return dialog;
    }

    /**
     * A 1 dp high view, as wide as it is given, drawing a dashed line with 3 dp dashes and 3 dp
     * gaps.
     */
    View dashedLine() {
        return new View(a) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                paint.setColor(-1910290);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(a.dp(1));
                paint.setPathEffect(new DashPathEffect(new float[]{a.dp(3), a.dp(3)}, 0));
                canvas.drawLine(0, 0, getWidth(), 0, paint);
            }
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(MeasureSpec.getSize(widthSpec), a.dp(1));
            }
        };
    }

    /**
     * Single-line input with a hint; number allows digits and a decimal point, and the border
     * color changes while the field has focus.
     */
    EditText input(String label, String value, boolean number) {
        EditText field = new EditText(a);
        field.setTextSize(14);
        field.setTextColor(-13292477);
        field.setHintTextColor(-5594701);
        field.setHint(label);
        field.setSingleLine(true);
        field.setIncludeFontPadding(false);
        field.setMinHeight(a.dp(46));
        field.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
        field.setBackground(a.outline(-197635, 12, -1580563));
        field.setOnFocusChangeListener((view, focused) ->
                field.setBackground(a.outline(-197635, 12,
                        focused ? -6189861 : -1580563)));
        if (number) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setText(value);
        return field;
    }

    /**
     * Two views side by side with equal weight and 12 dp between them, placed top dp below
     * parent's last child.
     */
    void columns(LinearLayout parent, View left, View right, int top) {
        LinearLayout row = new LinearLayout(a);
        row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -2, 1);
        rightParams.leftMargin = a.dp(12);
        row.addView(right, rightParams);
        add(parent, row, top);
    }

    LinearLayout fieldBox(String label, EditText field) {
        LinearLayout box = a.column();
        box.addView(small(label));
        add(box, field, 7);
        return box;
    }

    LinearLayout card() {
        LinearLayout card = a.column();
        card.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(18));
        card.setBackground(a.round(0xFFFFFFFF, 22));
        return card;
    }

    /**
     * Adds child at full width and wrapped height (-1 and -2 are MATCH_PARENT and WRAP_CONTENT)
     * with top dp above it.
     */
    void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = a.dp(top);
        parent.addView(child, params);
    }

    /**
     * Smaller muted text used for captions and notes.
     */
    TextView small(String value) {
        TextView view = text(value, 12, false);
        view.setTextColor(MUTED);
        return view;
    }

    /**
     * Unlike columns, the fourth argument here is the gap between left and right, and the row
     * always sits 8 dp below the previous child. left takes the remaining width; right wraps its
     * content, except a Spinner, which gets an equal share.
     */
    void row(LinearLayout parent, View left, View right, int top) {
        LinearLayout row = new LinearLayout(a);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(-2, -2);
        rightParams.leftMargin = a.dp(top);
        if (right instanceof Spinner) {
            rightParams.width = 0;
            rightParams.weight = 1;
        }
        row.addView(right, rightParams);
        add(parent, row, 8);
    }

    /**
     * Two equal-width views made the same height, placed 14 dp below the previous child.
     */
    void two(LinearLayout parent, View left, View right) {
        LinearLayout row = new LinearLayout(a) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Give both children the height of the taller one.
                super.onMeasure(widthSpec, heightSpec);
                // After the normal pass both children are measured again at their own width and
                // the tallest height, so children of 80 px and 120 px both end up 120 px tall.
                int height = 0;
                for (int index = 0; index < getChildCount(); index++) {
                    height = Math.max(height, getChildAt(index).getMeasuredHeight());
                }
                for (int index = 0; index < getChildCount(); index++) {
                    View child = getChildAt(index);
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(),
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                setMeasuredDimension(getMeasuredWidth(), height);
            }
        };
        row.setBaselineAligned(false);
        row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = a.dp(10);
        row.addView(right, params);
        add(parent, row, 14);
    }

    /**
     * Display name from the model, used wherever a plan id is shown.
     */
    String name(String id) { return model.displayName(id); }

    /**
     * Page title row; nested adds a back arrow that returns home, and only the home title gets the
     * target-management chip.
     */
    void heading(String value, boolean nested) {
        LinearLayout row = new LinearLayout(a);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (nested) row.addView(plain("‹", () -> { screen = "home"; draw(); }));
        row.addView(text(value, 26, true), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout actions = a.column();
        actions.setGravity(Gravity.RIGHT);
        if (value.equals("红利网格")) {
            actions.addView(chip("标的管理", () -> {
                screen = "manage";
                manageFilter = "all";
                draw();
                a.gridScroll.scrollTo(0, 0);
            }));
        }
        row.addView(actions);
        body.addView(row);
    }

    /**
     * Rebuilds the whole page from the current model; does nothing before attach or while another
     * page is shown. Each nested screen has its own drawing method, and home is drawn here.
     */
    void draw() {
        if (body == null || !a.pageName.equals("grid")) return;
        drawCount++;
        body.removeAllViews();
        // Cleared so a swipe cannot refill views that belong to a page no longer on screen.
        homeSummaryHost = null;
        homeChartHost = null;
        if (!loaded) { body.addView(small("正在读取本机账本…")); return; }
        // The params screen needs the selected plan to still exist; otherwise, as for any unknown
        // screen, the code below resets to home.
        if (screen.equals("params") && model.plans.containsKey(selected)) { drawPlan(); return; }
        if (screen.equals("stats")) { drawStats(); return; }
        if (screen.equals("manage")) { drawManage(); return; }
        if (screen.equals("ledger")) { drawLedger(); return; }
        screen = "home";
        heading("红利网格", false);
        homeSummaryHost = a.column();
        add(body, homeSummaryHost, 16);
        fillHomeSummary();
        conflictNotice();
        // Opening statistics always starts on the month view with no plan filter.
        two(body, primary("＋ 新增标的", () -> planForm(null, null)), ghost("历史统计", () -> { screen = "stats"; period = "month"; filter = ""; draw(); a.gridScroll.scrollTo(0, 0); }));
        int enabledCount = 0;
        // Counts enabled plans, so the heading and the empty card reflect only the plans shown on
        // home.
        for (JSONObject plan : model.plans.values()) if (GridModel.enabled(plan)) enabledCount++;
        row(body, text("我的标的 " + enabledCount, 18, true), small("已启用"), 8);
        if (enabledCount == 0) {
            LinearLayout empty = card();
            add(empty, small("暂无已启用标的\n新增标的，或到标的管理中启用。"), 8);
            add(body, empty, 12);
        }
        for (JSONObject plan : model.plans.values()) {
            if (!GridModel.enabled(plan)) continue;
            String id = plan.optString("id");
            // Each plan's parameters are read from current.data; the cards expect both objects to
            // be present.
            JSONObject data = plan.optJSONObject("current").optJSONObject("data");
            LinearLayout card = card();
            LinearLayout identity = a.column();
            identity.addView(text(name(id), 15, true));
            add(identity, small(data.optString("code")), 4);
            row(card, identity, chip("参数设置 ›", () -> {
                selected = id; screen = "params"; draw(); a.gridScroll.scrollTo(0, 0);
            }), 10);
            columns(card, metric("网格区间", price(data.optLong("low")) + " — " + price(data.optLong("high"))),
                    metric("每笔卖出收益", "¥" + automaticMoney(data)), 15);
            if (plan.optBoolean("conflicted")) add(card, small("参数有多端修改，请到历史参数选定版本"), 8);
            View divider = new View(a);
            divider.setBackgroundColor(-987659);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, a.dp(1));
            dividerParams.topMargin = a.dp(15);
            card.addView(divider, dividerParams);
            // The card's sale count and total are always for today's month, not for the homeMonth
            // chosen in the summary.
            List<JSONObject> planSales = model.records(today().substring(0, 7), id);
            row(card, small("本月 " + GridModel.count(planSales) + " 笔"),
                    coloredMoney(GridModel.total(planSales)), 8);
            // Tapping a plan card opens the sale form for a new record on that plan.
            card.setOnClickListener(clicked -> saleForm(id, null));
            card.setContentDescription("为" + name(id) + "记卖出");
            add(body, card, 12);
        }
        // Kept in a field so a month change can refill the chart alone.
        LinearLayout chart = homeChartHost = a.column();
        add(body, chart, 24);
        fillHomeChart();
        add(body, small("收益按卖出笔数 × 当次每笔收益记录，不包含分红到账或持仓浮盈。"), 16);
    }

    /**
     * Fills the summary card for homeMonth: the month total, a month picker, today's total and the
     * month's sale count. Swiping the card moves homeMonth through shiftPeriod.
     */
    void fillHomeSummary() {
        homeSummaryHost.removeAllViews();
        List<JSONObject> currentMonth = model.records(homeMonth, "");
        LinearLayout summary = summaryCard();
        row(summary, small("当月已记收益"), chip(homeMonth + " ▾", () -> pickHomeMonth()), 8);
        TextView amount = text("¥" + money(GridModel.total(currentMonth)), 42, true);
        amount.setTextColor(-10992509);
        // The span shrinks only the first character, the currency sign, to 18 dp next to the 42 sp
        // amount.
        SpannableString styled = new SpannableString(amount.getText());
        styled.setSpan(new AbsoluteSizeSpan(18, true), 0, 1, 0);
        amount.setText(styled);
        add(summary, amount, 12);
        View divider = new View(a);
        divider.setBackgroundColor(-2304787);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, a.dp(1));
        dividerParams.topMargin = a.dp(18);
        summary.addView(divider, dividerParams);
        // Today's total always uses today's date, whatever month is chosen.
        long todayTotal = GridModel.total(model.records(today(), ""));
        // metric puts the value at child index 1, so the cast below recolors the amount by its
        // sign.
        LinearLayout todayTile = metric("今日已记收益", (todayTotal >= 0 ? "+" : "") + money(todayTotal));
        ((TextView) todayTile.getChildAt(1)).setTextColor(todayTotal < 0 ? -16222128 : -4381136);
        columns(summary, todayTile, metric("当月卖出笔数", GridModel.count(currentMonth) + " 笔"), 15);
        swipe(summary, false);
        homeSummaryHost.addView(summary);
    }

    /**
     * Does nothing unless the home screen is drawn; otherwise rebuilds the chart section for
     * homeMonth.
     */
    void fillHomeChart() {
        if (homeChartHost == null) return;
        homeChartHost.removeAllViews();
        List<JSONObject> monthly = model.records(homeMonth, "");
        homeChartHost.addView(text("当月每日收益 · " + homeMonth, 17, true));
        // Day granularity lays out every day of homeMonth as a calendar.
        add(homeChartHost, calendarCard(monthly, "day", homeMonth), 12);
        // 10 is the length of a yyyy-MM-dd date, so the average is per day that has records.
        add(homeChartHost, metric("平均每日收益", average(monthly, 10)), 12);
        add(homeChartHost, heatmapCard(monthly, "当月标的收益"), 16);
    }

    LinearLayout summaryCard() {
        LinearLayout card = card();
        card.setPadding(a.dp(22), a.dp(22), a.dp(22), a.dp(22));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{-1449222, -395523});
        background.setCornerRadius(a.dp(25));
        card.setBackground(background);
        return card;
    }

    /**
     * Turns horizontal swipes on target into period changes: a swipe to the left moves forward and
     * one to the right moves back. statistics chooses between the stats period and homeMonth; on
     * the all period the listener lets events pass untouched.
     */
    void swipe(View target, boolean statistics) {
        final float[] origin = new float[2];
        target.setOnTouchListener((view, event) -> {
            if (statistics && period.equals("all")) return false;
            // Consuming the down event is needed to receive the later move and up events.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                origin[0] = event.getX();
                origin[1] = event.getY();
                return true;
            }
            float deltaX = event.getX() - origin[0];
            float deltaY = event.getY() - origin[1];
            // With a 10 dp threshold and a 1.4 ratio, a move of 20 dp across and 10 dp down claims
            // the gesture, while 20 dp across and 15 dp down leaves it to the scroll view.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Keep horizontal swipes away from the enclosing scroll view.
                if (Math.abs(deltaX) > a.dp(10)
                        && Math.abs(deltaX) > Math.abs(deltaY) * 1.4) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            // A swipe needs at least 45 dp across and 1.4 times more horizontal than vertical
            // travel; for example 60 dp to the left and 20 dp down moves to the next period.
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(deltaX) >= a.dp(45)
                    && Math.abs(deltaX) > Math.abs(deltaY) * 1.4) {
                shiftPeriod(statistics, deltaX < 0 ? 1 : -1);
            }
            // Every up event counts as a click, for accessibility services.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
            return true;
        });
    }

    /**
     * Moves the stats month or year, or homeMonth, by direction, but never past the current month
     * or year nor before 1900. Month strings are zero-padded yyyy-MM, so comparing them as text
     * matches calendar order.
     */
    void shiftPeriod(boolean statistics, int direction) {
        String current = today().substring(0, 7);
        if (statistics) {
            if (period.equals("all")) return;
            if (period.equals("year")) {
                int next = Integer.parseInt(year) + direction;
                if (next < 1900 || next > Integer.parseInt(current.substring(0, 4))) return;
                year = String.valueOf(next);
            } else {
                String next = YearMonth.parse(month).plusMonths(direction).toString();
                if (next.compareTo(current) > 0 || next.compareTo("1900-01") < 0) return;
                month = next;
            }
            // draw rebuilds the page, so the scroll position is saved and restored in a task
            // posted after the new layout.
            int previousScroll = a.gridScroll.getScrollY();
            draw();
            a.gridScroll.post(() -> a.gridScroll.scrollTo(0, previousScroll));
        } else {
            // On home only the summary and the chart are refilled; the rest of the page stays.
            String next = YearMonth.parse(homeMonth).plusMonths(direction).toString();
            if (next.compareTo(current) > 0 || next.compareTo("1900-01") < 0) return;
            homeMonth = next;
            fillHomeSummary();
            fillHomeChart();
        }
    }

    /**
     * Month chooser for home. The local pickers shadow the year and month fields, so inside this
     * method those names mean the pickers.
     */
    void pickHomeMonth() {
        LinearLayout chooser = new LinearLayout(a);
        NumberPicker year = new NumberPicker(a);
        NumberPicker month = new NumberPicker(a);
        year.setMinValue(1900);
        year.setMaxValue(Integer.parseInt(today().substring(0, 4)));
        year.setValue(Integer.parseInt(homeMonth.substring(0, 4)));
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setValue(Integer.parseInt(homeMonth.substring(5)));
        chooser.addView(year, new LinearLayout.LayoutParams(0, -2, 1));
        chooser.addView(month, new LinearLayout.LayoutParams(0, -2, 1));
        sheet("选择月份", "", chooser, "确定", () -> {
            String selected = String.format(Locale.ROOT, "%04d-%02d", year.getValue(), month.getValue());
            // A future month set on the pickers is clamped to the current month.
            homeMonth = selected.compareTo(today().substring(0, 7)) > 0
                    ? today().substring(0, 7) : selected;
            fillHomeSummary();
            fillHomeChart();
        });
    }

    /**
     * Lists plans under manageFilter, each with an enable switch, a link to its parameters, alias
     * and move actions, and its own status label for errors.
     */
    void drawManage() {
        String scope = scope();
        heading("标的管理", true);
        add(body, small("停用后从首页隐藏，历史参数与收益继续保留。"), 12);
        LinearLayout filters = new LinearLayout(a);
        for (String item : new String[]{"all", "on", "off"}) {
            String label = item.equals("all") ? "全部" : item.equals("on") ? "已启用" : "已停用";
            // Changing the filter redraws the page with the chosen chip highlighted.
            TextView option = chip(label, () -> { manageFilter = item; draw(); });
            option.setGravity(Gravity.CENTER);
            option.setBackground(a.round(manageFilter.equals(item) ? SOFT : Color.WHITE, 9));
            filters.addView(option, new LinearLayout.LayoutParams(0, -2, 1));
        }
        add(body, filters, 16);
        for (JSONObject plan : model.plans.values()) {
            boolean enabled = GridModel.enabled(plan);
            if (manageFilter.equals("on") && !enabled || manageFilter.equals("off") && enabled) continue;
            String id = plan.optString("id");
            JSONObject data = plan.optJSONObject("current").optJSONObject("data");
            LinearLayout card = card();
            LinearLayout identity = a.column();
            identity.addView(text(name(id), 15, true));
            add(identity, small(data.optString("code")), 4);
            Switch enabledSwitch = new Switch(a);
            enabledSwitch.setChecked(enabled);
            enabledSwitch.setContentDescription(name(id) + "启用状态");
            enabledSwitch.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
            enabledSwitch.setTrackTintList(new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_checked}, new int[0]
            }, new int[]{ACCENT, -2567457}));
            TextView status = small("");
            final JSONObject assigned = data;
            final String planId = id;
            enabledSwitch.setOnCheckedChangeListener((button, checked) -> {
                // While another save is running the switch is put back to its stored state instead
                // of queuing a second commit.
                if (saving) { enabledSwitch.setChecked(enabled); return; }
                try {
                    // Enabling or disabling saves a new plan version: a copy of the current
                    // parameters with enabled changed, so the model's own object stays untouched
                    // and earlier versions remain.
                    JSONObject updated = new JSONObject(assigned.toString()).put("enabled", checked);
                    commit("plan", planId, GridModel.parents(plan), updated, false, null, status, status);
                } catch (Exception error) { status.setText(error.getMessage()); }
            });
            row(card, identity, enabledSwitch, 10);
            row(card, small(enabled ? "已启用" : "已停用"), plain("参数与历史 ›", () -> {
                selected = planId; screen = "params"; draw(); a.gridScroll.scrollTo(0, 0);
            }), 12);
            // Ids of the plans shown under the current filter, in model order; a move is made
            // relative to these neighbours, not to hidden plans.
            List<String> visible = new ArrayList<>();
            for (JSONObject item : model.plans.values()) {
                boolean itemEnabled = GridModel.enabled(item);
                if (manageFilter.equals("on") && !itemEnabled || manageFilter.equals("off") && itemEnabled) continue;
                visible.add(item.optString("id"));
            }
            int localIndex = visible.indexOf(planId);
            LinearLayout actions = new LinearLayout(a);
            TextView alias = plain("设置别名", () -> { if (active(scope)) aliasForm(planId); });
            TextView up = plain("上移", new NativeGridMoveUpRunnable(this, scope, planId, localIndex, visible, status));
            TextView down = plain("下移", new NativeGridMoveDownRunnable(this, scope, planId, localIndex, visible, status));
            // Moving up is disabled on the first visible plan and moving down on the last, and a
            // disabled action is dimmed to 35% opacity.
            up.setEnabled(localIndex > 0);
            down.setEnabled(localIndex < visible.size() - 1);
            up.setAlpha(localIndex > 0 ? 1f : 0.35f);
            down.setAlpha(localIndex < visible.size() - 1 ? 1f : 0.35f);
            for (TextView action : new TextView[]{alias, up, down}) {
                action.setGravity(Gravity.CENTER);
                actions.addView(action, new LinearLayout.LayoutParams(0, -2, 1));
            }
            add(card, actions, 8);
            add(card, status, 0);
            add(body, card, 12);
        }
        add(body, ghost("＋ 新增标的", () -> planForm(null, null)), 12);
    }

    /**
     * Places the plan before its visible predecessor; at index 0 the target is the plan itself,
     * which moveTarget ignores.
     */
    void moveUp(String scope, String planId, int localIndex, List<String> visible, TextView status) {
        if (active(scope)) moveTarget(planId, localIndex > 0 ? visible.get(localIndex - 1) : planId, status);
    }

    /**
     * Moving down means placing the target before the item two positions later.
     */
    void moveDown(String scope, String planId, int localIndex, List<String> visible, TextView status) {
        // For visible [A, B, C, D], moving B (index 1) places it before D, giving A, C, B, D;
        // moving C has no item two places later, so before is empty.
        if (active(scope)) moveTarget(planId, localIndex + 2 < visible.size() ? visible.get(localIndex + 2) : "", status);
    }

    /**
     * Caption over a bold value; other code reaches the value as child 1.
     */
    LinearLayout metric(String label, String value) {
        LinearLayout box = a.column();
        box.addView(small(label));
        add(box, text(value, 17, true), 4);
        return box;
    }

    /**
     * Collects sales flagged as conflicted and, if there are any, adds a button that lists up to
     * 100 of them in a sheet, where each opens recordInfo to be resolved.
     */
    void conflictNotice() {
        List<JSONObject> conflicts = new ArrayList<>();
        for (JSONObject sale : model.sales) if (sale.optBoolean("conflicted")) conflicts.add(sale);
        if (conflicts.isEmpty()) return;
        add(body, ghost("有 " + conflicts.size() + " 条记录待核对，暂未计入收益 ›", () -> {
            LinearLayout page = a.column();
            addRecords(page, conflicts, 100);
            sheet("待核对记录", "选择每条记录要保留的内容后恢复统计", page, null, null);
        }), 12);
    }

    /**
     * Edits the display alias of a plan; the trimmed text, empty included, is validated and then
     * committed as an alias operation.
     */
    void aliasForm(String id) {
        String scope = scope();
        JSONObject plan = model.plans.get(id);
        if (plan == null) return;
        LinearLayout form = a.column();
        JSONObject current = plan.optJSONObject("current").optJSONObject("data");
        form.addView(small("原名：" + current.optString("name") + " · " + current.optString("code")));
        EditText alias = field(form, "别名（可选）", model.aliases.getOrDefault(id, ""), false);
        add(form, small("留空后显示原名称"), 6);
        TextView error = small("");
        add(form, error, 8);
        // The sheet is created after the button, so the click handler reads the dialog through
        // this one-element array once it is filled.
        Dialog[] dialog = new Dialog[1];
        // Built with an empty action; the listener set below replaces the one primary installed.
        TextView save = primary("保存别名", () -> {});
        add(form, save, 12);
        save.setOnClickListener(view -> {
            try {
                // The scope captured when the sheet opened must still be active, so an alias is
                // never written for another account.
                if (!active(scope)) return;
                JSONObject data = new JSONObject().put("alias", alias.getText().toString().trim());
                GridModel.validate("alias", data);
                commit("alias", id, new JSONArray(), data, false, dialog[0], save, error);
            } catch (Exception invalid) { error.setText(invalid.getMessage()); }
        });
        dialog[0] = sheet("设置别名", "", form, null, null);
    }

    /**
     * Commits a move of id to just before before; moving a plan before itself is a no-op.
     */
    void moveTarget(String id, String before, TextView error) {
        if (id.equals(before)) return;
        try { commit("move", id, new JSONArray(), new JSONObject().put("before", before), false, null, error, error); }
        catch (Exception invalid) { error.setText(invalid.getMessage()); }
    }

    /**
     * Draws the params screen for selected: the week chart with its quote, the current parameters,
     * the analysis cards and a note on the income rule. draw calls it only when the plan exists.
     */
    void drawPlan() {
        JSONObject plan = model.plans.get(selected);
        JSONObject data = plan.optJSONObject("current").optJSONObject("data");
        heading(name(selected), true);
        row(body, small(data.optString("code") + " · 当前参数"), plain("历史参数（" + plan.optJSONArray("versions").length() + "）", () -> history(selected)), 8);
        // The chart is keyed by the normalized symbol, so redraws of the same plan reuse the
        // loaded chart instead of starting a new one.
        String code = NativeData.symbol(data.optString("code"));
        if (pageWeek == null || !Objects.equals(pageWeek.symbol, code)) {
            if (pageWeek != null) pageWeek.close();
            pageWeek = new NativeGridWeek(this);
            String focused = selected;
            // When the chart shows a new quote the page redraws, but only while this plan is still
            // on screen; that redraw reuses the chart because the symbol is unchanged.
            pageWeek.onDisplay = quote -> {
                if (a.pageName.equals("grid") && screen.equals("params") && selected.equals(focused)) draw();
            };
            pageWeek.select(data.optString("code"));
        }
        // With a quote, a copy of the parameters gets the live price as current, so the cards
        // reflect it while the stored plan keeps its saved price.
        JSONObject displayed = data;
        if (pageWeek.quote != null) {
            try { displayed = new JSONObject(data.toString())
                    .put("current", GridModel.mills(NativeGridWeek.current(pageWeek.quote))); }
            catch (Exception ignored) { }
        }
        // A view can have only one parent; the host still sits in the card of the previous draw,
        // so it is detached before going into a new card.
        if (pageWeek.host.getParent() instanceof ViewGroup) {
            ((ViewGroup) pageWeek.host.getParent()).removeView(pageWeek.host);
        }
        pageWeek.parameters(displayed);
        LinearLayout chartHost = card();
        chartHost.addView(pageWeek.host);
        add(body, chartHost, 16);
        LinearLayout parameterCard = card();
        row(parameterCard, text("网格参数", 18, true), chip("修改参数", () -> {
            String current = selected;
            planForm(current, null);
        }), 8);
        paramRows(parameterCard, displayed);
        // The save time goes through displayTime, so it shows in the fixed zone, or blank if the
        // timestamp does not parse.
        add(parameterCard, small("保存于 " + displayTime(plan.optJSONObject("current").optString("at"))), 10);
        add(body, parameterCard, 16);
        analysisBlocks(body, displayed);
        // The note depends on profitRule: shares plans use price gap × shares per lot, other
        // versions keep an older formula.
        add(body, small(displayed.optString("profitRule").equals("shares")
                ? "每笔收益＝价差 × 每份股数，不扣手续费。高低位仅表示设置区间中的位置。"
                : "此历史参数沿用原工具估算公式；修改并保存后使用价差 × 每份股数。"), 12);
    }

    /**
     * Builds the overview and income cards from GridModel.calculate, plus the stress card. The
     * first row depends on calcMode: grid shows the grid count and amount the shares per lot, each
     * beside the fund, and any other mode skips that row.
     */
    void analysisBlocks(LinearLayout parent, JSONObject data) {
        double[] metrics = GridModel.calculate(data);
        LinearLayout grid = analysisCard("网格概况", -591620, -1709584);
        LinearLayout income = analysisCard("收益分析", -1286, -989979);
        LinearLayout left;
        if (data.optString("calcMode").equals("grid")) {
            left = analysisMetric("网格份数", data.optInt("grids") + " 份", ACCENT);
            columns(grid, left, analysisMetric("总投入资金（元）", money(data.optLong("fundCents")), BLUE), 14);
        } else if (data.optString("calcMode").equals("amount")) {
            left = analysisMetric("每份股数", String.valueOf(data.optLong("shares")), BLUE);
            columns(grid, left, analysisMetric("总投入资金（元）", money(data.optLong("fundCents")), BLUE), 14);
        }
        columns(grid, analysisMetric("价差（元）", BigDecimal.valueOf(GridModel.gapMicros(data), 6)
                        .stripTrailingZeros().toPlainString(), BLUE),
                analysisMetric("每份收益率", String.format(Locale.ROOT, "%.2f%%", metrics[6]), RED), 14);
        LinearLayout cell = analysisMetric("当前所在网格", "第 " + (int) metrics[3] + " / "
                + data.optInt("grids") + " 格", ACCENT);
        TextView location = small(GridModel.positionLevel(data.optLong("low"), data.optLong("high"), data.optLong("current")));
        // The position text is red when it contains the high mark, another color when it contains
        // the low mark, and accent otherwise.
        location.setTextColor(location.getText().toString().contains("高") ? RED
                : location.getText().toString().contains("低") ? -16222128 : ACCENT);
        add(cell, location, 5);
        // metrics[4] and metrics[1] are treated as yuan and turned into cents by rounding value ×
        // 100; metrics[2] is truncated to whole shares.
        columns(grid, cell, analysisMetric("应买底仓（元）", money(Math.round(metrics[4] * 100)), ORANGE), 12);
        columns(income, analysisMetric("每份金额（元）", money(Math.round(metrics[1] * 100)), BLUE),
                analysisMetric("每份股数", String.valueOf((long) metrics[2]), BLUE), 14);
        columns(income, analysisMetric("每份收益率", String.format(Locale.ROOT, "%.2f%%", metrics[6]), RED),
                analysisMetric("每份收益（元）", automaticMoney(data), RED), 12);
        add(parent, grid, 16);
        add(parent, income, 16);
        // For the shares rule, compares the fund the lots need with the fund entered: with
        // 52,000.00 needed and 50,000.00 entered the note shows an excess of 2,000.00, otherwise
        // it shows the unused remainder.
        if (data.optString("profitRule").equals("shares")) {
            long actual = GridModel.fundFromShares(data.optLong("low"), data.optLong("high"),
                    data.optInt("grids"), data.optLong("shares"));
            String extra = money(actual);
            long difference = actual > data.optLong("fundCents")
                    ? actual - data.optLong("fundCents") : data.optLong("fundCents") - actual;
            String detail = actual > data.optLong("fundCents")
                    ? " · 超出填写资金 ¥" + money(difference) : " · 剩余预算 ¥" + money(difference);
            add(parent, small("预计占用 ¥" + extra + detail), 8);
        }
        stressBlock(parent, data);
    }

    void stressBlock(LinearLayout parent, JSONObject data) {
        LinearLayout stress = analysisCard("压力测试", -1809, -1056823);
        try {
            // stressTest returns available false with a reason when it cannot run, and any
            // exception, such as missing fields or overflow, shows a fixed fallback text.
            JSONObject result = GridModel.stressTest(data);
            if (!result.optBoolean("available")) {
                add(stress, small(result.optString("reason")), 12);
            } else {
                add(stress, small("从当前价开仓，单边下跌至下限 "
                        + price(data.optLong("low"))), 8);
                LinearLayout invested = analysisMetric("累计投入本金（元）",
                        money(result.optLong("totalCents")), BLUE);
                String returnRate = result.optString("rate") + "%";
                long gain = result.optLong("pnlCents");
                columns(stress, invested, analysisMetric("收益率", returnRate,
                        gain < 0 ? -16222128 : MUTED), 14);
                LinearLayout pnl = analysisMetric("盈亏金额（元）",
                        money(result.optLong("pnlCents")), result.optLong("pnlCents") >= 0
                                ? MUTED : -16222128);
                add(pnl, small("（底仓亏损 ¥" + money(result.optLong("baseLossCents"))
                        + " ＋ 网格亏损 ¥" + money(result.optLong("gridLossCents")) + "）"), 8);
                add(stress, pnl, 12);
                add(stress, small("当前底仓 ¥" + money(result.optLong("baseCents"))
                        + " ＋ 下跌追加 ¥" + money(result.optLong("addCents"))), 12);
                add(stress, small("按图中网格逐份买入，满 "
                        + data.optInt("grids") + " 份后不再加仓；无反弹卖出，不扣手续费。"), 6);
            }
        } catch (Exception invalid) {
            add(stress, small("参数不足或金额超出范围，暂无法计算压力结果。"), 12);
        }
        add(parent, stress, 16);
    }

    /**
     * Card with a custom fill and border; the title color is chosen by matching the title text.
     */
    LinearLayout analysisCard(String title, int fill, int stroke) {
        LinearLayout card = card();
        card.setBackground(a.outline(fill, 18, stroke));
        TextView label = text(title, 15, true);
        label.setTextColor(title.equals("收益分析") ? -5819070
                : title.equals("压力测试") ? -7513310 : -13021847);
        card.addView(label);
        return card;
    }

    LinearLayout analysisMetric(String label, String value, int color) {
        LinearLayout box = a.column();
        box.setPadding(a.dp(10), a.dp(12), a.dp(10), a.dp(12));
        box.setBackground(a.round(0xFFFFFFFF, 12));
        TextView caption = small(label);
        caption.setTextSize(11);
        box.addView(caption);
        TextView valueView = text(value, label.equals("当前所在网格") ? 17 : 20, true);
        valueView.setTextColor(color);
        add(box, valueView, 7);
        return box;
    }

    /**
     * Four rows of saved parameters. When the high or low bound was adjusted automatically, its
     * value turns red and the requested value is shown below it.
     */
    void paramRows(LinearLayout parent, JSONObject data) {
        LinearLayout highMetric = metric("价格上限", price(data.optLong("high")));
        if (data.optBoolean("adjustedHigh")) {
            ((TextView) highMetric.getChildAt(1)).setTextColor(RED);
            TextView adjusted = small("由 " + price(data.optLong("requestedHigh")) + " 自动调整");
            adjusted.setTextColor(RED);
            add(highMetric, adjusted, 4);
        }
        LinearLayout lowMetric = metric("价格下限", price(data.optLong("low")));
        if (data.optBoolean("adjustedLow")) {
            ((TextView) lowMetric.getChildAt(1)).setTextColor(RED);
            TextView adjusted = small("由 " + price(data.optLong("requestedLow")) + " 自动调整");
            adjusted.setTextColor(RED);
            add(lowMetric, adjusted, 4);
        }
        columns(parent, lowMetric, highMetric, 12);
        columns(parent, metric("网格份数", data.optInt("grids") + " 份"), metric("总投入资金", "¥ " + money(data.optLong("fundCents"))), 12);
        // Shares per lot is taken from calculate's third value, truncated, not from a stored
        // field.
        columns(parent, metric("价差", BigDecimal.valueOf(GridModel.gapMicros(data), 6).stripTrailingZeros().toPlainString()), metric("每份股数", String.valueOf((long) GridModel.calculate(data)[2])), 12);
        columns(parent, metric("当前价格", price(data.optLong("current"))), metric("每笔卖出收益", "¥ " + automaticMoney(data)), 12);
    }

    /**
     * Lists a plan's versions newest first, numbered V1 upwards in saved order, and marks the one
     * matching current. Using a version opens planForm seeded with its data, so saving creates a
     * new version.
     */
    void history(String id) {
        JSONObject plan = model.plans.get(id);
        if (plan == null) return;
        LinearLayout page = a.column();
        JSONArray versions = plan.optJSONArray("versions");
        for (int index = versions.length() - 1; index >= 0; index--) {
            JSONObject version = versions.optJSONObject(index);
            LinearLayout card = card();
            row(card, text("V" + (index + 1) + (version.optString("id").equals(plan.optJSONObject("current").optString("id")) ? " · 当前使用" : ""), 16, true),
                    plain("使用这版", () -> planForm(id, version.optJSONObject("data"))), 8);
            add(card, small(displayTime(version.optString("at"))), 5);
            paramRows(card, version.optJSONObject("data"));
            add(page, card, 10);
        }
        sheet("历史参数 · " + name(id), "旧收益保留记录时的金额；使用旧版本会保存为一个新版本", page, null, null);
    }

    /**
     * Turns an ISO-8601 instant into yyyy-MM-dd HH:mm in Asia/Shanghai; unparseable or empty input
     * gives an empty string.
     */
    static String displayTime(String value) {
        try { return Instant.parse(value).atZone(ZoneId.of("Asia/Shanghai"))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }
        catch (Exception invalid) { return ""; }
    }

    /**
     * Input wrapped with its caption and added 14 dp below the last child.
     */
    EditText field(LinearLayout parent, String label, String value, boolean number) {
        EditText field = input(label, value, number);
        add(parent, fieldBox(label, field), 14);
        return field;
    }

    /**
     * Add or edit form for a plan. Whether id names an existing plan decides the mode: without
     * one, a search picks the target; with one, the target is locked. initialData, passed from the
     * history sheet, replaces the current version as the seed. Values the listeners must change
     * live in one-element arrays, because lambdas can capture only effectively final locals.
     */
    void planForm(String id, JSONObject initialData) {
        a.closeSheets();
        String scope = scope();
        JSONObject original = model.plans.get(id);
        JSONObject seed = initialData != null ? initialData : original == null ? new JSONObject()
                : original.optJSONObject("current").optJSONObject("data");
        JSONArray parents;
        // Edits carry the original's parents; if they cannot be read the form does not open at
        // all.
        try { parents = GridModel.parents(original); } catch (Exception invalid) { return; }
        LinearLayout form = a.column();
        LinearLayout selectedTarget = a.column();
        LinearLayout status = a.column();
        LinearLayout parameterRows = a.column();
        Dialog[] dialog = new Dialog[1];
        String[] target = {seed.optString("name"), seed.optString("code")};
        // Without a saved calcMode, a name containing ETF starts in grid mode and anything else in
        // amount mode.
        String[] calcMode = {seed.optString("calcMode", seed.optString("name")
                .toUpperCase(Locale.ROOT).contains("ETF") ? "grid" : "amount")};
        // True while code sets field text, so the text watchers can tell those changes from
        // typing.
        boolean[] applyingQuote = {false};
        // Once the user picks a mode, or for an existing plan, choosing a search result no longer
        // changes the mode.
        boolean[] calcModeChosen = {original != null};
        // searchId and quoteId are tickets: a new search, a selection, a price change or a
        // dismissal increments one of them, and a late result whose captured ticket no longer
        // matches is dropped.
        int[] searchId = {0};
        int[] quoteId = {0};
        NativeGridWeek quotePage = new NativeGridWeek(this);
        // Filled in further down; the holders let listeners created earlier call that code.
        final Runnable[] orderFields = {() -> {}};
        final Runnable[] scheduleCalculate = {() -> {}};
        EditText codeInput = input("输入名称或代码", "", false);
        EditText low = input("价格下限", seed.has("low") ? price(seed.optLong("low")) : "", true);
        EditText high = input("价格上限", seed.has("high") ? price(seed.optLong("high")) : "", true);
        // New plans default to 10 grids and a fund of 50000.
        EditText grids = input("网格份数", seed.has("grids") ? seed.optString("grids") : "10", true);
        // The gap is shown from micros with six decimals and trailing zeros stripped, so 250000
        // micros gives 0.25.
        EditText gap = input("价差（元）", seed.has("high") ? BigDecimal.valueOf(GridModel.gapMicros(seed), 6).stripTrailingZeros().toPlainString() : "", true);
        EditText fund = input("总投入资金（元）", seed.has("fundCents") ? BigDecimal.valueOf(seed.optLong("fundCents"), 2).toPlainString() : "50000", true);
        // For a seed with a fund, shares come from the seed or are derived from the fund;
        // otherwise the field starts empty.
        EditText shares = input("每份股数", seed.has("fundCents") ? String.valueOf(seed.has("shares") ? seed.optLong("shares") : GridModel.sharesFromFund(
                seed.optLong("low"), seed.optLong("high"), seed.optInt("grids"), seed.optLong("fundCents"))) : "", true);
        EditText current = input("当前价格（元）", seed.has("current") ? price(seed.optLong("current")) : "", true);
        // Grid count and shares are whole numbers, so their decimal flag is dropped.
        grids.setInputType(InputType.TYPE_CLASS_NUMBER);
        shares.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView quoteTime = small(original == null ? "选择标的后自动带入，可修改" : "当前价格保留此版本设置，可修改");
        TextView error = text("", 12, false);
        error.setTextColor(RED);
        // New plans get a search box; the search button and the keyboard's search action run the
        // same search.
        if (original == null) {
            form.addView(small("标的"));
            LinearLayout search = new LinearLayout(a);
            search.setBaselineAligned(false);
            search.setGravity(Gravity.CENTER_VERTICAL);
            search.addView(codeInput, new LinearLayout.LayoutParams(0, -2, 1));
            TextView searchButton = chip("搜索", () -> {});
            searchButton.setMinHeight(a.dp(46));
            LinearLayout.LayoutParams searchButtonParams = new LinearLayout.LayoutParams(-2, -2);
            searchButtonParams.leftMargin = a.dp(8);
            search.addView(searchButton, searchButtonParams);
            add(form, search, 7);
            add(form, selectedTarget, 6);
            // Every new search or edit bumps the ticket so stale results are ignored.
            Runnable startSearch = new NativeGridPlanFormInputsRunnable(this, codeInput, searchId, target, current, quotePage,
                    searchButton, selectedTarget, scope, dialog, calcModeChosen, calcMode, orderFields, scheduleCalculate,
                    applyingQuote, quoteId, quoteTime);
            searchButton.setOnClickListener(clicked -> startSearch.run());
            codeInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            codeInput.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch.run(); return true;
                }
                return false;
            });
            // A real edit of the query cancels the selection and any search or quote in flight.
            // applyingQuote also marks text set by code, so that is not taken for an edit.
            codeInput.addTextChangedListener(watcher(() -> {
                // Text set by code while applyingQuote is true is not treated as an edit.
                if (!applyingQuote[0]) {
                    searchId[0]++;
                    searchButton.setEnabled(true);
                    target[0] = ""; target[1] = ""; current.setText("");
                    quotePage.clear();
                    selectedTarget.removeAllViews();
                }
            }));
        } else {
        // For an existing plan the target is shown read-only with its stored code.
        LinearLayout locked = card();
        locked.setBackground(a.round(-658694, 12));
        locked.addView(text(name(id), 15, true));
        add(locked, small(target[1]), 4);
        form.addView(locked);
        }
        // The week chart for the target sits above the mode choice.
        add(form, quotePage.host, 16);
        Spinner modeSpinner = new Spinner(a);
        modeSpinner.setContentDescription("计算模式");
        modeSpinner.setBackground(a.outline(-197635, 12, -1580563));
        modeSpinner.setAdapter(new ArrayAdapter<String>(a,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"网格模式", "金额模式"}) {
            // The collapsed spinner shows the mode with a down arrow and wraps instead of
            // ellipsizing.
            @Override public View getView(int position, View convertView,
                    ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText((position == 0 ? "网格模式" : "金额模式") + "  ▾");
                view.setTextSize(14);
                view.setTextColor(INK);
                view.setSingleLine(false);
                view.setEllipsize(null);
                view.setMinHeight(a.dp(46));
                view.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10));
                return view;
            }
        });
        add(form, modeSpinner, 14);
        add(form, parameterRows, 0);
        add(form, quoteTime, 5);
        add(form, status, 16);
        LinearLayout fieldRows = a.column();
        columns(fieldRows, fieldBox("价格下限", low), fieldBox("价格上限", high), 14);
        // Rebuilds the parameter fields for calcMode: grid shows gap and shares, amount shows fund
        // and grid count, and both show the bounds and the current price. Each field is detached
        // first, because a view can have only one parent and it may still sit in the previous
        // layout.
        orderFields[0] = () -> {
            for (EditText item : new EditText[]{grids, gap, fund, shares, current}) {
                if (item.getParent() instanceof ViewGroup) {
                    ((ViewGroup) item.getParent()).removeView(item);
                }
            }
            parameterRows.removeAllViews();
            if (fieldRows.getParent() instanceof ViewGroup) {
                ((ViewGroup) fieldRows.getParent()).removeView(fieldRows);
            }
            parameterRows.addView(fieldRows);
            if (calcMode[0].equals("grid")) columns(parameterRows,
                    fieldBox("价差（元）", gap), fieldBox("每份股数", shares), 14);
            else columns(parameterRows, fieldBox("总投入资金（元）", fund),
                    fieldBox("网格份数", grids), 14);
            // An empty column keeps the current-price field at half width.
            columns(parameterRows, fieldBox("当前价格（元）", current),
                    a.column(), 14);
            // Selecting the matching spinner item may fire its listener, which ignores a mode
            // equal to the current one.
            modeSpinner.setSelection(calcMode[0].equals("grid") ? 0 : 1);
        };
        orderFields[0].run();
        // Builds and validates plan data from the fields and throws on any invalid or missing
        // input. Only the fields of the active mode are read; deriveMode fills in the other pair,
        // which updateCalculation then shows.
        Callable<JSONObject> build = () -> {
            JSONObject data = new JSONObject()
                    .put("name", target[0]).put("code", target[1])
                    .put("calcMode", calcMode[0])
                    .put("low", GridModel.mills(low.getText().toString()))
                    .put("high", GridModel.mills(high.getText().toString()))
                    .put("current", GridModel.mills(current.getText().toString()))
                    .put("unitCents", 0).put("profitRule", "shares")
                    .put("enabled", original == null || GridModel.enabled(original));
            if (calcMode[0].equals("grid")) {
                data.put("gapMicros", GridModel.micros(gap.getText().toString()))
                        .put("shares", Long.parseLong(shares.getText().toString()));
            } else {
                data.put("fundCents", GridModel.cents(fund.getText().toString()))
                        .put("grids", Integer.parseInt(grids.getText().toString()));
            }
            // deriveMode fills what the mode leaves out; the grid branch of updateCalculation
            // reads grids and fundCents from it.
            GridModel.deriveMode(data);
            GridModel.validate("plan", data);
            // The first validation runs with unitCents 0; the per-sale income is then computed
            // from the validated parameters, and the data is validated again with it.
            data.put("unitCents", GridModel.automaticUnit(data));
            GridModel.validate("plan", data);
            return data;
        };
        // Recomputes the preview: writes the derived values into the fields of the inactive mode,
        // redraws the analysis cards into status and passes the data to the chart. applyingQuote
        // is held meanwhile, so these writes do not schedule another calculation.
        Runnable updateCalculation = () -> {
            status.removeAllViews();
            try {
                JSONObject derived = build.call();
                applyingQuote[0] = true;
                if (calcMode[0].equals("grid")) {
                    grids.setText(derived.optString("grids"));
                    fund.setText(BigDecimal.valueOf(derived.optLong("fundCents"), 2).toPlainString());
                } else {
                    gap.setText(BigDecimal.valueOf(derived.optLong("gapMicros"), 6)
                            .stripTrailingZeros().toPlainString());
                    shares.setText(derived.optString("shares"));
                }
                analysisBlocks(status, derived);
                // Compares low + gap × grids with high, all in micros (mills × 1000). With low 3,
                // high 4, 3 grids and a 333333-micro gap the sum is 3999999 against 4000000, under
                // 1000 micros apart, so no note appears; a difference of a mill or more adds the
                // rounding note.
                long calculatedWidth = derived.getLong("low") * 1000L
                        + derived.getLong("gapMicros") * derived.getInt("grids");
                if (Math.abs(calculatedWidth - derived.getLong("high") * 1000L) >= 1000) {
                    add(status, small("区间不能按价差整除，份数按最近整数估算；上下限保持输入值。"), 8);
                }
                quotePage.parameters(derived);
            } catch (Exception ignored) {
                // Any failure, an incomplete form included, shows the prompt and clears the chart
                // parameters.
                status.addView(small("填写有效参数后自动更新网格概况"));
                quotePage.parameters(null);
            } finally { applyingQuote[0] = false; }
        };
        // The handler runs on the main looper, so the delayed calculation touches views on the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Debounce recalculation while the user is typing.
        scheduleCalculate[0] = () -> { handler.removeCallbacks(updateCalculation);
            // Each keystroke cancels the queued run, so only the last change within 120 ms is
            // calculated.
            handler.postDelayed(updateCalculation, 120); };
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View itemView,
                    int position, long id) {
                String selected = position == 0 ? "grid" : "amount";
                // Only a real change of mode rebuilds the fields; the listener also fires when the
                // spinner is laid out or set by code.
                if (!selected.equals(calcMode[0])) {
                    calcModeChosen[0] = true;
                    calcMode[0] = selected;
                    orderFields[0].run();
                    scheduleCalculate[0].run();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        for (EditText changed : new EditText[]{low, high, grids, gap, fund, shares,
                current}) changed.addTextChangedListener(watcher(() -> {
            // Typing clears the error and schedules a recalculation; text set by code does
            // neither.
            if (!applyingQuote[0]) { error.setText(""); scheduleCalculate[0].run(); }
        }));
        // The price field also bumps quoteId on every change, code-set ones included, so a quote
        // arriving after any change is dropped; only a change while the field has focus and not
        // set by code is labelled as manual.
        current.addTextChangedListener(watcher(() -> {
            quoteId[0]++;
            if (!applyingQuote[0] && current.hasFocus()) quoteTime.setText("当前价格已手动修改");
            scheduleCalculate[0].run();
        }));
        // Runs immediately, so a seeded form shows its analysis without waiting for the debounce.
        updateCalculation.run();
        add(form, error, 12);
        TextView save = primary(original == null ? "确认新增" : "保存为新版本", () -> {});
        add(form, save, 12);
        save.setOnClickListener(new NativeGridPlanFormSaveListener(this, scope, target, build, original, id, parents, dialog, save, error));
        dialog[0] = sheet(original == null ? "新增标的" : "修改网格参数",
                original == null ? "选择标的后查看周 K，再填写参数。" : "保存后生成新版本，旧参数和已记收益保留。", form, null, null);
        // Replaces the dismiss listener set by sheet, so it repeats the open-sheet removal; it
        // also invalidates pending searches, closes the quote chart and drops any queued
        // calculation.
        dialog[0].setOnDismissListener(done -> {
            a.openSheets.remove(dialog[0]);
            searchId[0]++;
            quotePage.close();
            handler.removeCallbacks(updateCalculation);
        });
        // An existing plan requests a fresh quote; the tickets are captured now, so the quote is
        // applied only if no search, selection or price change came in between.
        if (original != null) {
            int expectedSearch = searchId[0], expectedQuote = quoteId[0];
            quotePage.onQuote = new NativeGridQuoteConsumer(this, scope, dialog, searchId,
                    expectedSearch, quoteId, expectedQuote, applyingQuote, current, quoteTime);
            // On a failed quote the saved price stays and the label says so, under the same ticket
            // checks.
            quotePage.onFailure = () -> { if (active(scope)
                    && dialog[0].isShowing() && searchId[0] == expectedSearch && quoteId[0] == expectedQuote)
                quoteTime.setText("行情未更新，保留原设置价格，可修改"); };
            quotePage.select(target[1]);
        }
    }

    /**
     * The plan form's search: a new query clears the selection and runs the search off the UI thread.
     */
    void updatePlanFormFromInputs(EditText codeInput, int[] searchId, String[] target, EditText current,
            NativeGridWeek quotePage, TextView searchButton, LinearLayout selectedTarget, String scope,
            Dialog[] dialog, boolean[] calcModeChosen, String[] calcMode, Runnable[] orderFields,
            Runnable[] scheduleCalculate, boolean[] applyingQuote, int[] quoteId, TextView quoteTime) {
        // Blank queries are ignored.
        String query = codeInput.getText().toString().trim();
        if (query.isEmpty()) return;
        // The incremented ticket is captured, so both the results and the error path can tell
        // whether a newer search replaced this one.
        int currentSearch = ++searchId[0];
        target[0] = ""; target[1] = ""; current.setText("");
        quotePage.clear();
        // Disabled until results or an error arrive; a later edit of the query enables it again.
        searchButton.setEnabled(false);
        selectedTarget.removeAllViews();
        selectedTarget.addView(small("正在搜索…"));
        a.work.execute(new NativeGridPlanFormNamedItemsRunnable(this, query, scope, dialog, currentSearch, searchId,
                searchButton, selectedTarget, target, calcModeChosen, calcMode, orderFields, scheduleCalculate,
                applyingQuote, codeInput, current, quoteId, quoteTime, quotePage));
    }

    /**
     * Runs off the UI thread: calls the search and posts either the result list or, on failure, a
     * retry message, each shown only if the scope, the open dialog and the ticket still match.
     */
    void showPlanFormNamedItems(String query, String scope, Dialog[] dialog, int currentSearch,
            int[] searchId, TextView searchButton, LinearLayout selectedTarget, String[] target,
            boolean[] calcModeChosen, String[] calcMode, Runnable[] orderFields, Runnable[] scheduleCalculate,
            boolean[] applyingQuote, EditText codeInput, EditText current, int[] quoteId,
            TextView quoteTime, NativeGridWeek quotePage) {
        try {
            JSONArray result = a.data.search(query);
            a.runOnUiThread(new NativeGridPlanFormItemsRunnable(this, scope, dialog, currentSearch, searchId,
                    searchButton, selectedTarget, result, target, calcModeChosen, calcMode, orderFields, scheduleCalculate,
                    applyingQuote, codeInput, current, quoteId, quoteTime, quotePage));
        } catch (Exception searchError) {
            a.runOnUiThread(() -> { if (active(scope) && dialog[0] != null
                    && dialog[0].isShowing() && currentSearch == searchId[0]) {
                searchButton.setEnabled(true); selectedTarget.removeAllViews();
                selectedTarget.addView(small("搜索暂不可用，请重试"));
            } });
        }
    }

    /**
     * Shows search results on the UI thread unless the search has gone stale. Each row's symbol
     * joins market and code, and tapping a row runs the selection through refreshPlanFormOptions.
     */
    void showPlanFormItems(String scope, Dialog[] dialog, int currentSearch, int[] searchId,
            TextView searchButton, LinearLayout selectedTarget, JSONArray result, String[] target,
            boolean[] calcModeChosen, String[] calcMode, Runnable[] orderFields, Runnable[] scheduleCalculate,
            boolean[] applyingQuote, EditText codeInput, EditText current, int[] quoteId,
            TextView quoteTime, NativeGridWeek quotePage) {
        if (!active(scope) || dialog[0] == null
                || !dialog[0].isShowing() || currentSearch != searchId[0]) return;
        searchButton.setEnabled(true);
        selectedTarget.removeAllViews();
        // An empty result shows the not-found text, and the loop below adds nothing.
        if (result.length() == 0) selectedTarget.addView(small("未找到标的，请换个名称或代码"));
        for (int index = 0; index < result.length(); index++) {
            JSONObject item = result.optJSONObject(index);
            String symbol = item.optString("market") + item.optString("code");
            add(selectedTarget, plain(item.optString("name") + "   " + item.optString("code"),
                    new NativeGridPlanFormOptionsRunnable(this, target, item, symbol, calcModeChosen, calcMode, orderFields,
                    scheduleCalculate, applyingQuote, codeInput, selectedTarget, current, searchId, quoteId,
                    quoteTime, quotePage, scope, dialog)), 4);
        }
    }

    /**
     * Applies a chosen search result: stores name and symbol, picks the mode from the name unless
     * one was chosen, rebuilds the fields, writes the choice into the query box and requests a
     * quote for the symbol.
     */
    void refreshPlanFormOptions(String[] target, JSONObject item, String symbol, boolean[] calcModeChosen,
            String[] calcMode, Runnable[] orderFields, Runnable[] scheduleCalculate, boolean[] applyingQuote,
            EditText codeInput, LinearLayout selectedTarget, EditText current, int[] searchId,
            int[] quoteId, TextView quoteTime, NativeGridWeek quotePage, String scope, Dialog[] dialog) {
        target[0] = item.optString("name"); target[1] = symbol;
        if (!calcModeChosen[0]) calcMode[0] = item.optString("name")
                .toUpperCase(Locale.ROOT).contains("ETF") ? "grid" : "amount";
        orderFields[0].run(); scheduleCalculate[0].run();
        // The query text is set under applyingQuote so its watcher does not take it for an edit
        // and clear the selection just made.
        applyingQuote[0] = true; codeInput.setText(target[0] + "（" + item.optString("code") + "）");
        applyingQuote[0] = false;
        selectedTarget.removeAllViews();
        selectedTarget.addView(small("已选择 · " + target[0]));
        // The price is cleared before the quote ticket is read below; clearing it bumps quoteId
        // through its watcher, and doing it later would invalidate the quote just requested.
        current.setText("");
        // Bumped so a search still in flight is ignored once a result has been chosen.
        int selectedSearch = ++searchId[0];
        // A quote is applied only if no new search, selection or price
        // edit happened since it was requested. Any change to the
        // price field bumps quoteId.
        int currentQuote = quoteId[0]; quoteTime.setText("正在获取当前价格…");
        quotePage.onQuote = new NativeGridQuoteConsumer(this, scope, dialog, searchId,
                selectedSearch, quoteId, currentQuote, applyingQuote, current, quoteTime);
        quotePage.onFailure = () -> { if (active(scope)
                && dialog[0].isShowing() && selectedSearch == searchId[0]
                && currentQuote == quoteId[0])
            quoteTime.setText("价格暂未获取，可手动填写"); };
        quotePage.select(symbol);
    }

    /**
     * Writes a received quote into the price field when the scope, the dialog and both tickets
     * still match. The text is set under applyingQuote so the form does not mark it as a manual
     * edit; the price watcher still bumps quoteId, which is compared only before this write.
     */
    void applyQuote(String scope, Dialog[] dialog, int[] searchId, int expectedSearch,
                    int[] quoteId, int expectedQuote, boolean[] applyingQuote, EditText current,
                    TextView quoteTime, JSONObject quote) {
        if (!active(scope) || !dialog[0].isShowing()
                || searchId[0] != expectedSearch || quoteId[0] != expectedQuote) return;
        applyingQuote[0] = true;
        current.setText(NativeGridWeek.current(quote));
        applyingQuote[0] = false;
        quoteTime.setText("行情时间 " + NativeGridWeek.time(quote) + " · 可修改");
    }

    /**
     * Save handler of the plan form: requires a selected target, builds validated data, derives a
     * target id for a new plan and rejects one already in the model, then commits the data as a
     * plan operation.
     */
    void savePlan(String scope, String[] target, Callable<JSONObject> build, JSONObject original,
                   String id, JSONArray parents, Dialog[] dialog, TextView save, TextView error, View clicked) {
        try {
                if (!active(scope)) return;
                if (target[0].isEmpty()) throw new IllegalArgumentException("请先搜索并选择标的");
                JSONObject data = build.call();
                String targetId = original == null ? GridModel.targetId(target[0], target[1]) : id;
                if (original == null && model.plans.containsKey(targetId)) {
                    throw new IllegalArgumentException("标的已存在，请从标的管理修改");
                }
                commit("plan", targetId, parents, data, false, dialog[0], save, error);
            } catch (Exception invalid) {
                // Number-format and arithmetic errors, from parsing or out-of-range values, get
                // one hint about allowed decimals and the minimum gap; other errors show their own
                // message.
                error.setText(invalid instanceof ArithmeticException || invalid instanceof NumberFormatException
                        ? "请检查参数：价格最多三位小数、金额最多两位、价差至少0.001。"
                        : invalid.getMessage() == null ? "请填写有效参数" : invalid.getMessage());
            }
    }
    /**
     * Wraps run in the class's text watcher, used by every form field here.
     */
    TextWatcher watcher(Runnable run) { return new NativeGridTextWatcher(this, run); }

    /**
     * Sale form in two modes. With existing null it records a day's total for target, using a
     * fresh id, the plan's current version and the computed per-sale income; otherwise it edits
     * that record with the target, version, date and per-sale income stored on it.
     */
    void saleForm(String target, JSONObject existing) {
        a.closeSheets();
        String scope = scope();
        String saleId = existing == null ? UUID.randomUUID().toString() : existing.optString("id");
        JSONObject display = existing == null ? new JSONObject()
                : existing.optJSONObject("display").optJSONObject("data");
        String targetId = existing == null ? target : display.optString("target");
        JSONObject plan = model.plans.get(targetId);
        // Does nothing for an unknown plan, or for a new sale on a disabled plan; existing records
        // can still be edited after their plan is disabled.
        if (plan == null || existing == null && !GridModel.enabled(plan)) return;
        JSONObject data = plan.optJSONObject("current").optJSONObject("data");
        String version = existing == null ? plan.optJSONObject("current").optString("id")
                : display.optString("version");
        long unitCents;
        try { unitCents = existing == null ? GridModel.automaticUnit(data)
                : display.optLong("unitCents"); }
        catch (ArithmeticException tooLarge) {
            Toast.makeText(a, "参数计算的收益超出范围，请先修改参数", Toast.LENGTH_LONG).show();
            return;
        }
        // Per-sale income must lie within ±100,000,000 cents, that is ±1,000,000.00.
        if (unitCents < -100_000_000L || unitCents > 100_000_000L) {
            Toast.makeText(a, "参数计算的收益超出范围，请先修改参数", Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout page = a.column();
        LinearLayout summary = card();
        summary.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14));
        summary.setBackground(a.round(-658948, 13));
        summary.addView(text(name(targetId), 15, true));
        add(summary, small(data.optString("code")
                + (existing == null ? " · 新增每笔 ¥" : " · 每笔 ¥") + money(unitCents)), 4);
        page.addView(summary);
        add(page, small(existing == null ? "当日卖出总笔数" : "这条记录的笔数"), 18);
        LinearLayout stepper = new LinearLayout(a);
        stepper.setBaselineAligned(false);
        EditText count = input("笔数", existing == null ? "0" : display.optString("count"), true);
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        count.setGravity(Gravity.CENTER);
        count.setTextSize(27);
        count.setMinHeight(a.dp(62));
        count.setTypeface(null, Typeface.BOLD);
        TextView minus = chip("−", () -> {});
        TextView plus = chip("＋", () -> {});
        stepper.addView(minus, new LinearLayout.LayoutParams(a.dp(50), -2));
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(0, -2, 1);
        countParams.setMargins(a.dp(8), 0, a.dp(8), 0);
        stepper.addView(count, countParams);
        stepper.addView(plus, new LinearLayout.LayoutParams(a.dp(50), -2));
        // Children 0 and 2 of the stepper are the minus and plus buttons; the count field between
        // them keeps its own style.
        for (int index : new int[]{0, 2}) {
            TextView button = (TextView) stepper.getChildAt(index);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 0, 0, 0);
            button.setTextSize(24);
            button.setMinHeight(a.dp(62));
            button.setBackground(a.round(-988166, 12));
        }
        add(page, stepper, 10);
        // Held in arrays so the date picker, the refresh and the save handler all see the latest
        // values.
        String[] saleDate = {existing == null ? today() : display.optString("date")};
        String[] revision = {""};
        // Model the preview was computed against, paired with revision, the day's revision token
        // taken at the same moment.
        GridModel[] previewModel = {model};
        Runnable[] refresh = {() -> {}};
        TextView date = ghost(saleDate[0] + "  ▾", () -> {});
        date.setTextSize(14);
        date.setTypeface(null, Typeface.NORMAL);
        date.setTextColor(-13292477);
        date.setBackground(a.outline(-197635, 12, -1580563));
        date.setGravity(Gravity.CENTER_VERTICAL);
        date.setOnClickListener(new NativeGridSaleDateListener(this, saleDate, date, existing, refresh));
        add(page, small("卖出日期"), 16);
        add(page, date, 7);
        TextView dailyIncome = text("", 28, true), dailyNote = small("");
        dailyIncome.setTextColor(ACCENT);
        LinearLayout dailyTotalRow = new LinearLayout(a);
        LinearLayout dailyTotalInfo = a.column();
        dailyTotalRow.setGravity(Gravity.CENTER_VERTICAL);
        dailyTotalRow.setPadding(0, a.dp(18), 0, a.dp(18));
        dailyTotalInfo.addView(text(existing == null ? "当日已记收益" : "本次记入收益", 14, true));
        add(dailyTotalInfo, dailyNote, 4);
        dailyTotalRow.addView(dailyTotalInfo, new LinearLayout.LayoutParams(0, -2, 1));
        dailyTotalRow.addView(dailyIncome);
        add(page, dashedLine(), 24);
        add(page, dailyTotalRow, 0);
        add(page, dashedLine(), 0);
        add(page, small(existing == null
                ? "填写当日总笔数；提交后更新总数，不重复累加。"
                : "编辑此条记录，不改变其他记录。"), 12);
        TextView error = text("", 12, false);
        error.setTextColor(RED);
        add(page, error, 12);
        Dialog[] dialog = new Dialog[1];
        TextView save = primary("保存卖出记录", () -> {});
        add(page, save, 12);
        final Runnable refreshTotal = new NativeGridSaleFormTotalsRunnable(this, count, existing, previewModel, targetId, saleDate,
                version, unitCents, revision, dailyNote, save, dailyIncome);
        count.addTextChangedListener(watcher(refreshTotal));
        // Minus stops at 0 for a new total and at 1 for an existing record; unreadable text resets
        // to that floor.
        minus.setOnClickListener(clicked -> {
            int floor = existing == null ? 0 : 1;
            try { count.setText(String.valueOf(Math.max(floor, Integer.parseInt(count.getText().toString()) - 1))); }
            catch (Exception invalid) { count.setText(existing == null ? "0" : "1"); }
        });
        // Plus stops at 100,000; unreadable text becomes 1.
        plus.setOnClickListener(clicked -> {
            try { count.setText(String.valueOf(Math.min(100_000, Integer.parseInt(count.getText().toString()) + 1))); }
            catch (Exception invalid) { count.setText("1"); }
        });
        // Reload the day's current total so the entered count replaces it instead of adding to it.
        refresh[0] = () -> {
            try {
                // Takes the current model and the day's revision together, so saving can detect a
                // change to that day made after the form loaded.
                revision[0] = (previewModel[0] = model).dayRevision(targetId, saleDate[0]);
                // A dry run with the day's existing count; if dailyChange throws, the catch
                // disables save and shows its message.
                model.dailyChange(targetId, saleDate[0],
                        (int) GridModel.count(model.records(saleDate[0], targetId)),
                        version, unitCents, revision[0]);
                count.setText(String.valueOf(GridModel.count(model.records(saleDate[0], targetId))));
                error.setText("");
                refreshTotal.run();
            } catch (Exception invalid) {
                save.setEnabled(false);
                dailyIncome.setText("—");
                error.setText(invalid.getMessage());
            }
        };
        JSONArray parents;
        // Parents of the edited record; if they cannot be read the sheet does not open.
        try { parents = GridModel.parents(existing); } catch (Exception invalid) { return; }
        save.setOnClickListener(new NativeGridSaleFormSaveListener(this, scope, plan, existing, count, previewModel,
                targetId, saleDate, version, unitCents, revision, dialog, save, error, saleId, parents));
        dialog[0] = sheet(existing == null ? "记卖出" : "编辑卖出记录", "", page, null, null);
        // A new sale loads the day's total; an edit shows its own count straight away.
        if (existing == null) refresh[0].run();
        else refreshTotal.run();
    }

    /**
     * Updates the income preview and the save button for the typed count. For a new total,
     * dailyChange on the preview model yields the income and the previous count: with 3 recorded
     * and 5 entered the note reads 3 plus 2 new. For an edit, income is count × per-sale income.
     * The total must stay within ±1,000,000,000,000 cents, and a parse error or overflow disables
     * save.
     */
    void updateSaleFormTotals(EditText count, JSONObject existing, GridModel[] previewModel, String targetId,
            String[] saleDate, String version, long unitCents, String[] revision, TextView dailyNote, TextView save,
            TextView dailyIncome) {
        try {
            int entered = Integer.parseInt(count.getText().toString());
            boolean countValid = entered >= (existing == null ? 0 : 1) && entered <= 100_000;
            long income;
            if (existing == null) {
                JSONObject change = previewModel[0].dailyChange(targetId, saleDate[0],
                        entered, version, unitCents, revision[0]);
                income = change.getLong("incomeCents");
                long before = change.getLong("beforeCount");
                dailyNote.setText(entered > before
                        ? "原有 " + before + " 笔 ＋ 新增 " + (entered - before) + " 笔"
                        : entered + " 笔（当日总数）");
            } else {
                income = Math.multiplyExact(entered, unitCents);
                dailyNote.setText(entered + " 笔 × ¥" + money(unitCents));
            }
            boolean valid = countValid && Math.abs(income) <= 1_000_000_000_000L;
            // Save also stays disabled while another save is in flight.
            save.setEnabled(valid && !saving);
            save.setAlpha(valid ? 1f : 0.4f);
            dailyIncome.setText(valid ? "¥" + money(income) : "—");
        } catch (Exception invalid) {
            save.setEnabled(false);
            dailyIncome.setText("—");
        }
    }

    /**
     * Date picker seeded from the current sale date; its months count from 0, hence the -1 and +1.
     */
    void pickSaleDate(String[] saleDate, TextView date, JSONObject existing, Runnable[] refresh, View clicked) {
        LocalDate current = LocalDate.parse(saleDate[0]);
        new DatePickerDialog(a, (picker, year, month, day) -> {
            saleDate[0] = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day);
            date.setText(saleDate[0] + "  ▾");
            // A new total reloads the chosen day's count; an edited record keeps its count.
            if (existing == null) refresh[0].run();
        }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth()).show();
    }

    /**
     * Save handler of the sale form. It refuses while the plan has conflicting versions; for a new
     * total it recomputes the change and commits it, and for an edit it validates and commits the
     * single record.
     */
    void saveSale(String scope, JSONObject plan, JSONObject existing, EditText count, GridModel[] previewModel,
                           String target, String[] saleDate, String version, long unitCents, String[] revision,
                           Dialog[] dialog, TextView save, TextView error, String saleId,
                           JSONArray parents, View clicked) {
        try {
                    if (!active(scope)) return;
                    if (plan.optBoolean("conflicted")) throw new IllegalArgumentException("请先核对多端参数版本");
                    if (existing == null) {
                        int entered = Integer.parseInt(count.getText().toString());
                        JSONObject operation = previewModel[0].dailyChange(target, saleDate[0],
                                entered, version, unitCents, revision[0]);
                        // If the live model's revision for that day differs from the one the form
                        // loaded, a reload changed the day in the meantime, so the save is refused
                        // instead of writing over it.
                        if (!model.dayRevision(target, saleDate[0]).equals(revision[0])) {
                            throw new IllegalStateException("当天记录已更新，请重新打开后修改");
                        }
                        // When dailyChange reports no changes the form just closes without
                        // writing.
                        if (operation.getJSONArray("changes").length() == 0) {
                            dialog[0].dismiss();
                            return;
                        }
                        commitDaily(target, saleDate[0], revision[0], entered,
                                version, unitCents, dialog[0], save, error);
                    } else {
                        JSONObject data = new JSONObject().put("target", target).put("version", version)
                                .put("date", saleDate[0]).put("count", Integer.parseInt(count.getText().toString()))
                                .put("unitCents", unitCents);
                        GridModel.validate("sale", data);
                        commit("sale", saleId, parents, data, false, dialog[0], save, error);
                    }
                } catch (Exception invalid) { error.setText(invalid.getMessage()); }
    }

    /**
     * Statistics screen: period tabs, plan filter, navigation, calendar, totals and averages,
     * charts, a ledger link, the conflict notice and a plan treemap. The tab ids are the stored
     * period and the labels name the granularity each shows, so the month tab shows daily income
     * and the all tab yearly income.
     */
    void drawStats() {
        heading("收益统计", true);
        LinearLayout periods = new LinearLayout(a);
        String[] ids = {"month", "year", "all"}, labels = {"日收益", "月收益", "年收益"};
        for (int index = 0; index < 3; index++) {
            final String id = ids[index];
            LinearLayout tab = a.column();
            TextView label = text(labels[index], 18, period.equals(id));
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, a.dp(12), 0, a.dp(12));
            tab.addView(label);
            View indicator = new View(a);
            indicator.setBackgroundColor(period.equals(id) ? RED : 0);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(a.dp(22), a.dp(3));
            indicatorParams.gravity = Gravity.CENTER;
            tab.addView(indicator, indicatorParams);
            tab.setOnClickListener(view -> { period = id; draw(); });
            periods.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        add(body, periods, 12);
        filters();
        // periodKey is empty for all, yyyy for a year and yyyy-MM for a month; group uses its
        // length to decide which keys to pre-fill.
        String periodKey = period.equals("all") ? "" : period.equals("year") ? year : month;
        String label = period.equals("all") ? "历史累计" : period.equals("year") ? year + "年" : month;
        List<JSONObject> selected = model.records(periodKey, filter);
        LinearLayout navigation = new LinearLayout(a);
        navigation.setBaselineAligned(false);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        if (!period.equals("all")) {
            TextView previous = plain("‹", () -> shiftPeriod(true, -1));
            TextView current = plain(label + " ▾", () -> pickPeriod(period.equals("year")));
            TextView next = plain("›", () -> shiftPeriod(true, 1));
            current.setTextColor(-14540254);
            current.setTextSize(18);
            current.setTypeface(null, Typeface.BOLD);
            current.setGravity(Gravity.CENTER);
            navigation.addView(previous);
            navigation.addView(current, new LinearLayout.LayoutParams(0, -2, 1));
            navigation.addView(next);
        } else navigation.addView(text("历年收益", 18, true));
        add(body, navigation, 12);
        // One step finer than the period: years for all, months for a year, days for a month.
        String granularity = period.equals("all") ? "year"
                : period.equals("year") ? "month" : "day";
        add(body, calendarCard(selected, granularity, periodKey), 12);
        LinearLayout summary = card();
        row(summary, text(label + "累计收益", 15, false), coloredMoney(GridModel.total(selected)), 8);
        // Averages follow the period: per year only on all, per month on everything but the month
        // view, and per day always.
        if (period.equals("all")) add(summary, metric("平均每年收益", average(selected, 4)), 12);
        if (!period.equals("month")) add(summary, metric("平均每月收益", average(selected, 7)), 12);
        add(summary, metric("平均每日收益", average(selected, 10)), 12);
        add(summary, small("仅按有记录的周期平均"), 10);
        // Swiping the totals card changes the period, except on all.
        swipe(summary, true);
        add(body, summary, 12);
        // The period's amounts as bars and their running total as a line; a tap shows one entry.
        LinearLayout charts = card();
        TextView chartDetail = small("点按图表查看单期收益");
        TreeMap<String, Long> amounts = group(selected, granularity, periodKey), running = new TreeMap<>();
        long sum = 0;
        // Running totals use addExact, so an overflowing sum throws instead of wrapping.
        for (Map.Entry<String, Long> entry : amounts.entrySet()) running.put(entry.getKey(), sum = Math.addExact(sum, entry.getValue()));
        // The bars scroll sideways, and once their width on screen is known they get amount labels and the 元 axis.
        GridChart bars = new GridChart(a, amounts, false, chartDetail);
        HorizontalScrollView barScroll = new HorizontalScrollView(a);
        barScroll.addView(bars);
        // The bar chart's real width is known only after layout, so prepare runs in a posted task;
        // until then onMeasure prepares it without amount labels.
        barScroll.post(() -> bars.prepare(barScroll.getWidth(), true));
        charts.addView(barScroll);
        // The running-total line gets no prepare call, so onMeasure lays it out once, without
        // amount labels.
        add(charts, new GridChart(a, running, true, chartDetail), 12);
        add(charts, chartDetail, 8);
        add(body, charts, 12);
        // Opening the ledger starts at 50 rows for the current month and filter.
        add(body, ghost("卖出记录 ›", () -> { screen = "ledger"; ledgerLimit = 50; draw(); a.gridScroll.scrollTo(0, 0); }), 12);
        conflictNotice();
        add(body, heatmapCard(selected, period.equals("all") ? "全部标的收益"
                : period.equals("year") ? "年度标的收益" : "当月标的收益"), 12);
    }

    /**
     * Divides the records' total by the number of distinct periods holding a non-conflicted sale,
     * with periodLength 4, 7 or 10 date characters for year, month or day. A total of 100.00 over
     * three days gives 33.33, rounded half up.
     */
    static String average(List<JSONObject> records, int periodLength) {
        Set<String> periods = new HashSet<>();
        for (JSONObject sale : records) {
            if (!sale.optBoolean("conflicted")) {
                periods.add(sale.optJSONObject("current").optJSONObject("data").optString("date").substring(0, periodLength));
            }
        }
        if (periods.isEmpty()) return "—";
        // Cents become a scale-2 decimal, so the division keeps two decimals in yuan.
        BigDecimal average = BigDecimal.valueOf(GridModel.total(records), 2)
                .divide(BigDecimal.valueOf(periods.size()), 2, RoundingMode.HALF_UP);
        return "¥ " + String.format(Locale.CHINA, "%,.2f", average);
    }

    /**
     * Calendar of income cells: 7 columns starting on Sunday for days, 4 for months or years.
     * group supplies one entry per cell, pre-filled for every day or month of the period; only
     * periods holding a non-conflicted sale are colored and show an amount.
     */
    LinearLayout calendarCard(List<JSONObject> records, String granularity, String periodKey) {
        LinearLayout card = card();
        card.setPadding(0, 0, 0, 0);
        TreeMap<String, Long> values = group(records, granularity, periodKey);
        Set<String> covered = new HashSet<>();
        for (JSONObject sale : records) {
            if (!sale.optBoolean("conflicted")) {
                String date = sale.optJSONObject("current").optJSONObject("data").optString("date");
                covered.add(date.substring(0, granularity.equals("day") ? 10
                        : granularity.equals("month") ? 7 : 4));
            }
        }
        int columns = granularity.equals("day") ? 7 : 4;
        // Day view starts on Sunday, so shift the first cell by the weekday of the 1st.
        int firstOffset = granularity.equals("day")
                ? YearMonth.parse(periodKey).atDay(1).getDayOfWeek().getValue() % 7 : 0;
        if (granularity.equals("day")) {
            LinearLayout headerRow = new LinearLayout(a);
            for (String name : new String[]{"日", "一", "二", "三", "四", "五", "六"}) {
                TextView headerLabel = small(name);
                headerLabel.setGravity(Gravity.CENTER);
                headerLabel.setPadding(0, a.dp(12), 0, a.dp(12));
                headerRow.addView(headerLabel, new LinearLayout.LayoutParams(0, -2, 1));
            }
            card.addView(headerRow);
        }
        List<String> labels = new ArrayList<>(values.keySet());
        // getDayOfWeek counts Monday 1 to Sunday 7, so % 7 puts Sunday at 0 and a month starting
        // on a Wednesday has 3 leading blanks. The cell count rounds up to full rows: 31 days plus
        // 3 blanks make 35 cells in 5 rows.
        int cellCount = (labels.size() + firstOffset + columns - 1) / columns * columns;
        for (int start = 0; start < cellCount; start += columns) {
            LinearLayout rowView = new LinearLayout(a);
            rowView.setBaselineAligned(false);
            for (int offset = 0; offset < columns; offset++) {
                // index is negative for the leading blanks and past the end for the trailing ones;
                // both stay empty cells.
                int index = start + offset - firstOffset;
                LinearLayout cell = a.column();
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(a.dp(1), a.dp(10), a.dp(1), a.dp(10));
                cell.setMinimumHeight(a.dp(granularity.equals("day") ? 68 : 82));
                if (index >= 0 && index < labels.size()) {
                    String itemKey = labels.get(index);
                    long income = values.get(itemKey);
                    boolean active = covered.contains(itemKey);
                    // Today's cell shows the today mark, other days their day number, months their
                    // number with the month sign, and years the year with the year sign.
                    String title = granularity.equals("day")
                            ? itemKey.equals(today()) ? "今" : itemKey.substring(8)
                            : granularity.equals("month")
                            ? Integer.parseInt(itemKey.substring(5)) + "月"
                            : itemKey + "年";
                    // Positive amounts get a plus sign and negative ones keep their own; trailing
                    // zeros are stripped, so 1500 cents shows +15.
                    String amountText = active
                            ? (income > 0 ? "+" : "")
                            + BigDecimal.valueOf(income, 2).stripTrailingZeros().toPlainString()
                            : "";
                    TextView titleView = text(title, 14, false);
                    TextView amountView = text(amountText, 11, true);
                    titleView.setGravity(Gravity.CENTER);
                    amountView.setGravity(Gravity.CENTER);
                    amountView.setSingleLine(true);
                    amountView.setAutoSizeTextTypeUniformWithConfiguration(
                            8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
                    if (active) {
                        cell.setBackgroundColor(income < 0 ? -8873757
                                : income > 0 ? -34715 : -1118482);
                        titleView.setTextColor(income == 0 ? -10066330 : Color.WHITE);
                        amountView.setTextColor(income == 0 ? -10066330 : Color.WHITE);
                    }
                    cell.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
                    add(cell, amountView, 6);
                    cell.setContentDescription(itemKey + (active
                            ? " 收益 " + money(income) : " 无记录"));
                    // Tapping a cell drills down through openStatsCell.
                    cell.setOnClickListener(clicked -> openStatsCell(itemKey));
                }
                rowView.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
            }
            card.addView(rowView, new LinearLayout.LayoutParams(-1, -2));
        }
        // Labels are empty only for the all period with no records, since day and month views are
        // pre-filled; the card then says there are no records.
        if (labels.isEmpty()) add(card, small("暂无卖出记录"), 16);
        return card;
    }

    /**
     * A 4-character key switches to that year and a 7-character key to that month; a day key opens
     * a sheet with that day's total and up to 100 records. On home the plan filter is ignored.
     */
    void openStatsCell(String key) {
        String nextPeriod;
        if (key.length() == 4) { year = key; nextPeriod = "year"; }
        else if (key.length() == 7) { month = key; nextPeriod = "month"; }
        else {
            LinearLayout detail = a.column();
            List<JSONObject> cellRecords = model.records(key,
                    screen.equals("home") ? "" : filter);
            row(detail, coloredMoney(GridModel.total(cellRecords)),
                    small(GridModel.count(cellRecords) + " 笔卖出"), 8);
            addRecords(detail, cellRecords, 100);
            sheet(key + " 卖出明细", "", detail, null, null);
            return;
        }
        period = nextPeriod;
        draw();
        a.gridScroll.scrollTo(0, 0);
    }

    void filters() { add(body, filterSpinner(), 16); }

    /**
     * Plan filter with the all-plans entry first; ids runs parallel to the labels, so a position
     * maps back to a plan id, and an unknown filter selects the first entry.
     */
    Spinner filterSpinner() {
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        ids.add(""); labels.add("全部标的");
        for (JSONObject plan : model.plans.values()) {
            ids.add(plan.optString("id"));
            labels.add(name(plan.optString("id")));
        }
        Spinner spinner = new Spinner(a);
        spinner.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(Math.max(0, ids.indexOf(filter)));
        spinner.setOnItemSelectedListener(new NativeGridFilterSelectedListener(this, ids));
        return spinner;
    }

    /**
     * Year or month chooser for the statistics and ledger screens. The year picker always updates
     * year; the month picker is added only for months, and then month is rebuilt from both
     * pickers.
     */
    void pickPeriod(boolean annual) {
        LinearLayout picker = new LinearLayout(a);
        NumberPicker year = new NumberPicker(a);
        NumberPicker month = new NumberPicker(a);
        year.setMinValue(1900);
        year.setMaxValue(2100);
        year.setValue(Integer.parseInt(annual ? this.year : this.month.substring(0, 4)));
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setValue(Integer.parseInt(this.month.substring(5)));
        picker.addView(year, new LinearLayout.LayoutParams(0, -2, 1));
        if (!annual) picker.addView(month, new LinearLayout.LayoutParams(0, -2, 1));
        sheet(annual ? "选择年份" : "选择月份", "", picker, "确定", () -> {
            this.year = String.valueOf(year.getValue());
            if (!annual) this.month = String.format(Locale.ROOT, "%04d-%02d",
                    year.getValue(), month.getValue());
            // Picking a period resets the ledger to 50 rows.
            ledgerLimit = 50;
            draw();
        });
    }

    /**
     * The ledger always lists month with the plan filter, whatever the stats period, showing
     * ledgerLimit rows and a show-more button while more remain.
     */
    void drawLedger() {
        heading("卖出记录", true);
        row(body, ghost(month + " ▾", () -> pickPeriod(false)), filterSpinner(), 10);
        addRecords(body, model.records(month, filter), ledgerLimit);
        if (model.records(month, filter).size() > ledgerLimit) {
            add(body, ghost("显示更多", () -> { ledgerLimit += 50; draw(); }), 12);
        }
    }

    /**
     * Signed amount text: zero and positive amounts get a plus, so zero shows +0.00, and the color
     * follows the sign.
     */
    TextView coloredMoney(long cents) {
        TextView view = text((cents >= 0 ? "+" : "") + money(cents), 16, true);
        view.setTextColor(cents < 0 ? -16222128 : -4381136);
        return view;
    }

    /**
     * Adds up to limit record cards built from display data, each opening recordInfo when tapped;
     * conflicted records show a pending label instead of an amount.
     */
    void addRecords(LinearLayout parent, List<JSONObject> records, int limit) {
        if (records.isEmpty()) { add(parent, small("暂无卖出记录"), 14); return; }
        for (int index = 0; index < Math.min(limit, records.size()); index++) {
            JSONObject sale = records.get(index);
            JSONObject data = sale.optJSONObject("display").optJSONObject("data");
            LinearLayout item = card();
            LinearLayout information = a.column();
            information.addView(text(name(data.optString("target")), 15, true));
            add(information, small(data.optString("date") + " · 卖出 " + data.optInt("count")
                    + " 笔 · 每笔 ¥" + money(data.optLong("unitCents"))), 4);
            row(item, information, sale.optBoolean("conflicted") ? text("待核对", 14, true)
                    : coloredMoney(GridModel.income(sale)), 8);
            item.setOnClickListener(view -> recordInfo(sale));
            add(parent, item, 10);
        }
    }

    /**
     * Detail sheet for one sale. A conflicted sale lists one choice per head, and picking one
     * keeps that head's data or its deletion; any other sale shows count × per-sale income with
     * links to the version used, to editing and to deleting.
     */
    void recordInfo(JSONObject sale) {
        a.closeSheets();
        LinearLayout page = a.column();
        JSONObject data = sale.optJSONObject("display").optJSONObject("data");
        page.addView(text(name(data.optString("target")) + " · " + data.optString("date"), 17, true));
        if (sale.optBoolean("conflicted")) {
            add(page, small("这条记录有多端修改，暂不计入收益。请选择要保留的内容："), 12);
            JSONArray heads = sale.optJSONArray("heads");
            for (int index = 0; index < heads.length(); index++) {
                JSONObject head = heads.optJSONObject(index);
                String label = head.optBoolean("deleted") ? "保留删除"
                        : name(head.optJSONObject("data").optString("target")) + " "
                        + head.optJSONObject("data").optString("date") + " · "
                        + head.optJSONObject("data").optInt("count") + " 笔 × ¥"
                        + money(head.optJSONObject("data").optLong("unitCents"));
                add(page, ghost(label, () -> confirmChange(sale, head.optJSONObject("data"), head.optBoolean("deleted"))), 10);
            }
        } else {
            add(page, text(data.optInt("count") + " 笔 × ¥" + money(data.optLong("unitCents"))
                    + " = ¥" + money(GridModel.income(sale)), 19, true), 16);
            add(page, small("使用记录时的参数与每笔收益，修改当前参数不会重算此记录。"), 10);
            add(page, ghost("查看当时参数", () -> recordVersion(data)), 12);
            add(page, ghost("编辑这条记录", () -> saleForm(null, sale)), 16);
            add(page, plain("删除这条记录", () -> confirmChange(sale, null, true)), 10);
        }
        sheet("卖出记录", "", page, null, null);
    }

    /**
     * Shows the parameter version a sale was recorded with, numbered by its position in versions.
     * If the plan or the version is not in the model the sheet only says it is not yet available.
     */
    void recordVersion(JSONObject data) {
        a.closeSheets();
        JSONObject plan = model.plans.get(data.optString("target"));
        JSONArray versions = plan == null ? new JSONArray() : plan.optJSONArray("versions");
        for (int index = 0; index < versions.length(); index++) {
            JSONObject version = versions.optJSONObject(index);
            if (version.optString("id").equals(data.optString("version"))) {
                LinearLayout page = a.column();
                JSONObject parameters = version.optJSONObject("data");
                page.addView(text(name(data.optString("target")) + " · " + parameters.optString("code"), 16, true));
                add(page, small(displayTime(version.optString("at"))), 6);
                paramRows(page, parameters);
                sheet("当时参数 · V" + (index + 1), "历史版本只读，记录金额按当次每笔收益计算", page, null, null);
                return;
            }
        }
        sheet("当时参数", "该版本尚未恢复，联网后会自动补齐", null, null, null);
    }

    /**
     * Confirms a delete (head null) or the choice of one conflicting head, then commits it as a
     * sale operation with the sale's parents.
     */
    void confirmChange(JSONObject sale, JSONObject head, boolean delete) {
        a.closeSheets();
        LinearLayout page = a.column();
        page.addView(text(delete ? "删除后本机汇总立即调整，后台同步删除记录。"
                : "选定内容后重新计入汇总，其他版本仍保留在本机操作记录中。", 14, false));
        TextView error = text("", 12, false);
        add(page, error, 10);
        Dialog[] dialog = new Dialog[1];
        TextView save = primary(delete ? "确认删除" : "确认保留", () -> {});
        save.setOnClickListener(view -> {
            try { commit("sale", sale.getString("id"), GridModel.parents(sale), head,
                    delete, dialog[0], save, error); }
            catch (Exception invalid) { error.setText(invalid.getMessage()); }
        });
        add(page, save, 12);
        dialog[0] = sheet("确认操作", "", page, null, null);
    }

    /**
     * Sums income per period key, skipping conflicted sales. For a year period all 12 months are
     * pre-filled with 0, and for a month period every day, so the calendar and the bars show empty
     * periods too. The TreeMap keeps keys sorted, which for zero-padded dates is time order; sums
     * use addExact and throw on overflow.
     */
    static TreeMap<String, Long> group(List<JSONObject> records, String granularity, String periodKey) {
        TreeMap<String, Long> values = new TreeMap<>();
        if (granularity.equals("month") && periodKey.length() == 4) {
            for (int month = 1; month <= 12; month++) values.put(periodKey + String.format(Locale.ROOT, "-%02d", month), 0L);
        }
        if (granularity.equals("day") && periodKey.length() == 7) {
            for (int day = 1; day <= YearMonth.parse(periodKey).lengthOfMonth(); day++) {
                values.put(periodKey + String.format(Locale.ROOT, "-%02d", day), 0L);
            }
        }
        for (JSONObject sale : records) {
            if (sale.optBoolean("conflicted")) continue;
            String date = sale.optJSONObject("current").optJSONObject("data").optString("date");
            // Key length follows granularity: 4 for year, 7 for month, 10 for day.
            String key = date.substring(0, granularity.equals("year") ? 4
                    : granularity.equals("month") ? 7 : 10);
            values.put(key, Math.addExact(values.getOrDefault(key, 0L), GridModel.income(sale)));
        }
        return values;
    }

    /**
     * Per-plan totals of the records as a treemap, largest absolute amount first. Only non-zero
     * totals get a box; zero totals are listed as rows below the map, and tapping a box opens that
     * plan's records.
     */
    LinearLayout heatmapCard(List<JSONObject> records, String title) {
        LinearLayout card = card();
        card.addView(text(title, 17, true));
        LinkedHashMap<String, Long> totals = new LinkedHashMap<>();
        for (JSONObject sale : records) {
            if (!sale.optBoolean("conflicted")) {
                String id = sale.optJSONObject("current").optJSONObject("data").optString("target");
                totals.put(id, Math.addExact(totals.getOrDefault(id, 0L), GridModel.income(sale)));
            }
        }
        List<String> ids = new ArrayList<>(totals.keySet());
        // Sorted by absolute value, so large losses rank alongside large gains.
        ids.sort((left, right) -> Long.compare(Math.abs(totals.get(right)), Math.abs(totals.get(left))));
        List<String> nonZeroIds = new ArrayList<>(), names = new ArrayList<>();
        List<Long> values = new ArrayList<>();
        for (String id : ids) {
            if (totals.get(id) != 0) {
                nonZeroIds.add(id);
                names.add(name(id));
                values.add(totals.get(id));
            }
        }
        if (nonZeroIds.isEmpty()) add(card, small("暂无非零收益"), 12);
        else {
            IncomeHeatmap heatmap = new IncomeHeatmap(a, names, values);
            heatmap.tap = index -> {
                // The heatmap's indices follow names and values, which were filled in the same
                // order as nonZeroIds.
                String id = nonZeroIds.get(index);
                List<JSONObject> selected = new ArrayList<>();
                for (JSONObject sale : records) {
                    if (!sale.optBoolean("conflicted") && sale.optJSONObject("current")
                            .optJSONObject("data").optString("target").equals(id)) selected.add(sale);
                }
                LinearLayout page = a.column();
                page.addView(coloredMoney(totals.get(id)));
                addRecords(page, selected, 100);
                sheet(name(id) + " · 收益明细", "", page, null, null);
            };
            add(card, heatmap, 14);
            add(card, small("面积按收益金额绝对值 · 点击方块查看明细"), 8);
            // The full list, zero totals included, opens in a sheet.
            add(card, plain("查看全部标的金额", () -> {
                LinearLayout detail = a.column();
                for (String id : ids) row(detail, text(name(id), 14, false), coloredMoney(totals.get(id)), 10);
                sheet(title, "", detail, null, null);
            }), 6);
        }
        for (String id : ids) if (totals.get(id) == 0) row(card, text(name(id), 14, false), coloredMoney(0), 8);
        return card;
    }

    /**
     * Treemap view: boxes sized by absolute amount and colored by sign, labelled with name and
     * amount where they fit. Layout and drawing are recorded once per size change and replayed in
     * onDraw.
     */
    static final class IncomeHeatmap extends View {
        final NativeActivity activity;
        final List<String> names;
        final List<Long> amounts;
        final List<RectF> boxes = new ArrayList<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Recording of the whole map, remade only when the size changes.
         */
        final android.graphics.Picture drawing = new android.graphics.Picture();
        float downX, downY;
        /**
         * Called with the index of the tapped box.
         */
        IntConsumer tap;

        IncomeHeatmap(NativeActivity activity, List<String> names, List<Long> amounts) {
            super(activity);
            this.activity = activity;
            // Copies of the lists, so later changes by the caller cannot shift boxes against
            // labels.
            this.names = new ArrayList<>(names);
            this.amounts = new ArrayList<>(amounts);
            setContentDescription("标的收益热力图");
            setFocusable(true);
        }

        /**
         * Height grows 28 dp per entry between 220 and 420 dp and is never below 180 sp: 5 entries
         * give 220 dp and 10 give 280 dp.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), Math.max(
                    activity.dp(Math.min(420, Math.max(220, amounts.size() * 28))),
                    (int)(activity.getResources().getDisplayMetrics().scaledDensity * 180)));
        }
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight); boxes.clear();
            for (int index = 0; index < amounts.size(); index++) boxes.add(new RectF());
            // boxes is refilled with one rectangle per amount before layout, which writes into it
            // by index.
            if (!amounts.isEmpty()) layout(0, amounts.size(), new RectF(0,0,width,height));
            Canvas canvas = drawing.beginRecording(width, height);
            paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextSize(activity.getResources().getDisplayMetrics().scaledDensity * 12);
            float lineHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
            for (int index = 0; index < boxes.size(); index++) {
                RectF box = boxes.get(index);
                paint.setColor(amounts.get(index) < 0 ? -8873757 : -34715);
                canvas.drawRect(box, paint);
                paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(activity.dp(1)); canvas.drawRect(box, paint);
                paint.setStyle(Paint.Style.FILL);
                float maxWidth = box.width() - activity.dp(10);
                // Skips the labels of a box too narrow for an ellipsis or shorter than two lines
                // plus 8 dp; the box itself still draws.
                if (maxWidth <= paint.measureText("…") || box.height() <= lineHeight * 2 + activity.dp(8)) continue;
                String nameLabel = names.get(index);
                String amountLabel = (amounts.get(index) > 0 ? "+" : "") + money(amounts.get(index));
                // When the full amount is too wide it switches to units of ten thousand yuan:
                // 123456789 cents, shown in full as 1,234,567.89, becomes +123.46万.
                if (paint.measureText(amountLabel) > maxWidth) {
                    // Cents to units of ten thousand yuan.
                    amountLabel = String.format(Locale.CHINA, "%+.2f万", amounts.get(index) / 1E06);
                }
                // If even the short amount does not fit, the box stays unlabelled.
                if (paint.measureText(amountLabel) > maxWidth) continue;
                // The name loses one character at a time until it fits; a shortened name longer
                // than one character then has its last character replaced by an ellipsis.
                while (paint.measureText(nameLabel) > maxWidth && nameLabel.length() > 1) {
                    nameLabel = nameLabel.substring(0, nameLabel.length() - 1);
                }
                if (!nameLabel.equals(names.get(index)) && nameLabel.length() > 1) {
                    nameLabel = nameLabel.substring(0, nameLabel.length() - 1) + "…";
                }
                // The two lines sit around the vertical center: the name above it and the amount
                // one line plus 4 dp lower.
                float baseline = box.centerY() - activity.dp(2) - paint.getFontMetrics().descent;
                canvas.drawText(nameLabel, box.centerX(), baseline, paint);
                canvas.drawText(amountLabel, box.centerX(), baseline + lineHeight + activity.dp(4), paint);
            }
            drawing.endRecording();
        }
        // Treemap: split where the running total is closest to half, then recurse on both sides.
        void layout(int start, int end, RectF area) {
            // A single item takes the whole area.
            if (end - start == 1) { boxes.set(start, new RectF(area)); return; }
            double total = 0; for (int index = start; index < end; index++) total += Math.abs(amounts.get(index));
            double left = 0; int split = start;
            // The split stops at end - 1 so the second group is never empty, and the first item
            // always goes left. For absolute amounts 50, 30, 20 the half is 50: after 50 the next
            // step would move away from it, so the split is 1 and the left part gets ratio 0.5.
            for (; split < end - 1; split++) {
                double width = Math.abs(amounts.get(split));
                if (split > start && Math.abs(left - total / 2) <= Math.abs(left + width - total / 2)) break;
                left += width;
            }
            // heatmapCard passes only non-zero amounts, so total is positive here.
            float ratio = (float)(left / total);
            // The cut runs across the longer side, which keeps boxes closer to square.
            if (area.width() >= area.height()) {
                float cut = area.left + area.width() * ratio;
                layout(start, split, new RectF(area.left, area.top, cut, area.bottom));
                layout(split, end, new RectF(cut, area.top, area.right, area.bottom));
            } else {
                float cut = area.top + area.height() * ratio;
                layout(start, split, new RectF(area.left, area.top, area.right, cut));
                layout(split, end, new RectF(area.left, cut, area.right, area.bottom));
            }
        }
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.drawPicture(drawing); }
        /**
         * A tap is an up event within 12 dp of the down event in both directions; the box under it
         * is reported through tap.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX(); downY = event.getY(); return true;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_UP
                    || Math.abs(event.getX() - downX) >= activity.dp(12)
                    || Math.abs(event.getY() - downY) >= activity.dp(12)) return true;
            for (int index = 0; index < boxes.size(); index++) {
                if (boxes.get(index).contains(event.getX(), event.getY())) {
                    if (tap != null) tap.accept(index); performClick(); return true;
                }
            }
            return true;
        }

        @Override public boolean performClick() { super.performClick(); return true; }
    }

    /**
     * Bar or line chart of period totals. prepare lays out bars and, for the bar chart, amount
     * labels, then records everything into a Picture that onDraw replays; a tap writes the chosen
     * period and amount into detail.
     */
    static final class GridChart extends View {
        final NativeActivity activity;
        final List<Map.Entry<String, Long>> values;
        final boolean line;
        final TextView detail;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Picture drawing = new Picture();
        final List<RectF> labelBoxes = new ArrayList<>();
        final List<String> labelTexts = new ArrayList<>();
        final List<Integer> labelIndices = new ArrayList<>();
        final List<RectF> bars = new ArrayList<>();
        Consumer<String> tap;
        int canvasWidth;
        float left, step, base, downX, downY;
        int selected = -1;
        boolean amounts = false;
        /**
         * max starts at 1 and min at 0, so the range is never zero and the zero baseline always
         * lies inside the plot.
         */
        long max = 1, min = 0;

        GridChart(NativeActivity activity, TreeMap<String, Long> values, boolean line,
                  TextView detail) {
            super(activity);
            this.activity = activity;
            this.values = new ArrayList<>(values.entrySet());
            this.line = line;
            this.detail = detail;
            setContentDescription(line ? "累计收益曲线" : "卖出收益柱状图");
            setFocusable(true);
            for (Map.Entry<String, Long> entry : this.values) {
                max = Math.max(max, entry.getValue());
                min = Math.min(min, entry.getValue());
            }
        }

        // Widen the canvas (up to 12 times) until every amount label fits without overlapping.
        void prepare(int availableWidth, boolean drawAmounts) {
            // canvasWidth starts at the available width, but at least 220 dp. Each attempt
            // recomputes step, bars and labels, and when a label cannot be placed the width grows
            // by 30%; after the twelfth attempt only the labels placed before the first failure
            // are drawn.
            amounts = drawAmounts;
            canvasWidth = Math.max(activity.dp(220), availableWidth);
            paint.setTextSize(activity.getResources().getDisplayMetrics().scaledDensity * 11);
            for (int attempt = 0; attempt < 12; attempt++) {
                // Amount labels need room for the axis values, so the plot starts 48 dp in instead
                // of 8.
                left = activity.dp(amounts ? 48 : 8);
                step = (float)(canvasWidth - left - activity.dp(10)) / Math.max(1, values.size());
                base = valueToY(0);
                bars.clear(); labelBoxes.clear(); labelTexts.clear(); labelIndices.clear();
                for (int index = 0; index < values.size(); index++) {
                    // Each bar spans 60% of its step around the center, from the baseline to the
                    // value.
                    float center = left + (index + 0.5f) * step;
                    bars.add(new RectF(center - step * 0.3f, Math.min(base, valueToY(values.get(index).getValue())),
                            center + step * 0.3f, Math.max(base, valueToY(values.get(index).getValue()))));
                }
                if (!amounts) break;
                boolean needsWiderChart = false;
                for (int index = 0; index < values.size(); index++) {
                    long value = values.get(index).getValue();
                    // Zero values get no label.
                    if (value == 0) continue;
                    String text = java.math.BigDecimal.valueOf(value, 2)
                            .stripTrailingZeros().toPlainString();
                    float width = paint.measureText(text) + activity.dp(2);
                    float preferredLeft = left + (index + 0.5f) * step - width / 2f;
                    preferredLeft = Math.max(left - activity.dp(20),
                            Math.min(canvasWidth - activity.dp(10) - width, preferredLeft));
                    RectF placed = null;
                    // Tries 4 heights 14 dp apart, above a positive bar or below a negative one,
                    // each at the centered spot and shifted by 6 dp, or 45% of a step if that is
                    // less, to either side.
                    for (int layer = 0; layer < 4 && placed == null; layer++) {
                        for (float shift : new float[]{0, -Math.min(activity.dp(6), step * 0.45f),
                                Math.min(activity.dp(6), step * 0.45f)}) {
                            float y = value < 0 ? valueToY(value) + activity.dp(14 + layer * 14)
                                    : valueToY(value) - activity.dp(7 + layer * 14);
                            float labelLeft = Math.max(left - activity.dp(20),
                                    Math.min(canvasWidth - activity.dp(10) - width, preferredLeft + shift));
                            RectF box = new RectF(labelLeft, y + paint.getFontMetrics().ascent,
                                    labelLeft + width, y + paint.getFontMetrics().descent);
                            // A label must stay between 2 dp and 180 dp, clear of the axis titles
                            // below.
                            if (box.top < activity.dp(2) || box.bottom > activity.dp(180)) continue;
                            boolean collides = false;
                            for (RectF labelBox : labelBoxes) {
                                if (overlap(box, labelBox)) { collides = true; break; }
                            }
                            for (RectF bar : bars) {
                                // Bars of zero height are ignored, so labels may cross the
                                // baseline.
                                if (bar.height() > 0 && overlap(box, bar)) { collides = true; break; }
                            }
                            if (!collides) { placed = box; break; }
                        }
                    }
                    if (placed == null) { needsWiderChart = true; break; }
                    labelBoxes.add(placed); labelTexts.add(text); labelIndices.add(index);
                }
                if (!needsWiderChart) break;
                canvasWidth = (int)(canvasWidth * 1.3);
            }
            paintSnapshot(); requestLayout(); invalidate();
        }
        /**
         * Overlap test with a 3 dp margin on every side.
         */
        boolean overlap(RectF left, RectF right) {
            return left.left < right.right + activity.dp(3)
                    && left.right + activity.dp(3) > right.left
                    && left.top < right.bottom + activity.dp(3)
                    && left.bottom + activity.dp(3) > right.top;
        }
        /**
         * Maps a value linearly from max at the top (40 dp with labels, 12 dp without) to min at
         * 160 dp: with max 100, min 0 and no labels, 50 lands at 86 dp.
         */
        float valueToY(long value) {
            float top = activity.dp(amounts ? 40 : 12), bottom = activity.dp(160);
            return (float)(bottom - ((double) value - min) / ((double) max - min) * (bottom - top));
        }
        void paintSnapshot() {
            // Records at the chart's full size, canvasWidth wide and 198 dp tall, matching
            // onMeasure.
            Canvas canvas = drawing.beginRecording(canvasWidth, activity.dp(198));
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            paint.setStrokeWidth(activity.dp(1));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(-1185553);
            canvas.drawLine(left, base, canvasWidth - activity.dp(10), base, paint);
            if (amounts) {
                paint.setTextSize(activity.dp(9)); paint.setColor(MUTED);
                canvas.drawText("元", 0, activity.dp(15), paint);
                // Axis values for max, 0 and min; min is skipped when it is 0, because the zero
                // line already has its label.
                for (long value : new long[]{max, 0, min}) {
                    if (value == min && min == 0) continue;
                    paint.setColor(-1185553);
                    canvas.drawLine(left, valueToY(value), canvasWidth - activity.dp(10), valueToY(value), paint);
                    paint.setColor(MUTED);
                    String text = java.math.BigDecimal.valueOf(value, 2)
                            .stripTrailingZeros().toPlainString();
                    canvas.drawText(text, Math.max(0, left - activity.dp(5) - paint.measureText(text)),
                            valueToY(value) + activity.dp(3), paint);
                }
            }
            Path curve = new Path();
            // The line starts on the baseline at the left edge.
            if (line) curve.moveTo(left, base);
            for (int index = 0; index < values.size(); index++) {
                long value = values.get(index).getValue();
                float center = left + (index + 0.5f) * step;
                float y = valueToY(value);
                paint.setColor(value >= 0 ? (amounts ? RED : -3755547) : -16222128);
                if (line) {
                    curve.lineTo(center, y);
                    // Dots are drawn only for up to 60 points.
                    if (values.size() <= 60) canvas.drawCircle(center, y, activity.dp(3), paint);
                } else if (value != 0) canvas.drawRoundRect(bars.get(index), activity.dp(2), activity.dp(2), paint);
                // Label the first, the last and roughly six evenly spaced points.
                int interval = Math.max(1, (values.size() + 5) / 6);
                // interval is about a sixth of the count. For 31 days it is 6, so titles show at
                // 0, 6, 12, 18, 24 and the last index 30; multiples from 27 on are skipped to
                // leave room for the last title.
                if (index != 0 && index != values.size() - 1
                        && (index % interval != 0 || index >= values.size() - interval / 2 - 1)) continue;
                String title = values.get(index).getKey();
                // Year keys show as they are, month keys as the month number, and day keys as
                // MM-dd on the line and as the day number on the bars.
                if (title.length() != 4) {
                    if (title.length() == 7) title = Integer.parseInt(title.substring(5)) + "月";
                    else title = line ? title.substring(5) : String.valueOf(Integer.parseInt(title.substring(8)));
                }
                paint.setColor(MUTED); paint.setTextSize(activity.dp(9));
                canvas.drawText(title, Math.max(left, Math.min(canvasWidth - activity.dp(10)
                        - paint.measureText(title), center - paint.measureText(title) / 2)),
                        activity.dp(192), paint);
            }
            if (line) {
                paint.setColor(-6586161); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(3));
                canvas.drawPath(curve, paint); paint.setStyle(Paint.Style.FILL);
            }
            paint.setTextSize(activity.getResources().getDisplayMetrics().scaledDensity * 11);
            for (int index = 0; index < labelBoxes.size(); index++) {
                RectF box = labelBoxes.get(index);
                paint.setColor(values.get(labelIndices.get(index)).getValue() < 0 ? -16222128 : -4381136);
                canvas.drawText(labelTexts.get(index), box.left + activity.dp(1),
                        box.bottom - paint.getFontMetrics().descent, paint);
            }
            drawing.endRecording();
        }

        /**
         * The first measure lays the chart out at the given width without amount labels, unless
         * prepare has already run.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            if (canvasWidth == 0) prepare(MeasureSpec.getSize(widthSpec), false);
            setMeasuredDimension(canvasWidth, activity.dp(198));
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPicture(drawing);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX(); downY = event.getY(); return true;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_UP || values.isEmpty()
                    || Math.abs(event.getX() - downX) >= activity.dp(12)
                    || Math.abs(event.getY() - downY) >= activity.dp(12)) return true;
            // The tapped slot is found from x and clamped to the data range; a tapped amount label
            // takes precedence.
            selected = Math.min(values.size() - 1, (int)((event.getX() - left) / step));
            selected = Math.max(0, selected);
            for (int index = 0; index < labelBoxes.size(); index++) {
                if (labelBoxes.get(index).contains(event.getX(), event.getY())) {
                    selected = labelIndices.get(index);
                    break;
                }
            }
            Map.Entry<String, Long> value = values.get(selected);
            detail.setText(value.getKey() + " · ¥" + money(value.getValue()));
            if (tap != null) tap.accept(value.getKey());
            performClick();
            return true;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
