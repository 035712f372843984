/*
 * Rebuilds grid trading plans, plan aliases and daily sale records from a log of operations that
 * form a version graph per entity, and supplies the price, share and money arithmetic used to plan
 * and check them. The constructor dedupes the log by id and orders it by seq. Within each entity,
 * operations that no sibling names as a parent are heads, and heads with different data mark a
 * conflict. It then replays move operations to order plans and sorts sales newest first.
 * dailyChange and parents turn a requested daily total into new operations whose parents are the
 * current heads, and the static helpers work on prices in thousandths, gaps in millionths, money
 * in cents and shares in lots of 100.
 */
package com.seltabex.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GridModel {
    /**
     * Plan snapshots keyed by entity id; after construction the iteration order is the replayed
     * manual order, and each snapshot holds current, heads, conflicted and every version of that
     * plan.
     */
    final LinkedHashMap<String, JSONObject> plans = new LinkedHashMap<>();
    /**
     * Alias text keyed by entity id, taken from the alias group's last head; displayName looks it
     * up with a plan id.
     */
    final Map<String, String> aliases = new HashMap<>();
    /**
     * Visible sale snapshots, sorted by display date descending, then by current seq descending.
     */
    final List<JSONObject> sales = new ArrayList<>();
    /**
     * The same sale snapshots grouped by display target, each list keeping the order of sales.
     */
    final Map<String, List<JSONObject>> salesByTarget = new HashMap<>();
    /**
     * The deduplicated log in seq-then-id order; dayRevision scans it.
     */
    final JSONArray operations = new JSONArray();

    GridModel(JSONArray incoming) throws JSONException {
        // Keyed by id, so a repeated id keeps the last copy seen in the input.
        Map<String, JSONObject> unique = new HashMap<>();
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject op = incoming.getJSONObject(i);
            unique.put(op.getString("id"), op);
        }
        List<JSONObject> sorted = new ArrayList<>(unique.values());
        // Orders by seq, with id breaking ties so the result does not depend on input order; a
        // missing seq counts as 0.
        sorted.sort((a, b) -> {
            int c = Long.compare(a.optLong("seq"), b.optLong("seq"));
            return c == 0 ? a.optString("id").compareTo(b.optString("id")) : c;
        });
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject op : sorted) {
            operations.put(op);
            // Grouping by kind and entity handles each entity's version graph apart; group order
            // follows first appearance in the sorted log.
            groups.computeIfAbsent(op.getString("kind") + ":" + op.getString("entity"), k -> new ArrayList<>()).add(op);
        }
        for (List<JSONObject> group : groups.values()) {
            // Every id named as a parent by any member; parents pointing outside the group simply
            // never match.
            Set<String> parents = new HashSet<>();
            for (JSONObject op : group) {
                JSONArray p = op.getJSONArray("parents");
                for (int i = 0; i < p.length(); i++) parents.add(p.getString(i));
            }
            JSONArray heads = new JSONArray();
            JSONArray versions = new JSONArray();
            JSONObject head = null, liveHead = null;
            Set<String> headSignatures = new HashSet<>();
            // 未被同组任何操作引用为父节点的操作即为当前头。
            for (JSONObject op : group) {
                // For plan groups every operation is kept as version history in seq order.
                if (op.getString("kind").equals("plan")) versions.put(op);
                if (!parents.contains(op.getString("id"))) {
                    // With several heads, head ends up as the last one in sort order, and liveHead
                    // as the last head that is not deleted.
                    heads.put(op); head = op;
                    // Heads with equal data yield the same signature, so identical concurrent
                    // edits are no conflict; a deleted head always differs from a live one.
                    headSignatures.add(signature(op));
                    if (!op.optBoolean("deleted")) liveHead = op;
                }
            }
            // A group where every member is named as a parent has no head and produces nothing.
            if (head == null) continue;
            // Example: heads with data {count:2} and {count:3} give two signatures, so the group
            // is conflicted.
            boolean conflicted = headSignatures.size() > 1;
            JSONObject snapshot = new JSONObject().put("id", head.getString("entity")).put("current", head).put("heads", heads).put("conflicted", conflicted);
            if (head.getString("kind").equals("plan")) {
                snapshot.put("versions", versions);
                plans.put(snapshot.getString("id"), snapshot);
            } else if (head.getString("kind").equals("alias")) {
                // A head whose data has no alias key gives an empty alias, which displayName
                // treats as none.
                aliases.put(snapshot.getString("id"), head.getJSONObject("data").optString("alias"));
            } else if (head.getString("kind").equals("move")) {
                // 排序事件不是销售对象；它由下面按链表事实重放。
            } else if (head.optBoolean("deleted") && !conflicted) {
                // 普通删除只产生销售墓碑；明细层不把它当成可见销售行。
            } else {
                // A conflicted group whose last head is a deletion still displays the latest live
                // head, so the record stays visible until the conflict is settled.
                if (liveHead != null) head = liveHead;
                snapshot.put("display", head);
                sales.add(snapshot);
            }
        }
        // Collects plan entities in order of their first plan operation; each valid move then
        // reorders the list.
        List<String> manual = new ArrayList<>();
        for (JSONObject op : sorted) {
            if (op.optString("kind").equals("plan")) {
                if (!manual.contains(op.optString("entity"))) manual.add(op.optString("entity"));
            } else if (op.optString("kind").equals("move")) {
                String entity = op.optString("entity");
                String before = op.optJSONObject("data").optString("before");
                // A move applies only when its plan is already known and its anchor is empty or
                // known; moves naming a plan not yet seen are dropped, and a move before itself is
                // ignored.
                if (manual.contains(entity) && !entity.equals(before) && (before.isEmpty() || manual.contains(before))) {
                    manual.remove(entity);
                    // The anchor's index is taken after removal, so the plan lands directly ahead
                    // of it; an empty before sends it to the end. Example: [A,B,C] with C moved
                    // before A gives [C,A,B].
                    manual.add(before.isEmpty() ? manual.size() : manual.indexOf(before), entity);
                }
            }
        }
        LinkedHashMap<String, JSONObject> ordered = new LinkedHashMap<>();
        // Rebuilding the map in manual order keeps exactly the entities that had a plan operation.
        for (String key : manual) ordered.put(key, plans.get(key));
        plans.clear(); plans.putAll(ordered);
        sales.sort((a, b) -> {
            // Dates are compared as text, which orders correctly for the yyyy-MM-dd form that
            // validate requires; comparing b to a puts the newest first.
            int d = b.optJSONObject("display").optJSONObject("data").optString("date").compareTo(a.optJSONObject("display").optJSONObject("data").optString("date"));
            return d == 0 ? Long.compare(b.optJSONObject("current").optLong("seq"), a.optJSONObject("current").optLong("seq")) : d;
        });
        for (JSONObject sale : sales) {
            // Built after sorting, so each target's list is already newest first, which records
            // and dailyChange rely on.
            salesByTarget.computeIfAbsent(sale.optJSONObject("display").optJSONObject("data").optString("target"), k -> new ArrayList<>()).add(sale);
        }
    }

    /**
     * A non-empty trimmed alias wins; otherwise the plan's current name, or a fixed placeholder
     * when the plan is not known.
     */
    String displayName(String planId) {
        String alias = aliases.getOrDefault(planId, "").trim();
        JSONObject snap = plans.get(planId);
        return alias.isEmpty() ? (snap == null ? "待同步标的" : snap.optJSONObject("current").optJSONObject("data").optString("name")) : alias;
    }

    /**
     * Reduces an operation to text comparable across heads: every deletion maps to one value, and
     * live data becomes a key-sorted map of stringified values, so JSON key order does not matter.
     */
    static String signature(JSONObject op) {
        if (op.optBoolean("deleted")) return "deleted";
        JSONObject data = op.optJSONObject("data");
        TreeMap<String, String> map = new TreeMap<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) { String k = keys.next(); map.put(k, String.valueOf(data.opt(k))); }
        return map.toString();
    }

    /**
     * A non-blank code wins over the name, both trimmed and lower-cased, so " ABC " and "abc" give
     * the same id; the first 20 digest bytes become 40 hex characters after the target_ prefix.
     */
    static String targetId(String name, String code) throws Exception {
        String stable = code.trim().isEmpty() ? "name:" + name.trim().toLowerCase(Locale.ROOT) : "code:" + code.trim().toLowerCase(Locale.ROOT);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(stable.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder("target_");
        for (int i = 0; i < 20; i++) hex.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
        return hex.toString();
    }

    /**
     * Lists the ids of every head, so an operation built on them supersedes all heads at once and
     * settles a conflict; a null snapshot yields an empty list for a new entity.
     */
    static JSONArray parents(JSONObject snap) throws JSONException {
        JSONArray parents = new JSONArray();
        if (snap != null) {
            JSONArray heads = snap.getJSONArray("heads");
            for (int i = 0; i < heads.length(); i++) parents.put(heads.getJSONObject(i).getString("id"));
        }
        return parents;
    }

    /**
     * First finds every sale entity with any operation on this target and day, then collects every
     * sale operation id of those entities, including later edits and deletions. Sorting makes the
     * hash independent of log order, and any new operation on such an entity changes it.
     */
    String dayRevision(String target, String day) throws Exception {
        Set<String> entities = new HashSet<>();
        for (int i = 0; i < operations.length(); i++) {
            JSONObject op = operations.getJSONObject(i), data = op.optJSONObject("data");
            if (op.optString("kind").equals("sale") && data != null && target.equals(data.optString("target")) && day.equals(data.optString("date"))) entities.add(op.getString("entity"));
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < operations.length(); i++) {
            JSONObject op = operations.getJSONObject(i);
            if (op.optString("kind").equals("sale") && entities.contains(op.getString("entity"))) ids.add(op.getString("id"));
        }
        Collections.sort(ids);
        return dailyHash(String.join("|", ids));
    }

    /**
     * Full SHA-256 digest as 64 lowercase hex characters.
     */
    static String dailyHash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte one : digest) text.append(String.format(Locale.ROOT, "%02x", one & 0xff));
        return text.toString();
    }

    /**
     * Turns a desired total number of sales for one target and day into operations, plus counts
     * and income before and after. Growth goes into one record; shrinking takes from records
     * newest first. Each returned change carries only entity, parents, data and deleted.
     */
    JSONObject dailyChange(String target, String day, int desired, String version, long cents, String salt) throws Exception {
        if (desired < 0 || desired > 100000) throw new IllegalArgumentException("当日总笔数需为0—100000");
        // day is used as a date prefix, so a full yyyy-MM-dd selects exactly that day.
        List<JSONObject> records = records(day, target);
        // Conflicted records are refused because count and total skip them, so the starting totals
        // would be wrong.
        for (JSONObject item : records) if (item.optBoolean("conflicted")) throw new IllegalArgumentException("当天有待核对记录，请先在明细中处理");
        long oldCount = count(records), incomeCents = total(records), delta = desired - oldCount;
        JSONArray changes = new JSONArray();
        if (delta > 0) {
            JSONObject data = new JSONObject().put("target", target).put("date", day).put("version", version).put("unitCents", cents).put("count", delta);
            // This first check tests the delta alone, before it may be merged into an existing
            // record.
            validate("sale", data);
            JSONObject matched = null;
            for (JSONObject item : records) {
                JSONObject old = item.getJSONObject("current").getJSONObject("data");
                // Reuses the first record with the same version and per-sale income, so the added
                // count joins that entity.
                if (version.equals(old.optString("version")) && cents == old.optLong("unitCents")) { matched = item; break; }
            }
            // A new entity id comes from target, day and salt, keeping 40 of the 64 hex
            // characters.
            String entity = matched == null ? "daily_" + dailyHash(target + "|" + day + "|" + salt).substring(0, 40) : matched.getString("id");
            // addExact throws on overflow instead of wrapping; the next validate then enforces the
            // 100000 cap on the merged count.
            if (matched != null) data.put("count", Math.addExact(matched.getJSONObject("current").getJSONObject("data").getLong("count"), delta));
            validate("sale", data);
            changes.put(new JSONObject().put("entity", entity).put("parents", parents(matched)).put("data", data).put("deleted", false));
            incomeCents = Math.addExact(incomeCents, Math.multiplyExact(delta, cents));
        } else if (delta < 0) {
            // Example: records A (5 sales, newest) and B (3 sales) with desired 2 give delta -6: A
            // loses 5 and becomes a deletion, B loses 1 and keeps 2.
            long remaining = -delta;
            for (JSONObject item : records) {
                if (remaining == 0) break;
                // Copies the data through its text form so the snapshot's own data stays
                // unchanged.
                JSONObject data = new JSONObject(item.getJSONObject("current").getJSONObject("data").toString());
                long used = Math.min(remaining, data.getLong("count"));
                remaining -= used;
                incomeCents = Math.subtractExact(incomeCents, Math.multiplyExact(used, data.getLong("unitCents")));
                // A fully used record becomes a deletion without data; a partly used one keeps its
                // data with the reduced count.
                boolean deleted = used == data.getLong("count");
                data.put("count", data.getLong("count") - used);
                JSONObject op = new JSONObject().put("entity", item.getString("id")).put("parents", parents(item)).put("deleted", deleted);
                if (!deleted) { validate("sale", data); op.put("data", data); }
                changes.put(op);
            }
        }
        // The projected daily income must stay within plus or minus 1e12 cents.
        if (Math.abs(incomeCents) > 1000000000000L) throw new IllegalArgumentException("当日收益超出范围");
        // beforeCount and beforeCents describe the records as they are, while incomeCents is the
        // projected total after the changes.
        return new JSONObject().put("beforeCount", count(records)).put("beforeCents", total(records)).put("count", desired).put("incomeCents", incomeCents).put("changes", changes);
    }

    /**
     * Parses a decimal string into cents; RoundingMode.UNNECESSARY and longValueExact throw on
     * more than two decimals or on long overflow. Example: "12.5" gives 1250, "12.345" throws.
     */
    static long cents(String raw) { return new BigDecimal(raw.trim()).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact(); }

    /**
     * Same rule at three decimals, the scale used for prices: "10.25" gives 10250.
     */
    static long mills(String raw) { return new BigDecimal(raw.trim()).movePointRight(3).setScale(0, RoundingMode.UNNECESSARY).longValueExact(); }

    /**
     * Same rule at six decimals, the scale of gapMicros.
     */
    static long micros(String raw) { return new BigDecimal(raw.trim()).movePointRight(6).setScale(0, RoundingMode.UNNECESSARY).longValueExact(); }

    /**
     * A stored gap wins; otherwise the range in thousandths is scaled to millionths and split over
     * grids, rounded half up. Example: low 10000, high 12000, 4 grids give 500000, that is 0.5.
     */
    static long gapMicros(JSONObject item) {
        if (item.has("gapMicros")) return item.optLong("gapMicros");
        return BigDecimal.valueOf(item.optLong("high") - item.optLong("low")).multiply(BigDecimal.valueOf(1000)).divide(BigDecimal.valueOf(item.optInt("grids")), 0, RoundingMode.HALF_UP).longValueExact();
    }

    /**
     * Completes a plan in place from its mode: grid mode takes gap and shares and derives grids
     * and fund; amount mode takes grids and fund and derives shares and gap. Returns the same
     * object.
     */
    static JSONObject deriveMode(JSONObject item) throws Exception {
        long low = item.getLong("low"), high = item.getLong("high");
        if (low < 1 || high <= low || high > 1000000000000L) throw new IllegalArgumentException("请填写有效上下限");
        if (item.getString("calcMode").equals("grid")) {
            long gap = item.getLong("gapMicros"), shares = item.getLong("shares");
            if (gap < 1000 || gap > 1000000000000000L) throw new IllegalArgumentException("价差至少0.001");
            // Example: low 10000, high 12000, gap 500000 give 2000*1000/500000 = 4 grids; with 100
            // shares fundFromShares then gives 440000 cents.
            long grids = BigDecimal.valueOf(high - low).multiply(BigDecimal.valueOf(1000)).divide(BigDecimal.valueOf(gap), 0, RoundingMode.HALF_UP).longValueExact();
            if (grids < 2 || grids > 50) throw new IllegalArgumentException("当前价差对应" + grids + "份，请调整至2—50份");
            item.put("grids", grids).put("fundCents", fundFromShares(low, high, (int) grids, shares));
        } else if (item.getString("calcMode").equals("amount")) {
            int grids = item.getInt("grids");
            // Rounding down keeps the shares' cost within the fund.
            long shares = budgetShares(low, high, grids, item.getLong("fundCents"));
            if (shares < 100) throw new IllegalArgumentException("当前资金不足每份100股，请调整资金或份数");
            long gap = BigDecimal.valueOf(high - low).multiply(BigDecimal.valueOf(1000)).divide(BigDecimal.valueOf(grids), 0, RoundingMode.HALF_UP).longValueExact();
            if (gap < 1000) throw new IllegalArgumentException("价差小于0.001，请调整区间或份数");
            item.put("shares", shares).put("gapMicros", gap);
        } else throw new IllegalArgumentException("请选择网格模式或金额模式");
        return item;
    }

    /**
     * Checks one operation's data by kind; alias and move return early, while plan and sale data
     * both reach the final unitCents range check, so both must carry unitCents, and getters throw
     * JSONException on missing required keys.
     */
    static void validate(String kind, JSONObject data) throws Exception {
        if (kind.equals("alias")) {
            // Only a string alias passes; numbers or null fail.
            if (!(data.opt("alias") instanceof String) || data.getString("alias").length() > 40) throw new IllegalArgumentException("别名最多40字");
            return;
        }
        if (kind.equals("move")) {
            String before = data.getString("before");
            // An empty before means move to the end.
            if (!before.isEmpty() && !before.matches("[a-zA-Z0-9_-]{8,80}")) throw new IllegalArgumentException("排序位置无效");
            return;
        }
        if (kind.equals("plan")) {
            if (data.has("calcMode") && !Arrays.asList("grid", "amount").contains(data.getString("calcMode"))) throw new IllegalArgumentException("计算模式无效");
            if (data.has("gapMicros") && (data.getLong("gapMicros") < 1000 || data.getLong("gapMicros") > 1000000000000000L)) throw new IllegalArgumentException("价差至少0.001，最多六位小数");
            if (data.has("profitRule") && !data.getString("profitRule").equals("shares")) throw new IllegalArgumentException("收益口径无效");
            if (data.has("planning") && !Arrays.asList("budget", "spacing", "custom").contains(data.getString("planning"))) throw new IllegalArgumentException("规划方式无效");
            if (data.has("targetCents") && (data.getLong("targetCents") < 1 || data.getLong("targetCents") > 100000000L)) throw new IllegalArgumentException("目标收益无效");
            // The share rule needs shares in whole lots of 100.
            if (data.optString("profitRule").equals("shares") && (data.optLong("shares") < 100 || data.optLong("shares") % 100 != 0)) throw new IllegalArgumentException("预算不足一份100股，请调整参数");
            if (data.has("gapMicros")) {
                if (!data.optString("profitRule").equals("shares")) throw new IllegalArgumentException("价差需要对应股数收益口径");
                // Called only for its range checks, which throw when the derived fund is out of
                // range.
                fundFromShares(data.getLong("low"), data.getLong("high"), data.getInt("grids"), data.getLong("shares"));
            }
            if (data.has("priceAuto") && !Arrays.asList("gap", "grids", "high", "low").contains(data.getString("priceAuto"))) throw new IllegalArgumentException("价格自动项无效");
            if (data.has("requestedLow") && (data.getLong("requestedLow") < 1 || data.getLong("requestedLow") > 1000000000000L)) throw new IllegalArgumentException("原下限无效");
            if (data.has("adjustedLow") && !(data.get("adjustedLow") instanceof Boolean)) throw new IllegalArgumentException("下限调整标记无效");
            if (data.has("fundDriver") && !Arrays.asList("fund", "shares").contains(data.getString("fundDriver"))) throw new IllegalArgumentException("资金输入方式无效");
            if (data.has("shares") && (data.getLong("shares") < 0 || data.getLong("shares") > 10000000000000L || data.getLong("shares") % 100 != 0)) throw new IllegalArgumentException("每份股数需为100的整数倍");
            // When shares drive the fund, fundCents must equal exactly what fundFromShares
            // derives.
            if (data.optString("fundDriver").equals("shares") && fundFromShares(data.getLong("low"), data.getLong("high"), data.getInt("grids"), data.getLong("shares")) != data.getLong("fundCents")) throw new IllegalArgumentException("股数与总资金未完成联动");
            // When the fund drives shares, shares must equal the rounded-down budgetShares value.
            if (data.optString("profitRule").equals("shares") && data.optString("fundDriver").equals("fund") && budgetShares(data.getLong("low"), data.getLong("high"), data.getInt("grids"), data.getLong("fundCents")) != data.getLong("shares")) throw new IllegalArgumentException("股数与预算未完成联动");
            if (data.has("driver") && !Arrays.asList("count", "gap").contains(data.getString("driver"))) throw new IllegalArgumentException("输入方式无效");
            if (data.has("requestedHigh") && (data.getLong("requestedHigh") < 1 || data.getLong("requestedHigh") > 1000000000000L)) throw new IllegalArgumentException("原上限无效");
            if (data.has("adjustedHigh") && !(data.get("adjustedHigh") instanceof Boolean)) throw new IllegalArgumentException("上限调整标记无效");
            if (data.has("enabled") && !(data.get("enabled") instanceof Boolean)) throw new IllegalArgumentException("启用状态无效");
            if (data.getString("name").trim().isEmpty() || data.getString("name").length() > 40 || data.getString("code").length() > 20) throw new IllegalArgumentException("请填写标的名称（最多40字）");
            if (data.getLong("low") < 1 || data.getLong("high") <= data.getLong("low") || data.getLong("high") > 1000000000000L || data.getLong("current") < 1 || data.getLong("current") > 1000000000000L) throw new IllegalArgumentException("价格上限需大于下限，价格最多三位小数");
            if (data.getInt("grids") < 2 || data.getInt("grids") > 50 || data.getLong("fundCents") < 1 || data.getLong("fundCents") > 1000000000000L) throw new IllegalArgumentException("网格2—50份，投入金额需大于0");
        } else {
            LocalDate date = LocalDate.parse(data.getString("date"));
            // The toString round trip rejects text that does not print back identically, and the
            // year must lie in 1900..2100.
            if (!date.toString().equals(data.getString("date")) || date.getYear() < 1900 || date.getYear() > 2100) throw new IllegalArgumentException("日期无效");
            // multiplyExact throws on overflow before the 1e12 cap is even compared.
            if (data.getInt("count") < 1 || data.getInt("count") > 100000 || Math.abs(Math.multiplyExact(data.getLong("unitCents"), data.getLong("count"))) > 1000000000000L) throw new IllegalArgumentException("请填写有效卖出笔数");
            if (data.optString("target").isEmpty() || data.optString("version").isEmpty()) throw new IllegalArgumentException("请先选择标的");
        }
        if (data.getLong("unitCents") < -100000000L || data.getLong("unitCents") > 100000000L) throw new IllegalArgumentException("每笔收益超出范围");
    }

    /**
     * Returns, in order, gap, money per grid, shares per grid, the level of the current price,
     * value held from that level up, planned income per sale and the gap as a percent of low;
     * prices become decimals by dividing thousandths by 1000.
     */
    static double[] calculate(JSONObject item) {
        double low = item.optLong("low") / 1000.0, high = item.optLong("high") / 1000.0, current = item.optLong("current") / 1000.0, grids = item.optInt("grids");
        double gridUnit = item.optString("profitRule").equals("shares") ? item.optLong("shares") * (low + high) / 2.0 : item.optLong("fundCents") / 100.0 / grids;
        double gap = item.has("gapMicros") ? item.optLong("gapMicros") / 1000000.0 : (high - low) / grids;
        // Level is the 1-based band holding the current price, clamped to 1..grids. Example: low
        // 10000, high 12000, 4 grids, current 11000 give 1000*4/2000+1 = 3.
        int level = (int) Math.max(1, Math.min(grids, Math.floorDiv((item.optLong("current") - item.optLong("low")) * item.optInt("grids"), item.optLong("high") - item.optLong("low")) + 1));
        double shares = item.optString("profitRule").equals("shares") ? item.optLong("shares") : sharesFromFund(item.optLong("low"), item.optLong("high"), item.optInt("grids"), item.optLong("fundCents"));
        // Counts the lots from the current level up, grids-level+1, valued at the current price.
        double position = shares * current * (grids - level + 1.0);
        double planned = item.optString("profitRule").equals("shares") ? automaticUnit(item) / 100.0 : gridUnit * gap / low;
        // Example: gap 0.5 over low 10 gives 5.
        double rate = gap / low * 100.0;
        return new double[]{gap, gridUnit, shares, level, position, planned, rate};
    }

    /**
     * Models the price falling from current to low: lots from the current level up are held at the
     * current price, each grid line below adds one lot bought on the way down, and all are valued
     * at low. Cents come from thousandths times shares divided by 10.
     */
    static JSONObject stressTest(JSONObject item) throws Exception {
        long low = item.getLong("low"), high = item.getLong("high"), current = item.getLong("current");
        int grids = item.getInt("grids");
        if (low < 1 || high <= low || grids < 2 || grids > 50 || current < 1) throw new IllegalArgumentException("请填写有效网格参数");
        // Outside the range a flag and reason are returned instead of an error.
        if (current < low || current > high) {
            return new JSONObject()
                    .put("available", false)
                    .put("reason", "当前价格不在上下限区间内，暂不计算下跌至下限的情景。");
        }
        long shares = item.has("shares") ? item.getLong("shares") : sharesFromFund(low, high, grids, item.getLong("fundCents"));
        if (shares < 100 || shares % 100 != 0) throw new IllegalArgumentException("每份股数不足100股或不是整百股");
        long spacing = high - low;
        int level = (int) Math.max(1, Math.min(grids, Math.floorDiv((current - low) * grids, spacing) + 1));
        int baseShares = grids - level + 1, addedShares = level - 1;
        long baseCost = BigDecimal.valueOf(current).multiply(BigDecimal.valueOf(shares)).multiply(BigDecimal.valueOf(baseShares)).divide(BigDecimal.TEN, 0, RoundingMode.HALF_UP).longValueExact();
        // Equals ceil((current-low)*grids/spacing)-1, the highest grid line strictly below the
        // current price; buys are priced at that line and each one under it.
        int highestBuyLevel = (int) ((((current - low) * grids) + spacing - 1) / spacing - 1);
        long gridBuyCost = 0;
        // Example: low 10000, high 12000, 4 grids, current 11000, 100 shares: level 3, two base
        // lots cost 220000, buys at 10.5 and 10.0 cost 105000 and 100000, each side is worth
        // 200000 at low, so pnl is -25000 and rate "-5.88".
        for (int index = 0; index < addedShares; index++) {
            gridBuyCost = Math.addExact(gridBuyCost,
                    BigDecimal.valueOf(low).multiply(BigDecimal.valueOf(grids))
                    .add(BigDecimal.valueOf(spacing).multiply(BigDecimal.valueOf(highestBuyLevel - index)))
                    .multiply(BigDecimal.valueOf(shares))
                    .divide(BigDecimal.valueOf(10L * grids), 0, RoundingMode.HALF_UP)
                    .longValueExact());
        }
        long lowBase = BigDecimal.valueOf(low).multiply(BigDecimal.valueOf(shares)).multiply(BigDecimal.valueOf(baseShares)).divide(BigDecimal.TEN, 0, RoundingMode.HALF_UP).longValueExact();
        long lowAdded = BigDecimal.valueOf(low).multiply(BigDecimal.valueOf(shares)).multiply(BigDecimal.valueOf(addedShares)).divide(BigDecimal.TEN, 0, RoundingMode.HALF_UP).longValueExact();
        long baseLoss = baseCost - lowBase;
        long gridBuyLoss = gridBuyCost - lowAdded;
        long totalCost = Math.addExact(baseCost, gridBuyCost);
        // Each loss is cost minus value at the low price, so pnl is their negative sum.
        long pnl = -Math.addExact(baseLoss, gridBuyLoss);
        String rate = BigDecimal.valueOf(pnl).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(totalCost), 2, RoundingMode.HALF_UP)
                .toPlainString();
        return new JSONObject()
                .put("available", true)
                .put("baseLots", baseShares)
                .put("addLots", addedShares)
                .put("baseCents", baseCost)
                .put("addCents", gridBuyCost)
                .put("totalCents", totalCost)
                .put("baseLossCents", baseLoss)
                .put("gridLossCents", gridBuyLoss)
                .put("pnlCents", pnl)
                .put("rate", rate);
    }

    /**
     * Turns a gap in price units into a grid count, rounding half up with integers, and moves high
     * so the range is an exact multiple of the gap. Example: low 10000, high 12000, gap 600:
     * 2000/600 is 3 remainder 200, 400 is under 600, so 3 grids and high 11800.
     */
    static long[] fromGap(long low, long high, long gap) {
        if (low < 1 || high <= low || gap < 1) throw new IllegalArgumentException("请填写有效上下限和至少0.001的价差");
        long range = high - low;
        long grids = range / gap + ((range % gap) * 2 >= gap ? 1 : 0);
        if (grids < 2 || grids > 50) throw new IllegalArgumentException("按此价差为" + grids + "份，请调整至2—50份");
        long newHigh = Math.addExact(low, Math.multiplyExact(grids, gap));
        if (newHigh > 1000000000000L) throw new IllegalArgumentException("价格超出范围");
        return new long[]{grids, newHigh};
    }

    /**
     * Derives the price field named by auto from the others and returns low, high and grids; "gap"
     * keeps both prices as given.
     */
    static long[] linkPrices(String auto, long low, long high, long gap, int grids) {
        if (auto.equals("grids")) {
            long[] result = fromGap(low, high, gap);
            return new long[]{low, result[1], result[0]};
        }
        if (grids < 2 || grids > 50) throw new IllegalArgumentException("网格数请输入2—50");
        if (auto.equals("high")) {
            if (low < 1 || gap < 1) throw new IllegalArgumentException("请填写下限和至少0.001的价差");
            high = Math.addExact(low, Math.multiplyExact(gap, grids));
        } else if (auto.equals("low")) {
            if (high < 1 || gap < 1) throw new IllegalArgumentException("请填写上限和至少0.001的价差");
            low = Math.subtractExact(high, Math.multiplyExact(gap, grids));
        } else if (!auto.equals("gap")) throw new IllegalArgumentException("自动计算项无效");
        if (low < 1 || high <= low || high > 1000000000000L) throw new IllegalArgumentException("无法得到有效价格区间，请调整固定参数");
        // One thousandth per grid is the smallest allowed gap, so the range must hold at least
        // grids units.
        if (high - low < grids) throw new IllegalArgumentException("推算价差小于0.001，请减少网格数或扩大区间");
        return new long[]{low, high, grids};
    }

    /**
     * Inverts fundFromShares: fund/(5*grids*(low+high)) is the lot count, rounded half up, then
     * times 100. Example: fund 440000, 4 grids, low+high 22000 give 1 lot, 100 shares.
     */
    static long sharesFromFund(long low, long high, int grids, long fundCents) {
        if (low < 1 || high <= low || grids < 2 || grids > 50 || fundCents < 1) throw new IllegalArgumentException("请先填写有效区间、网格数和总资金");
        return BigDecimal.valueOf(fundCents)
                .divide(BigDecimal.valueOf(5).multiply(BigDecimal.valueOf(grids)).multiply(BigDecimal.valueOf(low + high)),
                        0, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100))
                .longValueExact();
    }

    /**
     * Money in cents to buy shares on every grid at the mean price, shares*grids*(low+high)/20;
     * whole lots of 100 keep this division exact. Example: 100 shares, 4 grids, 22000 give 440000.
     */
    static long fundFromShares(long low, long high, int grids, long shares) {
        if (low < 1 || high <= low || grids < 2 || grids > 50) throw new IllegalArgumentException("请先填写有效区间和网格数");
        if (shares < 100 || shares > 10000000000000L || shares % 100 != 0) throw new IllegalArgumentException("每份股数请输入100的正整数倍");
        long value = BigDecimal.valueOf(shares).multiply(BigDecimal.valueOf(grids)).multiply(BigDecimal.valueOf(low + high)).divide(BigDecimal.valueOf(20), 0, RoundingMode.UNNECESSARY).longValueExact();
        if (value < 1 || value > 1000000000000L) throw new IllegalArgumentException("反算总资金超出范围");
        return value;
    }

    /**
     * Places the current price in thirds of the range, with boundaries going to the outer thirds.
     * Example: low 10000, high 13000, current 11000 give part 3000, equal to the range, so the low
     * third.
     */
    static String positionLevel(long low, long high, long current) {
        if (low < 1 || high <= low || current < 1) return "待设置区间";
        if (current < low) return "低于下限";
        if (current > high) return "高于上限";
        long part = (current - low) * 3, range = high - low;
        return part <= range ? "区间低位" : part >= range * 2 ? "区间高位" : "区间中位";
    }

    /**
     * Same formula as sharesFromFund but rounding down, so the lots never cost more than the
     * budget.
     */
    static long budgetShares(long low, long high, int grids, long fundCents) {
        if (low < 1 || high <= low || grids < 2 || grids > 50 || fundCents < 1) throw new IllegalArgumentException("请填写有效区间、份数和预算");
        return BigDecimal.valueOf(fundCents)
                .divide(BigDecimal.valueOf(5).multiply(BigDecimal.valueOf(grids)).multiply(BigDecimal.valueOf(low + high)),
                        0, RoundingMode.DOWN)
                .multiply(BigDecimal.valueOf(100))
                .longValueExact();
    }

    /**
     * Income in cents from selling one grid's shares one gap higher, range*shares/(grids*10).
     * Example: 2000*100/40 = 5000.
     */
    static long shareProfit(long low, long high, int grids, long shares) {
        return BigDecimal.valueOf(high - low).multiply(BigDecimal.valueOf(shares))
                .divide(BigDecimal.valueOf(grids * 10L), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /**
     * Tries grid counts from 50 down to 2, keeping the one whose rounded gap puts the adjusted
     * high nearest the requested high while the budget buys a lot and each sale meets the target.
     * Strict < keeps the larger count on ties. Returns grids, adjusted high and shares.
     */
    static long[] budgetPlan(long low, long high, long fundCents, long targetCents) {
        if (low < 1 || high <= low || high > 1000000000000L || fundCents < 1 || fundCents > 1000000000000L || targetCents < 1 || targetCents > 100000000L) {
            throw new IllegalArgumentException("请填写有效上下限、预算和每笔目标收益");
        }
        long bestHigh = 0, bestGrids = 0, bestDistance = Long.MAX_VALUE;
        for (int grids = 50; grids >= 2; grids--) {
            long gap = (high - low + grids / 2) / grids;
            if (gap < 1) continue;
            long adjustedHigh = low + gap * grids;
            if (adjustedHigh > 1000000000000L) continue;
            long shares = budgetShares(low, adjustedHigh, grids, fundCents);
            if (shares < 100) continue;
            // Income per sale in cents is gap*shares/10, so comparing gap*shares with target*10
            // avoids a division.
            if (BigDecimal.valueOf(gap).multiply(BigDecimal.valueOf(shares))
                    .compareTo(BigDecimal.valueOf(targetCents * 10L)) < 0) continue;
            long distance = Math.abs(adjustedHigh - high);
            if (distance < bestDistance) {
                bestDistance = distance; bestHigh = adjustedHigh; bestGrids = grids;
            }
        }
        if (bestGrids == 0) throw new IllegalArgumentException("当前预算和区间无法达到每笔目标，请增加预算、扩大区间或降低目标");
        return new long[]{bestGrids, bestHigh, budgetShares(low, bestHigh, (int) bestGrids, fundCents)};
    }

    /**
     * Smallest whole lots whose income per sale at this gap reaches the target, each lot earning
     * gap*10 cents, rounded up. Example: gap 500 and target 5000 give 1 lot, 100 shares.
     */
    static long targetShares(long gap, long targetCents) {
        if (gap < 1 || targetCents < 1 || targetCents > 100000000L) throw new IllegalArgumentException("请填写有效价差和目标收益");
        return BigDecimal.valueOf(targetCents)
                .divide(BigDecimal.valueOf(gap * 10), 0, RoundingMode.CEILING)
                .multiply(BigDecimal.valueOf(100))
                .longValueExact();
    }

    /**
     * Income per sale in cents: a stored gap gives gapMicros*shares/10000, the share rule uses
     * shareProfit, and otherwise fund per grid times gap over low, fund*(high-low)/(grids²*low).
     */
    static long automaticUnit(JSONObject item) {
        if (item.has("gapMicros")) return BigDecimal.valueOf(item.optLong("gapMicros")).multiply(BigDecimal.valueOf(item.optLong("shares"))).divide(BigDecimal.valueOf(10000), 0, RoundingMode.HALF_UP).longValueExact();
        if (item.optString("profitRule").equals("shares")) return shareProfit(item.optLong("low"), item.optLong("high"), item.optInt("grids"), item.optLong("shares"));
        BigDecimal grids = BigDecimal.valueOf(item.optInt("grids"));
        return BigDecimal.valueOf(item.optLong("fundCents"))
                .multiply(BigDecimal.valueOf(item.optLong("high") - item.optLong("low")))
                .divide(grids.multiply(grids).multiply(BigDecimal.valueOf(item.optLong("low"))), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /**
     * A missing flag counts as enabled; a null snapshot does not.
     */
    static boolean enabled(JSONObject snap) {
        return snap != null && snap.optJSONObject("current").optJSONObject("data").optBoolean("enabled", true);
    }

    /**
     * Sales whose display date starts with prefix, for one target or for all when target is empty;
     * an empty prefix matches every date and a yyyy-MM prefix one month. Order follows sales,
     * newest first.
     */
    List<JSONObject> records(String prefix, String target) {
        List<JSONObject> result = new ArrayList<>();
        List<JSONObject> source = target.isEmpty() ? sales : salesByTarget.getOrDefault(target, Collections.emptyList());
        for (JSONObject item : source) {
            JSONObject data = item.optJSONObject("display").optJSONObject("data");
            if (data.optString("date").startsWith(prefix)
                    && (target.isEmpty() || target.equals(data.optString("target")))) result.add(item);
        }
        return result;
    }

    /**
     * Conflicted or deleted records count as zero; multiplyExact throws on overflow.
     */
    static long income(JSONObject item) {
        if (item.optBoolean("conflicted")) return 0;
        JSONObject current = item.optJSONObject("current");
        if (current.optBoolean("deleted")) return 0;
        JSONObject data = current.optJSONObject("data");
        return Math.multiplyExact(data.optLong("unitCents"), data.optLong("count"));
    }

    static long total(List<JSONObject> records) {
        long total = 0;
        for (JSONObject item : records) total = Math.addExact(total, income(item));
        return total;
    }

    /**
     * Sums the counts of non-conflicted records from their current head.
     */
    static long count(List<JSONObject> records) {
        long total = 0;
        for (JSONObject item : records) {
            if (!item.optBoolean("conflicted")) total += item.optJSONObject("current").optJSONObject("data").optLong("count");
        }
        return total;
    }
}
