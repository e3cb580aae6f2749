/*
 * Opens the app's database through greenDAO, creating all current tables on a new install and
 * upgrading older files. An upgrade from version 1 reads the old devices, groups and
 * device-to-group rows into entities, drops every old and current table, recreates the schema and
 * reinserts the rows. It then marks each device in an instant group as instant. Any other old
 * version is dropped and recreated, losing its data.
 */
package de.brivavel.android.wolmanager.model.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import de.brivavel.android.wolmanager.util.Logger;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.query.QueryBuilder;

public class DbOpenHelper extends DatabaseOpenHelper {
    public static final String TAG = DbOpenHelper.class.getSimpleName();
    public static final String DB_SCHEMA_NAME = "wol.db";

    private Context mContext;

    public DbOpenHelper(Context context, String name, int version) {
        super(context, name, version);
        this.mContext = context;
    }

    @Override
    public void onCreate(Database db) {
        Log.i("greenDAO", "Creating tables for schema version 4");
        // false means plain CREATE TABLE, so this must run only where these tables are absent, as
        // on a fresh install or right after dropAllTables.
        DaoMaster.createAllTables(db, false);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Only the version the file had before is checked; newVersion is passed on but never
        // chooses a path.
        switch (oldVersion) {
            case 1:
                migrateFromV1(db, oldVersion, newVersion);
                break;
            // Any old version other than 1, for example 2 upgraded to 4, loses all rows: tables
            // are dropped and recreated empty.
            default:
                dropAllTables(db, oldVersion, newVersion);
                onCreate(db);
        }
    }

    /**
     * Each old-schema drop sits in its own try, so a failing statement is logged and the remaining
     * drops still run. SQLite table names are case-insensitive, so the old lowercase timer name
     * also matches greenDAO's TIMER table. The greenDAO drop at the end passes true for IF EXISTS
     * and so tolerates tables already gone.
     */
    private void dropAllTables(Database db, int oldVersion, int newVersion) {
        try {
            db.execSQL(DBManagerOld.DROP_DEVICES);
        } catch (SQLException e) {
            Logger.logWarningWithException(TAG, "Failed: DROP_DEVICES: " + DBManagerOld.DROP_DEVICES, e);
        }
        try {
            db.execSQL(DBManagerOld.DROP_GROUPS);
        } catch (SQLException e) {
            Logger.logWarningWithException(TAG, "Failed: DROP_GROUPS: " + DBManagerOld.DROP_GROUPS, e);
        }
        try {
            db.execSQL(DBManagerOld.DROP_DEV_TO_GRP);
        } catch (SQLException e) {
            Logger.logWarningWithException(TAG, "Failed: DROP_DEV_TO_GRP: " + DBManagerOld.DROP_DEV_TO_GRP, e);
        }
        try {
            db.execSQL(DBManagerOld.DROP_TIMER);
        } catch (SQLException e) {
            Logger.logWarningWithException(TAG, "Failed: DROP_TIMER: " + DBManagerOld.DROP_TIMER, e);
        }
        try {
            db.execSQL(DBManagerOld.DROP_TIMER_TO_GRP);
        } catch (SQLException e) {
            Logger.logWarningWithException(TAG, "Failed: DROP_TIMER_TO_GRP: " + DBManagerOld.DROP_TIMER_TO_GRP, e);
        }
        try {
            db.execSQL(DBManagerOld.DROP_TIMER_TO_DEV);
        } catch (SQLException e) {
            Logger.logWarningWithException(TAG, "Failed: DROP_TIMER_TO_DEV: " + DBManagerOld.DROP_TIMER_TO_DEV, e);
        }
        Logger.logInfo("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
        DaoMaster.dropAllTables(db, true);
    }

    /**
     * All three old tables are read into memory first, because dropAllTables destroys them. The v1
     * timer tables are not read, so their rows are not carried over.
     */
    private void migrateFromV1(Database db, int oldVersion, int newVersion) {
        Cursor dbDevicesV1, dbGroupsV1, dbDeviceToGroupV1;
        // Rows come in ascending _id so the position counter follows the old id order; the column
        // indexes used below follow each SELECT list.
        dbDevicesV1 = db.rawQuery("SELECT _id, name, ip, mac, port, instant FROM devices ORDER BY _id ASC", null);
        dbGroupsV1 = db.rawQuery("SELECT _id, name, instant FROM groups ORDER BY _id ASC", null);
        dbDeviceToGroupV1 = db.rawQuery("SELECT _id, id_device, id_group FROM devices_to_groups ORDER BY _id ASC", null);
        // The session is created here but first used after the tables are recreated.
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        List<OrmDevice> ormDevices = new ArrayList<>();
        List<OrmGroup> ormGroups = new ArrayList<>();
        List<OrmJoinDeviceWithGroup> ormJoinDeviceWithGroups = new ArrayList<>();
        // Display order counter; for devices with ids 3, 7 and 9 the positions become 0, 1 and 2.
        long itemsPosition = 0;
        OrmDevice dev;
        OrmGroup grp;
        OrmJoinDeviceWithGroup deviceWithGroup;

        while (dbDevicesV1.moveToNext()) {
            // Keeps the old _id as the new key, so join rows that reference device ids still match
            // after reinsertion; the v1 instant column becomes true for any nonzero value.
            dev = new OrmDevice((long) dbDevicesV1.getInt(0),
                    dbDevicesV1.getString(1),
                    dbDevicesV1.getString(2),
                    dbDevicesV1.getString(3),
                    dbDevicesV1.getInt(4),
                    itemsPosition++,
                    dbDevicesV1.getInt(5) != 0);
            ormDevices.add(dev);
        }

        // Restarted so groups get their own positions from 0, independent of the device count.
        itemsPosition = 0;
        while (dbGroupsV1.moveToNext()) {
            grp = new OrmGroup((long) dbGroupsV1.getInt(0),
                    dbGroupsV1.getString(1),
                    dbGroupsV1.getInt(2) != 0,
                    itemsPosition++);
            ormGroups.add(grp);
        }

        while (dbDeviceToGroupV1.moveToNext()) {
            // Passes column 2 (id_group) before column 1 (id_device), the reverse of the SELECT
            // order.
            deviceWithGroup = new OrmJoinDeviceWithGroup((long) dbDeviceToGroupV1.getInt(0),
                    dbDeviceToGroupV1.getInt(2),
                    dbDeviceToGroupV1.getInt(1));
            ormJoinDeviceWithGroups.add(deviceWithGroup);
        }

        // Clean up and close cursors
        dbDevicesV1.close();
        dbGroupsV1.close();
        dbDeviceToGroupV1.close();

        // Must come after every cursor is fully read and closed, since it drops the tables they
        // read.
        dropAllTables(db, oldVersion, newVersion);
        // Recreates every current table empty, ready for the inserts below.
        onCreate(db);


        // Copy the old entries into the new tables.
        daoSession.getOrmDeviceDao().insertInTx(ormDevices);
        // Groups and join rows keep their old ids too, so each join row still links the same
        // device and group.
        daoSession.getOrmGroupDao().insertInTx(ormGroups);
        daoSession.getOrmJoinDeviceWithGroupDao().insertInTx(ormJoinDeviceWithGroups);

        // Runs after all three inserts, so the join rows exist when each group's devices are
        // looked up.
        QueryBuilder<OrmGroup> instantPowerQueryBuilder = daoSession.getOrmGroupDao().queryBuilder();
        instantPowerQueryBuilder.where(OrmGroupDao.Properties.Instant.eq(true));
        List<OrmGroup> instantPowerGroupList = instantPowerQueryBuilder.list();

        List<OrmDevice> instantPowerDevicesList = new ArrayList<>(); // Add everything to list to get only instant power groups devices

        // A device in several instant groups is added once per group; updating it more than once
        // writes the same value.
        for (OrmGroup ormGroup : instantPowerGroupList) {
            instantPowerDevicesList.addAll(ormGroup.getDevices());
        }

        // Mark the found ormDevices as instant true
        for (OrmDevice ormDevice : instantPowerDevicesList) {
            // A device already instant in v1 stays instant; this only adds devices reached through
            // instant groups.
            ormDevice.setInstant(true);
        }

        // Updated all changed entities afterwards
        daoSession.getOrmDeviceDao().updateInTx(instantPowerDevicesList);
    }

}
