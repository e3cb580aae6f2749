/*
 * Holds a timer's seven day flags as ints, so they pass into and out of the timer table's day
 * columns unchanged, while the is methods turn them into booleans.
 */
package de.brivavel.android.wolmanager;

/**
 * The seven day flags of a timer, each 1 (the timer runs that day) or 0, Monday first as in the
 * timer table's mon ... sun columns.
 */
public class Weekdays {
	/**
	 * Each flag should be 1 or 0; the is methods compare with 1, so any other value, such as 2 or
	 * -1, counts as not set.
	 */
	private int monday;
	private int tuesday;
	private int wednesday;
	private int thursday;
	private int friday;
	private int saturday;
	private int sunday;

	/** No day set. */
	public Weekdays() {
	}

	/**
	 * Argument order must follow Monday to Sunday, or days get swapped silently.
	 */
	public Weekdays(int monday, int tuesday, int wednesday, int thursday, int friday, int saturday, int sunday) {
		this.monday = monday;
		this.tuesday = tuesday;
		this.wednesday = wednesday;
		this.thursday = thursday;
		this.friday = friday;
		this.saturday = saturday;
		this.sunday = sunday;
	}

	/**
	 * Raw values, for writing back to the day columns.
	 */
	public int getMonday() { return monday; }
	public int getTuesday() { return tuesday; }
	public int getWednesday() { return wednesday; }
	public int getThursday() { return thursday; }
	public int getFriday() { return friday; }
	public int getSaturday() { return saturday; }
	public int getSunday() { return sunday; }

	/**
	 * True only for exactly 1.
	 */
	public boolean isMonday() { return monday == 1; }
	public boolean isTuesday() { return tuesday == 1; }
	public boolean isWednesday() { return wednesday == 1; }
	public boolean isThursday() { return thursday == 1; }
	public boolean isFriday() { return friday == 1; }
	public boolean isSaturday() { return saturday == 1; }
	public boolean isSunday() { return sunday == 1; }

	/**
	 * Setters take any int without checking; only 1 later reads as set.
	 */
	public void setMonday(int monday) { this.monday = monday; }
	public void setTuesday(int tuesday) { this.tuesday = tuesday; }
	public void setWednesday(int wednesday) { this.wednesday = wednesday; }
	public void setThursday(int thursday) { this.thursday = thursday; }
	public void setFriday(int friday) { this.friday = friday; }
	public void setSaturday(int saturday) { this.saturday = saturday; }
	public void setSunday(int sunday) { this.sunday = sunday; }
}
