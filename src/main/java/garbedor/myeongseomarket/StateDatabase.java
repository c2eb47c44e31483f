/*
 * Keeps rows pairing a sound type with a vibrate type in one SQLite table, created and versioned
 * by the nested DatabaseHelper. open() must run before any row method, since they all work through
 * mDb, and close() releases the helper. Inserts, updates and deletes address rows by the
 * autoincrement _id, while fetch finds rows by both type values.
 */
package garbedor.myeongseomarket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StateDatabase {

    private static final String DATABASE_NAME = "myAppDB";
    private static final String DATABASE_TABLE = "roots";
    private static final int DATABASE_VERSION = 1;
    private DatabaseHelper mDbHelper;
    SQLiteDatabase mDb;

    /**
     * Both type columns are declared not null, so insertRow with a null value makes insert report
     * failure instead of storing the row.
     */
    private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE
            + " (_id integer primary key autoincrement,"
            + "Sound_type text not null, " + "Vibrate_type text not null);  ";

    private static final String KEY_ROWID = "_id";
    private static final String KEY_SOUND_TYPE = "Sound_type";
    private static final String KEY_VIBRATE_TYPE = "Vibrate_type";

    Context mCtx;
    SQLiteCursor mCur;

    /**
     * The helper is built from mCtx, so mCtx must be set before open(); the first
     * getWritableDatabase call creates the table through onCreate.
     */
    public StateDatabase open() throws SQLException {
        mDbHelper = new DatabaseHelper(getApplicationContext());
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    public long insertRow(String Sound_type, String Vibrate_type)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SOUND_TYPE, Sound_type);
        initialValues.put(KEY_VIBRATE_TYPE, Vibrate_type);
        // Returns the new _id, or -1 when SQLiteDatabase.insert fails, for example on a null type
        // value.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteRow(long rowId) {
        // True only if at least one row was removed; deleting an id that does not exist returns
        // false.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Returns every column of every row with no ordering, so row order is whatever SQLite yields.
     */
    Cursor fetchAllRows() {
        return mDb.query(DATABASE_TABLE, null, null, null, null,
                null, null);
    }

    public Cursor fetch(String Sound_type, String Vibrate_type, String tmp, String tmp2) throws SQLException {
        // Both values are bound as ? parameters, so quotes in them cannot alter the query text.
        String q = "select * from " + DATABASE_TABLE + " where " + KEY_SOUND_TYPE + " = ? and " + KEY_VIBRATE_TYPE + " = ?;";
        Cursor mCursor = mDb.rawQuery(q, new String[]{String.valueOf(Sound_type), String.valueOf(Vibrate_type)});
        if (mCursor != null) {
            // On an empty result moveToFirst leaves the cursor without a current row, so callers
            // should check getCount() before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    void updateRow(int rowId, String Sound_type, String Vibrate_type) {

        ContentValues args = new ContentValues();
        args.put(KEY_SOUND_TYPE, Sound_type);
        args.put(KEY_VIBRATE_TYPE, Vibrate_type);

        // The affected-row count is discarded, so updating a missing id changes nothing and
        // reports nothing.
        mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
    }

    private Context getApplicationContext() {
        return mCtx;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and every stored row, then recreates it empty; this runs
            // only after DATABASE_VERSION is raised above 1.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }
}
