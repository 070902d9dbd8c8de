/*
 * Stores Shop objects in a local SQLite table, one row per shop, and finds rows by the apiid text
 * column rather than the local autoincrement id. CREATION_SQL defines the columns, and the COLUMN_
 * indexes must match their positions in it, because reads select every column and cursorToModel
 * reads by position. Get, Insert, update and Delete each open a database through DbHelper and
 * close it before returning. NewGet instead uses a database the caller already opened and leaves
 * it open. Insert and update build the same set of values from a Shop, and update matches rows on
 * apiid.
 */
package io.almezo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.almezo.models.Shop;

/**
 * Holds only the Context, and each call builds its own DbHelper, so an instance keeps no database
 * open between calls.
 */
public class ShopDao {
    
    public static final String TAG = "ShopDAO";
    
    private static final String TABLE_NAME = "shops";
    
    /**
     * Local row key that SQLite assigns on insert; Insert and update never write it, and no lookup
     * matches on it.
     */
    private static final String KEY_ID = "id";
    /**
     * Get, NewGet, update and Delete all match on this column, and the table does not make it
     * unique. If Insert runs twice with one apiId, two rows exist; Get then returns the first one,
     * and update and Delete affect both.
     */
    private static final String KEY_APIID = "apiid";
    private static final String KEY_HREF = "href";
    private static final String KEY_NAME = "name";
    private static final String KEY_STATUS = "status";
    private static final String KEY_LAST = "last";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_TELEPHONE = "telephone";
    private static final String KEY_ISFAV = "isFav";
    private static final String KEY_LOGO = "logo";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_INTRODUCTION = "introduction";
    private static final String KEY_GOOD_COUNT = "goodCount";
    private static final String KEY_MIDDLE_COUNT = "middleCount";
    private static final String KEY_BAD_COUNT = "badCount";
    private static final String KEY_POST_COUNT = "postCount";
    private static final String KEY_ALMEZO_NUMBER = "almeZoNumber";
    private static final String KEY_COVER = "cover";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_FAV_COUNT = "favCount";
    private static final String KEY_ISVISIT = "isVisit";
    private static final String KEY_START_HOUR = "startHour";
    private static final String KEY_END_HOUR = "endHour";
    private static final String KEY_REVIEW_COUNT = "reviewCount";
    private static final String KEY_FARE = "fare";
    private static final String KEY_USER = "user";
    private static final String KEY_ALIPAY_ACCOUNT = "alipayAccount";
    private static final String KEY_ALIPAY_NAME = "alipayName";
    private static final String KEY_BROWSE_COUNT = "browseCount";
    private static final String KEY_MARKET_ID = "marketId";
    private static final String KEY_MARKETAREA_ID = "marketAreaId";
    
    /**
     * Zero-based positions of the columns in CREATION_SQL, with id first. For example, apiid is
     * the second column and so has index 1. Adding or reordering a column in the SQL means
     * renumbering these, or cursorToModel reads the wrong values.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_APIID = 1;
    private static final int COLUMN_HREF = 2;
    private static final int COLUMN_NAME = 3;
    private static final int COLUMN_STATUS = 4;
    private static final int COLUMN_LAST = 5;
    private static final int COLUMN_IMAGE = 6;
    private static final int COLUMN_ADDRESS = 7;
    private static final int COLUMN_TELEPHONE = 8;
    private static final int COLUMN_ISFAV = 9;
    private static final int COLUMN_LOGO = 10;
    private static final int COLUMN_CATEGORY = 11;
    private static final int COLUMN_INTRODUCTION = 12;
    private static final int COLUMN_GOOD_COUNT = 13;
    private static final int COLUMN_MIDDLE_COUNT = 14;
    private static final int COLUMN_BAD_COUNT = 15;
    private static final int COLUMN_POST_COUNT = 16;
    private static final int COLUMN_ALMEZO_NUMBER = 17;
    private static final int COLUMN_COVER = 18;
    private static final int COLUMN_LAT = 19;
    private static final int COLUMN_LNG = 20;
    private static final int COLUMN_FAV_COUNT = 21;
    private static final int COLUMN_ISVISIT = 22;
    private static final int COLUMN_START_HOUR = 23;
    private static final int COLUMN_END_HOUR = 24;
    private static final int COLUMN_REVIEW_COUNT = 25;
    private static final int COLUMN_FARE = 26;
    private static final int COLUMN_USER = 27;
    private static final int COLUMN_ALIPAY_ACCOUNT = 28;
    private static final int COLUMN_ALIPAY_NAME = 29;
    private static final int COLUMN_BROWSE_COUNT = 30;
    private static final int COLUMN_MARKET_ID = 31;
    private static final int COLUMN_MARKETAREA_ID = 32;
    
    /**
     * Used only to create a fresh DbHelper inside each method that opens its own database.
     */
    private Context mContext;
    
    /**
     * The column order here fixes the positions the COLUMN_ constants assume. lat, lng and fare
     * are declared FLOAT and read back as doubles, and isVisit is kept as INTEGER 1 or 0.
     */
    public static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME +
        " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
        KEY_APIID + " TEXT," + 
        KEY_HREF + " TEXT," + 
        KEY_NAME + " TEXT," + 
        KEY_STATUS + " TEXT," + 
        KEY_LAST + " INTEGER," + 
        KEY_IMAGE + " TEXT," + 
        KEY_ADDRESS + " TEXT," + 
        KEY_TELEPHONE + " TEXT," + 
        KEY_ISFAV + " INTEGER," + 
        KEY_LOGO + " TEXT," + 
        KEY_CATEGORY + " TEXT," + 
        KEY_INTRODUCTION + " TEXT," + 
        KEY_GOOD_COUNT + " INTEGER," + 
        KEY_MIDDLE_COUNT + " INTEGER," + 
        KEY_BAD_COUNT + " INTEGER," + 
        KEY_POST_COUNT + " INTEGER," + 
        KEY_ALMEZO_NUMBER + " TEXT," + 
        KEY_COVER + " TEXT," + 
        KEY_LAT + " FLOAT," + 
        KEY_LNG + " FLOAT," + 
        KEY_FAV_COUNT + " INTEGER," + 
        KEY_ISVISIT + " INTEGER," + 
        KEY_START_HOUR + " INTEGER," + 
        KEY_END_HOUR + " INTEGER," + 
        KEY_REVIEW_COUNT + " INTEGER," +
        KEY_FARE + " FLOAT," +
        KEY_USER + " TEXT," +
        KEY_ALIPAY_ACCOUNT + " TEXT," +
        KEY_ALIPAY_NAME + " TEXT," +
        KEY_BROWSE_COUNT + " INTEGER," +
        KEY_MARKET_ID + " TEXT," +
        KEY_MARKETAREA_ID + " TEXT)";
    
    public ShopDao(Context context) {
        mContext = context;
    }
    
    /**
     * Copies the row at the cursor's current position into a new Shop. The caller must already
     * have moved the cursor onto a row, and the cursor must carry every column in table order, as
     * a query with a null column list does.
     */
    public Shop cursorToModel(Cursor cursor) {
        Shop model = new Shop();
        model.ID = cursor.getInt(COLUMN_ID);
        model.apiId = cursor.getString(COLUMN_APIID);
        model.href = cursor.getString(COLUMN_HREF);
        model.name = cursor.getString(COLUMN_NAME);
        model.status = cursor.getString(COLUMN_STATUS);
        model.address = cursor.getString(COLUMN_ADDRESS);
        model.telephone = cursor.getString(COLUMN_TELEPHONE);
        model.image = cursor.getString(COLUMN_IMAGE);
        model.LogoID = cursor.getString(COLUMN_LOGO);
        model.CategoryID = cursor.getString(COLUMN_CATEGORY);
        model.introduction = cursor.getString(COLUMN_INTRODUCTION);
        model.goodCount = cursor.getInt(COLUMN_GOOD_COUNT);
        model.middleCount = cursor.getInt(COLUMN_MIDDLE_COUNT);
        model.badCount = cursor.getInt(COLUMN_BAD_COUNT);
        model.almeZoNumber = cursor.getString(COLUMN_ALMEZO_NUMBER);
        model.CoverID = cursor.getString(COLUMN_COVER);
        model.lat = cursor.getDouble(COLUMN_LAT);
        model.lng = cursor.getDouble(COLUMN_LNG);
        model.favCount = cursor.getInt(COLUMN_FAV_COUNT);
        // Any nonzero stored value reads as true, which matches the 1 or 0 that Insert and update
        // write.
        model.isVisit = cursor.getInt(COLUMN_ISVISIT) != 0;
        model.startHour = cursor.getInt(COLUMN_START_HOUR);
        model.endHour = cursor.getInt(COLUMN_END_HOUR);
        model.reviewCount = cursor.getInt(COLUMN_REVIEW_COUNT);
        model.fare = cursor.getDouble(COLUMN_FARE);
        model.UserID = cursor.getString(COLUMN_USER);
        model.alipayAccount = cursor.getString(COLUMN_ALIPAY_ACCOUNT);
        model.alipayName = cursor.getString(COLUMN_ALIPAY_NAME);
        model.browseCount = cursor.getInt(COLUMN_BROWSE_COUNT);
        // market and marketArea are dereferenced straight after new Shop(), so this depends on the
        // Shop constructor setting both. Only their apiId is restored from the row.
        model.market.apiId = cursor.getString(COLUMN_MARKET_ID);
        model.marketArea.apiId = cursor.getString(COLUMN_MARKETAREA_ID);
        return model;
    }
    
    /**
     * Returns the first row whose apiid equals the argument, or null when no row matches; it opens
     * and closes its own database for this single query.
     */
    public Shop Get(String apiId) {
        
        Shop model = null;
        
        DbHelper helper = new DbHelper(mContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        
        // A null column list selects every column in table order, which the positional reads in
        // cursorToModel depend on. The string concatenation turns a null apiId into the text
        // "null", so such a call matches only a row that holds that exact text.
        Cursor cursor = db.query(TABLE_NAME, null, KEY_APIID+"=?", new String[] { ""+apiId }, null, null, null);
        
        if (cursor.moveToFirst()) {
            model = cursorToModel(cursor);
        }
        
        // The model is copied out before the cursor and then the database are closed, so the
        // returned Shop does not refer to either.
        cursor.close();
        db.close();
        
        return model;
    }
    
    /**
     * Same lookup as Get, but on a database the caller opened. Only the cursor is closed here, so
     * the caller can run several lookups on one open database and must close it afterwards.
     */
    public Shop NewGet(SQLiteDatabase db, String apiId) {
        
        Shop model = null;
        
        Cursor cursor = db.query(TABLE_NAME, null, KEY_APIID+"=?", new String[] { ""+apiId }, null, null, null);
        
        if (cursor.moveToFirst()) {
            model = cursorToModel(cursor);
        }
        
        cursor.close();
        
        return model;
    }
    
    /**
     * Adds a new row without checking whether one with the same apiid already exists, then writes
     * the new row id back into model.ID. A Shop with a null apiId is only logged, because Get,
     * update and Delete all match on apiid and could not reach a row stored without it.
     */
    public void Insert(Shop model) {
        
        if (model.apiId == null) {
            Log.i(TAG, "Not Inserting this item");
        } else {
            
            DbHelper helper = new DbHelper(mContext);
            SQLiteDatabase db = helper.getWritableDatabase();
            
            ContentValues values = new ContentValues();
            
            // id, last, isFav and postCount are not put, so id comes from autoincrement and the
            // other three stay NULL in the new row.
            values.put(KEY_APIID, model.apiId);
            values.put(KEY_HREF, model.href);
            values.put(KEY_NAME, model.name);
            values.put(KEY_STATUS, model.status);
            values.put(KEY_ADDRESS, model.address);
            values.put(KEY_TELEPHONE, model.telephone);
            values.put(KEY_IMAGE, model.image);
            values.put(KEY_LOGO, model.LogoID);
            values.put(KEY_CATEGORY, model.CategoryID);
            values.put(KEY_INTRODUCTION, model.introduction);
            values.put(KEY_GOOD_COUNT, model.goodCount);
            values.put(KEY_MIDDLE_COUNT, model.middleCount);
            values.put(KEY_BAD_COUNT, model.badCount);
            values.put(KEY_ALMEZO_NUMBER, model.almeZoNumber);
            values.put(KEY_COVER, model.CoverID);
            values.put(KEY_LAT, model.lat);
            values.put(KEY_LNG, model.lng);
            values.put(KEY_FAV_COUNT, model.favCount);
            values.put(KEY_ISVISIT, model.isVisit ? 1 : 0);
            values.put(KEY_START_HOUR, model.startHour);
            values.put(KEY_END_HOUR, model.endHour);
            values.put(KEY_REVIEW_COUNT, model.reviewCount);
            values.put(KEY_FARE, model.fare);
            values.put(KEY_USER, model.UserID);
            values.put(KEY_ALIPAY_ACCOUNT, model.alipayAccount);
            values.put(KEY_ALIPAY_NAME, model.alipayName);
            values.put(KEY_BROWSE_COUNT, model.browseCount);
            values.put(KEY_MARKET_ID, model.market.apiId);
            values.put(KEY_MARKETAREA_ID, model.marketArea.apiId);
            
            // SQLiteDatabase.insert returns the new row id, or -1 on error, so after a failed
            // insert model.ID is -1.
            model.ID = (int) db.insert(TABLE_NAME, null, values);
            
            db.close();
        }
        
    }
    
    /**
     * Overwrites every row whose apiid equals model.apiId and returns how many rows changed. It
     * returns 0 when no row matches, and also when apiId is null, in which case no database is
     * opened.
     */
    public int update(Shop model) {
        
        int result = 0;
        
        if (model.apiId == null) {
            Log.i(TAG, "Not Updating this item");
        } else {
            DbHelper helper = new DbHelper(mContext);
            SQLiteDatabase db = helper.getWritableDatabase();
            
            ContentValues values = new ContentValues();
            
            values.put(KEY_APIID, model.apiId);
            values.put(KEY_HREF, model.href);
            values.put(KEY_NAME, model.name);
            values.put(KEY_STATUS, model.status);
            values.put(KEY_ADDRESS, model.address);
            values.put(KEY_TELEPHONE, model.telephone);
            values.put(KEY_IMAGE, model.image);
            values.put(KEY_LOGO, model.LogoID);
            values.put(KEY_CATEGORY, model.CategoryID);
            values.put(KEY_INTRODUCTION, model.introduction);
            values.put(KEY_GOOD_COUNT, model.goodCount);
            values.put(KEY_MIDDLE_COUNT, model.middleCount);
            values.put(KEY_BAD_COUNT, model.badCount);
            values.put(KEY_ALMEZO_NUMBER, model.almeZoNumber);
            values.put(KEY_COVER, model.CoverID);
            values.put(KEY_LAT, model.lat);
            values.put(KEY_LNG, model.lng);
            values.put(KEY_FAV_COUNT, model.favCount);
            values.put(KEY_ISVISIT, model.isVisit ? 1 : 0);
            values.put(KEY_START_HOUR, model.startHour);
            values.put(KEY_END_HOUR, model.endHour);
            values.put(KEY_REVIEW_COUNT, model.reviewCount);
            values.put(KEY_FARE, model.fare);
            values.put(KEY_USER, model.UserID);
            values.put(KEY_ALIPAY_ACCOUNT, model.alipayAccount);
            values.put(KEY_ALIPAY_NAME, model.alipayName);
            values.put(KEY_BROWSE_COUNT, model.browseCount);
            values.put(KEY_MARKET_ID, model.market.apiId);
            values.put(KEY_MARKETAREA_ID, model.marketArea.apiId);
    
            // The values carry no row id, so matched rows keep their local id, and model.ID is not
            // changed.
            result = db.update(TABLE_NAME, values, KEY_APIID+"=?", new String[] { ""+model.apiId });
    
            db.close();
        }
        
        return result;
        
    }
    
    /**
     * Removes every row with this apiid. The delete count is discarded, so an apiid with no rows
     * changes nothing and nothing reports it.
     */
    public void Delete(String apiId) {
        
        DbHelper helper = new DbHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        
        db.delete(TABLE_NAME, KEY_APIID+"=?", new String[] { ""+apiId });
        
        db.close();
        
    }
    
}
