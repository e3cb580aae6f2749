/*
 * Runs on a background thread and sends packets in the order the wrappers were passed. The nested
 * interface declares the callback that receives a device and its send outcome.
 */
package de.brivavel.android.wolmanager.tasks;

import android.os.AsyncTask;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;
import de.brivavel.android.wolmanager.wake.MagicPacketSender;

/**
 * Sends one magic packet per DeviceWrapper passed to execute and reports each result to the app's
 * wake result listener.
 */
public class ManualWakeTask extends AsyncTask<DeviceWrapper, Object, Void> {

  private static final String TAG = ManualWakeTask.class.getSimpleName();

  @Override
  protected Void doInBackground(DeviceWrapper... devices) {

    // Calling execute with no arguments yields an empty array, not null, so the null branch only
    // logs.
    if (devices != null) {
      Logger.logAnalyticsEventWithIntAttribute(TAG, "Manual  Wake", "Devices", devices.length);
      Logger.logCrashlytics(TAG, "Sending " + devices.length + " magic packets");

      for (DeviceWrapper device : devices) {
        boolean wol_result = MagicPacketSender.wake(device.getIp(), device.getMac(), device.getPort());
        // Exceptions from the listener, including a missing one, are caught per device so that
        // later devices are still sent.
        try {
          App.getInstance().getWolResultListener().onWolResult(device, wol_result);
        } catch (Exception e) {
          Logger.logCrashlytics(TAG, "OnWolResultListener = null");
          Logger.logWarningWithException(TAG, "OnWolResultListener = null", e);
        }
      }
    } else {
      Logger.logCrashlytics(TAG, "Sending 0 magic packets; devices = null");

    }


    // There is no return value; results reach callers only through the listener.
    return null;
  }


  public interface WolResultListener {
    public void onWolResult(DeviceWrapper device, boolean wol_result);
  }
}
