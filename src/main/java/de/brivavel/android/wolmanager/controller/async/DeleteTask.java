/*
 * Deletes one device, group or timer from the database on a background thread, then reports the
 * list position and the deleted item's name to a listener on the main thread. Each public
 * constructor fills exactly one of the three entity fields. doInBackground checks them in the
 * order device, group, timer and deletes the first non-null one. Deleting a group first removes
 * its device-group join rows. The varargs passed to execute are ignored.
 */
package de.brivavel.android.wolmanager.controller.async;

import android.os.AsyncTask;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroupDao;
import de.brivavel.android.wolmanager.model.orm.OrmTimer;

import java.util.List;

public class DeleteTask extends AsyncTask<Object, Object, String> {
    public static final String TAG = DeleteTask.class.getSimpleName();

    public interface OnDeletionCompleteListener {
        void onDeletionComplete(int position, String name);
    }

    private OrmDevice device;
    private OrmGroup group;
    private OrmTimer timer;

    private int mPosition;
    private OnDeletionCompleteListener mListener;

    /**
     * Shared by the public constructors; it clears all three entity fields so that only the one
     * set afterwards is acted on.
     */
    private DeleteTask(OnDeletionCompleteListener listener, int position) {
        this.mListener = listener;
        this.mPosition = position;

        this.device = null;
        this.group = null;
        this.timer = null;
    }

    public DeleteTask(OnDeletionCompleteListener listener, OrmDevice device, int position) {
        this(listener, position);

        this.device = device;
    }

    public DeleteTask(OnDeletionCompleteListener listener, OrmGroup group, int position) {
        this(listener, position);

        this.group = group;
    }

    public DeleteTask(OnDeletionCompleteListener listener, OrmTimer timer, int position) {
        this(listener, position);

        this.timer = timer;
    }

    @Override
    protected String doInBackground(Object... objects) {
        // Stays null when the chosen entity is null; e.g. new DeleteTask(listener, (OrmDevice)
        // null, 2) deletes nothing, and the listener receives (2, null).
        String name = null;
        if (device != null) {
            Logger.logCrashlytics(TAG, "delete device");
            App.getInstance().getDaoSession().getOrmDeviceDao().delete(device);
            // The name is read from the in-memory object after its row is gone, so it is still
            // available for the callback.
            name = device.getName();
        } else if (group != null) {
            // Löschen aller JOIN Gruppe-Gerät Verbindungen vor dem Löschen der Gruppe
            List<OrmJoinDeviceWithGroup> lJoin = App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().queryBuilder()
                    .where(OrmJoinDeviceWithGroupDao.Properties.GroupId.eq(group.getId())).list();
            Logger.logCrashlytics(TAG, "delete device-group-join with " + lJoin.size() + " entries");
            // Removing the join rows first means no join entry is left pointing at the deleted
            // group id.
            App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().deleteInTx(lJoin);

            Logger.logCrashlytics(TAG, "delete group");
            App.getInstance().getDaoSession().getOrmGroupDao().delete(group);
            name = group.getName();
        } else if (timer != null) {
            Logger.logCrashlytics(TAG, "delete timer");
            App.getInstance().getDaoSession().getOrmTimerDao().delete(timer);
            name = timer.getName();
        }

        return name;
    }

    @Override
    protected void onPostExecute(String name) {
        super.onPostExecute(name);
        // Runs on the main thread; a null listener just skips the callback.
        if (mListener != null)
            mListener.onDeletionComplete(mPosition, name);
    }
}
