/*
 * Keeps search keywords in a local SQLite table named "search", with an autoincrement _id and a
 * text column search_info. The constructor only prepares the helper. open must be called before
 * any query, insert or delete, because the database handle stays null until then. close releases
 * the handle that open obtained.
 */
package com.elmetia.topic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.model.SearchHistoryItem;

public class SearchHistoryStore {
    
    /**
     * Shared by every instance and opened at schema version 1.
     */
    protected static String databaseName = "seach.db";
    private SearchDbHelper helper;
    private SQLiteDatabase database;
    
    public class SearchDbHelper extends SQLiteOpenHelper {
        
        public SearchDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        
        /**
         * IF NOT EXISTS makes repeated calls harmless, which lets both onCreate and onUpgrade use
         * this.
         */
        private void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "search" + " (_id  "
                    + "INTEGER PRIMARY KEY AUTOINCREMENT" + ", search_info " + "TEXT" + ");");

        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only an upgrade whose target version is 1 runs createTable. Any other target leaves
            // the schema unchanged.
            switch (newVersion)
            {
                case 1:
                    createTable(db);
                    break;
                default:
                    break;
            }
        }

    }
    
    public SearchHistoryStore(Context context) {
        this.helper = new SearchDbHelper(context, databaseName, null, 1);
    }

    public void open() {
        // Reopening closes the previous open handle first, so only one handle is held at a time.
        if((database != null) && (database.isOpen())) {
            database.close();
        }
        database = helper.getWritableDatabase();
    }

    public void deleteById(int id) {
        database.delete("search", "_id = ?", new String[]{String.valueOf(id)});
    }
    
    public void insert(SearchHistoryItem item) {
        database.beginTransaction();
        try {
            // The null _id lets SQLite assign the next autoincrement value, and the keyword is
            // bound as a parameter.
            database.execSQL("INSERT INTO " + "search" + " VALUES(null, ?)" ,
                    new Object[] { item.keyword });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    
    public void deleteAll() {
        // Autoincrement ids start at 1, so "_id >= 0" matches every row.
        database.delete("search", "_id >= ?", new String[]{String.valueOf(0)});
    }

    public Cursor queryAll() {
        // The caller owns the returned cursor and must close it. Its columns are _id and
        // search_info.
        return database.rawQuery("SELECT * FROM " + "search", null);
    }

    public void close() {
        database.close();
    }
}
