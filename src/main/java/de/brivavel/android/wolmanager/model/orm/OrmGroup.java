/*
 * Entity for one GROUPS row with a lazily loaded device list. OrmGroupDao.attachEntity hands it
 * the session, and getDevices uses that session's OrmDeviceDao to run the join query once and
 * caches the result in the instance.
 */
package de.brivavel.android.wolmanager.model.orm;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * A group of devices, stored in the GROUPS table by OrmGroupDao. Its devices are joined through
 * DEVICES_TO_GROUPS.
 */
public class OrmGroup {

    /**
     * Null until inserted; OrmGroupDao.updateKeyAfterInsert writes the new row id here.
     */
    private Long id;
    private String name;
    /**
     * Stored as 1 or 0 in INSTANT.
     */
    private boolean instant;
    private long position;

    /**
     * Resolved on first access and kept until the entity is loaded again.
     */
    private List<OrmDevice> devices;

    /**
     * Set by OrmGroupDao when the entity is attached; getDevices needs it.
     */
    private transient DaoSession daoSession;

    public OrmGroup() {
    }

    /**
     * Parameter order follows the GROUPS columns, which OrmGroupDao.readEntity relies on.
     */
    public OrmGroup(Long id, String name, boolean instant, long position) {
        this.id = id;
        this.name = name;
        this.instant = instant;
        this.position = position;
    }

    /**
     * Called by OrmGroupDao.attachEntity; a group made with new and never inserted or loaded keeps
     * a null session.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getInstant() {
        return instant;
    }

    public void setInstant(boolean instant) {
        this.instant = instant;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * The devices joined to this group. Throws DaoException for a group that was never stored or
     * loaded through a DAO.
     */
    public List<OrmDevice> getDevices() {
        // A cached list, even an empty one, is returned without querying again.
        if (devices == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads may both query; the first to take
            // the lock keeps its list.
            List<OrmDevice> devicesNew = daoSession.getOrmDeviceDao()._queryOrmGroup_Devices(id);
            synchronized (this) {
                // Checked again under the lock so a list stored by another thread meanwhile is not
                // replaced.
                if (devices == null) {
                    devices = devicesNew;
                }
            }
        }
        // Later changes in DEVICES_TO_GROUPS do not show in this list.
        return devices;
    }
}
