/*
 * Reads all group rows ordered by name in ascending order and converts each one into a Group model
 * object for the loader's consumer. A null query result yields an empty list. Otherwise the output
 * holds one Group per row, in the same order.
 */
package de.brivavel.android.wolmanager.controller.async;

import android.content.Context;
import androidx.loader.content.AsyncTaskLoader;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.model.Group;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmGroupDao;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTaskLoader; loads all groups from db and returns them as list
 */
public class GroupLoader extends AsyncTaskLoader<List<Group>> {
    public static final String TAG = GroupLoader.class.getSimpleName();

    public GroupLoader(Context context) {
        super(context);
    }

    @Override
    public List<Group> loadInBackground() {
        List<OrmGroup> list = App.getInstance().getDaoSession().getOrmGroupDao()
                .queryBuilder().orderAsc(OrmGroupDao.Properties.Name).list();

        if (list == null) {
            Logger.logCrashlytics(TAG, "List of groups is null");
            return new ArrayList<>();
        } else {
            Logger.logCrashlytics(TAG, "Loaded groups from db: " + list.size());

            // The loop keeps the query's name order, so the third OrmGroup becomes the third Group
            // in the result.
            List<Group> groups = new ArrayList<>();
            for (OrmGroup g : list)
                groups.add(new Group(g));

            return groups;
        }
    }
}
