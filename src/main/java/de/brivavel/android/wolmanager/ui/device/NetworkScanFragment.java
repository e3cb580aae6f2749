/*
 * Shows a dialog that scans an address range for hosts and lists them, or, without Wi-Fi, a dialog
 * offering the system Wi-Fi settings. Whenever the Wi-Fi status hash changes, onNetworkChecked
 * derives the range from the Wi-Fi address and prefix, or takes it from custom preferences. When
 * connected, onActivityCreated calls startScan, which resets the results and runs a HostScanTask.
 * The task feeds hosts into addDevice and ends through stopDiscovering, which updates the title
 * with the count. onDisconnected cancels the running task on pause, on a network change or from
 * the Cancel button.
 */
package de.brivavel.android.wolmanager.ui.device;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.wake.DeviceDetails;
import de.brivavel.android.wolmanager.ui.device.scan.HostScanTask;
import de.brivavel.android.wolmanager.ui.device.scan.NetworkScanTask;
import de.brivavel.android.wolmanager.ui.device.scan.net.DiscoveredHost;
import de.brivavel.android.wolmanager.ui.device.scan.net.IpAddress;
import de.brivavel.android.wolmanager.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnDeviceSelectedListener}
 * interface.
 */
public class NetworkScanFragment
        extends BaseWifiFragment {

    /**
     * Used as the log tag and as the analytics content id.
     */
    public static final String TAG = NetworkScanFragment.class.getSimpleName();

    /**
     * The fragment's column count parameter; a single column uses a linear list.
     */
    private int columnCount = 1;

    /**
     * The host activity, set in onAttach and cleared in onDetach; it is handed to the adapter so
     * that picking a host reaches the activity.
     */
    private OnDeviceSelectedListener listener;

    /**
     * Hash of the last Wi-Fi status whose range was computed; starting at 0 makes the first check
     * recompute unless the hash itself is 0.
     */
    private int networkHash = 0;

    private View footerView;
    private TextView resultText;
    private RecyclerView recyclerView;
    private NearbyDeviceAdapter adapter;

    /**
     * Null until the first scan starts, so the analytics counts in onDisconnected and
     * stopDiscovering are only logged once a scan has begun.
     */
    private List<DiscoveredHost> detectedDevices = null;
    private NetworkScanTask scanTask = null;
    /**
     * Addresses are longs; the range math in onNetworkChecked treats the low bits as host bits.
     */
    private long networkAddress = 0;
    private long startAddress = 0;
    private long endAddress = 0;

    /**
     * Must run before any host arrives, because addDevice reads detectedDevices.size() and would
     * fail on null.
     */
    private void clearResults() {
        adapter.clearDevices();
        detectedDevices = new ArrayList<>();
    }

    /**
     * The range is set before execution because NetworkScanTask.onPreExecute computes hostCount
     * from it; the thread pool executor lets the task run alongside other AsyncTasks instead of
     * queueing behind them.
     */
    private void startScan() {
        if (preferences.getString("ip_start", null) != null)
            handleNetworkIntent(null);
        clearResults();
        scanTask = new HostScanTask(this);
        scanTask.setRange(networkAddress, startAddress, endAddress);
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling first makes the task end through onCancelled; stopDiscovering is then also
        // called directly so the UI is settled even if no task was running.
        onDisconnected();
        stopDiscovering();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logUiEvent(TAG, "onResume()");
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The fragment cannot work without the listener, so a host that does not implement it
        // fails at attach time.
        if (context instanceof OnDeviceSelectedListener)
            this.listener = (OnDeviceSelectedListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter used by startScan is only created in the connected branch of onCreateDialog,
        // so the scan is tied to the same flag; the dialog is made non-cancelable so back presses
        // or outside taps do not dismiss it mid-scan.
        if (connected) {
            getDialog().setCancelable(false);
            startScan();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing "column-count" argument yields 0, which onCreateDialog treats like 1 and
            // shows a linear list.
            columnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Both branches log the same event shape, so the "WiFi" attribute is always "On" here and
        // "Off" in the else branch.
        if (connected) {
            if (App.getInstance().getAnalyticsEnabled()) {
                try {
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("Network Scanner Dialog")
                            .putContentId(TAG)
                            .putContentType("DialogFragment")
                            .putCustomAttribute("WiFi", (connected ? "On" : "Off")));
                } catch (Exception e) {
                    // analytics errors are ignored
                }
            }
            // Inflated without a parent because the AlertDialog hosts the view.
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_networkdevice_list, null, false);

            // Set the adapter
            Context context = view.getContext();
            footerView = view.findViewById(R.id.footer);
            resultText = view.findViewById(R.id.result);
            recyclerView = view.findViewById(R.id.list);
            // For example, columnCount 3 gives a three-column grid, while 0 or 1 gives a vertical
            // list.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // Starts empty; addDevice fills it as the task reports hosts.
            adapter = new NearbyDeviceAdapter(new ArrayList<>(), listener);
            recyclerView.setAdapter(adapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_search_black_24dp);
            builder.setTitle(R.string.title_scanning);
            builder.setView(view);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Logger.logAnalyticsEventWithAttribute(TAG, "Network Scan Dialog Button Pressed", "Which", "Cancel");
                    // Cancelling a running task makes AsyncTask call onCancelled instead of
                    // onPostExecute, and that in turn calls stopDiscovering.
                    onDisconnected();
                }
            });
            return builder.create();
        } else {
            if (App.getInstance().getAnalyticsEnabled()) {
                try {
                    Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentName("No WiFi Dialog")
                            .putContentId(TAG)
                            .putContentType("DialogFragment")
                            .putCustomAttribute("WiFi", (connected ? "On" : "Off")));
                } catch (Exception e) {
                    // analytics errors are ignored
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_signal_wifi_off_black_24dp);
            builder.setTitle(R.string.title_no_wifi);
            builder.setMessage(R.string.msg_no_wifi);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Logger.logAnalyticsEventWithAttribute(TAG, "No WiFi Dialog", "Selection", "OK");
                    // no action required just close the dialog
                }
            });
            builder.setNeutralButton(R.string.wifi_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Logger.logAnalyticsEventWithAttribute(TAG, "No WiFi Dialog", "Selection", "Open WiFi Settings");
                    // AlertDialog closes itself after a button click, so the dialog is gone when
                    // the settings screen opens.
                    getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
            return builder.create();
        }
    }

    @Override
    protected void onDisconnected() {
        Logger.logInfo(TAG, "cancelTasks()");
        // Logs only once a scan has started; the count is the number of hosts found before the
        // cancel.
        if (detectedDevices != null) {
            Logger.logAnalyticsEventWithIntAttribute(TAG, "Network Scan Canceled", "Detected Devices", detectedDevices.size());
        }
        if (scanTask != null)
            scanTask.cancel(true);
        // Cleared so that a second call does not cancel again.
        scanTask = null;
    }

    @Override
    protected void onNetworkChecked() {
        // A changed hash means a different network, so any running scan over the old range is
        // cancelled before the range is recomputed.
        if (networkHash != wifiStatus.hashCode()) {
            Logger.logInfo(TAG, "Network info has changed");
            networkHash = wifiStatus.hashCode();
            onDisconnected();
            networkAddress = IpAddress.parse(wifiStatus.ipAddress);
            // Custom start and end addresses are used as stored and are not written back.
            if (preferences.getBoolean("ip_custom", false)) {
                startAddress = IpAddress.parse(preferences.getString("ip_start", "0.0.0.0"));
                endAddress = IpAddress.parse(preferences.getString("ip_end", "0.0.0.0"));
            } else {
                if (preferences.getBoolean("cidr_custom", false))
                    wifiStatus.cidr = Integer.parseInt(preferences.getString("cidr", "24"));

                final int numberOfHostBits = 32 - wifiStatus.cidr;
                if (wifiStatus.cidr < 31) {
                    // exclude network address and broadcast address
                    startAddress = ((networkAddress >> numberOfHostBits) << numberOfHostBits) + 1;
                    endAddress = startAddress | ((1 << numberOfHostBits) - 1);
                    endAddress--;
                } else {
                    // use all available addresses for /31 and /32 networks
                    startAddress = ((networkAddress >> numberOfHostBits) << numberOfHostBits);
                    endAddress = startAddress | ((1 << numberOfHostBits) - 1);
                }
                // The computed range is persisted synchronously with commit, so it is readable
                // when startScan checks "ip_start".
                SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
                sharedPreferencesEditor.putString("ip_start", IpAddress.format(startAddress));
                sharedPreferencesEditor.putString("ip_end", IpAddress.format(endAddress));
                sharedPreferencesEditor.commit();
            }
        }
    }

    public void stopDiscovering() {
        Logger.logInfo(TAG, "stopDiscovering()");
        if (detectedDevices != null) {
            Logger.logAnalyticsEventWithIntAttribute(TAG, "Network Scan Finished", "Detected Devices", detectedDevices.size());
        }
        // Called from onPause and from the task's onPostExecute and onCancelled, so it must
        // tolerate running when no task or dialog exists.
        scanTask = null;
        // Everything below touches views, so it runs only while getDialog() is non-null.
        if (getDialog() != null) {
            // Views are looked up again if the fields were never set, since onCreateDialog only
            // sets them in the connected branch.
            if (footerView == null && getView() != null)
                footerView = getView().findViewById(R.id.footer);
            if (footerView != null)
                footerView.setVisibility(View.GONE);
            if (recyclerView == null && getView() != null)
                recyclerView = getView().findViewById(R.id.list);
            // Resets the list to fill its parent with no margins once the footer is hidden.
            if (recyclerView != null) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0, 0, 0, 0);
                recyclerView.setLayoutParams(layoutParams);
            }
            if (adapter != null)
                getDialog().setTitle(getResources().getQuantityString(R.plurals.title_network_scan_result, adapter.getItemCount(), adapter.getItemCount()));
        }
    }

    public void addDevice(DiscoveredHost device) {
        // The index is the host's position in arrival order, so the first host gets 0.
        device.index = detectedDevices.size();
        detectedDevices.add(device);
        adapter.addDevice(device);
        if (getDialog() != null) {
            if (resultText == null)
                resultText = getView().findViewById(R.id.result);
            if (resultText != null)
                resultText.setText(getResources().getQuantityString(R.plurals.format_scanning, adapter.getItemCount(), adapter.getItemCount()));
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnDeviceSelectedListener {
        /**
         * Receives the details for the host the user picks.
         */
        void onDeviceSelected(DeviceDetails wakeOnLanDevice);
    }


}
