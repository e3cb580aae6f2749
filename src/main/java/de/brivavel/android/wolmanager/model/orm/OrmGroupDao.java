/*
 * Converts between OrmGroup objects and GROUPS rows for greenDAO and injects the session into each
 * group it attaches, so the group can load its devices. createTable and dropTable manage the
 * table; bindValues, readEntity and updateKeyAfterInsert handle writes, reads and new ids.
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
 * Maps OrmGroup to the GROUPS table. The column order in createTable, the Properties ordinals, the
 * bind indexes and the cursor offsets must all agree.
 */
public class OrmGroupDao extends AbstractDao<OrmGroup, Long> {

    public static final String TABLENAME = "GROUPS";

    public static class Properties {
        /**
         * Ordinal n is read at cursor offset plus n and bound at index n plus 1: name 1 and 2,
         * instant 2 and 3, position 3 and 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Instant = new Property(2, boolean.class, "instant", false, "INSTANT");
        public final static Property Position = new Property(3, long.class, "position", false, "POSITION");
    }

    /**
     * The same session passed to super, kept here because attachEntity hands it to every group.
     */
    private DaoSession daoSession;

    public OrmGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // Empty when ifNotExists is false, so execSQL throws if GROUPS already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps ids of deleted groups from being reused, so stale join rows cannot
        // point at a new group.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUPS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"INSTANT\" INTEGER NOT NULL ," + // 2: instant
                "\"POSITION\" INTEGER NOT NULL );"); // 3: position
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUPS\"";
        db.execSQL(sql);
    }

    /**
     * greenDAO calls this when a group is loaded or inserted; super registers it first, then the
     * session is set so getDevices works.
     */
    @Override
    protected final void attachEntity(OrmGroup entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OrmGroup entity) {
        // Clears bindings left by the previous group on this reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite picks the new _id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        // instant true binds 1 at index 3, false binds 0; readEntity reads any non-zero value as
        // true.
        stmt.bindLong(3, entity.getInstant() ? 1L : 0L);
        stmt.bindLong(4, entity.getPosition());
    }

    /**
     * Twin of the overload above for a raw SQLiteStatement; both must bind alike.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OrmGroup entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // bindString throws IllegalArgumentException on a null name, mirroring the NOT NULL
        // column.
        stmt.bindString(2, entity.getName());
        stmt.bindLong(3, entity.getInstant() ? 1L : 0L);
        stmt.bindLong(4, entity.getPosition());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first GROUPS column, at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Long getKey(OrmGroup entity) {
        // Returns null for a null entity rather than throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OrmGroup entity) {
        // False until the group has been inserted or loaded.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO's update operations accept groups.
        return true;
    }

    @Override
    public OrmGroup readEntity(Cursor cursor, int offset) {
        // offset is the first GROUPS column in the cursor; with offset 0, position comes from
        // column 3.
        OrmGroup entity = new OrmGroup( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // name
                cursor.getShort(offset + 2) != 0, // instant
                cursor.getLong(offset + 3) // position
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, OrmGroup entity, int offset) {
        // Refills an existing group in place, at the same offsets as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setInstant(cursor.getShort(offset + 2) != 0);
        entity.setPosition(cursor.getLong(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(OrmGroup entity, long rowId) {
        // Writes SQLite's new row id into the group so hasKey turns true.
        entity.setId(rowId);
        return rowId;
    }
}
