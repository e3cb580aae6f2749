/*
 * Wraps one OrmGroup record the same way Device wraps its record, with id, name, instant flag and
 * position read and written directly on it. toJSON nests the JSON of every device the record
 * reports as a member. The static helpers look members up in the database through the join table
 * and return them as Device objects ordered by id. Only the four scalar fields travel through a
 * Parcel; members are not written there and have to be fetched again with getDeviceList or
 * getDeviceArray.
 */
package de.brivavel.android.wolmanager.model;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Nullable;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroupDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Parcelable {

    private OrmGroup ormGroup;

    /**
     * Reverses writeToParcel's order of id, name, instant, position; a null id stays null, and an
     * instant entry other than "0" reads as true.
     */
    protected Group(Parcel in) {
        this();
        String[] s = new String[4];
        in.readStringArray(s);
        setId(s[0] == null ? null : Long.valueOf(s[0]));
        setName(s[1]);
        setInstant(!s[2].equals("0"));
        setPosition(Long.valueOf(s[3]));

    }

    public Group() {
        ormGroup = new OrmGroup();
    }

    public Group(OrmGroup ormGroup) {
        this.ormGroup = ormGroup;
    }

    /**
     * Each member is wrapped in a new Device only to reuse its toJSON, so every nested entry
     * carries the DEVICE type tag, while the group object itself gets no type key.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.accumulate("id", getId());
        jsonObject.accumulate("name", getName());
        jsonObject.accumulate("instant", getInstant());
        jsonObject.accumulate("position", getPosition());

        JSONArray jsonArray = new JSONArray();
        for (OrmDevice ormDevice : ormGroup.getDevices())
            jsonArray.put(new Device(ormDevice).toJSON());
        jsonObject.accumulate("devices", jsonArray);

        return jsonObject;
    }

    @Nullable
    private static Device[] initDevices(long id) {
        // Two queries: first the join rows whose group id matches, giving the member device ids,
        // then the devices with those ids sorted ascending by id. For example, join rows pointing
        // at devices 7 and 3 yield devices [3, 7].
        List<OrmJoinDeviceWithGroup> links = App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().queryBuilder().where(OrmJoinDeviceWithGroupDao.Properties.GroupId.eq(id)).list();

        Long[] ids = new Long[links.size()];
        for (int i = 0; i < links.size(); i++)
            ids[i] = links.get(i).getDeviceId();

        List<OrmDevice> tmp = App.getInstance().getDaoSession().getOrmDeviceDao().queryBuilder().where(OrmDeviceDao.Properties.Id.in(ids)).orderAsc(OrmDeviceDao.Properties.Id).list();

        Device[] devices;

        // A null query result yields null rather than an empty array.
        if (tmp != null) {
            devices = new Device[tmp.size()];
            for (int i = 0; i < tmp.size(); i++)
                devices[i] = new Device(tmp.get(i));
        } else
            devices = null;

        return devices;
    }

    /**
     * Copies the array from initDevices into a new mutable ArrayList, keeping the ascending id
     * order.
     */
    public static List<Device> getDeviceList(long id) {
        List<Device> list = new ArrayList<>();

        for (Device device : initDevices(id))
            list.add(device);

        return list;
    }

    public static Device[] getDeviceArray(long id) {
        return initDevices(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: id, name, instant as "1" or "0", position as
        // decimal text.
        String[] values = new String[4];
        values[0] = getId() == null ? null : String.valueOf(getId());
        values[1] = getName();
        values[2] = getInstant() ? "1" : "0";
        values[3] = String.valueOf(getPosition());

        dest.writeStringArray(values);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public OrmGroup getOrmObject() {
        return ormGroup;
    }

    public void setId(Long id) {
        ormGroup.setId(id);
    }

    public void setName(String name) {
        ormGroup.setName(name);
    }

    public void setInstant(boolean instant) {
        ormGroup.setInstant(instant);
    }

    public void setPosition(long position) {
        ormGroup.setPosition(position);
    }

    public Long getId() {
        return ormGroup.getId();
    }

    public String getName() {
        return ormGroup.getName();
    }

    public boolean getInstant() {
        return ormGroup.getInstant();
    }

    public long getPosition() {
        return ormGroup.getPosition();
    }
}
