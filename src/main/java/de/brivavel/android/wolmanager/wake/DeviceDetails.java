/*
 * Holds a device's MAC, IP, vendor and display name without allowing changes after construction.
 * The constructor fills in a localized placeholder for a missing vendor and uses the MAC for a
 * missing name.
 */
package de.brivavel.android.wolmanager.wake;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;

public class DeviceDetails {

    private final String mac;
    private final String vendor;
    private final String ip;
    private final String name;

    /**
     * The vendor fallback reads a string resource through App.getInstance(), so the application
     * instance must exist before a device with a null vendor is built.
     */
    public DeviceDetails(String mac, String ip, String vendor, String name){
        this.ip = ip;
        this.mac = mac;

        if(vendor == null){
            this.vendor = App.getInstance().getString(R.string.unknown_vendor);
        }else{
            this.vendor = vendor;
        }

        if(name == null){
            this.name = mac;
        }else{
            this.name = name;
        }
    }

    public String getName(){
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getIp() {
        return ip;
    }

    public String getVendor(){
        return vendor;
    }

    @Override
    public String toString(){
        return this.vendor+"\n"+this.ip+"\n"+this.mac;
    }

}
