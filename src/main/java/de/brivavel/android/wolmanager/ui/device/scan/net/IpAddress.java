/*
 * Gathers the phone's network details into public fields, which callers read after calling
 * getWifiInfo, getMobileInfo and getIp. The two system managers are fetched once in the
 * constructor. getSupplicantState reads the WifiInfo that getWifiInfo cached. parse and format are
 * inverses for valid dotted quads, so a scan range can be walked by incrementing a long.
 */
package de.brivavel.android.wolmanager.ui.device.scan.net;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import de.brivavel.android.wolmanager.util.Logger;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's own network state: the WiFi connection, the IPv4 address with its prefix length
 * and interface, and the mobile carrier. Each field stays null until the getter that reads it has
 * run. Addresses convert to and from longs for the scan range.
 */
public class IpAddress {
    private static final String TAG = IpAddress.class.getSimpleName();

    public String ssid = null;
    public String bssid = null;
    public String macAddress = null;
    /**
     * The WiFi link speed in Mbps.
     */
    public int speed = 0;
    public String ipAddress = null;
    /**
     * 24 stays in place until getIp finds an IPv4 address and replaces it with that address's real
     * prefix length.
     */
    public int cidr = 24;
    public String interfaceName = null;
    public String carrier = null;

    private final WifiManager wifiManager;
    private final TelephonyManager telephonyManager;
    private WifiInfo wifiInfo = null;

    public IpAddress(Context context) {
        // Taken from the application context, so the WifiManager does not refer to the caller's
        // context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Either manager may be null; getWifiInfo and getMobileInfo check for that before using
        // it.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Reads the current WiFi connection. Returns false when there is none to read.
     */
    public boolean getWifiInfo() {
        // A missing manager and a missing connection both give false, and both leave the public
        // fields at their earlier values.
        wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return false;
        }
        ssid = wifiInfo.getSSID();
        bssid = wifiInfo.getBSSID();
        macAddress = wifiInfo.getMacAddress();
        speed = wifiInfo.getLinkSpeed();
        return true;
    }

    /**
     * Only valid after getWifiInfo returned true.
     */
    public SupplicantState getSupplicantState() {
        return wifiInfo.getSupplicantState();
    }

    public void getMobileInfo() {
        if (telephonyManager != null) {
            carrier = telephonyManager.getNetworkOperatorName();
        }
    }

    /**
     * Takes the first IPv4 address of an interface that is up and not the loopback.
     */
    public void getIp() {
        try {
            // Interfaces are visited in the order the system lists them, and the first match wins.
            // With WiFi and mobile both up, that order decides which one is chosen.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    // IPv6 addresses are passed over. If no interface has an IPv4 address,
                    // ipAddress, cidr and interfaceName keep their earlier values.
                    if (address.getAddress() instanceof Inet4Address) {
                        ipAddress = address.getAddress().getHostAddress();
                        cidr = address.getNetworkPrefixLength();
                        interfaceName = networkInterface.getName();
                        // Returns at the first IPv4 address so that later interfaces cannot
                        // overwrite it.
                        return;
                    }
                }
            }
        } catch (SocketException e) {
            Logger.logWarningWithException(TAG, "Network interfaces could not be read", e);
        }
    }

    /**
     * A dotted quad as a number, for example 192.168.1.2 as 3232235778. Null gives 0.
     */
    public static long parse(String ip) {
        long address = 0;
        if (ip != null) {
            for (String part : ip.split("\\.")) {
                // Each octet shifts the total left by 8 bits: 192, then 192*256+168 = 49320, then
                // 12625921, then 3232235778. A long holds this without turning negative as an int
                // would. A part that is not a number makes parseInt throw NumberFormatException.
                address = (address << 8) + Integer.parseInt(part);
            }
        }
        return address;
    }

    public static String format(long address) {
        return ((address >> 24) & 0xff) + "." + ((address >> 16) & 0xff) + "."
                + ((address >> 8) & 0xff) + "." + (address & 0xff);
    }
}
