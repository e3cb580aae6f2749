/*
 * Wraps an OrmDevice so that it can travel between Android components as a Parcelable and be
 * exported to or imported from JSON. Every getter and setter forwards to the wrapped entity, so a
 * wrapper built around an existing OrmDevice reads and changes that same object. The parcel form
 * is a fixed array of seven strings, and writeToParcel and the Parcel constructor must keep its
 * order in step. The JSON form is built by buildJson and read back by the JSONObject constructor.
 */
package de.brivavel.android.wolmanager.wake;

import android.os.Parcel;
import android.os.Parcelable;

import de.brivavel.android.wolmanager.util.AppSettings;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceWrapper implements Parcelable {

    private static final String TAG = DeviceWrapper.class.getSimpleName();
    /**
     * The wrapped entity. It is shared with the caller when passed in, and freshly created by the
     * constructors that chain to this().
     */
    OrmDevice device;

    public DeviceWrapper() {
        device = new OrmDevice();
    }

    public DeviceWrapper(OrmDevice device) {
        this.device = device;
    }

    /**
     * A missing name, ip, mac, port or instant throws JSONException, while a missing id or
     * position is only logged. Position first takes the id and is then replaced by "position" when
     * present, so {"id":4,...} without a position ends with position 4.
     */
    public DeviceWrapper(JSONObject jsonObject) throws JSONException {
        this();
        try {
            setId(Long.valueOf(jsonObject.getLong("id")));
            setPosition(jsonObject.getLong("id"));
        }catch (JSONException e){
            Logger.logCrashlytics(TAG, "JSON does not contain key 'id'");
        }
        setName(jsonObject.getString("name"));
        setIp(jsonObject.getString("ip"));
        setMac(jsonObject.getString("mac"));
        setPort(jsonObject.getInt("port"));
        setInstant(jsonObject.getBoolean("instant"));

        try {
            setPosition(jsonObject.getLong("position"));
        }catch (JSONException e){
            Logger.logCrashlytics(TAG, "JSON does not contain key 'position'");
        }
    }

    /**
     * Reads the strings in the order writeToParcel writes them: id, name, ip, mac, port, instant,
     * position. A null first entry stands for a device without id, and any instant value other
     * than "0" counts as true.
     */
    protected DeviceWrapper(Parcel in) {
        this();
        String[] stringArray = new String[7];
        in.readStringArray(stringArray);
        setId(stringArray[0] == null ? null : Long.valueOf(stringArray[0]));
        setName(stringArray[1]);
        setIp(stringArray[2]);
        setMac(stringArray[3]);
        setPort(Integer.parseInt(stringArray[4]));
        setInstant(!stringArray[5].equals("0") ? true : false);
        setPosition(Long.parseLong(stringArray[6]));
    }

    public static final Creator<DeviceWrapper> CREATOR = new Creator<DeviceWrapper>() {
        @Override
        public DeviceWrapper createFromParcel(Parcel in) {
            return new DeviceWrapper(in);
        }

        @Override
        public DeviceWrapper[] newArray(int size) {
            return new DeviceWrapper[size];
        }
    };

    /**
     * withId decides whether the database id is written. toJson passes false, so exported objects
     * carry no id, and reading one back logs the missing key and leaves the id unset. The "type"
     * entry holds the enum constant's name and marks the object as a device.
     */
    private JSONObject buildJson(boolean withId) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if(withId){
            jsonObject.accumulate("id", getId());
        }
        jsonObject.accumulate("name", getName());
        jsonObject.accumulate("ip", getIp());
        jsonObject.accumulate("mac", getMac());
        jsonObject.accumulate("port", getPort());
        jsonObject.accumulate("instant", getInstant());
        jsonObject.accumulate("position", getPosition());
        jsonObject.accumulate("type", AppSettings.ItemType.DEVICE.name());

        return jsonObject;
    }

    public OrmDevice getDevice() {
        return device;
    }

    public JSONObject toJson() throws JSONException {
        return buildJson(false);
    }

    public String getName() {
        return device.getName();
    }

    public long getPosition() {
        return device.getPosition();
    }

    public int getPort() {
        return device.getPort();
    }

    public String getIp() {
        return device.getIp();
    }

    public String getMac() {
        return device.getMac();
    }

    public boolean getInstant() {
        return device.getInstant();
    }

    public Long getId() {
        return device.getId();
    }

    public void setId(Long id) {
        device.setId(id);
    }

    public void setName(String name) {
        device.setName(name);
    }

    public void setIp(String ip) {
        device.setIp(ip);
    }

    public void setMac(String mac) {
        device.setMac(mac);
    }

    public void setPort(int port) {
        device.setPort(port);
    }

    public void setInstant(boolean instant) {
        device.setInstant(instant);
    }

    public void setPosition(long position){
        device.setPosition(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Port, instant and position are turned into strings so the whole device fits in one
        // String array. For example, port 9 with instant true becomes "9" and "1", and a null id
        // stays null.
        dest.writeStringArray(new String[]{getId() == null ? null : String.valueOf(getId()), getName(), getIp(), getMac(), String.valueOf(getPort()), getInstant() ? "1" : "0", String.valueOf(getPosition())});
    }
}
