/*
 * Entity for one DEVICES_TO_GROUPS row pairing a group id with a device id; OrmDeviceDao's group
 * query joins through its columns.
 */
package de.brivavel.android.wolmanager.model.orm;

/**
 * One membership of a device in a group, stored in DEVICES_TO_GROUPS.
 */
public class OrmJoinDeviceWithGroup {

    /**
     * Null until inserted; its DAO then writes back the row id.
     */
    private Long id;
    /**
     * Plain ids, not object references; nothing here checks that the group or device exists.
     */
    private long groupId;
    private long deviceId;

    public OrmJoinDeviceWithGroup() {
    }

    /**
     * Argument order id, group, device follows the table columns.
     */
    public OrmJoinDeviceWithGroup(Long id, long groupId, long deviceId) {
        this.id = id;
        this.groupId = groupId;
        this.deviceId = deviceId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }
}
