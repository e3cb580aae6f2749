/*
 * Wakes, off the main thread, every stored device whose instant flag is set, and reports each send
 * result to the app-wide wake result listener. Devices are sent in ascending name order. Instant
 * groups are queried afterwards and their count is logged.
 */
package de.brivavel.android.wolmanager.tasks;

import android.os.AsyncTask;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmGroupDao;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;
import de.brivavel.android.wolmanager.wake.MagicPacketSender;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class InstantWakeTask extends AsyncTask<DeviceWrapper, Object, Void> {
  private static final String TAG = InstantWakeTask.class.getSimpleName();

  @Override
  protected Void doInBackground(DeviceWrapper... devices) {

    /* now wake every device with instant flag set */

    QueryBuilder<OrmDevice> queryDevices = App.getInstance().getDaoSession().getOrmDeviceDao().queryBuilder();
    queryDevices.where(OrmDeviceDao.Properties.Instant.eq(true));
    // Name order fixes the order in which packets go out and results reach the listener.
    queryDevices.orderAsc(OrmDeviceDao.Properties.Name);

    List<OrmDevice> instantDevices = queryDevices.list();
    Logger.logCrashlytics(TAG, "Running Instant Wake for " + instantDevices.size() + " devices");
    Logger.logAnalyticsEventWithIntAttribute(TAG, "Instant  Wake", "Devices", instantDevices.size());

    for (OrmDevice device : instantDevices) {
      boolean wol_result = MagicPacketSender.wake(device.getIp(), device.getMac(), device.getPort());
      // A failing or missing listener is caught per device, so the remaining devices are still
      // woken.
      try {
        // The database entity is wrapped so the listener receives the same wrapper type that
        // ManualWakeTask reports.
        App.getInstance().getWolResultListener().onWolResult(new DeviceWrapper(device), wol_result);
      } catch (Exception e) {
        Logger.logCrashlytics(TAG, "OnWolResultListener = null");
        Logger.logWarningWithException(TAG, "OnWolResultListener = null", e);
      }
    }


    QueryBuilder<OrmGroup> queryGroups = App.getInstance().getDaoSession().getOrmGroupDao().queryBuilder();
    queryGroups.where(OrmGroupDao.Properties.Instant.eq(true));
    queryGroups.orderAsc(OrmGroupDao.Properties.Name);

    List<OrmGroup> instantGroups = queryGroups.list();
    // The group list feeds only these two log calls.
    if (instantGroups != null) {
      Logger.logCrashlytics(TAG, "Running Instant Wake for " + instantGroups.size() + " groups");
      Logger.logAnalyticsEventWithIntAttribute(TAG, "Instant  Wake", "Groups", instantGroups.size());
    }

    // Outcomes reach the UI only through the listener calls above.
    return null;
  }
}
