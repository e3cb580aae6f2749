/*
 * Walks every address from startAddress to endAddress on the task's background thread and stops
 * early when the task is cancelled. For each address it sends a reachability probe, then looks the
 * address up in the kernel ARP table. An address with a resolved entry becomes a DiscoveredHost,
 * carrying its IP, MAC, canonical host name and vendor, and is passed to publishProgress. A failed
 * probe or table read is only logged, and the sweep moves on to the next address.
 */
package de.brivavel.android.wolmanager.ui.device.scan;

import de.brivavel.android.wolmanager.ui.device.NetworkScanFragment;
import de.brivavel.android.wolmanager.ui.device.scan.net.DiscoveredHost;
import de.brivavel.android.wolmanager.ui.device.scan.net.IpAddress;
import de.brivavel.android.wolmanager.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Probes the addresses of the range one after the other and publishes every host whose MAC the
 * system's ARP table holds afterwards, with its host name and vendor.
 */
public class HostScanTask extends NetworkScanTask {
    private static final String TAG = HostScanTask.class.getSimpleName();
    /**
     * The kernel's ARP cache as text: one header line, then one entry per line.
     */
    private static final String ARP_TABLE = "/proc/net/arp";
    /**
     * How long one probe waits for an answer, in milliseconds.
     */
    private static final int PROBE_TIMEOUT = 500;

    public HostScanTask(NetworkScanFragment fragment) {
        super(fragment);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (long address = startAddress; address <= endAddress && !isCancelled(); address++) {
            String ip = IpAddress.format(address);
            try {
                // A dotted literal is parsed directly, without a DNS lookup.
                InetAddress host = InetAddress.getByName(ip);
                // The probe makes the system resolve the host's MAC into the ARP table, whether
                // or not the host answers it.
                host.isReachable(PROBE_TIMEOUT);
                // The result of isReachable is ignored; the ARP entry alone decides whether a host
                // is reported.
                String mac = readMac(ip);
                // This second cancel check skips the slower host name and vendor lookups once the
                // task is cancelled.
                if (mac != null && !isCancelled()) {
                    DiscoveredHost discovered = new DiscoveredHost();
                    discovered.ipAddress = ip;
                    discovered.macAddress = mac;
                    // Does a reverse lookup and falls back to the IP text when no name resolves.
                    discovered.hostName = host.getCanonicalHostName();
                    try {
                        // Catching every Exception here means a failed vendor lookup still lets
                        // the host be published.
                        discovered.vendor = lookupVendor(mac);
                    } catch (Exception e) {
                        // stays null, which DeviceDetails shows as the unknown vendor
                        Logger.logWarningWithException(TAG, "Vendor lookup failed", e);
                    }
                    publishProgress(discovered);
                }
            } catch (IOException e) {
                Logger.logWarningWithException(TAG, "Probe failed: " + ip, e);
            }
        }
        return null;
    }

    /**
     * The MAC of the complete ARP entry for ip, or null. The table's columns are IP address, HW
     * type, flags, HW address, mask and device; flags 0x0 mark an entry that was never resolved.
     */
    private static String readMac(String ip) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                // The length check guards the index 3 read on short or blank lines.
                if (columns.length > 3 && columns[0].equals(ip) && !columns[2].equals("0x0")) {
                    return columns[3];
                }
            }
        }
        return null;
    }
}
