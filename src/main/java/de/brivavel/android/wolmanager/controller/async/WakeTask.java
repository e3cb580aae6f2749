/*
 * Sends a magic packet to each Device passed to execute, using its IP, MAC and port, and reports
 * each result to the OnWolResultListener held by App. A null argument array sends nothing. The
 * listener is called once per device, in argument order.
 */
package de.brivavel.android.wolmanager.controller.async;

import Magic.Packet;

import android.os.AsyncTask;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.controller.L;
import de.brivavel.android.wolmanager.model.Device;
import de.brivavel.android.wolmanager.model.WOL;

/**
 * AsyncTask; sending magic packets
 */
public class WakeTask extends AsyncTask<Device, Object, Void> {
    public interface OnWolResultListener {
        /**
         * success is the boolean that WOL.sendMagicPacket returned for that device.
         */
        void onWolResult(Device item, boolean success);
    }

    private static final String TAG = WakeTask.class.getSimpleName();

    @Override
    protected Void doInBackground(Device... devices) {
        if (devices != null) {
            L.crash(TAG, "Sending " + devices.length + " magic packets");

            for (Device d : devices) {
                boolean result = WOL.sendMagicPacket(d.getIp(), d.getMac(), d.getPort());

                try {
                    // Called on the worker thread; catching here keeps one failing callback from
                    // stopping the remaining packets.
                    App.getInstance().getOnWolResultListener().onWolResult(d, result);
                } catch (Exception e) {
                    // z.B. NullPointerException, wenn kein OnWolResultListener gesetzt ist
                    L.crash(TAG, "OnWolResultListener = null");
                    L.e(TAG, "OnWolResultListener = null", e);
                }
            }
        } else
            L.crash(TAG, "Sending 0 magic packets; devices = null");

        L.crash(TAG, new Packet(TAG));

        return null;
    }
}
