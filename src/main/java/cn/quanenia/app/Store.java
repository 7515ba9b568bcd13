/*
 * Stores the user's whole record as one JSON string in the "quanenia" preferences, under the key
 * from Account.scope or, for guests, the fixed key "state". Reads fall back to an empty object and
 * upgrade old settings. Writes validate first and then commit synchronously. periods and result
 * turn the JSON into CycleEngine input and run the calculation for today. snapshot bundles the
 * stored state, the flattened result and today's date into one object.
 */
package cn.quanenia.app;

import android.content.Context;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {
    /**
     * read, readGuest and write are synchronized on the class, so no read or write interleaves
     * with another one.
     */
    public static synchronized JSONObject read(Context context) { return readKey(context, Account.scope(context)); }
    public static synchronized JSONObject readGuest(Context context) { return readKey(context, "state"); }

    /** Returns a JSONObject for the signed-in account or guest scope. */
    static JSONObject readKey(Context context, String key) {
        try {
            // A missing key parses as "{}". Malformed JSON, or any other exception, returns an
            // empty object, so callers see no data instead of an error.
            JSONObject data = new JSONObject(context.getSharedPreferences("quanenia", Context.MODE_PRIVATE).getString(key, "{}"));
            // Records below settings version 2 have dynamicIcon set to true once, and the upgrade
            // is committed back so it does not repeat.
            if (data.optInt("settingsVersion", 0) < 2) {
                data.put("dynamicIcon", true).put("settingsVersion", 2);
                context.getSharedPreferences("quanenia", Context.MODE_PRIVATE).edit().putString(key, data.toString()).commit();
            }
            return data;
        } catch (Exception ignored) { return new JSONObject(); }
    }

    /** Persists data and returns only after the record has been durably committed. */
    public static synchronized void write(Context context, JSONObject data) throws Exception {
        // Validation runs before the commit, so a record that fails it is never stored. A false
        // return from commit becomes an exception.
        validate(data);
        if (!context.getSharedPreferences("quanenia", Context.MODE_PRIVATE).edit().putString(Account.scope(context), data.toString()).commit())
            throw new IllegalStateException("保存失败，请检查存储空间");
    }

    public static List<CycleEngine.Period> periods(JSONObject data) throws Exception {
        List<CycleEngine.Period> periods = new ArrayList<>();
        JSONArray array = data.optJSONArray("periods");
        // A missing "periods" array gives an empty list. Each entry must have "start" or getString
        // throws; "end" defaults to "" and excludeCycleAfter to false.
        if (array != null) for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            periods.add(new CycleEngine.Period(item.getString("start"), item.optString("end", ""),
                    item.optBoolean("excludeCycleAfter", false)));
        }
        return periods;
    }

    public static CycleEngine.Result result(JSONObject data) throws Exception {
        // The defaults 28 and 5 match those used in validate. The result is computed against
        // today's date, so it changes from day to day.
        return CycleEngine.calculate(periods(data), data.optInt("cycle", 28), data.optInt("duration", 5), LocalDate.now());
    }

    public static void validate(JSONObject data) throws Exception {
        if (data.toString().length() > 1_000_000) throw new IllegalArgumentException("记录文件过大");
        // Numbers must be whole: 28.5 fails because getDouble gives 28.5 but getInt gives 28, and
        // the string "28" fails the Number check.
        for (String key : java.util.Arrays.asList("cycle", "duration", "ahead"))
            if (data.has(key) && (!(data.get(key) instanceof Number) || data.getDouble(key) != data.getInt(key)))
                throw new IllegalArgumentException("天数设置必须是整数");
        for (String key : java.util.Arrays.asList("notifications", "dynamicIcon", "onboarded"))
            if (data.has(key) && !(data.get(key) instanceof Boolean))
                throw new IllegalArgumentException("开关设置格式不正确");
        if (data.has("periods") && !(data.get("periods") instanceof JSONArray))
            throw new IllegalArgumentException("经期记录格式不正确");
        if (data.has("daily") && !(data.get("daily") instanceof JSONObject))
            throw new IllegalArgumentException("日常记录格式不正确");
        // Absent settings are checked with the same defaults that result uses, so they always
        // pass.
        if (data.optInt("cycle", 28) < 15 || data.optInt("cycle", 28) > 90)
            throw new IllegalArgumentException("周期长度需为15至90天");
        if (data.optInt("duration", 5) < 1 || data.optInt("duration", 5) > 15)
            throw new IllegalArgumentException("经期长度需为1至15天");
        if (!java.util.Arrays.asList("purple", "gold", "silver", "pink").contains(data.optString("theme", "purple")))
            throw new IllegalArgumentException("无效主题");
        if (data.optInt("ahead", 3) < 0 || data.optInt("ahead", 3) > 14)
            throw new IllegalArgumentException("提前提醒需为0至14天");
        // Only 24-hour HH:mm passes: "9:00" and "24:00" are rejected, "23:59" is accepted.
        if (!data.optString("time", "09:00").matches("([01][0-9]|2[0-3]):[0-5][0-9]"))
            throw new IllegalArgumentException("提醒时间格式不正确");
        CycleEngine.validate(periods(data), LocalDate.now());
        JSONArray array = data.optJSONArray("periods");
        java.util.Set<String> ids = new java.util.HashSet<>();
        if (array != null) for (int index = 0; index < array.length(); index++) {
            JSONObject period = array.getJSONObject(index);
            // A missing id makes getString throw. An id is "p" plus 1–60 letters or digits, and
            // HashSet.add returns false for a repeat, which rejects duplicates.
            String id = period.getString("id");
            if (!id.matches("p[a-zA-Z0-9]{1,60}") || !ids.add(id))
                throw new IllegalArgumentException("记录编号无效或重复");
            if (period.has("excludeCycleAfter") && !(period.get("excludeCycleAfter") instanceof Boolean))
                throw new IllegalArgumentException("周期标记格式不正确");
        }
        JSONObject daily = data.optJSONObject("daily");
        if (daily == null) return;
        java.util.Iterator<String> keys = daily.keys();
        while (keys.hasNext()) {
            String date = keys.next();
            // Each daily key must be an ISO date or LocalDate.parse throws. Dates from the year
            // 1900 through today are accepted.
            LocalDate parsed = LocalDate.parse(date);
            if (parsed.isAfter(LocalDate.now()) || parsed.isBefore(LocalDate.of(1900, 1, 1)))
                throw new IllegalArgumentException("日常记录日期应在1900年至今天之间");
            JSONObject item = daily.getJSONObject(date);
            if (item.optString("note", "").length() > 2000)
                throw new IllegalArgumentException("备注最多2000字");
            // An empty string, which is also the value used when the field is missing, counts as
            // valid for flow and mood.
            if (!java.util.Arrays.asList("", "少", "中", "多").contains(item.optString("flow", "")))
                throw new IllegalArgumentException("经量记录无效");
            if (!java.util.Arrays.asList("", "愉快", "平静", "低落", "烦躁").contains(item.optString("mood", "")))
                throw new IllegalArgumentException("心情记录无效");
            JSONArray symptoms = item.optJSONArray("symptoms");
            if (symptoms != null) for (int sx = 0; sx < symptoms.length(); sx++)
                if (!java.util.Arrays.asList("腹痛", "腰酸", "疲惫", "头痛", "乳房胀痛", "无明显不适")
                        .contains(symptoms.getString(sx))) throw new IllegalArgumentException("感受记录无效");
        }
    }

    public static JSONObject snapshot(Context context) throws Exception {
        JSONObject state = read(context); CycleEngine.Result result = result(state);
        // Null dates become "", so the payload keeps only JSON-friendly values. today is included
        // so a consumer knows which date the result was computed for.
        JSONObject payload = new JSONObject()
                .put("cycle", result.cycle).put("duration", result.duration).put("day", result.day)
                .put("remaining", result.remaining).put("nextRemaining", result.nextRemaining)
                .put("late", result.late).put("active", result.active).put("hasData", result.hasData)
                .put("phase", result.phase)
                .put("next", result.next == null ? "" : result.next.toString())
                .put("expectedEnd", result.expectedEnd == null ? "" : result.expectedEnd.toString());
        return new JSONObject().put("state", state).put("result", payload)
                .put("today", LocalDate.now().toString());
    }
}
