/*
 * Owns the SQLite file ar_variable.db, which holds one table of AR entries, each with a title,
 * type, target and object stored as text. Callers insert whole ArVariable objects, look one up by
 * title, or delete by title. Each public method opens the database through SQLiteOpenHelper on the
 * calling thread.
 */
package ru.garreza.bayerconferenceprague2018.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ru.garreza.bayerconferenceprague2018.datastore.model.ArVariable;

public class ARSQlHelper extends SQLiteOpenHelper {

    public static final String TABLE_AR_Variable = "ar_variable";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_VAR_TITLE = "title";
    public static final String COLUMN_VAR_TYPE = "type";
    public static final String COLUMN_VAR_TARGET = "target";
    public static final String COLUMN_VAR_OBJ = "object";

    /**
     * Only title is NOT NULL and nothing is UNIQUE, so several rows may share a title, even though
     * lookup and delete key on title.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_AR_Variable + "( " + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_VAR_TITLE
            + " text not null, " + COLUMN_VAR_TYPE + " text, " +
            COLUMN_VAR_OBJ + " text, " + COLUMN_VAR_TARGET + " text );";

    private static final String DATABASE_NAME = "ar_variable.db";
    private static final int DATABASE_VERSION = 1;

    public ARSQlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);

    }

    /**
     * Any version change drops the table and recreates it empty, so stored entries are discarded
     * rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("MoscowGarreZa", "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AR_Variable);
        onCreate(db);
    }

    /**
     * Returns true whether or not SQLite accepted the row, because the result of insert is not
     * inspected.
     */
    public boolean insertArVariable(ArVariable arVariable) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_VAR_TITLE, arVariable.getTitle());
        // The type is stored as its toString text, and getArVariableByTitle reads it back with
        // ArType.valueOf. The two must agree, or reading the row throws IllegalArgumentException.
        contentValues.put(COLUMN_VAR_TYPE, arVariable.getType().toString());
        contentValues.put(COLUMN_VAR_TARGET, arVariable.getTarget());
        contentValues.put(COLUMN_VAR_OBJ, arVariable.getObject());

        db.insert(TABLE_AR_Variable, null, contentValues);
        return true;
    }

    /**
     * Returns the first row whose title equals the argument, or null when none matches. With
     * duplicate titles, SQLite decides which row comes first.
     */
    public ArVariable getArVariableByTitle(String var_key) {
        ArVariable arVariable = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + TABLE_AR_Variable
                + " where " + COLUMN_VAR_TITLE + "=?", new String[]{String.valueOf(var_key)});

        if (res.moveToFirst()) {
            arVariable = new ArVariable();
            arVariable.setId(res.getInt(res.getColumnIndex(COLUMN_ID)));
            arVariable.setObject(res.getString(res.getColumnIndex(COLUMN_VAR_OBJ)));
            arVariable.setTarget(res.getString(res.getColumnIndex(COLUMN_VAR_TARGET)));
            arVariable.setTitle(res.getString(res.getColumnIndex(COLUMN_VAR_TITLE)));
            arVariable.setType(ArVariable.ArType.valueOf(res.getString(res.getColumnIndex(COLUMN_VAR_TYPE))));
        }
        res.close();
        return arVariable;
    }

    /**
     * Removes every row with that title. Returns false only if execSQL throws SQLException, so
     * deleting an absent title still returns true.
     */
    public Boolean deleteVariable(String var_title) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.execSQL("delete from " + TABLE_AR_Variable
                    + " where " + COLUMN_VAR_TITLE + "=?", new Object[]{String.valueOf(var_title)});

        } catch (SQLException e) {
            return false;
        }
        return true;
    }
}
