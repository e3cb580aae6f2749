/*
 * Loads every device row, sorted by name in ascending order, on the loader's background thread and
 * delivers the list to the loader's callbacks. A null query result is replaced with an empty list,
 * so consumers always receive a non-null list.
 */
package de.brivavel.android.wolmanager.controller.async;

import android.content.Context;
import androidx.loader.content.AsyncTaskLoader;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTaskLoader; loads all devices from db and returns them as list
 */
public class DeviceLoader extends AsyncTaskLoader<List<OrmDevice>> {
    public static final String TAG = DeviceLoader.class.getSimpleName();

    public DeviceLoader(Context context) {
        super(context);
    }

    @Override
    public List<OrmDevice> loadInBackground() {
        List<OrmDevice> list = App.getInstance().getDaoSession().getOrmDeviceDao().queryBuilder().
                orderAsc(OrmDeviceDao.Properties.Name).list();

        // Guards against a null result from the query; in both branches only the count or the null
        // case is logged, never the device data.
        if (list == null) {
            Logger.logCrashlytics(TAG, "List of devices is null");
            return new ArrayList<>();
        } else
            Logger.logCrashlytics(TAG, "Loaded devices from db: " + list.size());

        return list;
    }
}
