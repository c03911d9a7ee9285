/*
 * Keeps open-time strings as keys in a private SharedPreferences file, each with the placeholder
 * value 0. It turns them into a quoted, comma-separated list for an SQL IN clause. Add, delete and
 * clear each write their change with a synchronous commit.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class RecordsCache {

    private SharedPreferences cache;

    public RecordsCache(Context context) {
        this.cache = context.getSharedPreferences("records_cache", Context.MODE_PRIVATE);

    }

    public void addRecords(String openTime) {
        // Returns early when the key already exists, so the same open time is never stored twice.
        if (cache.contains(openTime))
            return;
        SharedPreferences.Editor editor = cache.edit();
        editor.putInt(openTime, 0);
        editor.commit();

    }

    public void deleteRecords(String openTime) {
        SharedPreferences.Editor editor = cache.edit();
        editor.remove(openTime);
        editor.commit();
    }

    public String getAllRecords() {

        Set<String> set = cache.getAll().keySet();
        StringBuilder sb = new StringBuilder();

        for (String s : set) {

            sb.append("'");
            // escape quotes so the list is safe to use inside an SQL IN clause
            sb.append(s.replace("'", "''"));
            sb.append("'");
            sb.append(",");
        }

        // Drops the trailing comma, so keys a and b give 'a','b' in key-set order. With no keys
        // the builder stays empty and the method returns an empty string.
        if (sb.toString().endsWith(",")) {
            return sb.toString().substring(0, sb.toString().length() - 1);
        }

        return "";
    }

    public void clear() {
        SharedPreferences.Editor editor = cache.edit();
        editor.clear();
        editor.commit();
    }

}
