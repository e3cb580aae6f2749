/*
 * Tests how App treats an older wol.db when it opens the database again. Each test deletes the
 * file, writes old data directly, closes the database, then calls app.onCreate so the app reopens
 * the file and upgrades it. The first test expects devices, groups and memberships to keep their
 * ids, positions to be given in id order, the instant flag to spread from groups to their members,
 * and timers to be dropped. The second expects data stamped with version 2 to be discarded.
 */
package de.brivavel.android.wolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import de.brivavel.android.wolmanager.model.orm.DaoMaster;
import de.brivavel.android.wolmanager.model.orm.DaoSession;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmGroupDao;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test replaces wol.db and then starts App again, which opens the file at schema 4.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * The same App object is used throughout; calling onCreate on it directly makes it reopen the
     * database.
     */
    private final App app = App.getInstance();

    /**
     * Takes alternating column names and values and stores every value as a String, leaving
     * numeric columns to SQLite's type affinity (3 is written as "3"). An odd-length argument list
     * throws ArrayIndexOutOfBoundsException; the return value is the row id, or -1 when the insert
     * fails.
     */
    private static long insert(SQLiteDatabase db, String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return db.insert(table, null, values);
    }

    @Test
    public void versionOneDataIsCarriedOverWithPositionsAndInstantMembers() {
        // Removes the database that App opened at startup or that an earlier test left behind.
        app.deleteDatabase("wol.db");
        // DBManager creates the lowercase tables with _id keys that the inserts below fill.
        SQLiteDatabase old = new DBManager(app).getWritableDatabase();
        insert(old, "devices", "_id", 3, "name", "NAS", "ip", "127.0.0.3", "mac", "00:00:00:00:00:03", "port", 9, "instant", 1);
        insert(old, "devices", "_id", 7, "name", "PC", "ip", "127.0.0.7", "mac", "00:00:00:00:00:07", "port", 7, "instant", 0);
        insert(old, "devices", "_id", 9, "name", "TV", "ip", "127.0.0.9", "mac", "00:00:00:00:00:09", "port", 9, "instant", 0);
        insert(old, "groups", "_id", 4, "name", "Office", "instant", 1);
        insert(old, "groups", "_id", 2, "name", "Home", "instant", 0);
        // Office (4) holds NAS (3) and PC (7); Home (2) holds TV (9).
        insert(old, "devices_to_groups", "id_device", 3, "id_group", 4);
        insert(old, "devices_to_groups", "id_device", 7, "id_group", 4);
        insert(old, "devices_to_groups", "id_device", 9, "id_group", 2);
        // A timer row is written too, and the upgrade is expected to drop it (count 0 below).
        insert(old, "timer", "hour", 7, "minute", 0, "repeat", 1, "mon", 1, "tue", 1, "wed", 1, "thu", 1, "fri", 1, "sat", 0, "sun", 0);
        old.close();

        // Reopens the closed file, so the upgrade runs at this point.
        app.onCreate();
        DaoSession session = app.getDaoSession();

        List<OrmDevice> devices = session.getOrmDeviceDao().queryBuilder().orderAsc(OrmDeviceDao.Properties.Id).list();
        assertEquals(3, devices.size());
        // Each row is {id, position, instant}: positions follow id order, so ids 3, 7 and 9 become
        // positions 0, 1 and 2. PC was stored with instant 0 but is expected instant because
        // Office had instant 1; TV's group Home had 0, so TV stays 0.
        long[][] idPositionInstant = {{3, 0, 1}, {7, 1, 1}, {9, 2, 0}};
        for (int i = 0; i < 3; i++) {
            assertEquals(idPositionInstant[i][0], (long) devices.get(i).getId());
            assertEquals(idPositionInstant[i][1], devices.get(i).getPosition());
            assertEquals(idPositionInstant[i][2] == 1, devices.get(i).getInstant());
        }
        // PC keeps its own port 7 rather than the 9 the others use.
        assertEquals("PC", devices.get(1).getName());
        assertEquals(7, devices.get(1).getPort());

        List<OrmGroup> groups = session.getOrmGroupDao().queryBuilder().orderAsc(OrmGroupDao.Properties.Id).list();
        // Groups are also given positions by id: Home (2) becomes 0 and Office (4) becomes 1, and
        // Office keeps its instant flag.
        assertEquals("Home", groups.get(0).getName());
        assertEquals(0, groups.get(0).getPosition());
        assertEquals(4L, (long) groups.get(1).getId());
        assertEquals(1, groups.get(1).getPosition());
        assertTrue(groups.get(1).getInstant());

        List<OrmJoinDeviceWithGroup> joins = session.getOrmJoinDeviceWithGroupDao().loadAll();
        assertEquals(3, joins.size());
        // The first join is expected to be Office with NAS, the first pair written to
        // devices_to_groups.
        assertEquals(4, joins.get(0).getGroupId());
        assertEquals(3, joins.get(0).getDeviceId());
        assertEquals(0, session.getOrmTimerDao().count());
    }

    @Test
    public void anyOtherOldVersionStartsEmpty() {
        app.deleteDatabase("wol.db");
        // Creates the file directly with the current tables, then stamps it as version 2, so the
        // app finds current-shaped data under an older version.
        SQLiteDatabase old = app.openOrCreateDatabase("wol.db", 0, null);
        // false creates the tables without IF NOT EXISTS, which works because the file was just
        // deleted.
        DaoMaster.createAllTables(new DaoMaster(old).getDatabase(), false);
        insert(old, "DEVICES", "NAME", "NAS", "IP", "127.0.0.1", "MAC", "00:00:00:00:00:01", "PORT", 9, "POSITION", 0, "INSTANT", 0);
        old.setVersion(2);
        old.close();

        app.onCreate();

        // Even the row written in the current layout is gone, so data under this version is
        // discarded rather than carried over.
        assertEquals(0, app.getDaoSession().getOrmDeviceDao().count());
        assertEquals(0, app.getDaoSession().getOrmGroupDao().count());
    }
}
