/*
 * Wraps an OrmGroup for passing between Android components as a Parcelable and for JSON export and
 * import, forwarding every getter and setter to the wrapped entity. Exported JSON nests each
 * member device, taken from the group's device relation, as a DeviceWrapper JSON object under
 * "devices". The parcel form is an array of four strings that writeToParcel and the Parcel
 * constructor keep in the same order. A static query resolves a group id to its devices through
 * the device-group join table in the application's greenDAO session.
 */
package de.brivavel.android.wolmanager.wake;

import android.os.Parcel;
import android.os.Parcelable;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.util.AppSettings;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroupDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupWrapper implements Parcelable {

    /**
     * Either created fresh by the no-argument constructor or shared with the caller who passed it
     * in, so changes through the setters reach that object.
     */
    private OrmGroup group;

    public GroupWrapper() {
        this.group = new OrmGroup();
    }

    public GroupWrapper(OrmGroup group) {
        this.group = group;
    }

    /**
     * Tests for id and position with has() instead of catching exceptions, so only a missing name
     * or instant throws. Position first takes the id and is replaced by "position" when present:
     * id 7 with position 2 ends with position 2, and id 7 alone gives position 7.
     */
    public GroupWrapper(JSONObject jsonObject) throws JSONException {
        this();
        if(jsonObject.has("id")){
            setId(jsonObject.getLong("id"));
            setPosition(jsonObject.getLong("id"));
        }
        setName(jsonObject.getString("name"));
        setInstant(jsonObject.getBoolean("instant"));
        if(jsonObject.has("position")){
            setPosition(jsonObject.getLong("position"));
        }

    }

    /**
     * Slot order is id, name, instant, position. A null id marks a group without id, and any
     * instant value other than "0" counts as true.
     */
    protected GroupWrapper(Parcel in) {
        this();
        String[] stringArray = new String[4];
        in.readStringArray(stringArray);
        setId(stringArray[0] == null ? null : Long.valueOf(stringArray[0]));
        setName(stringArray[1]);
        setInstant(!stringArray[2].equals("0") ? true : false);
        setPosition(Long.parseLong(stringArray[3]));
    }

    public static final Creator<GroupWrapper> CREATOR = new Creator<GroupWrapper>() {
        @Override
        public GroupWrapper createFromParcel(Parcel in) {
            return new GroupWrapper(in);
        }

        @Override
        public GroupWrapper[] newArray(int size) {
            return new GroupWrapper[size];
        }
    };

    /**
     * toJson passes false for withId, so neither the group nor, through DeviceWrapper.toJson, its
     * nested devices carry an id.
     */
    private JSONObject buildJson(boolean withId) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if(withId) {
            jsonObject.accumulate("id", getId());
        }
        jsonObject.accumulate("name", getName());
        jsonObject.accumulate("instant", getInstant());
        jsonObject.accumulate("position", getPosition());
        // Marks the exported object as a group.
        jsonObject.accumulate("type", AppSettings.ItemType.GROUP);

        JSONArray jsonArrayDevices = new JSONArray();
        // group.getDevices() is the entity's relation to its member devices. Each one is wrapped
        // only to reuse the device JSON layout.
        for(OrmDevice device: group.getDevices()){
            DeviceWrapper deviceWrapper = new DeviceWrapper(device);
            jsonArrayDevices.put(deviceWrapper.toJson());
        }

        jsonObject.accumulate("devices", jsonArrayDevices);

        return jsonObject;
    }

    public OrmGroup getGroup() {
        return group;
    }

    public JSONObject toJson() throws JSONException {
        return buildJson(false);
    }

    public String getName() {
        return group.getName();
    }

    public long getPosition() {
        return group.getPosition();
    }

    public boolean getInstant() {
        return group.getInstant();
    }

    public Long getId() {
        return group.getId();
    }

    public void setId(Long id) {
        group.setId(id);
    }

    public void setName(String name) {
        group.setName(name);
    }

    public void setInstant(boolean instant) {
        group.setInstant(instant);
    }

    public void setPosition(long position){
        group.setPosition(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the four-slot order read by the Parcel constructor.
        dest.writeStringArray(new String[]{getId() == null ? null : String.valueOf(getId()), getName(), getInstant() ? "1" : "0", String.valueOf(getPosition())});
    }

    /**
     * Public entry point that delegates to the private query.
     */
    public static DeviceWrapper[] findDevicesByGroup(long groupId){
        return queryDevicesByGroup(groupId);
    }

    /**
     * Runs two queries. It first collects the device ids linked to groupId in the join table, then
     * loads those devices sorted by ascending id. If the join rows hold device ids 5, 2 and 5, the
     * result holds wrappers for devices 2 and 5 once each, and an id without a device row is
     * simply absent.
     */
    private static DeviceWrapper[] queryDevicesByGroup(long groupId){
        // Uses the DAO session held by the App singleton, so the application must be initialized
        // before this runs.
        QueryBuilder<OrmJoinDeviceWithGroup> queryBuilderJoinDeviceWithGroup = App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().queryBuilder();

        queryBuilderJoinDeviceWithGroup.where(OrmJoinDeviceWithGroupDao.Properties.GroupId.eq(groupId));

        List<OrmJoinDeviceWithGroup> listOrmJoinDeviceWithGroup = queryBuilderJoinDeviceWithGroup.list();

        Long[] deviceIds = new Long[listOrmJoinDeviceWithGroup.size()];

        for(int i = 0; i < listOrmJoinDeviceWithGroup.size(); i++){
            deviceIds[i] = listOrmJoinDeviceWithGroup.get(i).getDeviceId();
        }

        QueryBuilder<OrmDevice> queryBuilderDevice = App.getInstance().getDaoSession().getOrmDeviceDao().queryBuilder();
        queryBuilderDevice.where(OrmDeviceDao.Properties.Id.in(deviceIds));
        queryBuilderDevice.orderAsc(OrmDeviceDao.Properties.Id);

        List<OrmDevice> listOrmDevice = queryBuilderDevice.list();

        // Returns null instead of an array when the device query gives no list. Otherwise the
        // array matches the list's size and order.
        if(listOrmDevice != null){
            DeviceWrapper[] deviceWrappers = new DeviceWrapper[listOrmDevice.size()];
            for(int i = 0; i< listOrmDevice.size(); i++){
                deviceWrappers[i] = new DeviceWrapper(listOrmDevice.get(i));
            }
            return deviceWrappers;
        }
        return null;
    }
}
