/*
 * A plain mutable record. HostScanTask fills in the IP, MAC, host name and vendor, and leaves
 * index at 0.
 */
package de.brivavel.android.wolmanager.ui.device.scan.net;

/**
 * A host that a network scan found. The index is its position in the scan's result list.
 */
public class DiscoveredHost {
    public int index;
    public String ipAddress;
    public String macAddress;
    public String hostName;
    public String vendor;
}
