/*
 * Translates between OrmDevice objects and DEVICES rows for greenDAO: createTable and dropTable
 * manage the table, bindValues fills insert and update statements, readEntity and readKey read
 * cursor rows, and updateKeyAfterInsert writes back new ids. It also answers OrmGroup.getDevices
 * with a cached join query through DEVICES_TO_GROUPS.
 */
package de.brivavel.android.wolmanager.model.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Maps OrmDevice to the DEVICES table. The column order in createTable, the Properties ordinals,
 * the bind indexes and the cursor offsets must all agree.
 */
public class OrmDeviceDao extends AbstractDao<OrmDevice, Long> {

    public static final String TABLENAME = "DEVICES";

    public static class Properties {
        /**
         * Ordinal 0 maps id to the _id primary key; for ordinal n, readEntity reads cursor column
         * offset plus n and bindValues uses index n plus 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Ip = new Property(2, String.class, "ip", false, "IP");
        public final static Property Mac = new Property(3, String.class, "mac", false, "MAC");
        public final static Property Port = new Property(4, int.class, "port", false, "PORT");
        public final static Property Position = new Property(5, long.class, "position", false, "POSITION");
        public final static Property Instant = new Property(6, boolean.class, "instant", false, "INSTANT");
    }

    /**
     * Built on first use and reused for every group id; only its parameter changes between calls.
     */
    private Query<OrmDevice> ormGroup_DevicesQuery;

    public OrmDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // Empty when ifNotExists is false, so creating over an existing table makes execSQL throw.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted devices; NOT NULL on the other
        // columns makes an insert without a value fail.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"IP\" TEXT NOT NULL ," + // 2: ip
                "\"MAC\" TEXT NOT NULL ," + // 3: mac
                "\"PORT\" INTEGER NOT NULL ," + // 4: port
                "\"POSITION\" INTEGER NOT NULL ," + // 5: position
                "\"INSTANT\" INTEGER NOT NULL );"); // 6: instant
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICES\"";
        db.execSQL(sql);
    }

    /**
     * Overload for greenDAO's Database wrapper; the SQLiteStatement overload below must bind the
     * same values at the same indexes.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, OrmDevice entity) {
        // Statements are reused across entities, so bindings left from the previous entity are
        // cleared first.
        stmt.clearBindings();

        Long id = entity.getId();
        // With no id, parameter 1 stays NULL and SQLite assigns the next rowid; with id 5 the row
        // is written with _id 5.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind index is ordinal plus one: name 2, ip 3, mac 4, port 5, position 6, instant 7.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getIp());
        stmt.bindString(4, entity.getMac());
        stmt.bindLong(5, entity.getPort());
        stmt.bindLong(6, entity.getPosition());
        // SQLite has no boolean type; true goes in as 1 and false as 0, matching readEntity's
        // non-zero test.
        stmt.bindLong(7, entity.getInstant() ? 1L : 0L);
    }

    /**
     * Overload for a raw SQLiteStatement; kept identical to the one above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OrmDevice entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // SQLiteStatement.bindString throws IllegalArgumentException on null, so name, ip and mac
        // must be set before an insert or update.
        stmt.bindString(2, entity.getName());
        stmt.bindString(3, entity.getIp());
        stmt.bindString(4, entity.getMac());
        stmt.bindLong(5, entity.getPort());
        stmt.bindLong(6, entity.getPosition());
        stmt.bindLong(7, entity.getInstant() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; the key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Long getKey(OrmDevice entity) {
        // Null-safe, unlike hasKey below, which dereferences the entity directly.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OrmDevice entity) {
        // False for an entity never inserted, whose id is still null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO's update operations accept devices.
        return true;
    }

    @Override
    public OrmDevice readEntity(Cursor cursor, int offset) {
        // With offset 3, as in a cursor where other columns come first, id comes from column 3,
        // name from 4 and instant from 9.
        OrmDevice entity = new OrmDevice( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // name
                cursor.getString(offset + 2), // ip
                cursor.getString(offset + 3), // mac
                cursor.getInt(offset + 4), // port
                cursor.getLong(offset + 5), // position
                cursor.getShort(offset + 6) != 0 // instant
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OrmDevice entity, int offset) {
        // Fills an existing object in place, reading columns at the same offsets as the
        // constructor path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setIp(cursor.getString(offset + 2));
        entity.setMac(cursor.getString(offset + 3));
        entity.setPort(cursor.getInt(offset + 4));
        entity.setPosition(cursor.getLong(offset + 5));
        entity.setInstant(cursor.getShort(offset + 6) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(OrmDevice entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it makes hasKey true for later updates
        // and deletes.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * The devices of the group groupId, through the DEVICES_TO_GROUPS join; used by
     * OrmGroup.getDevices.
     */
    public List<OrmDevice> _queryOrmGroup_Devices(long groupId) {
        // The lock ensures only one thread builds the shared query.
        synchronized (this) {
            if (ormGroup_DevicesQuery == null) {
                QueryBuilder<OrmDevice> queryBuilder = queryBuilder();
                // Joins DEVICES_TO_GROUPS rows whose DEVICE_ID equals a device's _id and keeps
                // those whose GROUP_ID matches.
                queryBuilder.join(OrmJoinDeviceWithGroup.class, OrmJoinDeviceWithGroupDao.Properties.DeviceId)
                        .where(OrmJoinDeviceWithGroupDao.Properties.GroupId.eq(groupId));
                // The groupId of the first call is built into the query, which is why setParameter
                // below overwrites it each time.
                ormGroup_DevicesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by the calling thread, so setting its parameter
        // does not disturb other threads.
        Query<OrmDevice> query = ormGroup_DevicesQuery.forCurrentThread();
        // Parameter 0 is the GROUP_ID condition: built with 5, a later call for group 7 sets it to
        // 7 before listing.
        query.setParameter(0, groupId);
        return query.list();
    }
}
