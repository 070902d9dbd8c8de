/*
 * The app's SQLiteOpenHelper. On first open it creates all six tables in one pass, from UserDao's
 * and ShopDao's statements plus four of its own. On a version change it drops every listed table
 * and recreates it, so stored data is discarded, not migrated. The table and column constants are
 * package-private so DataStore can build its queries from them.
 */
package io.almezo.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the users and shops tables of UserDao and ShopDao, and the tables
 * DataStore keeps as JSON (categories, links, conversations, messages).
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "almezo.db";
    /**
     * Raising this makes the next open run onUpgrade, which wipes all local data.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_CATEGORIES = "categories";
    static final String TABLE_LINKS = "links";
    static final String TABLE_CONVERSATIONS = "conversations";
    static final String TABLE_MESSAGES = "messages";

    static final String KEY_ID = "id";
    static final String KEY_HREF = "href";
    static final String KEY_CONVERSATION = "conversation";
    static final String KEY_TIME = "time";
    static final String KEY_JSON = "json";

    /**
     * Run in this order by onCreate. Messages keep their conversation id and time in separate
     * columns next to the JSON so DataStore can filter and sort without parsing it.
     */
    private static final String[] CREATION_SQL = {
            UserDao.CREATION_SQL,
            ShopDao.CREATION_SQL,
            "CREATE TABLE " + TABLE_CATEGORIES + " (" + KEY_ID + " TEXT PRIMARY KEY," + KEY_JSON + " TEXT)",
            "CREATE TABLE " + TABLE_LINKS + " (" + KEY_HREF + " TEXT PRIMARY KEY," + KEY_JSON + " TEXT)",
            "CREATE TABLE " + TABLE_CONVERSATIONS + " (" + KEY_ID + " TEXT PRIMARY KEY," + KEY_JSON + " TEXT)",
            "CREATE TABLE " + TABLE_MESSAGES + " (" + KEY_ID + " TEXT PRIMARY KEY," + KEY_CONVERSATION + " TEXT,"
                    + KEY_TIME + " INTEGER," + KEY_JSON + " TEXT)"
    };

    /**
     * Must name every table onCreate makes, "users" and "shops" included. A table left out would
     * survive the drop, and its plain CREATE TABLE would then fail on upgrade.
     */
    private static final String[] TABLES = {
            "users", "shops", TABLE_CATEGORIES, TABLE_LINKS, TABLE_CONVERSATIONS, TABLE_MESSAGES
    };

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATION_SQL) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
