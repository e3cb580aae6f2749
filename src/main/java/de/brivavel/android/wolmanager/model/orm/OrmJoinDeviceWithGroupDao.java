/*
 * Reads and writes device-to-group links for greenDAO: createTable and dropTable manage the table,
 * bindValues fills statements from the two ids, readEntity builds links from cursor rows, and
 * updateKeyAfterInsert stores new ids. OrmDeviceDao's group query joins on DEVICE_ID here.
 */
package de.brivavel.android.wolmanager.model.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps OrmJoinDeviceWithGroup to the DEVICES_TO_GROUPS table. The column order in createTable, the
 * Properties ordinals, the bind indexes and the cursor offsets must all agree.
 */
public class OrmJoinDeviceWithGroupDao extends AbstractDao<OrmJoinDeviceWithGroup, Long> {

    /**
     * Matches the quoted name in createTable and dropTable.
     */
    public static final String TABLENAME = "DEVICES_TO_GROUPS";

    public static class Properties {
        /**
         * Ordinals give cursor positions after offset: _id 0, GROUP_ID 1, DEVICE_ID 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, long.class, "groupId", false, "GROUP_ID");
        public final static Property DeviceId = new Property(2, long.class, "deviceId", false, "DEVICE_ID");
    }

    /**
     * Keeps no session, since links have no lazy relations.
     */
    public OrmJoinDeviceWithGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // Empty when ifNotExists is false, so execSQL throws if the table exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No unique constraint on the pair, so the same device can be stored in a group twice.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICES_TO_GROUPS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 1: groupId
                "\"DEVICE_ID\" INTEGER NOT NULL );"); // 2: deviceId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICES_TO_GROUPS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OrmJoinDeviceWithGroup entity) {
        // The statement is reused, so the previous link's bindings are cleared first.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL and SQLite assigns the new _id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // groupId goes to index 2, deviceId to 3, matching ordinals plus one.
        stmt.bindLong(2, entity.getGroupId());
        stmt.bindLong(3, entity.getDeviceId());
    }

    /**
     * Same binding for a raw SQLiteStatement; keep both overloads in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OrmJoinDeviceWithGroup entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getGroupId());
        stmt.bindLong(3, entity.getDeviceId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Long getKey(OrmJoinDeviceWithGroup entity) {
        // Returns null for a null entity.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OrmJoinDeviceWithGroup entity) {
        // False until the link has been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO's update operations accept links.
        return true;
    }

    @Override
    public OrmJoinDeviceWithGroup readEntity(Cursor cursor, int offset) {
        // With offset 2, id comes from column 2, groupId from 3 and deviceId from 4.
        OrmJoinDeviceWithGroup entity = new OrmJoinDeviceWithGroup( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getLong(offset + 1), // groupId
                cursor.getLong(offset + 2) // deviceId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OrmJoinDeviceWithGroup entity, int offset) {
        // Refills an existing link at the same offsets.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.getLong(offset + 1));
        entity.setDeviceId(cursor.getLong(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(OrmJoinDeviceWithGroup entity, long rowId) {
        // Stores SQLite's new row id so hasKey turns true.
        entity.setId(rowId);
        return rowId;
    }
}
