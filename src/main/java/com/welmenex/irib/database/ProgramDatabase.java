/*
 * Keeps TV and radio programme schedules in two tables of one SQLite database with the same column
 * layout. getInstance hands out up to two cached helpers, each bound through tableName to one
 * table, while onCreate builds both tables so either helper finds its table on first open. A
 * schema version change makes onUpgrade drop both tables and rebuild them empty, so stored
 * schedules do not survive an upgrade.
 */
package com.welmenex.irib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ProgramDatabase extends DatabaseHelper {

    /**
     * Nine of the twelve columns, in schema order, leaving out the row id, channel id and day of
     * week.
     */
    public static final String[] COLUMNS = new String[]{
            Columns.NAME, Columns.START_TIME, Columns.LENGTH, Columns.END_TIME,
            Columns.REPEAT_1, Columns.REPEAT_2, Columns.EXECUTER, Columns.DIRECTOR, Columns.DESCRIPTION
    };

    /**
     * One cached helper per slot, each built from the application context rather than the caller's
     * context.
     */
    private static ProgramDatabase tvInstance = null, rdInstance = null;
    public String tableName;

    ////////////////////////////////////////////////////////////////////////////////////////////////

    // type 1 is radio, anything else is TV
    private ProgramDatabase(Context context, int type) {
        super(context);
        if (type == 1) tableName = "rd_programs";
        else tableName = "tv_programs";
    }

    /**
     * Type 0 returns the TV helper, creating it on first use; every other type shares the second
     * slot, created on its first request.
     */
    public static ProgramDatabase getInstance(Context context, int type) {
        if (type == 0) {
            if (tvInstance == null)
                tvInstance = new ProgramDatabase(context.getApplicationContext(), type);
            return tvInstance;
        } else {
            if (rdInstance == null)
                rdInstance = new ProgramDatabase(context.getApplicationContext(), type);
            return rdInstance;
        }
    }

    private static void createTable(SQLiteDatabase db, String tablename) {
        String createTable = "CREATE TABLE " + tablename + " (" +
                Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Columns.CHANNEL_ID + " INTEGER, " +
                Columns.DAY_OF_WEEK + " INTEGER, " +
                Columns.NAME + " TEXT, " +
                Columns.START_TIME + " TEXT, " +
                Columns.LENGTH + " TEXT, " +
                Columns.END_TIME + " TEXT, " +
                Columns.REPEAT_1 + " TEXT, " +
                Columns.REPEAT_2 + " TEXT, " +
                Columns.EXECUTER + " TEXT, " +
                Columns.DIRECTOR + " TEXT, " +
                Columns.DESCRIPTION + " TEXT" + " );";

        db.execSQL(createTable);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        createTable(db, "tv_programs");
        createTable(db, "rd_programs");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the drop from failing when a table is missing, for example on a database
        // that never had one of them.
        String DROP = "DROP TABLE IF EXISTS ";
        db.execSQL(DROP + "tv_programs");
        db.execSQL(DROP + "rd_programs");
        onCreate(db);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public interface Columns {
        String _ID = "_id";
        String CHANNEL_ID = "channel_id";
        String DAY_OF_WEEK = "day";
        String NAME = "program_name";
        String START_TIME = "start_time";
        String LENGTH = "length";
        String END_TIME = "end_time";
        String REPEAT_1 = "repeat1";
        String REPEAT_2 = "repeat2";
        String EXECUTER = "executer";
        String DIRECTOR = "director";
        String DESCRIPTION = "description";
    }
}
