package de.brivavel.android.wolmanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Activity is responsible for saving Devices to the SQLite database.
 */
public class AddDeviceActivity extends Activity {

	private DBManager myHelper;
	private SQLiteDatabase myDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device);
		
		myHelper = new DBManager(this);
		
		//Load shared preferences
		SharedPreferences pref = getSharedPreferences(getPackageName()+"_preferences", MODE_PRIVATE);
		
		EditText etPort = findViewById(R.id.etx_addDevicePort);
		//Default port is 9
		etPort.setText(pref.getString("defaultport", "9"));

		// Edit mode is keyed on the "edit_id" extra. saveDevice checks the same extra to choose
		// between update and insert.
		if(this.getIntent().hasExtra("edit_id")) {
			long id = getIntent().getExtras().getLong("edit_id");		
			Cursor devices;		
			//Start database manager with cursor object
			myDB = myHelper.getReadableDatabase();
			// This looks up one row by its _id. The id is a long, so only digits go into the
			// quoted selection.
			devices = myDB.query(
					"devices",
					new String[] { "_id", "name", "ip", "mac", "port", "instant" },
					"_id = '" + id + "'",
					null,
					null,
					null,
					null);

			// The activity manages this cursor, so it is not closed by hand here.
			startManagingCursor(devices);
			
			//Declare table columns
			int nameColumn = devices.getColumnIndex ("name");
			int ipColumn = devices.getColumnIndex ("ip");
			int macColumn = devices.getColumnIndex ("mac");
			int portColumn = devices.getColumnIndex ("port");
			
			// moveToFirst must come before isFirst. On an empty result isFirst is false and the
			// form keeps its defaults.
			devices.moveToFirst();
			if (devices != null && devices.isFirst()) {
				//Set name
				EditText etName = findViewById(R.id.etx_addDeviceName);
				etName.setText(devices.getString(nameColumn));
				//Set IP
				EditText etIp = findViewById(R.id.etx_addDeviceIp);
				etIp.setText(devices.getString(ipColumn));			
				//Set mac address block by block
				EditText etMac1 = findViewById(R.id.etx_addDeviceMac1);
				// The MAC is stored as six pairs joined by colons, 17 characters, e.g.
				// "00:1A:2B:3C:4D:5E". The blocks start at offsets 0, 3, 6, 9, 12 and 15, so each
				// substring skips one colon.
				etMac1.setText(devices.getString(macColumn).substring(0, 2));
				EditText etMac2 = findViewById(R.id.etx_addDeviceMac2);
				etMac2.setText(devices.getString(macColumn).substring(3,5));
				EditText etMac3 = findViewById(R.id.etx_addDeviceMac3);
				etMac3.setText(devices.getString(macColumn).substring(6,8));
				EditText etMac4 = findViewById(R.id.etx_addDeviceMac4);
				etMac4.setText(devices.getString(macColumn).substring(9,11));
				EditText etMac5 = findViewById(R.id.etx_addDeviceMac5);
				etMac5.setText(devices.getString(macColumn).substring(12,14));
				EditText etMac6 = findViewById(R.id.etx_addDeviceMac6);
				etMac6.setText(devices.getString(macColumn).substring(15));				
				//Set port
				etPort.setText(devices.getString(portColumn));
				//Set check box for instant wake
				CheckBox chkInstant = findViewById(R.id.chk_instantWakeDevice);
				// Index 5 is "instant" in the projection above. saveDevice stores it as 1 or 0.
				chkInstant.setChecked(devices.getString(5).equalsIgnoreCase("1") ? true : false);
			}			
		}		
	}
	
	/**
	 * onResume reopens the database through the helper after every pause. Saving after returning
	 * to this screen uses that handle.
	 */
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

	public void onButtonClick(View view) {		 
		//Switch buttons by their IDs
		switch (view.getId()) {
			case R.id.btn_addDeviceSave:
				saveDevice();
				break;
				
			case R.id.btn_addDeviceCancel:
				myDB.close();
				finish(); // Finish activity and return to start activity
				break;
		}
    }
	
	//Method for saving devices in database 
	public void saveDevice () {
		EditText name = findViewById(R.id.etx_addDeviceName);
		EditText ip = findViewById(R.id.etx_addDeviceIp);
		EditText mac1 = findViewById(R.id.etx_addDeviceMac1);
		EditText mac2 = findViewById(R.id.etx_addDeviceMac2);
		EditText mac3 = findViewById(R.id.etx_addDeviceMac3);
		EditText mac4 = findViewById(R.id.etx_addDeviceMac4);
		EditText mac5 = findViewById(R.id.etx_addDeviceMac5);
		EditText mac6 = findViewById(R.id.etx_addDeviceMac6);
		EditText port = findViewById(R.id.etx_addDevicePort);
		CheckBox instantWake = findViewById(R.id.chk_instantWakeDevice);
		int instantFlag = 0;
		
		if(instantWake.isChecked()) { instantFlag = 1; };
		
		//Add all mac-blocks, so validation can check them
		String strMac = mac1.getText().toString()+":"+mac2.getText().toString()+":"+mac3.getText().toString()+":"+mac4.getText().toString()+":"+mac5.getText().toString()+":"+mac6.getText().toString();

		
		//Call validation method
		Stack<String> stkError = this.inputValidation(name, ip, strMac, port);
		int stkErrorLength = stkError.size();
		//No input errors
		if(stkErrorLength == 0) {
			ContentValues values = new ContentValues();
			
			// Name einfügen (Neues Element 'Name' mit Wert name)
			values.put("name", name.getText().toString());
			
			// ip einfügen (Neues Element 'ip' mit Wert ip)
			values.put("ip", ip.getText().toString());
			
			// Mac einfügen (Neues Element 'mac' mit Wert mac)
	        values.put("mac", strMac);
	        
	        // Port einfügen (Neues Element 'port' mit Wert port)
	        values.put("port", Integer.parseInt(port.getText().toString()));
	        
	        // instant einfügen (Neues Element 'instant' mit Wert instant)
	        values.put("instant", instantFlag);
			
			//Check if this activity is called from editing a device or to create a new one
			if(this.getIntent().hasExtra("edit_id")) {
				long id = getIntent().getExtras().getLong("edit_id");		
				myDB.update("devices", values, "_id = '" + id + "'", null);
				Toast.makeText(this, "'" + values.getAsString("name") + "' " + getResources().getString(R.string.updated), Toast.LENGTH_LONG).show();
			}
			else {							
				myDB.insert("devices", null, values);
				Toast.makeText(this, "'" + values.getAsString("name") + "' " + getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
			}

			//Close activity
	        this.finish();			
		}
		//Input errors
		else {
			//Warning with description of wrong input attributes to users
			Toast.makeText(this, getResources().getString(R.string.error_form) + stkError, Toast.LENGTH_LONG).show();						
		}		 
	}
	
	/**
	 * Returns one label per invalid field; an empty stack means the form may be saved. It also
	 * sets an empty port field to "9".
	 */
	public Stack<String> inputValidation(EditText name, EditText ip, String strMac, EditText port) {
		
		//Output for wrong input
		Stack<String> stkError = new Stack<String>();
		
		//Name must not be empty
		if(name.getText().toString().matches("")) {			
			stkError.push(" " + getResources().getString(R.string.txt_addDeviceName));
		}
		
		//------All IPs and hostnames are valid and correct------
		Pattern p = Pattern.compile("[a-zA-Z]");
		//Matches method to find if txt input is a String
		Matcher m = p.matcher(ip.getText().toString());
		//If find is true, the IP txt input is recognized as a word
		if(m.find()) {
			//Hostname is valid
			if(!ip.getText().toString().matches("(\\w+(-\\w+)*\\.)+\\w+")) {
				stkError.push(getResources().getString(R.string.txt_addDeviceIp));
			}
		}
		//------IP is correct------
		else if(!ip.getText().toString().matches("((0|[1-9]\\d?|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(0|[1-9]\\d?|1\\d{2}|2[0-4]\\d|25[0-5])")) {
			stkError.push(" " + getResources().getString(R.string.txt_addDeviceIp));
		}
			

		//MAC adress is correct
		if(!strMac.matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) {			
			stkError.push(" " + getResources().getString(R.string.txt_addDeviceMac));
		}
		//------All Ports are valid and correct (0-65535)------	
		//Matches method to find if txt input is a String
		p = Pattern.compile("[a-zA-Z]");
		m = p.matcher(port.getText().toString());
		//There were no input at all ->take as preset
		if(port.getText().toString().matches("")) {
			port.setText("9");
		}
		//If find is true, the port txt input is recognized as a word; else it must be one to five digits
		else if(m.find() || !port.getText().toString().matches("\\d{1,5}")) {
			stkError.push(" " + getResources().getString(R.string.txt_addDevicePort));
		}
		//Number input smaller 0 or bigger 65535 -> false
		else if(Integer.parseInt(port.getText().toString()) < 0 || Integer.parseInt(port.getText().toString()) > 65535) {
			stkError.push(" " + getResources().getString(R.string.txt_addDevicePort));
		}
		return stkError;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.adddevice, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	//Listener of the menu bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; any other item is passed to the superclass.
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.device_opt_help:
			Intent help = new Intent(this, HelpAddDeviceActivity.class);
			this.startActivity(help);
			break;
		case R.id.device_opt_save:
			saveDevice();
			break;
		case R.id.device_opt_cancel:
			this.finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
}
