/*
 * Defines the SQLite schema for devices, groups and timers, and lets Android's SQLiteOpenHelper
 * create or rebuild it. Three tables hold records, and three link tables join them by id: devices
 * with groups, timers with groups, and timers with devices. onCreate runs the six CREATE
 * statements when the database file does not yet exist. onUpgrade drops all six tables and calls
 * onCreate, so every stored row is lost whenever DB_VERSION is raised. The link tables declare no
 * foreign keys, so SQLite never cascades deletes; code that removes a device or group must delete
 * its link rows itself.
 */
package de.brivavel.android.wolmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite backend for the app: Uses the SQLiteDatabase class to store devices, groups and timers.
 */
public class DBManager extends SQLiteOpenHelper {
	
	/**
	 * File name the helper opens; changing it makes the app start with a new, empty database.
	 */
	static final String DB_NAME = "wol.db";
	
		// Database Version
	private static final int DB_VERSION = 1;
		// Tables
	private static final String DB_DEVICES = "devices";
	private static final String DB_GROUPS = "groups";
	private static final String DB_DEVICES_TO_GROUPS = "devices_to_groups";
	private static final String DB_TIMER = "timer";
	private static final String DB_TIMER_TO_GROUPS = "timer_to_groups";
	private static final String DB_TIMER_TO_DEVICES = "timer_to_devices";
	
		// Create Tables
	private static final String TABLE_CREATE_DEVICES = "CREATE TABLE IF NOT EXISTS " + DB_DEVICES + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name VARCHAR(20) NOT NULL, "
			+ "ip VARCHAR(50) NOT NULL, mac VARCHAR(17) NOT NULL, port INTEGER(5), "
			+ "instant INTEGER(1))";
	/**
	 * SQLite ignores the sizes in VARCHAR(n) and INTEGER(n), so the name and flag lengths here are
	 * not enforced.
	 */
	private static final String TABLE_CREATE_GROUPS = "CREATE TABLE IF NOT EXISTS " + DB_GROUPS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name VARCHAR(20) NOT NULL, "
			+ "instant INTEGER(1) )";
	/**
	 * Each row pairs one device id with one group id; with no UNIQUE constraint, the same pair can
	 * be stored twice.
	 */
	private static final String TABLE_CREATE_DEV_TO_GRP = "CREATE TABLE IF NOT EXISTS " + DB_DEVICES_TO_GROUPS
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id_device INTEGER(4) NOT NULL, "
			+ "id_group INTEGER(4) NOT NULL )";
	private static final String TABLE_CREATE_TIMER = "CREATE TABLE IF NOT EXISTS " + DB_TIMER + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hour INTEGER(2) NOT NULL, minute INTEGER(2) NOT NULL, "
			+ "repeat INTEGER(1) NOT NULL, mon INTEGER(1) NOT NULL, tue INTEGER(1) NOT NULL, wed INTEGER(1) NOT NULL, "
			+ "thu INTEGER(1) NOT NULL, fri INTEGER(1) NOT NULL, sat INTEGER(1) NOT NULL, sun INTEGER(1) NOT NULL)";
	private static final String TABLE_CREATE_TIMER_TO_GRP = "CREATE TABLE IF NOT EXISTS " + DB_TIMER_TO_GROUPS
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id_timer INTEGER(4) NOT NULL, "
			+ "id_group INTEGER(4) NOT NULL )";
	private static final String TABLE_CREATE_TIMER_TO_DEV = "CREATE TABLE IF NOT EXISTS " + DB_TIMER_TO_DEVICES
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id_timer INTEGER(4) NOT NULL, "
			+ "id_device INTEGER(4) NOT NULL )";
	
		// Delete Tables
	private static final String DROP_DEVICES = "DROP TABLE IF EXISTS " + DB_DEVICES;
	private static final String DROP_GROUPS = "DROP TABLE IF EXISTS " + DB_GROUPS;
	private static final String DROP_DEV_TO_GRP = "DROP TABLE IF EXISTS " + DB_DEVICES_TO_GROUPS;
	private static final String DROP_TIMER = "DROP TABLE IF EXISTS " + DB_TIMER;
	private static final String DROP_TIMER_TO_GRP = "DROP TABLE IF EXISTS " + DB_TIMER_TO_GROUPS;
	private static final String DROP_TIMER_TO_DEV = "DROP TABLE IF EXISTS " + DB_TIMER_TO_DEVICES;
	
	
		// Constructor
	public DBManager(Context cxt){
		// The stored version is compared with DB_VERSION on open, and onUpgrade runs when it is
		// lower.
		super(cxt, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase myDB) {
		myDB.execSQL(TABLE_CREATE_DEVICES);
		myDB.execSQL(TABLE_CREATE_GROUPS);
		myDB.execSQL(TABLE_CREATE_DEV_TO_GRP);
		myDB.execSQL(TABLE_CREATE_TIMER);
		myDB.execSQL(TABLE_CREATE_TIMER_TO_GRP);
		myDB.execSQL(TABLE_CREATE_TIMER_TO_DEV);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase myDB, int oldVersion, int newVersion) {
		// Any drop order works, because no table references another through a constraint.
		myDB.execSQL(DROP_DEVICES);
		myDB.execSQL(DROP_GROUPS);
		myDB.execSQL(DROP_DEV_TO_GRP);
		myDB.execSQL(DROP_TIMER);
		myDB.execSQL(DROP_TIMER_TO_GRP);
		myDB.execSQL(DROP_TIMER_TO_DEV);
		// Recreates all six tables empty, so the schema matches onCreate again.
		onCreate(myDB);
	}

}
