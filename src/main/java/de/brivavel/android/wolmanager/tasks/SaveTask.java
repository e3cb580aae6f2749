/*
 * Persists one edited device, group or timer through greenDAO inside a loader and returns the row
 * id of the saved item. Each of the two constructors sets one target. loadInBackground checks
 * device, then group, then timer, inserting when the id is null and updating otherwise. Saving a
 * group also rewrites its device links and copies its instant flag onto every member device.
 */
package de.brivavel.android.wolmanager.tasks;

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
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.query.QueryBuilder;

public class SaveTask extends AsyncTaskLoader<Long> {

  public static final String TAG = SaveTask.class.getSimpleName();

  private OrmDevice device;

  /**
   * Keyed by device id: the keys become the group's links and the values receive the group's
   * instant flag. It must be non-null whenever a group is saved.
   */
  private HashMap<Long, OrmDevice> devices;

  private OrmGroup group;

  private OrmTimer timer;

  public SaveTask(Context context, OrmDevice device) {
    super(context);
    this.device = device;
  }

  public SaveTask(Context context, OrmGroup group, HashMap<Long, OrmDevice> devices) {
    super(context);
    this.group = group;
    this.devices = devices;
  }


  /**
   * Copies the group's instant flag onto every device in the map and writes them in one
   * transaction; devices dropped from the group keep their current flag.
   */
  private void updateDevicesInstant() {
    List<OrmDevice> devicesToUpdate = new ArrayList<>();

    for (Map.Entry<Long, OrmDevice> item : devices.entrySet()) {
      OrmDevice deviceItem = item.getValue();
      deviceItem.setInstant(group.getInstant());

      devicesToUpdate.add(deviceItem);
    }

    Logger.logCrashlytics(TAG, "Updating devices instant state in db");
    App.getInstance().getDaoSession().getOrmDeviceDao().updateInTx(devicesToUpdate);
  }

  @Override
  public Long loadInBackground() {
    if (device != null) {
      // A null id marks an unsaved entity, and insert returns the new row id.
      if (device.getId() == null) {
        Logger.logCrashlytics(TAG, "Inserting new device in db");
        return App.getInstance().getDaoSession().getOrmDeviceDao().insert(device);
      } else {
        Logger.logCrashlytics(TAG, "Updating device in db");
        App.getInstance().getDaoSession().getOrmDeviceDao().update(device);
        return device.getId();
      }
    } else if (group != null) {
      if (group.getId() == null) {

        Logger.logCrashlytics(TAG, "Inserting new group in db");
        // The generated id is stored on the group before the joins are built, because each join
        // needs it.
        this.group.setId(App.getInstance().getDaoSession().getOrmGroupDao().insert(group));

        List<OrmJoinDeviceWithGroup> joins = new ArrayList<>(devices.size());

        // One join is created per map key, so an empty map saves a group with no members.
        for (Long ormDeviceId : devices.keySet()) {
          OrmJoinDeviceWithGroup join = new OrmJoinDeviceWithGroup();
          join.setGroupId(group.getId());
          join.setDeviceId(ormDeviceId);

          joins.add(join);
        }

        Logger.logCrashlytics(TAG, "Inserting new device-group-joins in db: " + joins.size());
        App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().insertInTx(joins);

        updateDevicesInstant();

        return group.getId();
      } else {
        Logger.logCrashlytics(TAG, "Updating group in db");
        App.getInstance().getDaoSession().getOrmGroupDao().update(group);


        /* delete and re-create joins for my group */
        QueryBuilder<OrmJoinDeviceWithGroup> queryForGroupJoin = App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().queryBuilder();
        // Every existing link for this group is removed and rebuilt from the map; for example, old
        // links to devices 1 and 2 with map keys {2, 3} become links to 2 and 3.
        queryForGroupJoin.where(OrmJoinDeviceWithGroupDao.Properties.GroupId.eq(group.getId()));

        List<OrmJoinDeviceWithGroup> devicesJoinedToThisGroup = queryForGroupJoin.list();
        App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().deleteInTx(devicesJoinedToThisGroup);

        List<OrmJoinDeviceWithGroup> joins = new ArrayList<>(devices.size());

        for (Long ormDeviceId : devices.keySet()) {
          OrmJoinDeviceWithGroup join = new OrmJoinDeviceWithGroup();
          join.setGroupId(group.getId());
          join.setDeviceId(ormDeviceId);

          joins.add(join);
        }

        Logger.logCrashlytics(TAG, "Updating device-group-joins to db: " + joins.size());
        App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().insertInTx(joins);

        updateDevicesInstant();

        return group.getId();
      }
    } else if (timer != null) {
      if (timer.getId() == null) {
        Logger.logCrashlytics(TAG, "Inserting new timer in db");
        // insertOrReplace also returns the row id of the written timer.
        return App.getInstance().getDaoSession().getOrmTimerDao().insertOrReplace(timer);
      } else {
        Logger.logCrashlytics(TAG, "Updating timer in db");
        App.getInstance().getDaoSession().getOrmTimerDao().update(timer);
        return timer.getId();
      }

    }

    // This is reached only when no target was set, and the loader then delivers null.
    return null;
  }

}
