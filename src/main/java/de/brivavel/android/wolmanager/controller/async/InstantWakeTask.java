/*
 * Wakes every device whose Instant flag is set. It queries those devices sorted by name and sends
 * a magic packet to each one's IP, MAC and port. It then reports each outcome to the listener held
 * by App. The Device arguments passed to execute are ignored; the set of devices comes only from
 * the database.
 */
package de.brivavel.android.wolmanager.controller.async;

import Magic.Packet;

import android.os.AsyncTask;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.controller.L;
import de.brivavel.android.wolmanager.model.Device;
import de.brivavel.android.wolmanager.model.WOL;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;

import java.util.List;

/**
 * Sendet WOL-Packets an alle Geräte mit Instant-Eigenschaft == true
 */
public class InstantWakeTask extends AsyncTask<Device, Object, Void> {
    private static final String TAG = InstantWakeTask.class.getSimpleName();

    @Override
    protected Void doInBackground(Device... devices) {
        List<OrmDevice> lDevices = App.getInstance().getDaoSession().getOrmDeviceDao().queryBuilder().where(OrmDeviceDao.Properties.Instant.eq(true)).orderAsc(OrmDeviceDao.Properties.Name).list();

        L.crash(TAG, "Running Instant Wake for " + lDevices.size() + " devices");
        for (OrmDevice d: lDevices) {
            boolean result = WOL.sendMagicPacket(d.getIp(), d.getMac(), d.getPort());

            try {
                // Runs on the background thread, with each OrmDevice wrapped in a new Device; a
                // missing or failing listener is caught, so the remaining devices are still woken.
                App.getInstance().getOnWolResultListener().onWolResult(new Device(d), result);
            } catch (Exception e) {
                L.crash(TAG, "OnWolResultListener = null");
                L.e(TAG, "OnWolResultListener = null", e);
            }
        }

        L.crash(TAG, new Packet(TAG));

        return null;
    }
}
