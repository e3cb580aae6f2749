/*
 * Deletes one stored entity on a background thread and reports its name to a callback on the main
 * thread. Each public constructor sets exactly one target, and doInBackground checks device, then
 * group, then timer, deleting the first that is non-null. For a group, its membership rows are
 * removed before the group row itself. The result is the deleted item's name, or null when no
 * target is set, and it is handed to the callback together with the list position given at
 * construction.
 */
package de.brivavel.android.wolmanager.tasks;

import android.os.AsyncTask;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroupDao;
import de.brivavel.android.wolmanager.model.orm.OrmTimer;
import de.brivavel.android.wolmanager.util.Logger;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DeleteTask extends AsyncTask<Object, Object, String> {
    public static final String TAG = DeleteTask.class.getSimpleName();

    private DeleteCallback callback;
    private OrmDevice device;
    private OrmGroup group;
    private OrmTimer timer;
    private int itemPosition;

    /**
     * Shared base for the public constructors, which chain here and then set their single target,
     * leaving the others null.
     */
    private DeleteTask(DeleteCallback callback, int itemPosition) {
        this.callback = callback;
        this.itemPosition = itemPosition;

        this.device = null;
        this.group = null;
        this.timer = null;
    }

    public DeleteTask(DeleteCallback callback, OrmDevice device, int itemPosition) {
        this(callback, itemPosition);
        this.device = device;
    }

    public DeleteTask(DeleteCallback callback, OrmGroup group, int itemPosition) {
        this(callback, itemPosition);
        this.group = group;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // With a null callback the result is simply dropped.
        if(callback != null) {
            callback.onDeleteFinished(itemPosition, s);
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        if (device != null) {
            Logger.logCrashlytics(TAG, "delete device");

            App.getInstance().getDaoSession().getOrmDeviceDao()
                    .deleteInTx(device);

            // The name is read from the in-memory entity after the row has been deleted.
            return device.getName();
        } else if (group != null) {
            //remove data from group membership table first
            QueryBuilder<OrmJoinDeviceWithGroup> qb = App.getInstance().getDaoSession()
                    .getOrmJoinDeviceWithGroupDao().queryBuilder();
            qb.where(
                    OrmJoinDeviceWithGroupDao.Properties.GroupId.eq(group.getId())
            );
            List<OrmJoinDeviceWithGroup> jgrDevices = qb.list();

            Logger.logCrashlytics(TAG, "delete device-group-join with " + jgrDevices.size() + " entries");
            App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao()
                    .deleteInTx(jgrDevices);
            Logger.logCrashlytics(TAG, "delete group");

            App.getInstance().getDaoSession().getOrmGroupDao()
                    .deleteInTx(group);

            return group.getName();

        } else if (timer != null) {
            Logger.logCrashlytics(TAG, "delete timer");

            App.getInstance().getDaoSession().getOrmTimerDao()
                    .deleteInTx(timer);
            return timer.getName();
        }

        // Reached only when every target field is null; the callback then receives null as the
        // item name.
        return null;
    }

    public interface DeleteCallback {
        void onDeleteFinished(int position, String itemName);
    }
}
