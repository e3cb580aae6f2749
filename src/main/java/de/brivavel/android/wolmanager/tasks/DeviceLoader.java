/*
 * Loads every stored device sorted by name on a background thread and, as a side effect, records
 * the count in App.deviceCount for other code to read.
 */
package de.brivavel.android.wolmanager.tasks;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;
import de.brivavel.android.wolmanager.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DeviceLoader extends AsyncTaskLoader<List<OrmDevice>> {
    public static final String TAG = DeviceLoader.class.getSimpleName();

    public DeviceLoader(Context context) {
        super(context);
    }

    @Override
    public List<OrmDevice> loadInBackground() {
        QueryBuilder<OrmDevice> qb = App.getInstance().getDaoSession().getOrmDeviceDao().queryBuilder();
        qb.orderAsc(OrmDeviceDao.Properties.Name);

        List<OrmDevice> devices = qb.list();

        // Callers never receive null: a null result becomes an empty list and a count of 0.
        if (devices == null) {
            Logger.logCrashlytics(TAG, "List of devices is null");

            App.deviceCount = 0;
            return new ArrayList<>();
        }

        Logger.logCrashlytics(TAG, "Loaded devices from db: " + devices.size());

        // The count is written on the loader thread, each time a load runs.
        App.deviceCount = devices.size();
        return devices;
    }
}
