/*
 * Stores User objects in a local SQLite users table, opening and closing a database through
 * DbHelper for each call. Get and NewGet look users up by the username column, while update and
 * Delete match on apiid, so a stored user needs both set to be found and then changed.
 * cursorToModel reads by column position, so the COLUMN_ indexes must follow the column order in
 * CREATION_SQL.
 */
package io.almezo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.almezo.models.User;

public class UserDao {
    
    public static final String TAG = "UserDAO";
    
    private static final String TABLE_NAME = "users";
    
    private static final String KEY_ID = "id";
    private static final String KEY_APIID = "apiid";
    private static final String KEY_HREF = "href";
    /**
     * The column is named username; Get and NewGet search on it.
     */
    private static final String KEY_NAME = "username";
    private static final String KEY_HEAD = "head";
    private static final String KEY_COVER = "cover";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_ADDRESS = "addresses";
    private static final String KEY_TELEPHONE = "telephone";
    private static final String KEY_SHOP = "shop";
    private static final String KEY_HEADID = "headID";
    
    /**
     * These follow CREATION_SQL, where gender and nickname come before head and cover. So
     * COLUMN_GENDER is 4, even though KEY_HEAD is declared earlier above.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_APIID = 1;
    private static final int COLUMN_HREF = 2;
    private static final int COLUMN_NAME = 3;
    private static final int COLUMN_GENDER = 4;
    private static final int COLUMN_NICKNAME = 5;
    private static final int COLUMN_HEAD = 6;
    private static final int COLUMN_COVER = 7;
    private static final int COLUMN_ADDRESS = 8;
    private static final int COLUMN_TELEPHONE = 9;
    private static final int COLUMN_SHOP = 10;
    private static final int COLUMN_HEADID = 11;
    
    private Context mContext;
    
    public static final String CREATION_SQL = "CREATE TABLE " + TABLE_NAME +
        " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
        KEY_APIID + " TEXT," + 
        KEY_HREF + " TEXT," + 
        KEY_NAME + " TEXT," + 
        KEY_GENDER + " TEXT," + 
        KEY_NICKNAME + " TEXT," + 
        KEY_HEAD + " TEXT," + 
        KEY_COVER + " TEXT," + 
        KEY_ADDRESS + " TEXT," + 
        KEY_TELEPHONE + " TEXT," + 
        KEY_SHOP + " TEXT," +
        KEY_HEADID + " TEXT)";
    
    public UserDao(Context context) {
        mContext = context;
    }
    
    /**
     * Reads by position from the cursor's current row, which the caller must already have moved
     * to. Only the fields assigned here are restored.
     */
    public User cursorToModel(Cursor cursor) {
        User user = new User();
        user.ID = cursor.getInt(COLUMN_ID);
        user.apiId = cursor.getString(COLUMN_APIID);
        user.username = cursor.getString(COLUMN_NAME);
        user.headImage = cursor.getString(COLUMN_HEAD);
        user.coverImage = cursor.getString(COLUMN_COVER);
        user.gender = cursor.getString(COLUMN_GENDER);
        user.nickname = cursor.getString(COLUMN_NICKNAME);
        user.telephone = cursor.getString(COLUMN_TELEPHONE);
        user.ShopID = cursor.getString(COLUMN_SHOP);
        user.HeadID = cursor.getString(COLUMN_HEADID);
        return user;
    }
    
    /**
     * Returns the first user whose username equals the argument, or null. A null userName becomes
     * the text "null" through concatenation, so it matches only a user stored under that exact
     * text.
     */
    public User Get(String userName) {
        User user = null;
        
        DbHelper helper = new DbHelper(mContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        
        Cursor cursor = db.query(TABLE_NAME, null, KEY_NAME+"=?", new String[] { ""+userName }, null, null, null);
        
        if (cursor.moveToFirst()) {
            user = cursorToModel(cursor);
        }
        
        cursor.close();
        db.close();
        
        return user;
    }
    
    /**
     * Same lookup on a database the caller opened; only the cursor is closed here, and the caller
     * must close the database.
     */
    public User NewGet(SQLiteDatabase db, String userName) {
        User user = null;
        
        Cursor cursor = db.query(TABLE_NAME, null, KEY_NAME+"=?", new String[] { ""+userName }, null, null, null);
        
        if (cursor.moveToFirst()) {
            user = cursorToModel(cursor);
        }
        
        cursor.close();
        
        return user;
    }
    
    /**
     * Unlike ShopDao.Insert, there is no check for a null apiId, so a user can be stored with a
     * NULL apiid that update and Delete cannot match. The new row id, or -1 on failure, is written
     * into model.ID.
     */
    public void Insert(User model) {
        
        DbHelper helper = new DbHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        
        // href and addresses are not written, so they stay NULL in new rows and keep their earlier
        // values on update.
        values.put(KEY_APIID, model.apiId);
        values.put(KEY_NAME, model.username);
        values.put(KEY_HEAD, model.headImage);
        values.put(KEY_COVER, model.coverImage);
        values.put(KEY_GENDER, model.gender);
        values.put(KEY_NICKNAME, model.nickname);
        values.put(KEY_TELEPHONE, model.telephone);
        values.put(KEY_SHOP, model.ShopID);
        values.put(KEY_HEADID, model.HeadID);
        
        model.ID = (int) db.insert(TABLE_NAME, null, values);
        
        db.close();
        
    }
    
    /**
     * Changes every row matching model.apiId, including its username, and returns the number of
     * rows changed; 0 means no row had that apiid.
     */
    public int update(User model) {
        
        DbHelper helper = new DbHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        
        values.put(KEY_APIID, model.apiId);
        values.put(KEY_NAME, model.username);
        values.put(KEY_HEAD, model.headImage);
        values.put(KEY_COVER, model.coverImage);
        values.put(KEY_GENDER, model.gender);
        values.put(KEY_NICKNAME, model.nickname);
        values.put(KEY_TELEPHONE, model.telephone);
        values.put(KEY_SHOP, model.ShopID);
        values.put(KEY_HEADID, model.HeadID);

        int result = db.update(TABLE_NAME, values, KEY_APIID+"=?", new String[] { ""+model.apiId });

        db.close();
        
        return result;
        
    }
    
    /**
     * Deletes all rows with this apiid; nothing reports whether any row existed.
     */
    public void Delete(String apiId) {
        
        DbHelper helper = new DbHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        
        db.delete(TABLE_NAME, KEY_APIID+"=?", new String[] { ""+apiId });
        
        db.close();
        
    }
    
    
}
