/*
 * Tests the add-device form's network search from start to finish. Each test fakes the Wi-Fi state
 * through Robolectric shadows, clicks the form's MAC search button and reads the search dialog
 * through Screen. The first test needs real root networking: addTestHost builds a veth pair whose
 * far end sits in its own namespace, and shared preferences narrow the app's scan to the pair's
 * two addresses. Its finally block stops the vendor server and deletes the namespace even when an
 * assertion fails, so a failed run leaves no link behind.
 */
package de.brivavel.android.wolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.brivavel.android.wolmanager.ui.device.AddDeviceActivity;
import de.brivavel.android.wolmanager.ui.device.NetworkScanFragment;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import macvendors.MacVendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The scanned network is a test host of the test's own: a network namespace behind a veth pair
 * (iproute2, as root), 198.51.100.2/30 with a Raspberry Pi MAC, removed afterwards. The vendor
 * lookup goes to the MacVendorServer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Name of the namespace that holds the far end of the veth pair; deleting the namespace also
     * removes the pair.
     */
    private static final String NAMESPACE = "wol-scan-test";

    /**
     * Runs the command with the test's own output streams and throws on any nonzero exit, so a
     * missing ip tool or missing root rights stop setup at the step that failed.
     */
    private static void run(String... command) throws Exception {
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    /**
     * Ignores the exit code and output on purpose, because deleting a namespace that does not
     * exist fails; it runs both before setup and during cleanup.
     */
    private static void removeTestHost() throws Exception {
        new ProcessBuilder("ip", "netns", "del", NAMESPACE).start().waitFor();
    }

    private static void addTestHost() throws Exception {
        // Clears a namespace left over from an aborted run, since ip netns add fails if the name
        // already exists.
        removeTestHost();
        run("ip", "netns", "add", NAMESPACE);
        // The peer is created straight inside the namespace, so wolscan0 stays on the host side
        // and wolscan1 lives only in the namespace.
        run("ip", "link", "add", "wolscan0", "type", "veth", "peer", "name", "wolscan1", "netns", NAMESPACE);
        // A /30 has exactly two usable hosts: .1 on the host side and .2 in the namespace, which
        // matches the ip_start to ip_end range the test sets.
        run("ip", "addr", "add", "198.51.100.1/30", "dev", "wolscan0");
        run("ip", "link", "set", "wolscan0", "up");
        // This is the MAC the scan is expected to report, shown in uppercase in both the result
        // row and the form.
        run("ip", "-n", NAMESPACE, "link", "set", "wolscan1", "address", "dc:a6:32:12:34:56");
        run("ip", "-n", NAMESPACE, "addr", "add", "198.51.100.2/30", "dev", "wolscan1");
        run("ip", "-n", NAMESPACE, "link", "set", "wolscan1", "up");
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) App.getInstance().getSystemService(App.CONNECTIVITY_SERVICE);
    }

    /**
     * setup drives the form through its whole lifecycle; idling the main looper after the click
     * runs the posted fragment transaction, so the NetworkScanFragment is attached before this
     * returns.
     */
    private static AddDeviceActivity openScan() {
        AddDeviceActivity form = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        form.findViewById(R.id.btn_search_mac).performClick();
        ShadowLooper.idleMainLooper();
        return form;
    }

    /**
     * Returns null once the fragment has been dismissed, which the first test relies on after a
     * row is tapped.
     */
    private static NetworkScanFragment scan(AddDeviceActivity form) {
        return (NetworkScanFragment) form.getSupportFragmentManager().findFragmentByTag(NetworkScanFragment.TAG);
    }

    @Test
    public void scanListsTheTestHostAndTappingItFillsTheForm() throws Exception {
        // Port 0 lets the OS pick a free port; the chosen port is read back below for
        // vendor_api_url.
        HttpServer vendors = MacVendorServer.start(0);
        try {
            addTestHost();
            // Restricts the scan to the two addresses of the veth pair and sends vendor lookups to
            // the local server, so exactly one host is expected in the result.
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                    .putBoolean("ip_custom", true)
                    .putString("ip_start", "198.51.100.1")
                    .putString("ip_end", "198.51.100.2")
                    .putString("vendor_api_url", "http://127.0.0.1:" + vendors.getAddress().getPort())
                    .commit();
            // Reports an active, connected Wi-Fi network; with no active network the search shows
            // the No WiFi dialog instead, as the second test checks.
            shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID("home");
            shadowOf((WifiManager) App.getInstance().getSystemService(App.WIFI_SERVICE)).setConnectionInfo(wifi);

            AddDeviceActivity form = openScan();
            // The scan runs in the background. waitFor keeps advancing the main looper until the
            // dialog's first text reports the count, allowing up to 30 s for the real network
            // probes.
            Screen.waitFor(() -> Screen.dialog() != null && Screen.dialog().get(0).equals("1 device found"), 30);
            RecyclerView hosts = scan(form).getDialog().findViewById(R.id.list);
            // Row texts in layout order: the vendor from the local MacVendorServer, the host name,
            // the address and the MAC in uppercase.
            assertEquals(Arrays.asList("Raspberry Pi Trading Ltd", "wol-test-host", "198.51.100.2", "DC:A6:32:12:34:56"),
                    Screen.row(hosts, 0));

            // Tapping the row should copy its host into the form and dismiss the search; idling
            // the looper runs the work the click posted.
            Screen.holder(hosts, 0).itemView.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("wol-test-host", ((EditText) form.findViewById(R.id.input_name)).getText().toString());
            assertEquals("198.51.100.2", ((EditText) form.findViewById(R.id.input_ip)).getText().toString());
            assertEquals("DC:A6:32:12:34:56", ((EditText) form.findViewById(R.id.input_mac)).getText().toString());
            assertNull(scan(form));
        } finally {
            vendors.stop(0);
            removeTestHost();
        }
    }

    @Test
    public void withoutWifiTheNoWifiDialogLeadsToTheWifiSettings() throws Exception {
        // A null active network means no connection at all, which the search treats as no Wi-Fi.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        AddDeviceActivity form = openScan();

        assertTrue(Screen.dialog().containsAll(Arrays.asList("No WiFi", "The network search needs a WiFi connection.")));
        ((AlertDialog) scan(form).getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());
    }
}
