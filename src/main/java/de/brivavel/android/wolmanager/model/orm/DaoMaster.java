/*
 * Entry point to the greenDAO schema: the static methods build or remove all six tables, and an
 * instance holds the DAO configurations that each new DaoSession receives. A caller wraps the
 * database, constructs the master, then opens sessions to reach the DAOs.
 */
package de.brivavel.android.wolmanager.model.orm;

import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Schema version 4: knows every DAO class and creates or drops all their tables at once.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Handed to AbstractDaoMaster as the schema version of this set of tables.
     */
    public static final int SCHEMA_VERSION = 4;

    /**
     * Creates all tables, in the same order that dropAllTables drops them.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true, tables already present are left untouched and only missing ones
        // are created.
        OrmDeviceDao.createTable(db, ifNotExists);
        OrmGroupDao.createTable(db, ifNotExists);
        OrmJoinDeviceWithGroupDao.createTable(db, ifNotExists);
        OrmJoinDeviceWithTimerDao.createTable(db, ifNotExists);
        OrmJoinGroupWithTimerDao.createTable(db, ifNotExists);
        OrmTimerDao.createTable(db, ifNotExists);
    }

    /**
     * With ifExists false, a missing table makes execSQL throw partway, leaving the tables before
     * it already dropped.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        OrmDeviceDao.dropTable(db, ifExists);
        OrmGroupDao.dropTable(db, ifExists);
        OrmJoinDeviceWithGroupDao.dropTable(db, ifExists);
        OrmJoinDeviceWithTimerDao.dropTable(db, ifExists);
        OrmJoinGroupWithTimerDao.dropTable(db, ifExists);
        OrmTimerDao.dropTable(db, ifExists);
    }

    /**
     * Wraps the Android database in greenDAO's Database interface and delegates to the constructor
     * below.
     */
    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig to daoConfigMap, which both newSession methods hand
        // to DaoSession.
        registerDaoClass(OrmDeviceDao.class);
        registerDaoClass(OrmGroupDao.class);
        registerDaoClass(OrmJoinDeviceWithGroupDao.class);
        registerDaoClass(OrmJoinDeviceWithTimerDao.class);
        registerDaoClass(OrmJoinGroupWithTimerDao.class);
        registerDaoClass(OrmTimerDao.class);
    }

    public DaoSession newSession() {
        // Session identity scope: within one session, loading the same row twice returns the same
        // object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Lets the caller pick another scope, such as IdentityScopeType.None, which builds a fresh
     * object on every load.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
