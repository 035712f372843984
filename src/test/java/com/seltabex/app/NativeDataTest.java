/*
 * Exercises NativeData's sign-in, owner-bound API calls, stock search, k-line rows, code
 * normalisation and reference values, plus NativeUpdate's checked download, each against the local
 * TestServer that setUp starts before every test. Each test builds a fresh NativeData on the
 * Robolectric application context, and state such as the saved session lives in its prefs between
 * calls within a test. Account names carry a random UUID, so a new name's first login succeeds and
 * later logins with that name are checked against its password.
 */
package com.seltabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NativeData and NativeUpdate against the stand-in servers in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NativeDataTest {
    Context context;
    NativeData data;

    /**
     * TestServer.start() runs before NativeData is built, so every request the tests make has a
     * server to answer it.
     */
    @Before public void setUp() throws Exception {
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        data = new NativeData(context);
    }

    @Test public void signInRegistersThenChecksThePassword() throws Exception {
        String account = "u" + UUID.randomUUID();
        // An empty password fails with IllegalArgumentException rather than AuthFailure, and
        // fail() breaks the test if login returns normally instead.
        try { data.login(account, ""); fail(); } catch (IllegalArgumentException empty) { assertEquals("请输入账号和密码", empty.getMessage()); }
        JSONObject user = data.login(account, "secret");
        assertEquals(account, data.account());
        assertFalse(user.optString("createdAt").isEmpty());
        data.logout();
        assertNull(data.user());
        // A wrong password throws AuthFailure and user() stays null afterwards, so a refused login
        // leaves no session behind.
        try { data.login(account, "wrong"); fail(); } catch (NativeData.AuthFailure refused) { assertEquals("账号或密码错误", refused.getMessage()); }
        assertNull(data.user());
        // The same account on a second sign-in keeps its createdAt, the grid's generation.
        assertEquals(user.getString("createdAt"), data.login(account, "secret").getString("createdAt"));
    }

    @Test public void apiForOwnerActsOnlyForTheSignedInAccount() throws Exception {
        String account = "u" + UUID.randomUUID();
        data.login(account, "pw");
        // apiForOwner takes the account it should act for; the next call names another account and
        // gets IllegalStateException while the session still belongs to the first one.
        JSONObject page = data.apiForOwner(account, "/api/grid?display=1&generation=g", "GET", null);
        assertEquals(0, page.getJSONArray("ops").length());
        try { data.apiForOwner("someone-else", "/api/grid?display=1&generation=g", "GET", null); fail(); }
        catch (IllegalStateException refused) { assertEquals("账号已切换，请重新登录", refused.getMessage()); }
        // A token the server no longer knows is the 401 kind that signs a background sync out.
        JSONObject session = new JSONObject(data.prefs.getString("session", "")).put("token", "expired");
        // commit() writes the altered session synchronously, so the next apiForOwner call already
        // reads the unknown token.
        data.prefs.edit().putString("session", session.toString()).commit();
        try { data.apiForOwner(account, "/api/grid?display=1&generation=g", "GET", null); fail(); }
        catch (NativeData.AuthFailure expired) { assertEquals("登录已失效", expired.getMessage()); }
    }

    @Test public void searchFindsByNameOrCode() throws Exception {
        JSONArray byName = data.search("招商");
        assertEquals(1, byName.length());
        assertEquals("sh", byName.getJSONObject(0).getString("market"));
        assertEquals("600036", byName.getJSONObject(0).getString("code"));
        assertEquals("平安银行", data.search("000001").getJSONObject(0).getString("name"));
    }

    @Test public void klineGivesDaysAndWeeksBuiltFromThem() throws Exception {
        JSONArray days = data.kline("sh600036", "day", 10).getJSONArray("rows");
        assertEquals(10, days.length());
        // The last weekly row carries the same date as the tenth daily row, and quoteTime is that
        // date with dashes removed and 150000 appended, so yyyy-MM-dd becomes yyyyMMdd150000.
        JSONObject weekly = data.kline("sh600036", "week", 500);
        assertTrue(weekly.getBoolean("adjusted"));
        JSONArray weeks = weekly.getJSONArray("rows");
        JSONObject lastWeek = weeks.getJSONObject(weeks.length() - 1);
        assertEquals(days.getJSONObject(9).getString("date"), lastWeek.getString("date"));
        assertEquals(days.getJSONObject(9).getDouble("close"), weekly.getDouble("quotePrice"), 0);
        assertEquals(lastWeek.getString("date").replace("-", "") + "150000", weekly.getString("quoteTime"));
        // The newest week aggregates its trading days among the last ten days.
        String monday = java.time.LocalDate.parse(lastWeek.getString("date")).with(java.time.DayOfWeek.MONDAY).toString();
        double high = 0, low = Double.MAX_VALUE, open = Double.NaN;
        long volume = 0;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            if (day.getString("date").compareTo(monday) < 0) continue;
            // NaN marks open as not yet set, so the open comes from the first day of the week,
            // which relies on the rows being oldest first.
            if (Double.isNaN(open)) open = day.getDouble("open");
            high = Math.max(high, day.getDouble("high"));
            low = Math.min(low, day.getDouble("low"));
            volume += day.getLong("vol");
        }
        assertEquals(open, lastWeek.getDouble("open"), 0);
        assertEquals(high, lastWeek.getDouble("high"), 0);
        assertEquals(low, lastWeek.getDouble("low"), 0);
        assertEquals(volume, lastWeek.getLong("vol"));
    }

    @Test public void symbolNormalisesCodes() {
        assertEquals("sh600036", NativeData.symbol(" SH600036 "));
        assertEquals("sz000001", NativeData.symbol("sz000001"));
        // A bare six-digit code gets its market from its leading digits: 510880 goes to sh, 159915
        // and 300750 go to sz, and 830799 goes to bj. A five-digit code, an hk prefix or null
        // gives null.
        assertEquals("sh510880", NativeData.symbol("510880"));
        assertEquals("sz159915", NativeData.symbol("159915"));
        assertEquals("sz300750", NativeData.symbol("300750"));
        assertEquals("bj830799", NativeData.symbol("830799"));
        assertNull(NativeData.symbol("60003"));
        assertNull(NativeData.symbol("hk00700"));
        assertNull(NativeData.symbol(null));
    }

    @Test public void referenceMarksOldValuesStale() throws Exception {
        JSONObject reference = data.reference();
        assertTrue(reference.getJSONObject("ndx").getDouble("pe") > 0);
        assertTrue(reference.getJSONObject("redDiv").getDouble("yield") > 0);
        // reference.json dates redLowVol in 2020.
        assertTrue(reference.getJSONObject("redLowVol").getBoolean("stale"));
    }

    @Test public void updateDownloadsAndChecksTheSha256() throws Exception {
        JSONObject info = NativeUpdate.fetchInfo();
        // With the server's version as the first argument, a result of 1 means the served build
        // ranks above the installed one.
        assertEquals(1, NativeUpdate.compareVersions(info.getString("version"), NativeUpdate.localVersion(context)));
        int[] progress = {0};
        // The progress callback writes into a one-element array because a lambda can't assign a
        // local; the last value it reports must be 100.
        File apk = NativeUpdate.download(context, info, percent -> progress[0] = percent);
        assertEquals(100, progress[0]);
        assertEquals(info.getLong("size"), apk.length());
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(apk)) { digest.update(in.readAllBytes()); }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        assertEquals(info.getString("sha256"), hex.toString());
        // Replacing the first byte of the expected hash with 00 makes the check fail: download
        // throws IOException, and apk.exists() then shows the file at that path was removed.
        try { NativeUpdate.download(context, info.put("sha256", "00" + hex.substring(2)), null); fail(); }
        catch (java.io.IOException mismatch) { assertEquals("安装包校验不通过，已删除", mismatch.getMessage()); }
        assertFalse(apk.exists());
    }
}
