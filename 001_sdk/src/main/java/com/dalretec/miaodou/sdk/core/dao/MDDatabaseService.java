/*
 * Stores records in the table that DatabaseHelper defines and reads chosen rows back as a JSON
 * array string. A lazily created singleton holds one DatabaseHelper. Each public call opens the
 * writable database, does its work and closes it again. createRecordsItem maps an MDRecord onto
 * columns and formats its system time with DateUtil. getRecordsListJsonString expects a
 * ready-made, comma-separated list of quoted open times, the kind RecordsCache.getAllRecords
 * builds.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dalretec.miaodou.sdk.common.util.DateUtil;
import com.dalretec.miaodou.sdk.core.model.MDRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDDatabaseService {
    private static MDDatabaseService instance;
    protected DatabaseHelper databaseHelper;
    protected Context mContext;

    protected MDDatabaseService(Context context) {
        this.mContext = context;
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Only the Context from the first call is kept. Any Context passed in later calls is ignored.
     */
    public static MDDatabaseService getInstance(Context context) {
        if (instance == null) {
            instance = new MDDatabaseService(context);
        }
        return instance;
    }

    public SQLiteDatabase getDataBase() {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Can NOT find any writable database.");
        }
        return db;
    }

    public void addRecords(MDRecord item) {
        SQLiteDatabase db = getDataBase();
        db.insert(DatabaseHelper.Tables.RECORDS, null, createRecordsItem(item));
        // Because the database is closed after each insert, the next call opens it again.
        db.close();
    }

    public String getRecordsListJsonString(String openTimes) {
        SQLiteDatabase db = getDataBase();

        // openTimes goes straight into the SQL text, so it must already be a valid IN list, such
        // as '1000','2000'.
        Cursor cursor = db.rawQuery("SELECT * FROM " + DatabaseHelper.Tables.RECORDS + " WHERE " + DatabaseHelper.Records.OPEN_TIME + " in " + "( " + openTimes + " ) ", null);

        JSONArray recordsJSONArray = new JSONArray();

        while (cursor.moveToNext()) {

            try {
                JSONObject json = new JSONObject();
                json.put("mac", cursor.getString(cursor.getColumnIndex(DatabaseHelper.Records.MAC_ADDRESS)));
                long open_time = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.Records.OPEN_TIME));
                // open_time is read as a long and divided as an integer, so milliseconds become
                // whole seconds: 12345678 gives "12345".
                json.put("open_time", open_time / 1000 + "");
                json.put("lock_name", cursor.getString(cursor.getColumnIndex(DatabaseHelper.Records.NAME)));
                // The server_id column is written under the JSON key lock_validity, and
                // app_package below is written under app_bname.
                json.put("lock_validity", cursor.getString(cursor.getColumnIndex(DatabaseHelper.Records.SERVER_ID)));
                json.put("community", cursor.getString(cursor.getColumnIndex(DatabaseHelper.Records.COMMUNITY)));
                json.put("user_id", cursor.getString(cursor.getColumnIndex(DatabaseHelper.Records.USER_ID)));
                json.put("app_key", cursor.getString(cursor.getColumnIndex(DatabaseHelper.Records.APP_KEY)));
                json.put("app_bname", cursor.getString(cursor.getColumnIndex(DatabaseHelper.Records.APP_PACKAGE)));
                recordsJSONArray.put(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        cursor.close();
        db.close();
        return recordsJSONArray.toString();
    }

    public void deleteDatabase() {
        databaseHelper.delete(mContext);
    }

    private ContentValues createRecordsItem(MDRecord md) {
        ContentValues ret = new ContentValues();

        // systemTime must parse as a long. Otherwise NumberFormatException is thrown and nothing
        // is inserted.
        String sys_date = DateUtil.getFormatTimeString(Long.parseLong(md.systemTime), DateUtil.datePattern2);

        ret.put(DatabaseHelper.Records.USER_ID, md.userId);
        ret.put(DatabaseHelper.Records.MAC_ADDRESS, md.macAddress);
        ret.put(DatabaseHelper.Records.SERVER_ID, md.serverId);
        ret.put(DatabaseHelper.Records.NAME, md.name);
        // Unlike systemTime, openTime is stored as it is given, so it can match the raw values in
        // the IN list of getRecordsListJsonString.
        ret.put(DatabaseHelper.Records.OPEN_TIME, md.openTime);
        ret.put(DatabaseHelper.Records.SYSTEM_TIME, sys_date);
        ret.put(DatabaseHelper.Records.APP_KEY, md.appKey);
        ret.put(DatabaseHelper.Records.APP_PACKAGE, md.appPackage);
        ret.put(DatabaseHelper.Records.COMMUNITY, md.community);

        return ret;
    }
}
