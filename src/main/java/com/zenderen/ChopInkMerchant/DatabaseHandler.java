/*
 * Keeps User records in one SQLite table, creating it on first open and dropping and recreating it
 * when the version changes. addUser and updateUser write every column but id. updateUserPasscode
 * and userLogout write only their own columns, through the same private update that matches on the
 * User's id. getUser reads one record back by id, in the column order User's constructor takes.
 */
package com.zenderen.ChopInkMerchant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for the stored User records. Record 1 holds the login flag and the PIN settings.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run on installed copies, which drops the table and loses every
     * stored record.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ChopInk_Merchant";
    private static final String TABLE_USER = "user";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is AUTOINCREMENT, so on a fresh table the first addUser gets id 1; the flags and the
        // PIN are INTEGER columns.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT,"
                + " password TEXT, login INTEGER, passcode INTEGER, passcode_value INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading keeps no data: the old table is dropped and an empty one is created.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        onCreate(db);
    }

    public void addUser(User user) {
        // allValues leaves out id, so the database assigns it and any id set on the passed User is
        // not stored.
        getWritableDatabase().insert(TABLE_USER, null, allValues(user));
    }

    /** Returns null when no record has that id. */
    public User getUser(int id) {
        Cursor cursor = getReadableDatabase().query(TABLE_USER,
                new String[]{"id", "email", "password", "login", "passcode", "passcode_value"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // With no matching row moveToFirst is false, and the finally block still closes the
            // cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Indexes 0 to 5 follow the projection array above, so the two must change together.
            return new User(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
        } finally {
            cursor.close();
        }
    }

    public void updateUser(User user) {
        // Rewrites every column except id, including the stored email and password.
        update(user, allValues(user));
    }

    /** Stores only the PIN flag and value. */
    public void updateUserPasscode(User user) {
        ContentValues values = new ContentValues();
        values.put("passcode", user.getPasscode());
        values.put("passcode_value", user.getPasscode_value());
        update(user, values);
    }

    /** Stores only the login flag. */
    public void userLogout(User user) {
        ContentValues values = new ContentValues();
        values.put("login", user.getLogin());
        update(user, values);
    }

    private static ContentValues allValues(User user) {
        ContentValues values = new ContentValues();
        values.put("email", user.getEmail());
        values.put("password", user.getPassword());
        values.put("login", user.getLogin());
        values.put("passcode", user.getPasscode());
        values.put("passcode_value", user.getPasscode_value());
        return values;
    }

    private void update(User user, ContentValues values) {
        // When no row has the User's id, the update changes nothing; the affected-row count is not
        // checked.
        getWritableDatabase().update(TABLE_USER, values, "id = ?", new String[]{String.valueOf(user.getID())});
    }
}
