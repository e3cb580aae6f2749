package de.brivavel.android.wolmanager;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * Shows the user all known devices. Has context menu items for each device: edit, delete, open in browser and share.
 */
public class DevicesActivity extends ListActivity {
	/**
	 * The helper lives for the whole activity. myDB is open only between onResume and onPause.
	 */
	private DBManager myHelper;
	private SQLiteDatabase myDB;
	
	/** Standard method to init the Activity. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		myHelper = new DBManager(this);
	}
	
	/** On Resume: Open the DB and load the devices. */
	@Override
	protected void onResume() {
	    super.onResume();
	    // Reopening on every resume makes the list show edits made in AddDeviceActivity while this
	    // screen was paused.
	    myDB = myHelper.getReadableDatabase();
		loadDevices();
	}

	/** On Pause: Close the DB. */
	@Override
	protected void onPause() {
		myDB.close();
		super.onPause();
	}
	
	/** Context Menu Click Handling - Edit, open in Browser, Share or delete. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The context menu comes only from the ListView registered in loadDevices, which supplies
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
        	System.exit(1);
            return false;
        }
        
        switch (item.getItemId()) {
        	case R.id.context_edit:
        		// info.id is the row's _id from the cursor, not its list position.
        		editDevice(info.id);
        		break;
        	case R.id.context_delete:
        		deleteDevice(info.id);
        		Toast.makeText(this, getResources().getString(R.string.entry_deleted), Toast.LENGTH_LONG).show();
        		break;
        	case R.id.context_open:
        		// Expects exactly one row for this _id.
        		Cursor c = myDB.query("devices", new String[] {"_id", "ip"}, 
        				"_id =" + "'" + String.valueOf(info.id) + "'", null, null, null, null);
        		c.moveToFirst();
        		openIpInBrowser(c.getString(c.getColumnIndex("ip")));
        		c.close();
        		break;
        	case R.id.context_share:
        		c = myDB.query("devices", new String[] {"_id", "ip"}, 
        				"_id =" + "'" + String.valueOf(info.id) + "'", null, null, null, null);
        		c.moveToFirst();
        		shareIp(c.getString(c.getColumnIndex("ip")));
        		c.close();
        }
        
		return super.onContextItemSelected(item);
	}
	
	/** Send an Intend to share + start it */
	private void shareIp(String ip) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    	sharingIntent.setType("text/plain");
    	sharingIntent.putExtra(Intent.EXTRA_TEXT, ip);
    	startActivity(Intent.createChooser(sharingIntent, 				
    			getResources().getString(R.string.txt_context_share)));
	}
	
	/** Send an Intend to open the ip in a browser */
	private void openIpInBrowser(String ip) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		i.setData(Uri.parse("http://" + ip));
		startActivity(i);
	}

	/** Set the result to the correct id, so that the AddDeviceActivity loads the correct data */
	private void editDevice(long id) {
		Intent addDeviceIntent = new Intent(this, AddDeviceActivity.class);
		// The "edit_id" extra carries the row id of the device to edit.
		addDeviceIntent.putExtra("edit_id", id);
		setResult(RESULT_OK, addDeviceIntent);
		startActivity(addDeviceIntent);
	}

	/** Delete a device - also delete the assigned entries in the timer and group tables. Then reload the list. */
	private void deleteDevice(long id) {
		// The device row and its rows in both link tables are removed together, since the schema
		// cascades nothing. Reloading rebinds the list to the remaining rows.
		myDB.delete("devices", "_id = " + "'" + id + "'", null);
		myDB.delete("devices_to_groups", "id_device = " + "'" + id + "'", null);
		myDB.delete("timer_to_devices", "id_device = " + "'" + id + "'", null);
		loadDevices();
	}

	/** Load devices - query the database, create a Cursor and associate the data with the list.  */
	private void loadDevices() {
		// Column order matters. The adapter reads _id at index 0, name at 1 and ip at 2.
		// onCreateContextMenu uses index 1 as the menu title. Rows are sorted by name.
		Cursor c = myDB.query("devices", new String[] {"_id", "name", "ip", "mac", "port", "instant"}, 
				null, null, null, null, "name");
		startManagingCursor(c);
		
		// The from and to arrays are empty because ListDeviceAdapter.bindView fills every view
		// itself.
		ListDeviceAdapter adapter = new ListDeviceAdapter( 
				this, R.layout.custom_list_item, 
				c, 
				new String[] { },
				new int[] { }
		);
		setListAdapter(adapter);
		registerForContextMenu(this.getListView());
	}
	
	/** Generate the context menu items for each device. */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	     AdapterView.AdapterContextMenuInfo info;
	        try {
	             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        } catch (ClassCastException e) {
	        	System.exit(1);
	            return;
	        }

	        // getItem returns the list's cursor, already moved to this position.
	        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
            if (cursor == null) {
                // For some reason the requested item isn't available, do nothing
                return;
            }

            // Setup the menu header
            menu.setHeaderTitle(cursor.getString(1));
            
	        
            // Inflate a menu xml for each item
            getMenuInflater().inflate(R.menu.context_options_devices, menu);
	        super.onCreateContextMenu(menu, v, menuInfo);
	 }

}
