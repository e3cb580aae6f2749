/*
 * Holds the names and SQL of the first-version SQLite schema: six tables for devices, groups,
 * timers and the join rows linking them. The helper itself creates nothing, since onCreate and
 * onUpgrade are empty. DbOpenHelper reads the public DROP statements to tear down this schema
 * before greenDAO creates its own tables. The column order in the create statements is the order
 * DbOpenHelper's version-1 migration reads by index.
 */
package de.brivavel.android.wolmanager.model.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManagerOld extends SQLiteOpenHelper {
    /**
     * Equal to DbOpenHelper.DB_SCHEMA_NAME, so a helper opened with either name works on the same
     * database file.
     */
    public static final String DB_NAME = "wol.db";
    /**
     * DbOpenHelper.onUpgrade treats old version 1 specially: it migrates that version's data,
     * while any other old version is dropped and recreated.
     */
    public static final int DB_VERSION = 1;
    public static final String DB_DEVICES = "devices";
    public static final String DB_GROUPS = "groups";
    public static final String DB_DEVICES_TO_GROUPS = "devices_to_groups";
    public static final String DB_TIMER = "timer";
    public static final String DB_TIMER_TO_GROUPS = "timer_to_groups";
    public static final String DB_TIMER_TO_DEVICES = "timer_to_devices";

    /**
     * Each drop uses IF EXISTS, so running it on a database that lacks the table does nothing
     * instead of failing; DbOpenHelper.dropAllTables runs all six in turn.
     */
    public static final String DROP_DEVICES = "DROP TABLE IF EXISTS " + DB_DEVICES;
    public static final String DROP_GROUPS = "DROP TABLE IF EXISTS " + DB_GROUPS;
    public static final String DROP_DEV_TO_GRP = "DROP TABLE IF EXISTS " + DB_DEVICES_TO_GROUPS;
    public static final String DROP_TIMER = "DROP TABLE IF EXISTS " + DB_TIMER;
    public static final String DROP_TIMER_TO_GRP = "DROP TABLE IF EXISTS " + DB_TIMER_TO_GROUPS;
    public static final String DROP_TIMER_TO_DEV = "DROP TABLE IF EXISTS " + DB_TIMER_TO_DEVICES;

    //sql statement for table devices
    private static final String TABLE_CREATE_DEVICES =
            "CREATE TABLE IF NOT EXISTS " + DB_DEVICES + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "name VARCHAR(20) NOT NULL, "
                    + "ip VARCHAR(50) NOT NULL, "
                    + "mac VARCHAR(17) NOT NULL, "
                    + "port INTEGER(5), "
                    + "instant INTEGER(1)"
                    + ")";

    //sql statement for table groups
    private static final String TABLE_CREATE_GROUPS =
            "CREATE TABLE IF NOT EXISTS " + DB_GROUPS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "name VARCHAR(20) NOT NULL, "
                    + "instant INTEGER(1)"
                    + " )";

    //sql statement for table devices_to_groups
    private static final String TABLE_CREATE_DEV_TO_GRP =
            "CREATE TABLE IF NOT EXISTS " + DB_DEVICES_TO_GROUPS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "id_device INTEGER(4) NOT NULL, "
                    + "id_group INTEGER(4) NOT NULL"
                    + " )";

    //sql statement for table timer
    private static final String TABLE_CREATE_TIMER =
            "CREATE TABLE IF NOT EXISTS " + DB_TIMER + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "hour INTEGER(2) NOT NULL, "
                    + "minute INTEGER(2) NOT NULL, "
                    + "repeat INTEGER(1) NOT NULL, "
                    + "mon INTEGER(1) NOT NULL, "
                    + "tue INTEGER(1) NOT NULL, "
                    + "wed INTEGER(1) NOT NULL, "
                    + "thu INTEGER(1) NOT NULL, "
                    + "fri INTEGER(1) NOT NULL, "
                    + "sat INTEGER(1) NOT NULL, "
                    + "sun INTEGER(1) NOT NULL"
                    + ")";

    //sql statement for table timer_to_groups
    private static final String TABLE_CREATE_TIMER_TO_GRP =
            "CREATE TABLE IF NOT EXISTS " + DB_TIMER_TO_GROUPS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "id_timer INTEGER(4) NOT NULL, "
                    + "id_group INTEGER(4) NOT NULL"
                    + " )";

    //sql statement for table timer_to_devices
    private static final String TABLE_CREATE_TIMER_TO_DEV =
            "CREATE TABLE IF NOT EXISTS " + DB_TIMER_TO_DEVICES + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "id_timer INTEGER(4) NOT NULL, "
                    + "id_device INTEGER(4) NOT NULL )";

    /**
     * Opens wol.db at version 1 with the default cursor factory (null).
     */
    public DBManagerOld(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates nothing, so a fresh database opened through this helper stays empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Does nothing for any version change, so opening with a higher version only records the new
     * version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
