/*
 * Works out which item tabs have data. On a background thread it builds a set that always contains
 * DEVICE and adds GROUP or TIMER when at least one group or timer row exists. It then hands the
 * set to the listener on the main thread. LOCATION is never added here, so any use of it depends
 * on other code.
 */
package de.brivavel.android.wolmanager.controller.async;

import android.os.AsyncTask;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.controller.Globals;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmTimer;

import java.util.HashSet;
import java.util.List;

/**
 * Loads HashSet<Globals.TYPE> from db and posts it over its listener to detect if a particular tab should be displayed or not
 */
public class ViewLoader extends AsyncTask<Object, Object, HashSet<Globals.TYPE>> {
    public static final String TAG = ViewLoader.class.getSimpleName();

    public interface OnViewLoaderListener {
        void onViewLoaderFinished(HashSet<Globals.TYPE> lHashSet);
    }

    private OnViewLoaderListener mListener;

    public ViewLoader(OnViewLoaderListener listener) {
        this.mListener = listener;
    }

    @Override
    protected HashSet<Globals.TYPE> doInBackground(Object... objects) {
        HashSet<Globals.TYPE> hsViews = new HashSet<>();
        hsViews.add(Globals.TYPE.DEVICE);

        // limit(1) fetches at most one row, which is enough to tell whether the table is empty.
        List<OrmGroup> groups = App.getInstance().getDaoSession().getOrmGroupDao().queryBuilder().limit(1).list();
        if (groups != null && !groups.isEmpty())
            hsViews.add(Globals.TYPE.GROUP);

        List<OrmTimer> timer = App.getInstance().getDaoSession().getOrmTimerDao().queryBuilder().limit(1).list();
        if (timer != null && !timer.isEmpty())
            hsViews.add(Globals.TYPE.TIMER);

        return hsViews;
    }

    @Override
    protected void onPostExecute(HashSet<Globals.TYPE> lHashSet) {
        super.onPostExecute(lHashSet);
        // A null listener also ends up in the catch block, so the task then finishes without a
        // callback.
        try {
            mListener.onViewLoaderFinished(lHashSet);
        } catch (Exception e) {
            // Fehler des Listeners werden ignoriert
        }
    }
}
