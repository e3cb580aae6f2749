/*
 * Collects the devices a timer must wake, both those linked directly and those in its linked
 * groups, then sends each one a magic packet. Runs on the IntentService worker thread, one intent
 * at a time, and opens and closes its own readable database for each intent.
 */
package de.brivavel.android.wolmanager;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Started by the alarms that TimerActivity schedules. The "timerProperties" extra holds the
 * timer's columns, _id first; the service wakes the timer's devices and the devices of its
 * groups, each once.
 */
public class TimerService extends IntentService {

	public TimerService() {
		super(TimerService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only element 0, the timer id, is used; it becomes a string because SQLite selection
		// arguments are strings.
		String[] timerId = new String[] { String.valueOf(intent.getIntArrayExtra("timerProperties")[0]) };
		// A device linked both directly and through a group is kept once, in the order first
		// found.
		Set<Integer> deviceIds = new LinkedHashSet<Integer>();
		SQLiteDatabase db = new DBManager(this).getReadableDatabase();

		Cursor c = db.query("timer_to_devices", new String[] { "id_device" }, "id_timer = ?", timerId, null, null, null);
		while (c.moveToNext())
			deviceIds.add(c.getInt(0));
		c.close();

		// The subquery expands the timer's groups into their member devices in one statement.
		c = db.rawQuery("SELECT id_device FROM devices_to_groups WHERE id_group IN "
				+ "(SELECT id_group FROM timer_to_groups WHERE id_timer = ?)", timerId);
		while (c.moveToNext())
			deviceIds.add(c.getInt(0));
		c.close();

		for (int id : deviceIds) {
			c = db.query("devices", new String[] { "ip", "mac", "port" }, "_id = ?",
					new String[] { String.valueOf(id) }, null, null, null);
			// An id with no row in devices is skipped.
			if (c.moveToFirst())
				MainActivity.WOLScript.sendMagicPacketByThread(c.getString(0), c.getString(1), c.getInt(2), this);
			c.close();
		}
		db.close();
	}
}
