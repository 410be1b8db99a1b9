/*
 * Base SQLite helper that fixes one database name and schema version for every subclass, and keeps
 * an open connection in a public field that callers set and later release through closeDatabase.
 */
package com.welmenex.irib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "IRIB";
    private static final int DATABASE_VERSION = 31;
    public SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /////////////////////////////////////////////////////////////////////////

    /**
     * Closes the database connection.
     */

    public final void closeDatabase() {
        if (database != null)
            database.close();
    }

}
