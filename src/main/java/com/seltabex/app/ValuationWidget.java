/*
 * Keeps a home-screen widget of four valuation figures current. Updates first draw the cached
 * JSON, then start a background refresh. The refresh builds a snapshot from NativeData's reference
 * object, caches it and redraws. If that fails or yields no fresh figure, it redraws the old cache
 * under a failure stamp. Snapshots, cache and show share one JSON shape: an "at" stamp and "rows"
 * of name "n", value "v" and "stale".
 */
package com.seltabex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValuationWidget extends AppWidgetProvider {
    public static final String ACTION_REFRESH = "com.seltabex.app.WIDGET_REFRESH";
    static final String CACHE = "widget:valuation";
    /**
     * Process-wide guard so that only one refresh thread runs at a time, across all widget
     * instances and broadcasts.
     */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean();

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Context app = context.getApplicationContext();
        // Draws the cached snapshot at once, so the widget is not blank while the network refresh
        // runs.
        show(app, app.getSharedPreferences("native_v2", Context.MODE_PRIVATE).getString(CACHE, null));
        refresh(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) refresh(context);
    }

    private void refresh(Context context) {
        // A refresh already in flight makes later requests return here, before goAsync, so no
        // pending result is left unfinished.
        if (!REFRESHING.compareAndSet(false, true)) return;
        // goAsync keeps the broadcast alive past onReceive. The finally block must call finish
        // whatever the outcome.
        final BroadcastReceiver.PendingResult result = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            String json = null;
            String error = null;
            try {
                NativeData data = new NativeData(app);
                json = snapshot(data.reference(), data.prefs.getString(CACHE, null));
            } catch (Throwable t) {
                // A throwable without a message gets a fixed fallback text, so the stamp still
                // shows a reason.
                error = t.getMessage() == null ? "网络异常" : t.getMessage();
            }
            try {
                if (json != null) {
                    app.getSharedPreferences("native_v2", Context.MODE_PRIVATE).edit().putString(CACHE, json).apply();
                    show(app, json);
                } else show(app, stale(app, error));
            } finally {
                REFRESHING.set(false);
                result.finish();
            }
        }, "valuation-widget").start();
    }

    static String snapshot(JSONObject fresh, String prior) {
        // Each entry is the JSON key, the display label (also the match key in the cache) and the
        // field read, "pe" or "yield".
        String[][] spec = {{"ndx", "纳指100", "pe"}, {"sp500", "标普500", "pe"}, {"redDiv", "中证红利", "yield"}, {"redLowVol", "红利低波", "yield"}};
        JSONArray old = new JSONArray();
        // optJSONArray may return null, so old is null-checked before use.
        if (prior != null) try { old = new JSONObject(prior).optJSONArray("rows"); } catch (Exception ignored) {}
        JSONArray rows = new JSONArray();
        int real = 0; boolean degraded = false;
        for (String[] item : spec) {
            JSONObject value = fresh == null ? null : fresh.optJSONObject(item[0]);
            boolean stale = value != null && value.optBoolean("stale");
            String text = null;
            // Only a present, non-null, finite number counts as fresh. For example, a pe of 31.456
            // becomes "31.46", and a yield of 4.1 becomes "4.10%".
            if (value != null && !value.isNull(item[2]) && Double.isFinite(value.optDouble(item[2]))) {
                text = "pe".equals(item[2]) ? String.format(Locale.ROOT, "%.2f", value.optDouble("pe"))
                        : String.format(Locale.ROOT, "%.2f", value.optDouble("yield")) + "%";
                real++;
            }
            if (text == null) {
                // Falls back to the cached row with the same label; the last match wins. With no
                // match the value stays null and shows as a dash.
                if (old != null) for (int i = 0; i < old.length(); i++) {
                    JSONObject row = old.optJSONObject(i);
                    if (row != null && item[1].equals(row.optString("n"))) text = row.optString("v", "—");
                }
                stale = true;
            }
            degraded |= stale;
            try { rows.put(new JSONObject().put("n", item[1]).put("v", text == null ? "—" : text).put("stale", stale)); } catch (Exception ignored) {}
        }
        // With no fresh figure at all, null is returned, so the caller keeps the prior cache
        // rather than overwrite it.
        if (real == 0) return null;
        try { return new JSONObject()
                .put("at", (degraded ? "含上次/缺失数据 · " : "") + shortStamp())
                .put("rows", rows)
                .toString(); } catch (Exception e) { return null; }
    }

    private static String stale(Context c, String error) {
        String old = c.getSharedPreferences("native_v2", Context.MODE_PRIVATE).getString(CACHE, null);
        try {
            JSONObject o = old == null ? new JSONObject() : new JSONObject(old);
            if (o.optJSONArray("rows") == null) o.put("rows", new JSONArray());
            // Keeps the old rows but replaces the stamp. A missing or unparsable cache still gives
            // an empty row list.
            return o.put("at", "上次数据 · 刷新失败" + (error == null ? "" : "：" + error)).toString();
        } catch (Exception e) { return null; }
    }

    private static String shortStamp() {
        String raw = NativeData.stamp();
        // Takes characters 11 to 15 when the stamp is long enough, else the whole raw string.
        return raw.length() >= 16 ? raw.substring(11, 16) : raw;
    }

    /**
     * Resolves view ids by name at runtime, so a missing name yields 0.
     */
    private static int id(Context c, String name) { return c.getResources().getIdentifier(name, "id", c.getPackageName()); }

    private void show(Context c, String json) {
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        int[] ids = manager.getAppWidgetIds(new ComponentName(c, ValuationWidget.class));
        // Skips the work when no widget instance is placed.
        if (ids.length == 0) return;
        JSONObject object = null;
        try { if (json != null) object = new JSONObject(json); } catch (Exception ignored) {}
        RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget_valuation);
        views.setTextViewText(id(c, "w_stamp"), object == null ? "" : object.optString("at", ""));
        JSONArray rows = object == null ? new JSONArray() : object.optJSONArray("rows");
        if (rows == null) rows = new JSONArray();
        String[] names = {"w_name1", "w_name2", "w_name3", "w_name4"};
        String[] values = {"w_val1", "w_val2", "w_val3", "w_val4"};
        // Always fills all four slots; rows missing from the JSON show a dash.
        for (int i = 0; i < 4; i++) {
            JSONObject row = i < rows.length() ? rows.optJSONObject(i) : null;
            views.setTextViewText(id(c, names[i]), row == null ? "—" : row.optString("n", ""));
            views.setTextViewText(id(c, values[i]), row == null ? "—" : row.optString("v", "—"));
        }

        Intent refresh = new Intent(c, ValuationWidget.class).setAction(ACTION_REFRESH);
        views.setOnClickPendingIntent(id(c, "w_refresh"), PendingIntent.getBroadcast(c, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("pane", "valuation");
            // Tapping the widget body opens the app's launch activity with a "pane" extra.
            views.setOnClickPendingIntent(id(c, "w_root"), PendingIntent.getActivity(c, 1, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        for (int id : ids) manager.updateAppWidget(id, views);
    }
}
