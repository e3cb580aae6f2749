package de.brivavel.android.wolmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Device adapter for the SimpleCursorAdapter. onCreateContextMenu does nothing since
 * the implementation is in DevicesActivity.java
 */
public class ListDeviceAdapter extends SimpleCursorAdapter implements View.OnCreateContextMenuListener {
	/**
	 * Both fields are reassigned on every click of any row's button, so no row keeps its own
	 * connection.
	 */
	private DBManager myHelper;
	private SQLiteDatabase myDB;

	public ListDeviceAdapter(Context context, int layout, 
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	/**
	 * For each device, we generate the TextView and the TextViews with the device data and associate the power button
	 * with the send magic package logic.
	 */
	public void bindView(View v, Context context, Cursor cursor) {
    	// The id is copied now because the shared cursor moves on as other rows are bound. The
    	// click listener must not read it later.
    	final int deviceId = cursor.getInt(0);
    	
    	// Name
        TextView text1 = v.findViewById(R.id.cli_text1);
        text1.setText(cursor.getString(1));
        
        // IP Address
        TextView text2 = v.findViewById(R.id.cli_text2);
        text2.setText(cursor.getString(2));

        // Register a Listener with the power button
        final ImageView iv = v.findViewById(R.id.cli_wakeBtn);
        
        // If this was an instant-wake, change the picture
        if (cursor.getInt(cursor.getColumnIndex("instant")) == 1) { 
        	// An instant value of 1 shows the pressed button image for the row.
        	iv.setImageResource(R.drawable.custom_power_button_clicked); 
        } else {
        	// A recycled row view may still show another device's pressed image.
        	iv.setImageResource(R.drawable.ic_power_settings_new_black_24dp);
        }
        
        // Add the click Listener
        iv.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Load Data + Send Magic Packet - new DB Object, because we are outside of the actual Activity
        		myHelper = new DBManager(v.getContext());
        		myDB = myHelper.getReadableDatabase();
        		// Column order is name, ip, mac, port. The call below passes ip (1), mac (2), port
        		// (3) and then name (0).
        		Cursor c = myDB.query("devices", 
        				new String[] {"name", "ip", "mac", "port"}, "_id = " + "'" + deviceId + "'", 
        				null, null, null, null);
                c.moveToFirst();
                MainActivity.WOLScript.sendMagicPacket(c.getString(1), c.getString(2), 
                		c.getInt(3), c.getString(0), v.getContext());
        	    // Closed right after the send, so the connection is open only during the click.
        	    c.close();
        	    myDB.close();
        	    ((ImageView) v).setImageResource(R.drawable.custom_power_button_clicked);
        	}
        });

        //Associate the context menu
	    v.setOnCreateContextMenuListener(this);
        // With empty from and to arrays, the superclass adds no bindings of its own.
        super.bindView(v, context, cursor);
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Not used - we associate the context menu elements to the list in each activity
	}
}
