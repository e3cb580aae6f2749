/*
 * Sends a prepared Wake-on-LAN packet off the main thread and reports the outcome. doInBackground
 * pops each address from the stack, resolves it and sends the packet five times over a fresh
 * socket, recording success or failure. onPostExecute then shows a success toast with the stored
 * name, or an error dialog and a failure toast.
 */
package de.brivavel.android.wolmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Stack;

public class SendPacketAsync extends AsyncTask<Object, Object, Boolean> {
	
	private Context mContext;
	private String mName;
	
	public SendPacketAsync(String name, Context c) {
		setName(name);
		setContext(c);
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// Parameters must arrive in the order execute(ips, bytes, port) uses in
		// WOLScript.sendMagicPacket; other types fail these casts.
		Stack<String> ips = (Stack<String>)params[0];
		byte[] bytes = (byte[]) params[1];
		int port = (Integer) params[2];
		
		// A set of outcomes: after the loop it holds true, false or both.
		HashSet<Boolean> result = new HashSet<Boolean>();

    	while(!ips.isEmpty()) {
		try {
    		//Get IP address from Hostname
			InetAddress ipAddress = InetAddress.getByName(ips.pop().toString());
			
	    	//Prepare DatagramPacket that contains the Data we send
	    	DatagramPacket magicPacket = new DatagramPacket(bytes, bytes.length, ipAddress, port);
	    	//Prepare DatagramSocket that sends the DatagramPacket; it is closed when a send fails too
	    	try (DatagramSocket socket = new DatagramSocket()) {
    	
	    		//Send the Magic Packet
	    		for(int c = 0; c < 5; c++) {
	    			socket.send(magicPacket);
	    		}
	    		//No longer needed
	    		socket.close();
	    	}
	    		result.add(true);
		} catch (Exception e){
    		e.printStackTrace();
    		result.add(false);
    	}
    }
	// One successful address is enough, e.g. a failed broadcast plus a sent direct packet reports
	// true.
	return result.contains(true)? true : false;
}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread, so the dialog and toasts are shown directly without posting to
		// a handler.
		if(result) {
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.wol_sent) + " " + getName(), Toast.LENGTH_SHORT).show();
		}else {
			connectionError();
		}
		super.onPostExecute(result);
	}
	
	private void connectionError() {
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.connection_error_title)
		.setIcon(R.drawable.ic_dialog_alert)
		.setMessage(R.string.connection_error_msg)
		.setPositiveButton(android.R.string.ok, null)
		.show();
		Toast.makeText(getContext(), getContext().getResources().getString(R.string.wol_not_sent) + " " + getName(), Toast.LENGTH_SHORT).show();
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	public Context getContext() {
		return mContext;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}
}
