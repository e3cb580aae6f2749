package de.brivavel.android.wolmanager.wake;

import android.preference.PreferenceManager;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controls sending of Magic Packet
 */
public class MagicPacketSender {

    final static private String TAG = MagicPacketSender.class.getSimpleName();
    private static ConcurrentHashMap<String, String> pendingWakes = new ConcurrentHashMap<>();

    /**
     * Blocks for at least 10 seconds and returns true if any send succeeded. A concurrent call for
     * the same MAC and IP returns true at once without sending. An unparsable MAC throws
     * IllegalArgumentException.
     */
    public static boolean wake(String ip, String mac, int port) {

        // Only the same MAC with the same IP is suppressed; a different IP proceeds and replaces
        // the entry.
        if (pendingWakes.containsKey(mac)) {
            if (ip.equals(pendingWakes.get(mac))) {
                return true;
            }
        }

        boolean bSuccess = false;

        // A dotted-quad IPv4 logs only its first octet. Anything else logs the part from the last
        // dot, e.g. ".lan" for "nas.lan", or "" when there is no dot.
        if (ip.matches("((0|[1-9]\\d?|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(0|[1-9]\\d?|1\\d{2}|2[0-4]\\d|25[0-5])")) {
            Logger.logAnalyticsEventWithAttribute(TAG, "Wake", "IP", ip.substring(0, ip.indexOf(".")));
        } else {
            Logger.logAnalyticsEventWithAttribute(TAG, "Wake", "IP", ip.lastIndexOf(".") >= 0 ? ip.substring(ip.lastIndexOf(".")) : "");
        }

        byte[] macAddr = parseMac(mac);
        // Entered only once the MAC parsed, so a malformed one leaves no entry behind.
        pendingWakes.put(mac, ip);
        // Six 0xFF bytes, then the MAC repeated 16 times: 6 + 16 * 6 = 102 bytes.
        byte[] bytes = new byte[6 + 16 * macAddr.length];

        for (int b = 0; b < 6; b++) {
            bytes[b] = (byte) 0xff;
        }

        for (int b = 6; b < bytes.length; b += macAddr.length) {
            System.arraycopy(macAddr, 0, bytes, b, macAddr.length);
        }

        ArrayList<String> ipList = new ArrayList<>();

        //if hostname is given or ip is a broadcast ip only try with that
        if(!java.util.regex.Pattern.compile("[a-zA-Z]").matcher(ip).find()
         && !ip.matches("((0|[1-9]\\d?|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(255)")){

            //try with broadcast address
            ipList.add(ip.substring(0, ip.lastIndexOf('.') +1)+"255");
            //try with global broadcast address, which the setting ip_broadcast may point elsewhere
            ipList.add(PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                    .getString("ip_broadcast", "255.255.255.255"));
        }

        //try with regular ip address given
        ipList.add(ip);

        long start = System.currentTimeMillis();
        // All addresses are retried in rounds until 10 seconds pass. Each successful send pauses
        // 50 ms, so 3 addresses give about 66 rounds.
        while (start + 10 *1000 > System.currentTimeMillis()) { //try for at least 10 seconds

            for(String ip_to_try: ipList){
                try{
                    //build UDP packet
                    InetAddress address = InetAddress.getByName(ip_to_try);
                    // The name is resolved and a fresh socket opened for every attempt, so one
                    // failure does not stop the remaining addresses.
                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);

                    //send UDP Packet
                    try (DatagramSocket socket = new DatagramSocket()) {
                        Logger.logDebug(TAG, "try waking IP: "+address.getHostAddress());
                        socket.send(packet);
                        bSuccess = true;
                        try {
                            Thread.sleep(50);
                        } catch (Exception ignored) {
                            // a shortened pause between packets is harmless
                        }
                        socket.close();
                        bSuccess = true;
                    } catch (Exception e) {
                        Logger.logErrorWithException(TAG, "Could not send magic packet.", e);
                    }

                } catch (Exception e) {
                    Logger.logErrorWithException(TAG, "Could not create magic packet.", e);
                }
            }
        }

        // Clearing the entry lets later calls for this MAC send again.
        pendingWakes.remove(mac);

        return bSuccess;
    }

    /**
     * Parses a MAC address whose parts are separated by ':', '-', ',' or '.' into its six bytes.
     * @throws IllegalArgumentException if the address has not six parts or a part is no hex number
     */
    private static byte[] parseMac(String macStr) throws IllegalArgumentException {
        byte[] bytes = new byte[6];
        String[] hex = macStr.split("(\\:|\\-|\\,|\\.)");

        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        try {
            for (int i = 0; i < 6; i++) {
                // The cast keeps the low 8 bits, so "ff" becomes the byte 0xFF (-1 when signed).
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return bytes;
    }
}
