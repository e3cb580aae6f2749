/*
 * Tracks the device's network state for dialog fragments built on it, and reports each check to
 * subclasses through two hooks. onCreate sets up the preferences, the connectivity service and an
 * IpAddress holder, then runs one check with a null intent. Between onResume and onPause, a
 * receiver feeds connectivity, Wi-Fi state and supplicant broadcasts into the same handler. Each
 * check reads the active network, refreshes the shared wifiStatus fields and sets connected, which
 * only a connected Wi-Fi network with a non-null SSID makes true. onDisconnected runs when no
 * network is connected, and onNetworkChecked runs at the end of every check.
 */
package de.brivavel.android.wolmanager.ui.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.ui.device.scan.ScanConstants;
import de.brivavel.android.wolmanager.ui.device.scan.net.IpAddress;

abstract public class BaseWifiFragment extends DialogFragment {

    private final String TAG = BaseWifiFragment.class.getSimpleName();
    public SharedPreferences preferences = null;
    private ConnectivityManager connectivityManager;
    /**
     * Shared holder of the Wi-Fi, mobile and IP fields, created in onCreate. handleNetworkIntent
     * dereferences it without a null check, so it must not run before onCreate assigns it.
     */
    public IpAddress wifiStatus = null;
    /**
     * True only when the last check found a connected Wi-Fi network with a non-null SSID; every
     * other outcome of a check sets it to false.
     */
    protected boolean connected = false;
    /**
     * Registered against the hosting activity in onResume; a receiver registered this way gets its
     * broadcasts on the main thread, so every check runs there.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleNetworkIntent(intent);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume(); unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logUiEvent(TAG, "onResume()");
        // The three actions cover overall connectivity, the Wi-Fi radio's on/off state and the
        // supplicant's association progress. Any one of them triggers a full check in
        // handleNetworkIntent.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Called from handleNetworkIntent each time a check finds no active network, or one not in the
     * CONNECTED state, so it can fire on several broadcasts in a row.
     */
    abstract protected void onDisconnected();
    /**
     * Called once at the end of every handleNetworkIntent call, after connected has its new value.
     */
    abstract protected void onNetworkChecked();

    /**
     * With a null intent or a null action, the action-specific part is skipped and only the
     * connectivity check runs.
     */
    protected void handleNetworkIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (null != action) {
                if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                    // A missing extra yields -1, which falls to the default branch.
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

                    switch (state) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            getString(R.string.wifi_disabling);
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            getString(R.string.wifi_enabled);
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            getString(R.string.wifi_enabling);
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            getString(R.string.wifi_disabled);
                            break;
                        default:
                            getString(R.string.wifi_unknown);
                            break;
                    }
                }

                if (action.equals("android.net.wifi.supplicant.STATE_CHANGE")) {
                    // getWifiInfo() refreshes the Wi-Fi fields, and its boolean result gates this
                    // branch. Supplicant states other than SCANNING, ASSOCIATING and COMPLETED
                    // match no case here.
                    if (wifiStatus.getWifiInfo()) {
                        SupplicantState supl_state = wifiStatus.getSupplicantState();
                        if (supl_state == SupplicantState.SCANNING) {
                            getString(R.string.wifi_scanning);
                        } else if (supl_state == SupplicantState.ASSOCIATING) {
                            // The label takes the first non-null of SSID, BSSID and MAC address.
                            getString(R.string.wifi_associating, wifiStatus.ssid != null ? wifiStatus.ssid : (wifiStatus.bssid != null ? wifiStatus.bssid : wifiStatus.macAddress));
                        } else if (supl_state == SupplicantState.COMPLETED) {
                            getString(R.string.wifi_dhcp, wifiStatus.ssid);
                        }
                    }
                }
            }
        }

        // Runs for every call, including the null intent from onCreate(), so the connectivity
        // check happens even when the action handling above is skipped.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetwork) {
            // A network that exists but is still connecting, suspended or in any other state
            // counts as disconnected.
            if (activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                int type = activeNetwork.getType();

                if (type == ConnectivityManager.TYPE_WIFI) {
                    wifiStatus.getWifiInfo();
                    // Set to false first, so a Wi-Fi network without an SSID leaves connected
                    // false; it turns true only after the IP details have been read.
                    connected = false;
                    if (null != wifiStatus.ssid) {
                        wifiStatus.getIp();
                        getString(R.string.net_ip, wifiStatus.ipAddress, wifiStatus.cidr, wifiStatus.interfaceName);
                        getString(R.string.net_ssid, wifiStatus.ssid);
                        getString(R.string.net_mode, getString(R.string.net_mode_wifi, String.valueOf(wifiStatus.speed), "Mbps"));
                        connected = true;
                    }
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile details are read when the allow_mobile preference is set or the
                    // interface preference (default ScanConstants.DEFAULT_INTERFACE) is non-null.
                    // In both cases a mobile network leaves connected false.
                    if (preferences.getBoolean("allow_mobile", false) || preferences.getString("interface", ScanConstants.DEFAULT_INTERFACE) != null) {
                        wifiStatus.getMobileInfo();
                        if (null != wifiStatus.carrier) {
                            wifiStatus.getIp();
                            getString(R.string.net_ip, wifiStatus.ipAddress, wifiStatus.cidr, wifiStatus.interfaceName);
                            getString(R.string.net_carrier, wifiStatus.carrier);
                            getString(R.string.net_mode, getString(R.string.net_mode_mobile));
                        }
                    }
                    connected = false;
                } else if (type == ConnectivityManager.TYPE_ETHERNET || type == ConnectivityManager.TYPE_MOBILE_SUPL) {
                    wifiStatus.getIp();
                    getString(R.string.net_ip, wifiStatus.ipAddress, wifiStatus.cidr, wifiStatus.interfaceName);

                    String mode = getString(R.string.net_mode);

                    mode += getString(R.string.net_mode_eth);

                    Logger.logInfo(TAG, "Ethernet connectivity detected!");
                    connected = false;
                } else {
                    Logger.logInfo(TAG, "Connectivity unknown!");
                    String mode = getString(R.string.net_mode);

                    mode += getString(R.string.net_mode_unknown);
                    connected = false;
                }
            } else {
                connected = false;
                onDisconnected();
            }
        } else {
            connected = false;
            onDisconnected();
        }

        onNetworkChecked();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiStatus = new IpAddress(App.getInstance());

        // Runs only after connectivityManager and wifiStatus are assigned, because the check
        // dereferences both. It gives subclasses a first state before any broadcast arrives.
        handleNetworkIntent(null);
    }

}
