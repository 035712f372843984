/*
 * Builds and edits watch-list groups held as JSON objects with an id, a name and a symbols array,
 * always returning new arrays rather than editing the input array in place. defaults seeds a
 * single built-in group from a stock list, and first picks which group to open. items filters
 * stocks down to those filed in some group. assign rewrites group membership for one symbol, and
 * validateName checks a proposed group name before it is stored. Failures surface as
 * IllegalArgumentException.
 */
package com.seltabex.app;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeGroups {
    /**
     * Id of the built-in group: assign re-creates it when it is selected but absent, and first
     * falls back to it.
     */
    static final String DEFAULT = "g_all";

    /**
     * An empty stock list gives an empty array, not an empty group; otherwise it gives one group
     * listing every stock's symbol in stock order, e.g. stocks AAA and BBB give one DEFAULT group
     * with symbols [AAA, BBB].
     */
    static JSONArray defaults(JSONArray stocks) {
        try {
            JSONArray out = new JSONArray();
            if (stocks.length() > 0) {
                JSONArray symbols = new JSONArray();
                for (int i = 0; i < stocks.length(); i++) {
                    symbols.put(stocks.optJSONObject(i).optString("symbol"));
                }
                out.put(new JSONObject().put("id", DEFAULT).put("name", "自选股").put("symbols", symbols));
            }
            return out;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error.getMessage(), error);
        }
    }

    /**
     * Scans in array order for the first group whose id is not DEFAULT; with no groups, or only
     * DEFAULT groups, it returns DEFAULT.
     */
    static String first(JSONArray groups) {
        for (int i = 0; i < groups.length(); i++) {
            if (!groups.optJSONObject(i).optString("id").equals(DEFAULT)) return groups.optJSONObject(i).optString("id");
        }
        return DEFAULT;
    }

    /**
     * A group without a symbols array contains nothing.
     */
    static boolean contains(JSONObject group, String symbol) {
        JSONArray symbols = group.optJSONArray("symbols");
        if (symbols != null) {
            for (int i = 0; i < symbols.length(); i++) {
                if (symbol.equals(symbols.optString(i))) return true;
            }
        }
        return false;
    }

    /**
     * Keeps the stock list's order and drops stocks that no group lists; seen is only updated on a
     * match, so two stock entries with the same symbol yield just the first, even when it appears
     * in several groups.
     */
    static JSONArray items(JSONArray stocks, JSONArray groups) {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < stocks.length(); i++) {
            JSONObject stock = stocks.optJSONObject(i);
            for (int g = 0; g < groups.length(); g++) {
                if (contains(groups.optJSONObject(g), stock.optString("symbol")) && seen.add(stock.optString("symbol"))) {
                    out.put(stock);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Moves symbol so that it belongs to exactly the selected groups: it is removed from every
     * group, then appended to the end of each selected one. For example, groups A[X,Y] and B[Y]
     * with symbol Y and selected {B} give A[X] and B[Y].
     */
    static JSONArray assign(JSONArray groups, String symbol, Set<String> selected) {
        try {
            JSONArray out = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < groups.length(); i++) {
                // Copying the group through a string round trip leaves the caller's group objects
                // unchanged.
                JSONObject group = new JSONObject(groups.optJSONObject(i).toString());
                String id = group.optString("id");
                ids.add(id);
                JSONArray symbols = new JSONArray();
                JSONArray current = group.optJSONArray("symbols");
                if (current != null) {
                    for (int s = 0; s < current.length(); s++) {
                        if (!symbol.equals(current.optString(s))) symbols.put(current.optString(s));
                    }
                }
                if (selected.contains(id)) symbols.put(symbol);
                group.put("symbols", symbols);
                out.put(group);
            }
            // Selected ids that match no group are ignored, except DEFAULT, which is appended as a
            // new group holding only this symbol.
            if (selected.contains(DEFAULT) && !ids.contains(DEFAULT)) out.put(new JSONObject().put("id", DEFAULT).put("name", "自选股").put("symbols", new JSONArray().put(symbol)));
            return out;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error.getMessage(), error);
        }
    }

    /**
     * Counting code points lets a character outside the Basic Multilingual Plane count as one
     * toward the 20 limit. The group with the given id is skipped, so a group may keep its own
     * name; an id matching no group checks a new name against all groups.
     */
    static void validateName(JSONArray groups, String id, String name) {
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 20 || name.equals("全部") || name.equals("自选股")) {
            throw new IllegalArgumentException("分组名须为1—20字，不可使用系统分组名");
        }
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (!group.optString("id").equals(id) && group.optString("name").equals(name)) {
                throw new IllegalArgumentException("已有同名分组");
            }
        }
    }
}
