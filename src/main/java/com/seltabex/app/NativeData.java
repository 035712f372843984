package com.seltabex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session, server calls and quotes. The session lives in the "native_v2" preferences, so every
 * instance (the activity's and the widget's) sees the same signed-in account. Network calls block:
 * callers run them off the UI thread.
 */
final class NativeData {
    final SharedPreferences prefs;

    /** A 401 from the app's server: the token is no longer valid for that account. */
    static final class AuthFailure extends IOException {
        AuthFailure(String message) { super(message); }
    }

    NativeData(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("native_v2", Context.MODE_PRIVATE);
    }

    // Each endpoint is read where the call is made, so a run can point it at a local stand-in.
    static String api() { return System.getProperty("seltabex.api", "https://api.seltabex.example"); }
    static String quotes() { return System.getProperty("seltabex.quotes", "https://quotes.seltabex.example"); }

    /** The saved {token, user}; empty when signed out. */
    JSONObject session() {
        try { return new JSONObject(prefs.getString("session", "")); } catch (Exception signedOut) { return new JSONObject(); }
    }

    /** The signed-in user ({account, createdAt}), or null when signed out. */
    JSONObject user() { return session().optJSONObject("user"); }

    String account() {
        JSONObject user = user();
        return user == null ? "" : user.optString("account");
    }

    JSONObject login(String account, String password) throws Exception {
        if (account.trim().isEmpty() || password.isEmpty()) throw new IllegalArgumentException("请输入账号和密码");
        JSONObject session = new JSONObject(http(api() + "/api/login", "POST", null,
                new JSONObject().put("account", account.trim()).put("password", password).toString()));
        if (session.optString("token").isEmpty() || session.optJSONObject("user") == null) throw new IOException("登录响应无效");
        prefs.edit().putString("session", session.toString()).commit();
        return session.getJSONObject("user");
    }

    void logout() { prefs.edit().remove("session").commit(); }

    /**
     * Calls the app's server for account. A call made for an account that is no longer the signed-in
     * one is refused, so a late background job can't act for the next user.
     */
    JSONObject apiForOwner(String account, String path, String method, JSONObject body) throws Exception {
        String token = session().optString("token");
        if (account.isEmpty() || !account.equals(account()) || token.isEmpty()) throw new IllegalStateException("账号已切换，请重新登录");
        return new JSONObject(http(api() + path, method, token, body == null ? null : body.toString()));
    }

    /** [{market, code, name}] whose name or code contains query. */
    JSONArray search(String query) throws Exception {
        return new JSONArray(http(quotes() + "/search?q=" + URLEncoder.encode(query, "UTF-8"), "GET", null, null));
    }

    /** {rows:[{date, open, close, high, low, vol}], adjusted, quoteTime, quotePrice}, oldest row first. */
    JSONObject kline(String symbol, String period, int count) throws Exception {
        return new JSONObject(http(quotes() + "/kline?symbol=" + URLEncoder.encode(symbol, "UTF-8")
                + "&period=" + period + "&count=" + count, "GET", null, null));
    }

    /** Index valuations: {ndx:{pe}, sp500:{pe}, redDiv:{yield}, redLowVol:{yield}}, each maybe stale. */
    JSONObject reference() throws Exception { return new JSONObject(http(api() + "/api/reference", "GET", null, null)); }

    static String http(String url, String method, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            if (code < 400) return read(connection.getInputStream());
            // The server's own message is shown when it sends one.
            String message = "服务器返回 " + code;
            try { message = new JSONObject(read(connection.getErrorStream())).optString("error", message); } catch (Exception ignored) { }
            if (code == 401) throw new AuthFailure(message);
            throw new IOException(message);
        } finally { connection.disconnect(); }
    }

    /** Now in China time, "yyyy-MM-dd HH:mm:ss". */
    static String stamp() {
        return ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * "sh600036", "SZ000001" or a bare "600036" to the market-prefixed form; anything else is null.
     * Bare codes take their market from the first digit: 5, 6 and 9 trade in Shanghai, 4 and 8 in
     * Beijing, the rest in Shenzhen.
     */
    static String symbol(String raw) {
        String code = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (code.matches("(sh|sz|bj)\\d{6}")) return code;
        if (!code.matches("\\d{6}")) return null;
        char first = code.charAt(0);
        return (first == '5' || first == '6' || first == '9' ? "sh" : first == '4' || first == '8' ? "bj" : "sz") + code;
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    static String read(InputStream input) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
