/*
 * Holds one timer row: id, name, time of day as hour and minute, a repeat value, one flag per
 * weekday, and a position, each with a plain getter and setter. The single constructor takes every
 * value, so no field relies on a default.
 */
package de.brivavel.android.wolmanager.model.orm;

/**
 * A wake timer with its time, repeat mode and week days, stored in the TIMER table by OrmTimerDao.
 */
public class OrmTimer {

    /**
     * Boxed so that null can mean "no row yet", as hasKey-style checks expect; every other field
     * except name is a primitive and so is never null.
     */
    private Long id;
    private String name;
    private int hour;
    private int minute;
    private long repeat;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;
    private long position;

    /**
     * transient keeps the session out of Java serialization; only __setDaoSession stores it.
     */
    private transient DaoSession daoSession;

    /**
     * Takes all thirteen values in field order, with the weekday flags running Monday to Sunday.
     */
    public OrmTimer(Long id, String name, int hour, int minute, long repeat, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday, long position) {
        this.id = id;
        this.name = name;
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
        this.sunday = sunday;
        this.position = position;
    }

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

    /**
     * No range check: any int is stored as given, for minute as well as hour.
     */
    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public long getRepeat() {
        return repeat;
    }

    public void setRepeat(long repeat) {
        this.repeat = repeat;
    }

    /**
     * The weekday flags are independent of one another; nothing here keeps them consistent with
     * repeat.
     */
    public boolean getMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public boolean getTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean getWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }

    public boolean getThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public boolean getFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public boolean getSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public boolean getSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
