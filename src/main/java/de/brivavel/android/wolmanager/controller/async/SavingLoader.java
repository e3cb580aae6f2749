/*
 * Saves one device, group or timer on the loader's background thread and returns its row id. Each
 * constructor sets one entity. loadInBackground checks device, then group, then timer, and inserts
 * the entity when its id is null or updates it otherwise. Saving a group also rewrites its device
 * memberships from mDeviceMap. It then copies the group's instant flag onto those devices through
 * updateDevicesInstantState, which runs after the joins are written and needs both group and
 * mDeviceMap to be set.
 */
package de.brivavel.android.wolmanager.controller.async;

import android.content.Context;
import androidx.loader.content.AsyncTaskLoader;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroupDao;
import de.brivavel.android.wolmanager.model.orm.OrmTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AsyncTaskLoader; saves a Device, Group or Timer to db; if ID == null --> inserts them into database and returns (row) ID
 */
public class SavingLoader extends AsyncTaskLoader<Long> {
    public static final String TAG = SavingLoader.class.getSimpleName();

    private OrmDevice device;
    private OrmGroup group;
    private OrmTimer timer;

    /**
     * The keys are used as device ids for the join rows, and the values are the device entities
     * whose instant flag is updated. It must be non-null when saving a group, because its size and
     * entries are read.
     */
    private HashMap<Long, OrmDevice> mDeviceMap;

    public SavingLoader(Context context, OrmDevice device) {
        super(context);

        this.device = device;
    }

    public SavingLoader(Context context, OrmGroup group, HashMap<Long, OrmDevice> deviceMap) {
        super(context);

        this.group = group;
        this.mDeviceMap = deviceMap;
    }

    public SavingLoader(Context context, OrmTimer timer) {
        super(context);

        this.timer = timer;
    }

    @Override
    public Long loadInBackground() {
        // Stays null if no entity was given, and the loader then delivers null.
        Long id = null;
        if (device != null) {
            if (device.getId() == null) {
                Logger.logCrashlytics(TAG, "Inserting new device in db");
                // insert returns the new row id, which becomes the loader's result.
                id = App.getInstance().getDaoSession().getOrmDeviceDao().insert(device);
            } else {
                Logger.logCrashlytics(TAG, "Updating device in db");
                App.getInstance().getDaoSession().getOrmDeviceDao().update(device);
                id = device.getId();
            }
        } else if (group != null) {
            if (group.getId() == null) {
                Logger.logCrashlytics(TAG, "Inserting new group in db");
                // The generated id is stored on the group before the joins are built, because each
                // join takes group.getId(); e.g. a map with keys 3 and 7 and a new id of 12 yields
                // the joins (12,3) and (12,7).
                group.setId(App.getInstance().getDaoSession().getOrmGroupDao().insert(group));

                // Joins erzeugen
                List<OrmJoinDeviceWithGroup> lJoin = new ArrayList<>(mDeviceMap.size());
                for (Iterator<Long> it = mDeviceMap.keySet().iterator(); it.hasNext(); ) {
                    OrmJoinDeviceWithGroup join = new OrmJoinDeviceWithGroup();
                    join.setGroupId(group.getId());
                    join.setDeviceId(it.next());

                    lJoin.add(join);
                }
                Logger.logCrashlytics(TAG, "Inserting new device-group-joins in db: " + lJoin.size());
                App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().insertInTx(lJoin);

                updateDevicesInstantState();

                id = group.getId();
            } else {
                Logger.logCrashlytics(TAG, "Updating group in db");
                App.getInstance().getDaoSession().getOrmGroupDao().update(group);

                // Alle alten Joins löschen
                List<OrmJoinDeviceWithGroup> lJoin = App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().queryBuilder()
                        .where(OrmJoinDeviceWithGroupDao.Properties.GroupId.eq(group.getId())).list();
                // Deleting every existing join and then inserting the map's keys replaces the
                // membership completely. A device left out of the map loses its join, but its
                // instant flag is not touched.
                App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().deleteInTx(lJoin);

                // Joins erzeugen
                lJoin = new ArrayList<>(mDeviceMap.size());
                for (Iterator<Long> it = mDeviceMap.keySet().iterator(); it.hasNext(); ) {
                    OrmJoinDeviceWithGroup join = new OrmJoinDeviceWithGroup();
                    join.setGroupId(group.getId());
                    join.setDeviceId(it.next());

                    lJoin.add(join);
                }
                Logger.logCrashlytics(TAG, "Updating device-group-joins to db: " + lJoin.size());
                App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().insertInTx(lJoin);

                updateDevicesInstantState();

                id = group.getId();
            }
        } else if (timer != null) {
            if (timer.getId() == null) {
                Logger.logCrashlytics(TAG, "Inserting new timer in db");
                // New timers go through insertOrReplace, and the row id it returns is the result.
                id = App.getInstance().getDaoSession().getOrmTimerDao().insertOrReplace(timer);
            } else {
                Logger.logCrashlytics(TAG, "Updating timer in db");
                App.getInstance().getDaoSession().getOrmTimerDao().update(timer);
                id = timer.getId();
            }
        }

        return id;
    }

    /**
     * Übernimmt den Instant-Status der Gruppe für alle Geräte im mDeviceMap
     */
    private void updateDevicesInstantState() {
        // Collects the device entities in the map, sets each one's instant flag to the group's
        // value, and writes them all in one updateInTx batch. For an empty map the batch is empty.
        List<OrmDevice> lds = new ArrayList<>();
        Iterator<Map.Entry<Long, OrmDevice>> it = mDeviceMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, OrmDevice> pair = it.next();

            OrmDevice d = pair.getValue();
            d.setInstant(group.getInstant());
            lds.add(d);
        }

        Logger.logCrashlytics(TAG, "Updating devices instant state in db");
        App.getInstance().getDaoSession().getOrmDeviceDao().updateInTx(lds);
    }
}
