/*
 * Stores loose key/value strings, each tagged with a prefix, in the SQLite file
 * events_variable.db. Rows are added with insertEventVariable and changed in place by
 * updateEventVariable, which matches on row id. They are read back singly by key, as a group by
 * prefix, or all at once, and deleted by key. Each read copies cursor columns into new
 * EventVariable objects and closes the cursor before returning.
 */
package ru.garreza.bayerconferenceprague2018.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;

public class EventSQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_Events_Variable = "event_variable";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_VAR_KEY = "var_key";
    public static final String COLUMN_VAR_VALUE = "var_value";
    /**
     * The column name text is var_prerfix, and raw SQL or an existing database must use exactly
     * that spelling.
     */
    public static final String COLUMN_VAR_PREFIX = "var_prerfix";

    public static final String VAR_SERVER_ALTERNATE = "server_alternate";


    /**
     * Keys are NOT NULL but not UNIQUE, so inserting the same key twice leaves two rows. Nothing
     * checks for an existing key first.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_Events_Variable + "( " + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_VAR_KEY
            + " text not null, " + COLUMN_VAR_VALUE
            + " text, " + COLUMN_VAR_PREFIX + " text );";

    private static final String DATABASE_NAME = "events_variable.db";
    private static final int DATABASE_VERSION = 1;

    public EventSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);

    }

    /**
     * A version change drops the table and recreates it empty, so all stored variables are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("MoscowGarreZa", "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_Events_Variable);
        onCreate(db);
    }

    /**
     * Always returns true. Adds a new row with a fresh autoincrement id even if the key already
     * exists, and ignores the object's own id.
     */
    public boolean insertEventVariable(EventVariable eventVariable) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_VAR_KEY, eventVariable.getVar_key());
        contentValues.put(COLUMN_VAR_VALUE, eventVariable.getVar_value());
        contentValues.put(COLUMN_VAR_PREFIX, eventVariable.getVar_prefix());

        db.insert(TABLE_Events_Variable, null, contentValues);
        return true;
    }

    /**
     * Looks up the exact key and returns only the first matching row, or null when there is none,
     * so callers must handle null.
     */
    public EventVariable getEventVariable(String var_key) {
        EventVariable eventVariable = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_Events_Variable
                + " where " + COLUMN_VAR_KEY + "=?", new String[]{String.valueOf(var_key)});

        if (res.moveToFirst()) {
            eventVariable = new EventVariable();
            eventVariable.setId(res.getInt(res.getColumnIndex(COLUMN_ID)));
            eventVariable.setVar_key(res.getString(res.getColumnIndex(COLUMN_VAR_KEY)));
            eventVariable.setVar_value(res.getString(res.getColumnIndex(COLUMN_VAR_VALUE)));
            eventVariable.setVar_prefix(res.getString(res.getColumnIndex(COLUMN_VAR_PREFIX)));
        }
        res.close();
        return eventVariable;
    }

    /**
     * Removes every row carrying that key. Returns false only when execSQL throws SQLException, so
     * a missing key still yields true.
     */
    public Boolean deleteVariable(String var_key) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.execSQL("delete from " + TABLE_Events_Variable
                    + " where " + COLUMN_VAR_KEY + "=?", new Object[]{String.valueOf(var_key)});

        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Matches the row by id, not by key, so et must carry the id read back from the database. An
     * object that never had setId called has id 0, which no autoincrement row uses; then nothing
     * changes, yet true is still returned.
     */
    public boolean updateEventVariable(EventVariable et) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_VAR_KEY, et.getVar_key());
        contentValues.put(COLUMN_VAR_VALUE, et.getVar_value());
        contentValues.put(COLUMN_VAR_PREFIX, et.getVar_prefix());

        db.update(TABLE_Events_Variable, contentValues, COLUMN_ID + " = ? ",
                new String[]{Integer.toString(et.getId())});
        return true;
    }

    /**
     * Collects every row whose prefix equals the argument, in cursor order. An unmatched prefix
     * gives an empty list, never null.
     */
    public ArrayList<EventVariable> getEventVariableByPrefix(String var_prefix) {
        ArrayList<EventVariable> array_list = new ArrayList<EventVariable>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_Events_Variable
                + " where " + COLUMN_VAR_PREFIX + "=?", new String[]{String.valueOf(var_prefix)});

        // moveToFirst fails on an empty cursor, so the loop runs only when there is at least one
        // row. The moveToNext at the end of each pass eventually makes isAfterLast true and ends
        // it.
        if (res.moveToFirst()) {
            while (!res.isAfterLast()) {
                EventVariable eventVariable = new EventVariable();
                eventVariable.setId(res.getInt(res.getColumnIndex(COLUMN_ID)));
                eventVariable.setVar_key(res.getString(res.getColumnIndex(COLUMN_VAR_KEY)));
                eventVariable.setVar_value(res.getString(res.getColumnIndex(COLUMN_VAR_VALUE)));
                eventVariable.setVar_prefix(res.getString(res.getColumnIndex(COLUMN_VAR_PREFIX)));

                array_list.add(eventVariable);
                res.moveToNext();
            }
        }
        res.close();
        return array_list;
    }

    /**
     * Uses the same row-to-object copy as getEventVariableByPrefix but with no filter. Returns an
     * empty list when the table is empty.
     */
    public ArrayList<EventVariable> getAllEventVariable() {
        ArrayList<EventVariable> array_list = new ArrayList<EventVariable>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_Events_Variable + ";", null);
        if (res.moveToFirst()) {
            while (!res.isAfterLast()) {
                EventVariable eventVariable = new EventVariable();
                eventVariable.setId(res.getInt(res.getColumnIndex(COLUMN_ID)));
                eventVariable.setVar_key(res.getString(res.getColumnIndex(COLUMN_VAR_KEY)));
                eventVariable.setVar_value(res.getString(res.getColumnIndex(COLUMN_VAR_VALUE)));
                eventVariable.setVar_prefix(res.getString(res.getColumnIndex(COLUMN_VAR_PREFIX)));

                array_list.add(eventVariable);
                res.moveToNext();
            }
        }
        res.close();
        return array_list;
    }
}
