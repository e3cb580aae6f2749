/*
 * Maps timer entities to and from the TIMER table for greenDAO. Each Property's ordinal is both
 * the cursor column offset used when reading and one less than the statement slot used when
 * binding, and the CREATE statement lists the columns in the same order, so all three must change
 * together. Inserts leave the id unbound when it is null so SQLite assigns one, and
 * updateKeyAfterInsert writes that row id back into the entity. Loaded entities get this DAO's
 * session through attachEntity.
 */
package de.brivavel.android.wolmanager.model.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class OrmTimerDao extends AbstractDao<OrmTimer, Long> {

    /**
     * createTable and dropTable write this name out literally, so a rename must touch both.
     */
    public static final String TABLENAME = "TIMER";

    /**
     * Ordinal 0 is the primary key (the true flag), mapped to column _id; the rest follow in
     * column order, ending with POSITION at 12.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Hour = new Property(2, int.class, "hour", false, "HOUR");
        public final static Property Minute = new Property(3, int.class, "minute", false, "MINUTE");
        public final static Property Repeat = new Property(4, long.class, "repeat", false, "REPEAT");
        public final static Property Monday = new Property(5, boolean.class, "monday", false, "MONDAY");
        public final static Property Tuesday = new Property(6, boolean.class, "tuesday", false, "TUESDAY");
        public final static Property Wednesday = new Property(7, boolean.class, "wednesday", false, "WEDNESDAY");
        public final static Property Thursday = new Property(8, boolean.class, "thursday", false, "THURSDAY");
        public final static Property Friday = new Property(9, boolean.class, "friday", false, "FRIDAY");
        public final static Property Saturday = new Property(10, boolean.class, "saturday", false, "SATURDAY");
        public final static Property Sunday = new Property(11, boolean.class, "sunday", false, "SUNDAY");
        public final static Property Position = new Property(12, long.class, "position", false, "POSITION");
    }

    /**
     * Null when built with the one-argument constructor, in which case attachEntity hands entities
     * a null session.
     */
    private DaoSession daoSession;


    public OrmTimerDao(DaoConfig config) {
        super(config);
    }

    public OrmTimerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has TIMER leaves it
        // unchanged instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every column but _id is NOT NULL, so an insert with a null name fails; booleans are
        // stored as integers 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"TIMER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT NOT NULL ," + // 1: name
                "\"HOUR\" INTEGER NOT NULL ," + // 2: hour
                "\"MINUTE\" INTEGER NOT NULL ," + // 3: minute
                "\"REPEAT\" INTEGER NOT NULL ," + // 4: repeat
                "\"MONDAY\" INTEGER NOT NULL ," + // 5: monday
                "\"TUESDAY\" INTEGER NOT NULL ," + // 6: tuesday
                "\"WEDNESDAY\" INTEGER NOT NULL ," + // 7: wednesday
                "\"THURSDAY\" INTEGER NOT NULL ," + // 8: thursday
                "\"FRIDAY\" INTEGER NOT NULL ," + // 9: friday
                "\"SATURDAY\" INTEGER NOT NULL ," + // 10: saturday
                "\"SUNDAY\" INTEGER NOT NULL ," + // 11: sunday
                "\"POSITION\" INTEGER NOT NULL );"); // 12: position
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the call fails if TIMER is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TIMER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void attachEntity(OrmTimer entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OrmTimer entity) {
        // Clearing first matters because statements are reused: without it a null id would keep
        // the previous entity's bound id, and the insert would collide with that row.
        stmt.clearBindings();

        Long id = entity.getId();
        // Left unbound, slot 1 is NULL, and the AUTOINCREMENT key receives the next id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // getName must not be null; the Android statement's bindString rejects null.
        stmt.bindString(2, entity.getName());
        stmt.bindLong(3, entity.getHour());
        stmt.bindLong(4, entity.getMinute());
        stmt.bindLong(5, entity.getRepeat());
        // true is stored as 1 and false as 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(6, entity.getMonday() ? 1L : 0L);
        stmt.bindLong(7, entity.getTuesday() ? 1L : 0L);
        stmt.bindLong(8, entity.getWednesday() ? 1L : 0L);
        stmt.bindLong(9, entity.getThursday() ? 1L : 0L);
        stmt.bindLong(10, entity.getFriday() ? 1L : 0L);
        stmt.bindLong(11, entity.getSaturday() ? 1L : 0L);
        stmt.bindLong(12, entity.getSunday() ? 1L : 0L);
        stmt.bindLong(13, entity.getPosition());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OrmTimer entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getName());
        stmt.bindLong(3, entity.getHour());
        stmt.bindLong(4, entity.getMinute());
        stmt.bindLong(5, entity.getRepeat());
        stmt.bindLong(6, entity.getMonday() ? 1L : 0L);
        stmt.bindLong(7, entity.getTuesday() ? 1L : 0L);
        stmt.bindLong(8, entity.getWednesday() ? 1L : 0L);
        stmt.bindLong(9, entity.getThursday() ? 1L : 0L);
        stmt.bindLong(10, entity.getFriday() ? 1L : 0L);
        stmt.bindLong(11, entity.getSaturday() ? 1L : 0L);
        stmt.bindLong(12, entity.getSunday() ? 1L : 0L);
        stmt.bindLong(13, entity.getPosition());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id reads as null rather than the 0 that getLong would return.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Long getKey(OrmTimer entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OrmTimer entity) {
        // Unlike getKey, needs a non-null entity; true once the entity has been stored or given an
        // id.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True since every column has a setter, letting readEntity(cursor, entity, offset) refresh
        // an existing instance in place.
        return true;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public OrmTimer readEntity(Cursor cursor, int offset) {
        OrmTimer entity = new OrmTimer( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // name
                cursor.getInt(offset + 2), // hour
                cursor.getInt(offset + 3), // minute
                cursor.getLong(offset + 4), // repeat
                cursor.getShort(offset + 5) != 0, // monday
                cursor.getShort(offset + 6) != 0, // tuesday
                cursor.getShort(offset + 7) != 0, // wednesday
                cursor.getShort(offset + 8) != 0, // thursday
                cursor.getShort(offset + 9) != 0, // friday
                cursor.getShort(offset + 10) != 0, // saturday
                cursor.getShort(offset + 11) != 0, // sunday
                cursor.getLong(offset + 12) // position
        );
        return entity;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void readEntity(Cursor cursor, OrmTimer entity, int offset) {
        // Overwrites every field of the given instance from the cursor, in the same column order
        // as the constructor-based variant.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setHour(cursor.getInt(offset + 2));
        entity.setMinute(cursor.getInt(offset + 3));
        entity.setRepeat(cursor.getLong(offset + 4));
        entity.setMonday(cursor.getShort(offset + 5) != 0);
        entity.setTuesday(cursor.getShort(offset + 6) != 0);
        entity.setWednesday(cursor.getShort(offset + 7) != 0);
        entity.setThursday(cursor.getShort(offset + 8) != 0);
        entity.setFriday(cursor.getShort(offset + 9) != 0);
        entity.setSaturday(cursor.getShort(offset + 10) != 0);
        entity.setSunday(cursor.getShort(offset + 11) != 0);
        entity.setPosition(cursor.getLong(offset + 12));
    }

    @Override
    protected final Long updateKeyAfterInsert(OrmTimer entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
}
