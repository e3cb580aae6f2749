/*
 * Plain entity holding one DEVICES row; OrmDeviceDao fills it from a cursor and binds its fields
 * into insert and update statements.
 */
package de.brivavel.android.wolmanager.model.orm;

/**
 * A device to wake, stored in the DEVICES table by OrmDeviceDao.
 */
public class OrmDevice {

    /**
     * Null until inserted; OrmDeviceDao.updateKeyAfterInsert then sets it to the new row id.
     */
    private Long id;
    private String name;
    private String ip;
    private String mac;
    /**
     * Stored in the INTEGER PORT column and bound as a long.
     */
    private int port;
    private long position;
    /**
     * Stored as 1 or 0 in INSTANT and read back as true for any non-zero value.
     */
    private boolean instant;

    public OrmDevice() {
    }

    /**
     * OrmDeviceDao.readEntity passes the columns in table order, so the parameter order must
     * follow it.
     */
    public OrmDevice(Long id, String name, String ip, String mac, int port, long position, boolean instant) {
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.mac = mac;
        this.port = port;
        this.position = position;
        this.instant = instant;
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

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public boolean getInstant() {
        return instant;
    }

    public void setInstant(boolean instant) {
        this.instant = instant;
    }
}
