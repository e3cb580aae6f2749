/*
 * Entity for one TIMER_TO_GROUPS row linking a timer to a group whose members the timer wakes.
 */
package de.brivavel.android.wolmanager.model.orm;

/**
 * One group woken by a timer, stored in TIMER_TO_GROUPS.
 */
public class OrmJoinGroupWithTimer {

    /**
     * Null until inserted and given a row id.
     */
    private Long id;
    /**
     * Plain ids; nothing here checks that the timer or group exists.
     */
    private long timerId;
    private long groupId;

    /**
     * The only constructor; argument order id, timer, group.
     */
    public OrmJoinGroupWithTimer(Long id, long timerId, long groupId) {
        this.id = id;
        this.timerId = timerId;
        this.groupId = groupId;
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

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
