package de.brivavel.android.wolmanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Stack;

/**
 * This activity saves a new group in database or changes existing group,
 * if it was called to edit a group.
 */
public class AddGroupActivity extends ListActivity {
	
	/**
	 * Filled from chkDevices in saveGroup and popped until empty when the links are written.
	 */
	private Stack<Integer> stkDevices = new Stack<Integer>(); //Devices to be inserted in the group
	private DBManager myHelper;
	private SQLiteDatabase myDB;
	/**
	 * devices, devId and chkDevices are parallel arrays: index i is the same device, in name
	 * order.
	 */
	private String [] devices; //Name of devices
	int [] devId; //ID of the devices
	boolean [] chkDevices; //Check box array
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_group);	
		
		myHelper = new DBManager(this);
		myDB = myHelper.getReadableDatabase();
		// Sorting by name fixes the order of the selection dialog and of all three arrays.
		Cursor cDevices = myDB.query(
				"devices",
				new String[] { "_id", "name" },
				null,
				null,
				null,
				null,
				"name");

		//Create an array to store the devices and to fill them up from the database
		devices = new String[cDevices.getCount()];
		//Store the ID of the device in an array
    	devId = new int[cDevices.getCount()];
    	//Checkbox array, name and ID array have one index number per device
		chkDevices = new boolean[cDevices.getCount()];
		int i = 0;

		// The cursor starts before the first row, so moveToNext visits every device and i stays
		// within getCount.
		while(cDevices.moveToNext()) {
	    	devices[i] = cDevices.getString(1);                             		
	    	devId[i] = cDevices.getInt(0);	
	    	i++;
		}
		cDevices.close();
		
		//If this activity is called from editing a group, get extras with group ID
		if(this.getIntent().hasExtra("edit_id")) {
			long id = getIntent().getExtras().getLong("edit_id");		
			Cursor groups; 
			//Database to store the devices in the group and to access the appropriate data to the group
			myDB = myHelper.getReadableDatabase();
			groups = myDB.query(
					"groups",
					new String[] { "_id", "name", "instant" },
					"_id = '" + id + "'",
					null,
					null,
					null,
					null);
			
			startManagingCursor(groups);
			//This cursor holds the IDs of all devices of the appropriate group
			Cursor cDeviceId = myDB.query(
					"devices_to_groups",
					new String[] { "id_device" },
					"id_group = '" + id + "'",
					null,
					null,
					null,
					null);
			
			//All devices, which are part of the group, are checked in chkDevices.
			while(cDeviceId.moveToNext()) {
				for(int j=0; j<devId.length; j++)	{
					if(devId[j] == cDeviceId.getInt(0)) {
						chkDevices[j] = true;
					}
				}
			}
			cDeviceId.close();
			
			int nameColumn = groups.getColumnIndex ("name");			
			
			groups.moveToFirst();
			// isFirst is false when no group has this id; the form then stays empty.
			if (groups != null && groups.isFirst()) {
				EditText name = findViewById(R.id.etx_addGroupName);
				name.setText(groups.getString(nameColumn));
				
				CheckBox chkInstant = findViewById(R.id.chk_instantWakeGroup);
				// Index 2 is "instant" in the projection. saveGroup writes it as 1 or 0.
				chkInstant.setChecked(groups.getString(2).equals("1") ? true : false);
			}
		}
			
		// The list holds fixed entries. A click on any of them opens the device dialog, because
		// the position is not used.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.addGroup));
		this.setListAdapter(arrayAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		//List dialog for choosing devices
		AlertDialog.Builder aB = new AlertDialog.Builder(this);
		aB.setTitle(R.string.txt_devices);
		aB.setIcon(R.drawable.ic_menu_preferences);
	    	    	
		// chkDevices is both the dialog's initial state and the place each toggle is written back
		// to, so choices survive reopening the dialog.
		aB.setMultiChoiceItems(devices, chkDevices,	new DialogInterface.OnMultiChoiceClickListener() {   	       
   	            @Override
   	            public void onClick(DialogInterface dialog, int which,	boolean isChecked) {
   	                if (isChecked) {
   	                    // If the user checked the item, write it to the array
   	                	chkDevices[which] = true;
   	                } else {
   	                	chkDevices[which] = false;
   	                }
   	                
   	             }
   	        });
	 
		// OK only closes the dialog; the selection is already stored in chkDevices.
		aB.setPositiveButton(android.R.string.ok, null);
		aB.show();		
	}
	
	@Override
	protected void onPause() {
		myDB.close();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myDB = myHelper.getReadableDatabase();
	}
	
	public void onButtonClick(View view){
		switch (view.getId()) {
		case R.id.btn_addGroupSave:
			saveGroup();
			break;
			
		case R.id.btn_addGroupCancel:
			//Finish activity and return to start
			finish();
			break;
		}
    }
	
	public void saveGroup() {
		for(int i=0; i<chkDevices.length; i++) {
			if(chkDevices[i]) {
				//Save all checked devices
				stkDevices.push(devId[i]);				
			}
		}
		
		//There was no device selected -> display warning
		if(stkDevices.empty()) {
			Toast.makeText(this,  getResources().getString(R.string.noDevices), Toast.LENGTH_SHORT).show();
		}
		//There are some devices selected
		else {
			EditText name = findViewById(R.id.etx_addGroupName);
			CheckBox instantWake = findViewById(R.id.chk_instantWakeGroup);
			int instantFlag = 0;

			if(instantWake.isChecked()) { instantFlag = 1; };

			//Every group gets an own ID (_id), which is used to define the devices, that belong to a group
			ContentValues values = new ContentValues();
			
	        values.put("instant", instantFlag);
			// An empty name is replaced by the R.string.group text.
			if(name.getText().toString().equals("")) {
				// Name = 'Group' if no name is defined (Neues Element 'name' mit Wert 'String')
				values.put("name", getResources().getString(R.string.group));
			}
			else {
				// Neues Element 'name' mit Wert 'String'
				values.put("name", name.getText().toString());
			}
			long lastId;
			if(this.getIntent().hasExtra("edit_id")) {
				//Fetch the ID of the group, which is changed
				lastId = getIntent().getExtras().getLong("edit_id");		
				//Update the table groups with the new name and delete all entries in the table devices_to_groups that belong to the group
				myDB.update("groups", values, "_id = '" + lastId + "'", null);
				myDB.delete("devices_to_groups", "id_group = '" + lastId+"'", null);
				Toast.makeText(this, "'" + values.getAsString("name") + "' " + getResources().getString(R.string.updated), Toast.LENGTH_LONG).show();
			}
			else {							
				// insert returns the new row id, which becomes id_group of each link row below.
				lastId = myDB.insert("groups", null, values);
				Toast.makeText(this, "'" + values.getAsString("name") + "' " + getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
			}

			//link group with checked devices
			while(!stkDevices.empty()) {
				ContentValues valDevices = new ContentValues();
				
				// Gruppen ID speichern (Neues Element 'id_group' mit Wert lastId)
				valDevices.put("id_group", lastId);
				
				// Geräte ID speichern (Neues Element 'id_device')
				valDevices.put("id_device", stkDevices.pop());
				
				myDB.insert("devices_to_groups", null, valDevices);		
			}
	        this.finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.addgroup, menu);
			return super.onCreateOptionsMenu(menu);
	}
		
	//Listener of the menu bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.group_opt_help:
			Intent help = new Intent(this, HelpAddGroupActivity.class);
			this.startActivity(help);
			break;
		case R.id.group_opt_save:
			saveGroup();
			break;
		case R.id.group_opt_cancel:
			this.finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}	
}
