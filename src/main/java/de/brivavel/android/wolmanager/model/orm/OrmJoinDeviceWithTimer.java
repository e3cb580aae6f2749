/*
 * Entity for one TIMER_TO_DEVICES row naming a timer and a device it wakes;
 * OrmJoinDeviceWithTimerDao reads and writes it.
 */
package de.brivavel.android.wolmanager.model.orm;

/**
 * One device woken by a timer, stored in TIMER_TO_DEVICES.
 */
public class OrmJoinDeviceWithTimer {

    /**
     * Null until inserted; its DAO then sets it to the new row id.
     */
    private Long id;
    private long timerId;
    private long deviceId;

    /**
     * The only constructor; readEntity passes values in column order: id, timer, device.
     */
    public OrmJoinDeviceWithTimer(Long id, long timerId, long deviceId) {
        this.id = id;
        this.timerId = timerId;
        this.deviceId = deviceId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTimerId() {
        return timerId;
    }

    public void setTimerId(long timerId) {
        this.timerId = timerId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }
}
