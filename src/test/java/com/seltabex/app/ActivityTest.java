/*
 * Drives the app's single activity end to end under Robolectric against a local test server: tab
 * switching and back navigation, the sign-in form, background sign-out on a 401, the valuation
 * page, the home-screen widget, and the update download. Each test builds the activity through
 * launch, which fills the controller and activity fields that the assertions read. Failures are
 * forced by pointing the seltabex.api system property at an unreachable loopback port and
 * restoring it in a finally block, so later steps and tests reach the real server again. The
 * widget test sends the update broadcast and waits on the widget's static REFRESHING flag instead
 * of on the activity.
 */
package com.seltabex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start, sign-in, valuations, the widget and the update, driven through the activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    /**
     * Set by launch; tests that pause, resume, deliver intents or destroy the activity go through
     * it rather than through activity.
     */
    ActivityController<NativeActivity> controller;
    NativeActivity activity;

    /**
     * The server must be running before any launch, since sign-in, valuations, the widget refresh
     * and the update check all call it.
     */
    @Before public void server() throws Exception { TestServer.start(); }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(NativeActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * A random account name keeps each run from reusing an account already stored on the server;
     * login is called on the data layer directly, skipping the form.
     */
    String signIn() throws Exception {
        String account = "u" + UUID.randomUUID();
        activity.data.login(account, "pw");
        return account;
    }

    @Test public void startShowsFiveTabsAndBackLeavesAGridSubScreen() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("watch", activity.pageName);
        // The two arrays run in parallel, so pressing labels[i] must select pages[i].
        String[] labels = {"自选", "分红", "网格", "估值", "我的"}, pages = {"watch", "plan", "grid", "globe", "profile"};
        assertEquals(5, activity.tabs.getChildCount());
        for (int i = 0; i < 5; i++) {
            Ui.press(activity.tabs, labels[i]);
            assertEquals(pages[i], activity.pageName);
            for (int j = 0; j < 5; j++) {
                TextView tab = (TextView) activity.tabs.getChildAt(j);
                // Index 1 of getCompoundDrawables is the top drawable, so each tab's icon must be
                // a NativeIcons of its own page type, and only the pressed tab may be selected.
                assertEquals(pages[j], ((NativeIcons) tab.getCompoundDrawables()[1]).type);
                assertEquals(i == j, tab.isSelected());
            }
        }
        signIn();
        Ui.press(activity.tabs, "网格");
        // The grid page fills in after sign-in without blocking, so the test waits for the manage
        // entry before pressing it.
        Ui.until(() -> Ui.has(activity.gridBody, "标的管理"));
        Ui.press(activity.gridBody, "标的管理");
        assertTrue(Ui.has(activity.gridBody, "停用后从首页隐藏"));
        // Back from a grid sub-screen returns to the grid home inside the app instead of finishing
        // the activity.
        activity.onBackPressed();
        assertTrue(Ui.has(activity.gridBody, "＋ 新增标的"));
        assertFalse(activity.isFinishing());
        // On the grid home, back leaves the app, which closes the grid.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The grid is only seen as closed after the full pause, stop, destroy sequence.
        controller.pause().stop().destroy();
        assertTrue(activity.grid.closed);
    }

    @Test public void signInRefusesAnEmptyFieldThenSignsInAndOut() {
        launch(new Intent(Intent.ACTION_MAIN));
        Ui.press(activity.tabs, "网格");
        assertTrue(Ui.has(activity.gridBody, "请先登录"));
        Ui.press(activity.gridBody, "去登录");
        assertEquals("profile", activity.pageName);
        assertTrue(activity.page.getChildAt(0) instanceof NativeHero);
        String account = "u" + UUID.randomUUID();
        Ui.field(activity.page, "账号").setText(account);
        Ui.press(activity.page, "登录");
        // The account is filled but the password is still empty, so the form must refuse and show
        // its prompt.
        Ui.until(() -> Ui.has(activity.page, "请输入账号和密码"));
        Ui.field(activity.page, "密码").setText("pw");
        Ui.press(activity.page, "登录");
        // The prefix "注册于 20" matches any registration year that starts with 20.
        Ui.until(() -> Ui.has(activity.page, "已登录 · 注册于 20"));
        assertTrue(Ui.has(activity.page, account));
        Ui.press(activity.page, "退出登录");
        assertEquals(null, activity.data.user());
        assertTrue(Ui.has(activity.page, "账号"));
        assertFalse(Ui.has(activity.page, account));
    }

    @Test public void a401FromAGridSyncSignsOutOnlyThatAccount() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        String account = signIn();
        // Another account's 401, or another failure of this one, keeps the session.
        activity.backgroundAuthFailure(new NativeData.AuthFailure("登录已失效"), "someone-else");
        activity.backgroundAuthFailure(new IOException("服务器返回 500"), account);
        // Idling the main looper runs whatever the two calls posted to it, so the account check
        // below sees their effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(account, activity.data.account());
        Ui.press(activity.tabs, "网格");
        // Waiting for busy to clear lets the first sync finish with the valid token before the
        // stored one is corrupted.
        Ui.until(() -> Ui.has(activity.gridBody, "标的管理") && !activity.grid.busy);
        Ui.press(activity.gridBody, "标的管理");
        // Only the token inside the stored session JSON is replaced; commit writes synchronously,
        // so the junk token is in place before the resume triggers a sync.
        JSONObject session = new JSONObject(activity.data.prefs.getString("session", "")).put("token", "junk");
        activity.data.prefs.edit().putString("session", session.toString()).commit();
        // Coming back to the grid syncs with the server: its 401 signs out and the page asks to sign in.
        controller.pause().resume();
        Ui.until(() -> activity.data.user() == null && Ui.has(activity.gridBody, "请先登录"));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // Back there doesn't bring the signed-out account's ledger back.
        activity.onBackPressed();
        assertTrue(Ui.has(activity.gridBody, "请先登录"));
        assertFalse(Ui.has(activity.gridBody, "＋ 新增标的"));
    }

    /**
     * Finds the row label by text and returns the second child of its parent, which holds that
     * row's value.
     */
    static String valueOf(View rows, String name) {
        return ((TextView) ((ViewGroup) Ui.find(rows, name).getParent()).getChildAt(1)).getText().toString();
    }

    @Test public void valuationPaneShowsTheFourComputedRows() {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("pane", "valuation"));
        assertEquals("globe", activity.pageName);
        // The last row is awaited because the rows arrive from the server after launch.
        Ui.until(() -> Ui.has(activity.page, "红利低波"));
        assertTrue(valueOf(activity.page, "纳指100").startsWith("33.60"));
        assertTrue(valueOf(activity.page, "标普500").startsWith("27.40"));
        assertTrue(valueOf(activity.page, "中证红利").startsWith("5.72%"));
        // reference.json dates this one in 2020: shown, marked old.
        assertEquals("4.86% · 旧", valueOf(activity.page, "红利低波"));
        assertTrue(Ui.has(activity.page, "含上次/缺失数据 · "));
        // A failed 刷新 keeps the rows and says so.
        String api = System.getProperty("seltabex.api");
        // Nothing listens on port 1 of the loopback address, so the refresh fails quickly; the
        // finally restores the address even if the wait times out.
        System.setProperty("seltabex.api", "http://127.0.0.1:1");
        try {
            Ui.press(activity.page, "刷新");
            Ui.until(() -> Ui.has(activity.page, "刷新失败："));
        } finally { System.setProperty("seltabex.api", api); }
        assertTrue(valueOf(activity.page, "纳指100").startsWith("33.60"));
        // The widget's tap reaches a running app through onNewIntent.
        Ui.press(activity.tabs, "自选");
        // With the activity already running, the pane extra comes in through newIntent and must
        // switch the page back from watch to globe.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("pane", "valuation"));
        assertEquals("globe", activity.pageName);
    }

    static String text(View widget, int id) { return ((TextView) widget.findViewById(id)).getText().toString(); }

    /** Delivers the pending broadcast and waits until its refresh thread has finished. */
    static void refreshed() {
        // REFRESHING is a private static AtomicBoolean on the widget, read through reflection;
        // false means the refresh thread has finished.
        AtomicBoolean refreshing = ReflectionHelpers.getStaticField(ValuationWidget.class, "REFRESHING");
        Ui.until(() -> !refreshing.get());
    }

    @Test public void placedWidgetGetsItsRowsAfterRefresh() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ComponentName provider = new ComponentName(app, ValuationWidget.class);
        // Binding id 7 to the provider lets the shadow manager keep the views the widget pushes
        // for that id.
        shadowOf(manager).bindAppWidgetId(7, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        refreshed();
        // The widget's views are read back from the shadow manager, so the row text checked is
        // what the provider last pushed.
        View widget = shadowOf(manager).getViewFor(7);
        String[][] rows = {{"纳指100", "33.60"}, {"标普500", "27.40"}, {"中证红利", "5.72%"}, {"红利低波", "4.86%"}};
        int[] names = {R.id.w_name1, R.id.w_name2, R.id.w_name3, R.id.w_name4}, values = {R.id.w_val1, R.id.w_val2, R.id.w_val3, R.id.w_val4};
        for (int i = 0; i < 4; i++) {
            assertEquals(rows[i][0], text(widget, names[i]));
            assertEquals(rows[i][1], text(widget, values[i]));
        }
        assertTrue(text(widget, R.id.w_stamp).startsWith("含上次/缺失数据 · "));
        // A failed refresh (tap 刷新 with the server gone) keeps the rows and says so.
        String api = System.getProperty("seltabex.api");
        System.setProperty("seltabex.api", "http://127.0.0.1:1");
        try { widget.findViewById(R.id.w_refresh).performClick(); refreshed(); }
        finally { System.setProperty("seltabex.api", api); }
        // The views are read again because the failed refresh pushes a new set for id 7.
        widget = shadowOf(manager).getViewFor(7);
        assertTrue(text(widget, R.id.w_stamp).startsWith("上次数据 · 刷新失败："));
        assertEquals("33.60", text(widget, R.id.w_val1));
        // Tapping the widget opens the app at the valuation page.
        widget.findViewById(R.id.w_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeActivity.class.getName(), open.getComponent().getClassName());
        // pane(open) reports that the intent asks for the valuation page, which is how the tap
        // lands there.
        assertTrue(NativeActivity.pane(open));
    }

    Intent downloadAndInstall(boolean allowed) {
        // The install permission decides whether the download ends in the installer or in the
        // unknown-sources settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
        Ui.press(activity.page, "检查更新");
        Ui.until(() -> Ui.has(activity.page, "发现新版本 0.2.0（当前 0.1.0）"));
        Ui.press(activity.page, "下载并安装");
        Ui.until(() -> Ui.has(activity.page, "下载完成 · seltabex-0.2.0.apk"));
        // Returns the activity the download started: the installer intent when installs are
        // allowed, the settings intent otherwise.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void updateDownloadsTheNewerVersionAndOpensTheInstaller() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        Ui.press(activity.tabs, "我的");
        assertTrue(Ui.has(activity.page, "当前版本 0.1.0"));
        Intent install = downloadAndInstall(true);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is exposed through the app's content authority by file name, and the read-grant
        // flag lets the installer open it.
        assertEquals(Uri.parse("content://com.seltabex.app.apk/seltabex-0.2.0.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes served through the provider must equal the APK file on disk byte for byte.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/seltabex-0.2.0.apk")), in.readAllBytes());
        }
        // The provider serves names inside the update folder only.
        try { activity.getContentResolver().openInputStream(Uri.parse("content://com.seltabex.app.apk/..%2Fshared_prefs%2Fnative_v2.xml")); fail(); }
        catch (FileNotFoundException outside) { }
        // Without permission to install, this app's unknown-sources switch opens instead.
        Intent settings = downloadAndInstall(false);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.seltabex.app"), settings.getData());
    }
}
