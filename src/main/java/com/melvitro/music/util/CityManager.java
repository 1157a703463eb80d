/*
 * Keeps a user-chosen list of up to MAX_CITIES weather cities, stored as one JSON array string in
 * SharedPreferences, along with the name of the currently selected city. Cities are identified by
 * name: add rejects duplicates and remove and resolve match by it. Every call re-reads
 * preferences. resolve returns the selected city's saved coordinates, or the supplied location
 * when no city is selected. It also clears a selection that no longer matches any saved city.
 */
package com.melvitro.music.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 用户添加的城市集合（最多 10 个），用于代替自动定位 —— 存 SharedPreferences
public class CityManager {

    private static final String PREFS = "trmusic_weather_cities";
    private static final String K_LIST = "list";
    private static final String K_CURRENT = "current";

    public static final int MAX_CITIES = 10;

    // 一个已保存城市（自带坐标）
    public static class Item {
        /**
         * Fields default to empty or zero, so an entry with missing JSON keys fails valid() and is
         * dropped.
         */
        public String name = "";
        public String id = "";
        public String province = "";
        public double lat = 0, lon = 0;

        public Item() {}
        public Item(CityIdDB.City c) {
            name = c.name; id = c.id; province = c.province;
            lat = c.lat; lon = c.lon;
        }

        /**
         * Uses short keys (n, i, p, la, lo), which fromJson must read back with the same names.
         */
        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("n", name); o.put("i", id); o.put("p", province);
            o.put("la", lat); o.put("lo", lon);
            return o;
        }
        static Item fromJson(JSONObject o) {
            Item it = new Item();
            it.name = o.optString("n", "");
            it.id = o.optString("i", "");
            it.province = o.optString("p", "");
            it.lat = o.optDouble("la", 0);
            it.lon = o.optDouble("lo", 0);
            return it;
        }
        /**
         * A latitude or longitude of exactly 0 is treated as missing coordinates.
         */
        public boolean valid() { return name != null && !name.isEmpty() && lat != 0 && lon != 0; }
    }

    public static List<Item> all(Context ctx) {
        List<Item> list = new ArrayList<>();
        try {
            String s = prefs(ctx).getString(K_LIST, "");
            if (s.isEmpty()) return list;
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                // Entries that fail valid() are skipped. If an exception is thrown, the items
                // collected so far are returned.
                Item it = Item.fromJson(arr.optJSONObject(i));
                if (it.valid()) list.add(it);
            }
        } catch (Exception ignored) {}
        return list;
    }

    /** 添加城市。返回 0=成功, 1=已达上限(10个), 2=已存在, 3=无效 */
    public static int add(Context ctx, CityIdDB.City city) {
        // Return code order matters: the duplicate check runs before the size limit, so re-adding
        // an existing city to a full list returns 2, not 1.
        if (city == null) return 3;
        List<Item> list = all(ctx);
        for (Item it : list) if (it.name.equals(city.name)) return 2;
        if (list.size() >= MAX_CITIES) return 1;
        list.add(new Item(city));
        save(ctx, list);
        return 0;
    }

    /**
     * Removes every entry with this name; if none match, the list is rewritten unchanged.
     */
    public static void remove(Context ctx, String name) {
        List<Item> list = all(ctx);
        List<Item> kept = new ArrayList<>();
        for (Item it : list) if (!it.name.equals(name)) kept.add(it);
        save(ctx, kept);
        // 若删的是当前城市，回到「自动定位」
        if (name.equals(current(ctx))) setCurrent(ctx, "");
    }

    /**
     * Reloads and parses the whole list on each call.
     */
    public static boolean isFull(Context ctx) { return all(ctx).size() >= MAX_CITIES; }

    /**
     * Replaces the stored list in full; apply() writes asynchronously.
     */
    private static void save(Context ctx, List<Item> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Item it : list) arr.put(it.toJson());
            prefs(ctx).edit().putString(K_LIST, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    // 当前选中城市名；空表示用自动定位
    public static String current(Context ctx) { return prefs(ctx).getString(K_CURRENT, ""); }
    /**
     * A null name is stored as "", which means automatic location.
     */
    public static void setCurrent(Context ctx, String name) {
        prefs(ctx).edit().putString(K_CURRENT, name == null ? "" : name).apply();
    }

    /** 若选中了某个已保存城市则用它的坐标，否则用传入的定位坐标 */
    public static LocationUtil.Loc resolve(Context ctx, LocationUtil.Loc location) {
        String cur = current(ctx);
        // Only a non-empty selection is looked up; the first saved entry with that name supplies
        // lat, lon and name.
        if (cur != null && !cur.isEmpty()) {
            for (Item it : all(ctx)) {
                if (it.name.equals(cur)) {
                    LocationUtil.Loc loc = new LocationUtil.Loc();
                    loc.lat = it.lat; loc.lon = it.lon; loc.name = it.name;
                    return loc;
                }
            }
            // 引用的城市已被删除 → 回退自动定位
            setCurrent(ctx, "");
        }
        // Reached when no city is selected or the selection was just cleared, so the caller's
        // location passes through unchanged.
        return location;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
