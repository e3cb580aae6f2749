/*
 * Wakes machines over the network with Wake-on-LAN and hosts the app's main screen. On create, a
 * background thread reads the database and sends packets to every device in groups marked for
 * instant wake, then to every device marked itself. It posts a message per group or device to a
 * handler that shows a toast on the main thread. Meanwhile two tabs, devices and groups, are
 * built, and the start tab comes from preferences, with missing defaults written on first run.
 * WOLScript builds the packet and either sends it in place or passes it to a SendPacketAsync task.
 */
package de.brivavel.android.wolmanager;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends TabActivity {
	private Thread mThread;
	private SQLiteDatabase myDB;
	private DBManager myHelper;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs there and may show toasts for the wake thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 0:
					// what 0 carries the group or device name in obj, e.g. a group "Office" gives
					// the instant-wake label followed by ": Office".
					Toast.makeText(MainActivity.this, getResources().getString(R.string.chk_instantWake) + ": " + msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(MainActivity.this, "No Instant Wake", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The database work and blocking sends run here, off the main thread; tab setup below goes
        // on without waiting for it.
        mThread = new Thread() {
		public void run() {
			myHelper = new DBManager(MainActivity.this);
			myDB = myHelper.getReadableDatabase();
			
			// Column 0 is the group id used for the join below, column 1 the name shown in the
			// toast.
			Cursor groups = myDB.query("groups", new String[]{"_id", "name"}, "instant = '1'", null, null, null, null);
			
			while(groups.moveToNext()) { // Wake every Group
				// devices_to_groups links groups to devices; each linked id is then looked up in
				// devices on its own.
				Cursor devId = myDB.query("devices_to_groups", new String[]{"id_device"}, "id_group = '" + groups.getInt(0) + "'", null, null, null, null);
				while(devId.moveToNext()) { // Wake every Device in the current Group
					Cursor devices = myDB.query("devices", new String[]{"ip", "mac", "port", "name"}, "_id = '" + devId.getInt(0) + "'", null, null, null, null);
					while(devices.moveToNext()) { // Wake the Device
						// The synchronous sender is used because this is already a worker thread;
						// its result is ignored.
						WOLScript.sendMagicPacketByThread(devices.getString(0), devices.getString(1), devices.getInt(2), MainActivity.this);
					}
					devices.close();
				}
				devId.close();
				// Sent once per group after all its devices, not per device.
				mHandler.sendMessage(mHandler.obtainMessage(0, groups.getString(1)));
			}
			groups.close();
			
			// A device that is in an instant group and also marked itself is woken twice.
			Cursor c = myDB.query("devices", new String[]{"name","ip", "mac", "port"}, "instant = '1'", null, null, null, null);
			
			while(c.moveToNext()) { // Wake every Device marked for instant wake
				WOLScript.sendMagicPacketByThread(c.getString(1), c.getString(2), c.getInt(3), MainActivity.this);
				mHandler.sendMessage(mHandler.obtainMessage(0, c.getString(0)));
			}
			c.close();
			myDB.close();
		}
        };
        mThread.start();
        
        Resources res = getResources();
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab
        
        // Devices
        intent = new Intent().setClass(this, DevicesActivity.class);
        // Tab 0 is devices and tab 1 is groups; these indexes are what the defaultscreen value
        // selects.
        spec = tabHost.newTabSpec("devices").setIndicator(res.getString(R.string.txt_devices),
                          res.getDrawable(R.drawable.tab_indicator_devices))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        // Groups
        intent = new Intent().setClass(this, GroupsActivity.class);
        spec = tabHost.newTabSpec("groups").setIndicator(res.getString(R.string.txt_groups),
                          res.getDrawable(R.drawable.tab_indicator_groups))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        // Uses the same file name that the default shared preferences would use, so values stored
        // from SettingsActivity are likely read here.
        SharedPreferences pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // The value is stored as a string and must parse as an integer tab index; a missing key
        // gives "0", the devices tab.
        int screen = Integer.parseInt(pref.getString("defaultscreen", "0"));
        
        // On first run the default is stored so later reads find it.
        if(!pref.contains("defaultscreen")) {
        	SharedPreferences.Editor prefEdit = pref.edit();
        	prefEdit.putString("defaultscreen", "0");
        	prefEdit.commit();
        	screen = 0;
        }
        
        // time24 is only seeded here with "24"; nothing in this activity reads it.
        if(!pref.contains("time24")) {
        	SharedPreferences.Editor timePref = pref.edit();
        	timePref.putString("time24", "24");
        	timePref.commit();
        }
        
        //Auswählen welcher Tab zuerst angezeigt wird
        tabHost.setCurrentTab(screen);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The dialog reuses the default-screen names, so list position 0 opens the device form and
    	// 1 the group form.
    	java.lang.CharSequence[] menuItems = getResources().getStringArray(R.array.default_screen_names);
    	 
        switch (item.getItemId()) {
        case R.id.main_opt_add:
        	new AlertDialog.Builder(this)
			.setTitle(R.string.add_new)
        	.setIcon(R.drawable.ic_menu_preferences)
			.setItems(menuItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0: openAddDeviceActivity(); break;
						case 1: openAddGroupActvitity(); break;
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
        	return true;
        	
        case R.id.main_opt_help:
        	Intent helpDialog = new Intent(this, HelpMainActivity.class);
        	startActivity(helpDialog);
        	return true;
        	
        case R.id.main_opt_credits:
        	Intent creditsDialog = new Intent(this, CreditsActivity.class);
        	startActivity(creditsDialog);
        	return true;
        	
        case R.id.main_opt_settings:
        	Intent settingsDialog = new Intent(this, SettingsActivity.class);
        	startActivity(settingsDialog);
        	return true;
        	
        case R.id.main_opt_quit:
        	finish();
        	return true;
        	
        default:
        	return super.onOptionsItemSelected(item);
        }
    }
    
    private void openAddDeviceActivity() {
    	Intent addDevice = new Intent(this, AddDeviceActivity.class);
    	startActivity(addDevice);
    }
    
    private void openAddGroupActvitity() {
    	Intent addGroup = new Intent(this, AddGroupActivity.class);
    	startActivity(addGroup);
    }
    
    /**
     * Two senders share the same packet and address logic: sendMagicPacket hands the work to an
     * AsyncTask and returns at once, sendMagicPacketByThread sends on the calling thread and
     * returns a result.
     */
    public static class WOLScript {
    	
		/**
		 * Sends the Magic Packet to the specified address and, for a
		 * numeric non-broadcast IP, also to its subnet broadcast address.
		 * 
		 * The sending is done in a SendPacketAsync task because
		 * network-related actions are not allowed on the UI thread.
		 * 
		 * @param ip The IP-Address or host name of the target
		 * @param mac The MAC-Address of the target-machine
		 * @param port The Port of the target-machine
		 * @param name The name shown in the result message
		 * @param c The Context used for messages
		 */
		public static void sendMagicPacket(String ip, String mac, int port, String name, Context c) {
			byte[] data = getMacBytes(mac);
	    	// A Wake-on-LAN packet is six 0xFF bytes followed by the MAC repeated 16 times, so a
	    	// 6-byte MAC gives 6 + 96 = 102 bytes.
	    	byte[] bytes = new byte[6 + 16 * data.length];
	    	
	    	//Set IP Address for Subnet Broadcast
	    	Pattern pattern = Pattern.compile("[a-zA-Z]");
	    	Matcher matcher = pattern.matcher(ip);
	    	Stack<String> ips = new Stack<String>();
	    	
	    	//Set the Data for the Magic Packet
	    	for (int i = 0; i < 6; i++) {
	    		bytes[i] = (byte) 255;
	    	}
	    	// Copies the MAC at offsets 6, 12, ... 96, filling the array exactly since its length
	    	// is 6 plus a multiple of the MAC length.
	    	for (int i = 6; i < bytes.length; i+= data.length) {
	    		System.arraycopy(data, 0, bytes, i, data.length);
	    	}
	    	// A dotted quad ending in .255 is already a broadcast and is used alone; any letter
	    	// marks a host name, also used alone.
	    	if(ip.matches("((0|[1-9]\\d?|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(255)")) {
	    		ips.push(ip);
	    	}else if(matcher.find()) {
	    		ips.push(ip);
	    	}else {
	    		ips.push(ip.substring(0, ip.lastIndexOf('.')+1)+"255");
	    		ips.push(ip);
	    	}
	    	
	    	AsyncTask<Object, Object, Boolean> sendPacket = new SendPacketAsync(name, c);
	    	sendPacket.execute(ips, bytes, port);
		}
		
		/**
		 * Same packet and address choice as sendMagicPacket, but sends synchronously, so it must
		 * not run on the main thread.
		 */
		public static boolean sendMagicPacketByThread(final String ip, final String mac, int port, Context c) {
	    	byte[] data = getMacBytes(mac);
	    	byte[] bytes = new byte[6 + 16 * data.length];
	    	boolean result = false;
	    	
	    	//Set IP Address for Subnet Broadcast
	    	Pattern pattern = Pattern.compile("[a-zA-Z]");
	    	Matcher matcher = pattern.matcher(ip);
	    	Stack<String> ips = new Stack<String>();
	    	
	    	//Set the Data for the Magic Packet
	    	for (int i = 0; i < 6; i++) {
	    		bytes[i] = (byte) 255;
	    	}
	    	for (int i = 6; i < bytes.length; i+= data.length) {
	    		System.arraycopy(data, 0, bytes, i, data.length);
	    	}
	    	if(ip.matches("((0|[1-9]\\d?|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(255)")) {
	    		ips.push(ip);
	    	}else if(matcher.find()) {
	    		ips.push(ip);
	    	}else {
	    		ips.push(ip.substring(0, ip.lastIndexOf('.')+1)+"255");
	    		ips.push(ip);
	    	}
	    	
	    	// Each popped address gets its own socket and five copies of the packet.
	    	while(!ips.isEmpty()) {
	    		try {
	    			InetAddress ipAddress = InetAddress.getByName(ips.pop());
			    	DatagramPacket magicPacket = new DatagramPacket(bytes, bytes.length, ipAddress, port);
			    	DatagramSocket socket = new DatagramSocket();
			    	//Send the Magic Packet
			    	try {
			    		for(int i = 0; i < 5; i++) {
			    			socket.send(magicPacket);
			    		}
			    	} catch (Exception e) {
			    		connectionError(c);
			    	}
			    	//No longer needed
			    	socket.close();
			    	// result is overwritten per address, so the return value reflects only the
			    	// last address popped.
			    	result = true;
	    		} catch (Exception e) {
	    			connectionError(c);
	    			result = false;
	    		}
	    	}
	    	return result;
		}
		
		private static void connectionError(final Context c) {
			// Called from the wake thread too, so the dialog is built on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(c)
					.setTitle(R.string.connection_error_title)
					.setIcon(R.drawable.ic_dialog_alert)
					.setMessage(R.string.connection_error_msg)
					.setPositiveButton(android.R.string.ok, null)
					.show();
				}
			});
		}
		
		/**
		 * Get a Array of bytes from a MAC-Address of six Hex-Numbers
		 * 
		 * @param macStr MAC-Address separated by ':', '-', ',' or '.'
		 * @return Array of bytes
		 * @throws IllegalArgumentException if the MAC-Address has a wrong format
		 */
		private static byte[] getMacBytes(String macStr) throws IllegalArgumentException {
			byte[] bytes = new byte[6];
			// Any of ':', '-', ',' or '.' separates the parts, e.g. "00-1A-2B-3C-4D-5E" gives six
			// strings.
			String[] hex = macStr.split("(\\:|\\-|\\,|\\.)");
			
			if (hex.length != 6) {
				throw new IllegalArgumentException("Invalid MAC address.");
			}
			
			try {
				for (int i = 0; i < 6; i++) {
					// Each part is read as hexadecimal and narrowed to a byte, e.g. "FF" is 255
					// and stores as -1.
					bytes[i] = (byte) Integer.parseInt(hex[i], 16);
				}
			}
			
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid hex digit in MAC address.");
			}
			return bytes;
		}
	}
}
