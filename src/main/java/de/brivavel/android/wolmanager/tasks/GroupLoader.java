/*
 * Loads every stored group sorted by name on a background thread and wraps each in a GroupWrapper
 * for the caller, keeping the database order.
 */
package de.brivavel.android.wolmanager.tasks;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmGroupDao;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.wake.GroupWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class GroupLoader extends AsyncTaskLoader<List<GroupWrapper>> {
    public static final String TAG = GroupLoader.class.getSimpleName();

    public GroupLoader(Context context) {
        super(context);
    }

    @Override
    public List<GroupWrapper> loadInBackground() {
        QueryBuilder<OrmGroup> qb = App.getInstance().getDaoSession().getOrmGroupDao().queryBuilder();
        qb.orderAsc(OrmGroupDao.Properties.Name);
        List<OrmGroup> dbGroups = qb.list();

        // A null query result becomes an empty list, so callers never receive null; unlike
        // DeviceLoader, no count is recorded.
        if (dbGroups == null) {
            Logger.logCrashlytics(TAG, "List of groups is null");
            return new ArrayList<>();
        }

        Logger.logCrashlytics(TAG, "Loaded groups from db: " + dbGroups.size());
        List<GroupWrapper> groups = new ArrayList<>();
        for (OrmGroup dbg : dbGroups) {
            groups.add(new GroupWrapper(dbg));
        }
        return groups;
    }
}
