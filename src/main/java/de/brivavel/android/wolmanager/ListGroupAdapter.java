package de.brivavel.android.wolmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Stack;

/**
 * Group adapter for the SimpleCursorAdapter. onCreateContextMenu does nothing since
 * the implementation is in GroupsActivity.java
 */
public class ListGroupAdapter extends SimpleCursorAdapter implements View.OnCreateContextMenuListener {
	private DBManager myHelper;
	private SQLiteDatabase myDB;

	public ListGroupAdapter(Context context, int layout, 
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
	
	/**
	 * For each group, we generate the TextView and the TextViews with the group data and associate the power button
	 * with the send magic package logic.
	 */
	public void bindView(View v, final Context context, Cursor cursor) {
		// Name
        TextView text1 = v.findViewById(R.id.cli_text1);
        text1.setText(cursor.getString(1));
        
        // Devices in the Group
        TextView text2 = v.findViewById(R.id.cli_text2);
        // Names are popped in reverse query order. Links returned as A, B, C are shown as "C, B,
        // A".
        Stack<String> devices = new Stack<String>(); 
        // Opens a separate connection for each bound row and closes it once the names are
        // collected.
        myHelper = new DBManager(context);
		myDB = myHelper.getReadableDatabase();

        // Copied before the loop so the click listener keeps this row's group id after the cursor
        // moves.
        final int groupId = cursor.getInt(0);
        Cursor cDevId = myDB.query("devices_to_groups", new String[] {"id_device"}, 
				"id_group = " + "'" + groupId + "'", null, null, null, null);
		// Runs one devices query per linked id.
		while(cDevId.moveToNext()) {
			Cursor c = myDB.query("devices", new String[] {"name"}, 
					"_id = " + "'" + cDevId.getInt(0) + "'", null, null, null, null);
			// Assumes the linked device exists. deleteDevice removes its links together with the
			// device.
			c.moveToFirst();
			devices.push(c.getString(0));
			c.close();
		}
		cDevId.close();
		myDB.close();
		// A group with no devices shows an empty second line.
		String devicesInGroup = "";
		while(!devices.empty()) {
			devicesInGroup += devices.pop();
			// The separator goes only between names, never after the last one.
			if(!devices.empty()) {
				devicesInGroup += ", ";
			}
		}
		text2.setText(devicesInGroup);

        // Register a Listener with the power button
        final ImageView iv = v.findViewById(R.id.cli_wakeBtn);
        
        // If this was an instant-wake, change the picture
        if(cursor.getInt(cursor.getColumnIndex("instant")) == 1) { 
        	iv.setImageResource(R.drawable.custom_power_button_clicked); 
        } else {
        	// A recycled row view may still show another group's pressed image.
        	iv.setImageResource(R.drawable.ic_power_settings_new_black_24dp);
        }
        
        // Send magic package to all devices
        iv.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		myHelper = new DBManager(v.getContext());
        		myDB = myHelper.getReadableDatabase();
        		
	       		// Links are read again at click time, so membership changed after binding is still
	       		// respected.
	       		Cursor cDeviceId = myDB.query("devices_to_groups", new String[] {"id_device"}, 
        				"id_group = " + "'" + groupId + "'", null, null, null, null);
	       		
	        	while(cDeviceId.moveToNext()) {
	        		Cursor cDevices = myDB.query("devices", 
	        				new String[] {"name", "ip", "mac", "port"}, "_id = " + "'" + cDeviceId.getInt(0) + "'", 
	                		null, null, null, null);
	                cDevices.moveToFirst();
	                // Column order is name, ip, mac, port. This passes ip, mac, port and then
	                // name.
	                MainActivity.WOLScript.sendMagicPacket(cDevices.getString(1), cDevices.getString(2), 
	                		cDevices.getInt(3), cDevices.getString(0), v.getContext());
	                cDevices.close();
	        	}
	        	cDeviceId.close();
	        	// Runs after every device has been sent a packet. The button image changes even
	        	// when the group is empty.
	        	myDB.close();
	        	((ImageView) v).setImageResource(R.drawable.custom_power_button_clicked);
        	}
        });

        //Associate the context menu
	    v.setOnCreateContextMenuListener(this);
        super.bindView(v, context, cursor);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Not used - we associate the context menu elements to the list in each activity
	}
}
