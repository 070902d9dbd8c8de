/*
 * Local persistence. Each call opens its own database through DbHelper and closes it before
 * returning, so a DataStore holds no connection and is created per use with from(). Users and
 * shops go through UserDao and ShopDao as update-then-insert. Conversations and messages are
 * written as Gson JSON keyed by id, replacing on conflict. Messages also carry their conversation
 * id and time as columns so they can be filtered and ordered. The batch store methods wrap all
 * rows in one transaction, so an exception part-way stores none of the batch.
 */
package io.almezo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import io.almezo.models.Category;
import io.almezo.models.Conversation;
import io.almezo.models.ConversationList;
import io.almezo.models.Link;
import io.almezo.models.Market;
import io.almezo.models.MarketArea;
import io.almezo.models.Message;
import io.almezo.models.MessageList;
import io.almezo.models.Shop;
import io.almezo.models.User;

/**
 * Local store of the signed-in user, shops, categories, links, conversations and messages.
 * Users and shops go through UserDao and ShopDao; the other objects are kept as JSON by id.
 */
public class DataStore {

    /**
     * Uses the same date pattern as GsonRequest, so dates written into the JSON column read back
     * in the form the API sends them.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Static so it outlives any one caller. The most recent non-null context passed decides it,
     * and it stays null until one has been seen.
     */
    private static Context mAppContext;

    private Context mContext;

    /**
     * A caller that is already detached (a dialog whose answer arrives after it closed) passes a
     * null activity; the application context seen before is used then.
     */
    private DataStore(Context context) {
        if (context != null) {
            mAppContext = context.getApplicationContext();
        }
        mContext = mAppContext;
    }

    public static DataStore from(Context context) {
        return new DataStore(context);
    }

    public static DataStore from(Fragment fragment) {
        // An unattached fragment's getActivity is null, so this falls back to the application
        // context saved earlier.
        return new DataStore(fragment.getActivity());
    }

    /**
     * The users table keeps only the shop's id, so the shop is read back from the shops table.
     */
    public User GetUser(String username) {
        // One readable connection serves both DAO lookups and is closed after them.
        SQLiteDatabase db = new DbHelper(mContext).getReadableDatabase();
        User user = new UserDao(mContext).NewGet(db, username);
        if (user != null && user.ShopID != null) {
            user.shop = new ShopDao(mContext).NewGet(db, user.ShopID);
        }
        db.close();
        return user;
    }

    public void StoreUser(User user) {
        if (user.shop != null) {
            // Only the shop's id goes into the user row; the shop itself is written by StoreShop,
            // not here.
            user.ShopID = user.shop.apiId;
        }
        UserDao dao = new UserDao(mContext);
        // update returns the number of rows changed. Zero means no row exists yet for this user,
        // so one is inserted.
        if (dao.update(user) == 0) {
            dao.Insert(user);
        }
    }

    public Shop GetShop(String apiId) {
        return new ShopDao(mContext).Get(apiId);
    }

    public void StoreShop(Shop shop) {
        if (shop == null) {
            return;
        }
        // ShopDao stores market.apiId and marketArea.apiId.
        if (shop.market == null) {
            shop.market = new Market();
        }
        if (shop.marketArea == null) {
            shop.marketArea = new MarketArea();
        }
        ShopDao dao = new ShopDao(mContext);
        if (dao.update(shop) == 0) {
            dao.Insert(shop);
        }
    }

    public Category GetCategory(String id) {
        // Returns null when no row has that id.
        return getJson(DbHelper.TABLE_CATEGORIES, DbHelper.KEY_ID, id, Category.class);
    }

    public Link GetLinkByHref(String href) {
        return getJson(DbHelper.TABLE_LINKS, DbHelper.KEY_HREF, href, Link.class);
    }

    public void StoreConversation(Conversation conversation) {
        SQLiteDatabase db = new DbHelper(mContext).getWritableDatabase();
        putConversation(db, conversation);
        db.close();
    }

    public void NewStoreConversation(ConversationList conversations) {
        SQLiteDatabase db = new DbHelper(mContext).getWritableDatabase();
        db.beginTransaction();
        try {
            for (Conversation conversation : conversations.items) {
                putConversation(db, conversation);
            }
            // Without this call endTransaction rolls back, so an exception from any row leaves the
            // table as it was.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * The newest stored message of the conversation, or null if none is stored.
     */
    public Message GetLastMessage(String conversationID) {
        // Orders by the stored millisecond time, newest first, limited to one row. Messages with
        // no time were stored as 0, so they sort as oldest.
        ArrayList<Message> messages = queryMessages(conversationID, DbHelper.KEY_TIME + " DESC", "1");
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * The stored messages of the conversation, oldest first.
     */
    public ArrayList<Message> GetMessages(String conversationID) {
        return queryMessages(conversationID, DbHelper.KEY_TIME + " ASC", null);
    }

    public void StoreMessage(Message message, Conversation conversation) {
        SQLiteDatabase db = new DbHelper(mContext).getWritableDatabase();
        putMessage(db, message, conversation);
        db.close();
    }

    public void NewStoreMessage(MessageList messages, Conversation conversation) {
        SQLiteDatabase db = new DbHelper(mContext).getWritableDatabase();
        db.beginTransaction();
        try {
            for (Message message : messages.items) {
                putMessage(db, message, conversation);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private void putConversation(SQLiteDatabase db, Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.KEY_ID, conversation.ApiID);
        values.put(DbHelper.KEY_JSON, gson.toJson(conversation));
        // Replaces on conflict with the primary key, so storing the same conversation again
        // overwrites its JSON instead of adding a row.
        db.insertWithOnConflict(DbHelper.TABLE_CONVERSATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void putMessage(SQLiteDatabase db, Message message, Conversation conversation) {
        // Writes the conversation id into the caller's message before serialising, so the JSON
        // agrees with the conversation column.
        message.ConversationID = conversation.ApiID;
        ContentValues values = new ContentValues();
        values.put(DbHelper.KEY_ID, message.apiID);
        values.put(DbHelper.KEY_CONVERSATION, conversation.ApiID);
        // A null time is stored as 0.
        values.put(DbHelper.KEY_TIME, message.time != null ? message.time.getTime() : 0);
        values.put(DbHelper.KEY_JSON, gson.toJson(message));
        db.insertWithOnConflict(DbHelper.TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private ArrayList<Message> queryMessages(String conversationID, String orderBy, String limit) {
        ArrayList<Message> messages = new ArrayList<>();
        SQLiteDatabase db = new DbHelper(mContext).getReadableDatabase();
        Cursor cursor = db.query(DbHelper.TABLE_MESSAGES, new String[] { DbHelper.KEY_JSON },
                DbHelper.KEY_CONVERSATION + "=?", new String[] { "" + conversationID }, null, null, orderBy, limit);
        while (cursor.moveToNext()) {
            messages.add(gson.fromJson(cursor.getString(0), Message.class));
        }
        cursor.close();
        db.close();
        return messages;
    }

    private <T> T getJson(String table, String key, String value, Class<T> type) {
        T model = null;
        SQLiteDatabase db = new DbHelper(mContext).getReadableDatabase();
        Cursor cursor = db.query(table, new String[] { DbHelper.KEY_JSON }, key + "=?", new String[] { "" + value },
                null, null, null);
        // Only the first row is read. The queried column is the table's primary key, so at most
        // one row matches.
        if (cursor.moveToFirst()) {
            model = gson.fromJson(cursor.getString(0), type);
        }
        cursor.close();
        db.close();
        return model;
    }
}
