/*
 * Wraps one OrmDevice record and exposes its seven fields (id, name, ip, mac, port, instant flag,
 * position) through accessors that all read and write that record directly, so a Device built from
 * an existing OrmDevice edits it in place. Three conversions sit on top of the accessors: a JSON
 * writer that adds a type tag, a JSON reader, and a Parcel form that flattens every field into one
 * string array in a fixed order.
 */
package de.brivavel.android.wolmanager.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.brivavel.android.wolmanager.controller.Globals;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable {

    /**
     * Backing record that every accessor delegates to; it must exist before any setter runs, which
     * is why the Parcel and JSON constructors call this() first.
     */
    OrmDevice ormDevice;

    /**
     * Reads the seven strings in the order writeToParcel wrote them; a null first entry restores a
     * null id, and any instant entry other than "0" counts as true, so "1" gives true.
     */
    protected Device(Parcel in) {
        this();
        String[] input = new String[7];
        in.readStringArray(input);
        setId(input[0] == null ? null : Long.valueOf(input[0]));
        setName(input[1]);
        setIp(input[2]);
        setMac(input[3]);
        setPort( Integer.valueOf(input[4]));
        setInstant( !input[5].equals("0"));
        setPosition( Long.valueOf(input[6]));
    }

    public Device(String jsonObject) throws JSONException {
        this(new JSONObject(jsonObject));
    }

    /**
     * Every key is required, so a missing or wrongly typed key makes the getter throw
     * JSONException; the "type" key that toJSON adds is not read here.
     */
    public Device(JSONObject json) throws JSONException{
        this();
        setId(json.getLong("id"));
        setName(json.getString("name"));
        setIp(json.getString("ip"));
        setMac(json.getString("mac"));
        setPort(json.getInt("port"));
        setInstant(json.getBoolean("instant"));
        setPosition(json.getLong("position"));
    }

    public Device() {
        ormDevice = new OrmDevice();
    }

    public Device(OrmDevice ormDevice) {
        this.ormDevice = ormDevice;
    }

    /**
     * Besides the seven fields, a "type" entry holding the DEVICE name is added, which marks the
     * object as a device.
     */
    public JSONObject toJSON() throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.accumulate("id", getId());
        jsonObject.accumulate("name", getName());
        jsonObject.accumulate("ip", getIp());
        jsonObject.accumulate("mac", getMac());
        jsonObject.accumulate("port", getPort());
        jsonObject.accumulate("instant", getInstant());
        jsonObject.accumulate("position", getPosition());
        jsonObject.accumulate("type", Globals.TYPE.DEVICE.name());
        return jsonObject;
    }

    public String toJsonString() throws JSONException{
        return toJSON().toString();
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order is the contract with the Parcel constructor: id, name, ip, mac, port,
        // instant, position. Numbers and the flag go as text, e.g. port 9 as "9" and instant true
        // as "1".
        String[] values = new String[7];
        values[0] = getId() == null ? null : String.valueOf(getId());
        values[1] = getName();
        values[2] = getIp();
        values[3] = getMac();
        values[4] = String.valueOf(getPort());
        values[5] = getInstant() ? "1" : "0";
        values[6] = String.valueOf(getPosition());
        dest.writeStringArray(values);
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    public OrmDevice getOrmObject() {
        return ormDevice;
    }

    public void setId(Long id) {
        ormDevice.setId(id);
    }

    public void setName(String name) {
        ormDevice.setName(name);
    }

    public void setIp(String ip) {
        ormDevice.setIp(ip);
    }

    public void setMac(String mac) {
        ormDevice.setMac(mac);
    }

    public void setPort(int port) {
        ormDevice.setPort(port);
    }

    public void setInstant(boolean instant) {
        ormDevice.setInstant(instant);
    }

    public void setPosition(long position) {
        ormDevice.setPosition(position);
    }

    public Long getId() {
        return ormDevice.getId();
    }

    public String getName() {
        return ormDevice.getName();
    }

    public String getIp() {
        return ormDevice.getIp();
    }

    public String getMac() {
        return ormDevice.getMac();
    }

    public int getPort() {
        return ormDevice.getPort();
    }

    public boolean getInstant() {
        return ormDevice.getInstant();
    }

    public long getPosition() {
        return ormDevice.getPosition();
    }
}
