/*
 * Opens the SQLite file and defines the schema of one table, records, through SQLiteOpenHelper.
 * The Tables and Records constants hold the table and column names that other code uses to build
 * queries and ContentValues. onCreate builds the CREATE TABLE statement from those constants. The
 * schema version is 1 and onUpgrade does nothing, so the table is only ever created on the first
 * open.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public final static String DB_NAME = "miaodou_sdk.db";
    public final static int DB_VER = 1;

    public interface Tables {
        public static final String RECORDS = "records";
    }

    public interface Records {
        public static final String ID = "id";
        /**
         * Queries and inserts reach this column only through the constant, so its value, user_d,
         * is the real column name in the table.
         */
        public static final String USER_ID = "user_d";
        public static final String MAC_ADDRESS = "mac_address";
        public static final String OPEN_TIME = "open_time";
        public static final String SYSTEM_TIME = "system_time";
        public static final String SERVER_ID = "server_id";
        public static final String NAME = "name";
        public static final String COMMUNITY = "community";
        public static final String APP_KEY = "app_key";
        public static final String APP_PACKAGE = "app_package";

    }
    /**
     * A null CursorFactory selects the default cursors. The file itself is created or opened only
     * when a database is first requested, not here.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // IF NOT EXISTS makes the statement do nothing when the table is already there. Every
        // column except id defaults to NULL, so an insert may leave any of them out.
        sb.append("CREATE TABLE IF NOT EXISTS ").append(Tables.RECORDS).append(" (");
        sb.append(Records.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append(Records.USER_ID).append(" varchar(16) DEFAULT NULL,");
        sb.append(Records.MAC_ADDRESS).append(" varchar(16) DEFAULT NULL,");
        sb.append(Records.SERVER_ID).append(" varchar(80) DEFAULT NULL,");
        sb.append(Records.NAME).append(" varchar(50) DEFAULT NULL,");
        sb.append(Records.OPEN_TIME).append(" varchar(16) DEFAULT NULL,");
        sb.append(Records.SYSTEM_TIME).append(" varchar(16) DEFAULT NULL,");
        sb.append(Records.COMMUNITY).append(" varchar(50) DEFAULT NULL,");
        sb.append(Records.APP_KEY).append(" varchar(50) DEFAULT NULL,");
        sb.append(Records.APP_PACKAGE).append(" TEXT DEFAULT NULL");
        sb.append(")");
        db.execSQL(sb.toString());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * Removes the whole database file by name. A later open through a helper creates the file
     * again and runs onCreate.
     */
    public void delete(Context context) {
        context.deleteDatabase(DB_NAME);
    }
}
