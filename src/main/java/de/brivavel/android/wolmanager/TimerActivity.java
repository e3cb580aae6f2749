/*
 * Lists the stored wake-up timers from the database and lets the user switch, edit or delete them.
 * The activity opens a readable database in onResume and closes it in onPause, and in between
 * loadTimers queries the timer table and hands the cursor to ListTimerAdapter. For each row,
 * bindView looks up the linked device and group names, formats the time according to the "time24"
 * preference and colours the weekday labels. It also attaches a toggle listener that schedules one
 * AlarmManager alarm per flagged weekday targeting TimerService, or cancels those alarms. A long
 * press opens a context menu whose items start AddTimerActivity with the row id or delete the
 * timer and its link rows.
 */
package de.brivavel.android.wolmanager;

import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;

public class TimerActivity extends ListActivity{

	
//****************************************************************************
//
// Global Variables
//
//****************************************************************************	
	
	
	private static long oneWeekInMillis = 7 * 24 * 60 * 60  *1000;
	/**
	 * Holds the PendingIntent most recently built by startTimer or a toggle listener; each new one
	 * replaces the reference.
	 */
	private PendingIntent mSender;
	private DBManager myHelper;
	/**
	 * Opened in each onResume and closed in each onPause, so the queries and deletes that use it
	 * depend on the activity being resumed.
	 */
	private SQLiteDatabase myDB;
    private String tag = TimerActivity.class.getSimpleName();
	

//****************************************************************************
//
// OnCreate and associated methods
//
//****************************************************************************
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		
		myHelper = new DBManager(this);		
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		// Reopening and reloading on every resume makes changes saved in AddTimerActivity appear
		// when the user returns.
		myDB = myHelper.getReadableDatabase();		
		loadTimers();
	}

	
	@Override
	protected void onPause() {
		myDB.close();
		super.onPause();
	}

	
	/**
	 * The column order is a contract: bindView and onCreateContextMenu read by index, with 0 the
	 * id, 1 the hour, 2 the minute, 3 the repeat flag and 4 to 10 the Monday-to-Sunday flags. Rows
	 * are sorted by hour only.
	 */
	private void loadTimers(){
	    Cursor cTimer = myDB.query("timer", new String[]{
	    		"_id", "hour", "minute", "repeat", "mon", "tue", "wed", "thu", "fri", "sat", "sun"},
				null, null, null, null, "hour");
	    // Ties the cursor to the activity lifecycle so the activity deactivates and requeries it.
	    startManagingCursor(cTimer);
	    
	    // The empty from/to arrays disable automatic column binding, so bindView fills every view
	    // of a row itself.
	    ListTimerAdapter adapter = new ListTimerAdapter(this,
				R.layout.custom_list_timer, cTimer, new String[] {},
				new int[] {});

		setListAdapter(adapter);	    
		
	    registerForContextMenu(getListView());	    
	}
	

//****************************************************************************
//
// Context Menu and associated methods
//
//****************************************************************************	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		// A menuInfo that is not an AdapterContextMenuInfo ends the whole process through
		// System.exit.
		AdapterView.AdapterContextMenuInfo info;
		try{
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}catch(ClassCastException e){
			System.exit(1);
			return;
		}

		// getItem returns the shared cursor moved to the pressed row, so getInt(1) and getInt(2)
		// give that row's hour and minute.
		Cursor c = (Cursor) getListAdapter().getItem(info.position);
		if(c != null){
			String hour;
			String minute;
			String ampm = "";
			SharedPreferences pref = getSharedPreferences(getPackageName()+"_preferences",  MODE_PRIVATE);
			// The value "24" selects 24-hour display and any other value selects am/pm; "24" is
			// also the default when the key is unset.
			String time24 = pref.getString("time24", "24");
			
			if(time24.equals("24")){
				if(c.getInt(1) < 10)
					hour = "0" + String.valueOf(c.getInt(1));
				else
					hour = String.valueOf(c.getInt(1));			
			}else{
				int h = c.getInt(1);
				// Hours from 12 are reduced modulo 12, so 15 shows as 03 pm; hour 0 shows as 12, so
				// noon is 12 pm and midnight 12 am.
				if(h >= 12){
					h %= 12;
					ampm = " pm";
				}else
					ampm = " am";
				if(h == 0)
					h = 12;
				if(h < 10)
					hour = "0" + h;
				else
					hour = String.valueOf(h);				
			}
			
			// The am/pm suffix rides on the minute string, so 15:05 in 12-hour mode becomes the
			// header "03:05 pm".
			if(c.getInt(2) < 10)
				minute = "0" + c.getInt(2) + ampm;
			else
				minute = c.getInt(2) + ampm;
			MenuInflater inflater = getMenuInflater();
			menu.setHeaderTitle(hour + ":" + minute);
			inflater.inflate(R.menu.context_options, menu);
	
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info;
		try{
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}catch(ClassCastException e){
			System.exit(1);
			return false;
		}		
		
		// info.id is the row's _id, because SimpleCursorAdapter reports the _id column as the item
		// id.
		switch(item.getItemId()){
		case R.id.context_edit:
			editTimer(info.id);
			break;
		case R.id.context_delete:
			deleteTimer(info.id);
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Passes the timer id as "edit_id"; the setResult call only matters if this activity itself
	 * was started for a result.
	 */
	private void editTimer(long id) {
		Intent intent = new Intent(this,AddTimerActivity.class);
		intent.putExtra("edit_id", id);
		setResult(RESULT_OK,intent );
		startActivity(intent);
		
	}

	
	/**
	 * Removes the timer row and its links to devices and groups, then requeries so the list drops
	 * the row.
	 */
	private void deleteTimer(long id) {
		myDB.delete("timer", "_id" + " = '" + id + "'", null);
		myDB.delete("timer_to_devices", "id_timer" + " = '" + id + "'", null);
		myDB.delete("timer_to_groups", "id_timer" + " = '" + id + "'", null);
		
		Toast.makeText(this, getResources().getString(R.string.entry_deleted), Toast.LENGTH_LONG).show();
		loadTimers();
	}
	
	
	/**
	 * Hands the properties array to TimerService through a PendingIntent with request code 0 and
	 * no flags. With repeat 0 it sets a one-shot alarm, and otherwise an alarm repeating weekly
	 * from alarmTimeInMillis.
	 */
	public void startTimer(int repeat, long alarmTimeInMillis, int [] properties){

		Intent intent = new Intent(this,TimerService.class);
		
		intent.putExtra("timerProperties", properties);
		
		mSender = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager am = (AlarmManager)this.getSystemService(this.ALARM_SERVICE);
		
	    // Schedule the alarm
		if(repeat == 0)
			am.set(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, mSender);
		else
			am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, oneWeekInMillis, mSender);
		
		Date d = new Date(alarmTimeInMillis);
		String s = d.toString();      
		System.out.println("Alarm-Time: " + s);
	}
	
	
//****************************************************************************
//
// Inner-Class ListTimerAdapter
//
//**************************************************************************** 	
	
	
	private class ListTimerAdapter extends SimpleCursorAdapter implements View.OnCreateContextMenuListener{
		
		/**
		 * 86,400,000 ms; this inner constant shadows the outer oneWeekInMillis inside the adapter.
		 */
		private static final long oneDayInMillis = 24 * 60 * 60 * 1000;
		private static final long oneWeekInMillis = 7 * oneDayInMillis;	
		
		public ListTimerAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView tvHour = view.findViewById(R.id.clt_hour);
			TextView tvMintue = view.findViewById(R.id.clt_minute);
			TextView tvText = view.findViewById(R.id.clt_text);
			TextView tvMon = view.findViewById(R.id.clt_mon);
			TextView tvTue = view.findViewById(R.id.clt_tue);
			TextView tvWed = view.findViewById(R.id.clt_wed);
			TextView tvThu = view.findViewById(R.id.clt_thu);
			TextView tvFri = view.findViewById(R.id.clt_fri);
			TextView tvSat = view.findViewById(R.id.clt_sat);
			TextView tvSun = view.findViewById(R.id.clt_sun);
			ToggleButton tbBtn = view.findViewById(R.id.clt_toggleBtn);
			
			String text = "";
			// Device names are pushed before group names and popping reverses them. Devices A and
			// B with group G therefore display as "G, B, A".
			Stack<String> stack = new Stack<String>();
			
			// separate connection, so the activity's database stays open
			DBManager helper = new DBManager(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			
			
			// Each link row triggers a second query for the name, and moveToFirst is expected to
			// find a matching device or group.
			Cursor cDevId = db.query("timer_to_devices", new String[] {"id_device"},	"id_timer = '" + cursor.getInt(0) + "'", null, null, null, null);
			
			while(cDevId.moveToNext()){

				Cursor c = db.query("devices", new String[]{"name"},"_id = '" + cDevId.getInt(0) + "'", null, null, null, null);
				c.moveToFirst();
				stack.push(c.getString(0));
				c.close();
			}
			
			cDevId.close();
			

			Cursor cGrpId = db.query("timer_to_groups", new String[] {"id_group"},
					"id_timer = '" + cursor.getInt(0) + "'", null, null, null, null);
			while(cGrpId.moveToNext()){
				Cursor c = db.query("groups", new String[]{"name"},
						"_id = '" + cGrpId.getInt(0) + "'", null, null, null, null);
				c.moveToFirst();
				stack.push(c.getString(0));
				c.close();
			}
			
			cGrpId.close();			
			
			db.close();	
			
			// Adds a separator only while items remain, so the text has no trailing comma.
			while(!stack.empty()){
				text += stack.pop();
				if(!stack.empty())
					text += ", ";				
			}
			
			tvText.setText(text);
			
			// Copies every column of the current row, because the cursor moves on to other rows
			// after binding while the listener still needs these values. The indices mean what
			// they mean in the loadTimers query.
			final int [] timerProperties = new int[cursor.getColumnCount()];
			for(int i = 0; i < timerProperties.length; i++)
				timerProperties[i] = cursor.getInt(i);			
			
			int hour = cursor.getInt(1);
			final int minute = cursor.getInt(2);
			final int repeat = cursor.getInt(3);
			String ampm = "";
			
			SharedPreferences pref = context.getSharedPreferences(context.getPackageName()+"_preferences",  context.MODE_PRIVATE);
			String time24 = pref.getString("time24", "24");
			
			if(time24.equals("24")){
				if(hour < 10)
					tvHour.setText("0" + String.valueOf(hour));
				else
					tvHour.setText(String.valueOf(hour));			
			}else{
				int h = hour;
				if(h >= 12){
					h %= 12;
					ampm = " pm";
				}else
					ampm = " am";
				if(h == 0)
					h = 12;
				if(h < 10)
					tvHour.setText("0" + String.valueOf(h));
				else
					tvHour.setText(String.valueOf(h));
			}
			
			if(minute < 10)
				tvMintue.setText("0" + minute + ampm);
			else				
				tvMintue.setText(minute + ampm);
			
			tvMon.setTextColor(context.getResources().getColor(getColorId(cursor.getInt(4))));
			tvTue.setTextColor(context.getResources().getColor(getColorId(cursor.getInt(5))));
			tvWed.setTextColor(context.getResources().getColor(getColorId(cursor.getInt(6))));
			tvThu.setTextColor(context.getResources().getColor(getColorId(cursor.getInt(7))));
			tvFri.setTextColor(context.getResources().getColor(getColorId(cursor.getInt(8))));
			tvSat.setTextColor(context.getResources().getColor(getColorId(cursor.getInt(9))));
			tvSun.setTextColor(context.getResources().getColor(getColorId(cursor.getInt(10))));			
			

			// Recycled row views get a fresh listener on each bind, replacing the one captured for
			// a previous row.
			tbBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.d(tag, "KLICK!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					
					if(isChecked){
						
						Calendar now = new GregorianCalendar();
						now.setTimeInMillis(System.currentTimeMillis());		
						
						// Today's date at the timer's hour and minute, with seconds set to 0, is
						// the base that later adds whole days to.
						Calendar wakeTime = new GregorianCalendar(now.get(Calendar.YEAR),
																  now.get(Calendar.MONTH),
																  now.get(Calendar.DAY_OF_MONTH),
																  timerProperties[1],
																  timerProperties[2],
																  0);
						long wakeTimeInMillis = wakeTime.getTimeInMillis();
						// weekday index with Monday = 0 ... Sunday = 6
						int start = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
						// Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday gives
						// (2+5)%7=0 and Sunday gives (1+5)%7=6. j then walks through seven days
						// from today, wrapping at 7.
						int j = start;
						int differenceInDays = 0;
						long nextWakeTime = 0L;
						
						for(int i = 0; i < 7; i++,j = (j+1)%7){

							// Columns 4 to 10 hold the Monday-to-Sunday flags, so j+4 picks the
							// flag for weekday j.
							if(timerProperties[j+4] == 1){

								Date d2;
								
								// Only today's slot can already be past, and i is 0 there, so it
								// moves a full week ahead. For example, at Wednesday 10:00 a
								// Wednesday 08:00 timer goes to next Wednesday, while Friday adds
								// i=2 days.
								if((wakeTimeInMillis <= (new Date()).getTime()) && (j == start)){
									d2 = new Date(wakeTimeInMillis + (7 + i)*oneDayInMillis);

								}else
									d2 = new Date(wakeTimeInMillis + i*oneDayInMillis);
													
								
								// Keeps the earliest of the scheduled times for the toast.
								if( nextWakeTime == 0L )
									nextWakeTime = d2.getTime();
								else if( nextWakeTime > d2.getTime() )
									nextWakeTime = d2.getTime();
								
				
								Intent intent = new Intent(TimerActivity.this,TimerService.class);
								
								intent.putExtra("timerProperties", timerProperties);
								
								// One request code per timer and weekday, so each alarm keeps its own
								// intent and the current properties replace stale extras.
								mSender = PendingIntent.getService(TimerActivity.this, timerProperties[0] * 7 + j, intent, PendingIntent.FLAG_UPDATE_CURRENT);
								AlarmManager am = (AlarmManager)TimerActivity.this.getSystemService(TimerActivity.this.ALARM_SERVICE);
								
							    // Schedule the alarm
								if(repeat == 0)
									am.set(AlarmManager.RTC_WAKEUP, d2.getTime(), mSender);
								else
									am.setRepeating(AlarmManager.RTC_WAKEUP, d2.getTime(), oneWeekInMillis, mSender);	
								
								
								Date d = new Date(d2.getTime());
								String s = d.toString();      
								System.out.println("Alarm-Time: " + s);								
							}
						}
						
						// Splits the remaining time into whole units. For example, 95,400,000 ms
						// remaining gives 1 day and 9,000,000 ms left over, which is 2 hours and
						// 30 minutes.
						nextWakeTime = nextWakeTime - System.currentTimeMillis();
						differenceInDays = (int)(nextWakeTime/oneDayInMillis);
						nextWakeTime = nextWakeTime - (oneDayInMillis*differenceInDays);
						int differenceInHours = (int)(nextWakeTime/(1000*60*60));
						nextWakeTime = nextWakeTime - (1000*60*60*differenceInHours);
						int differenceInMinutes = (int)(nextWakeTime/(1000*60));
						
						String txt = "First Timer-Wake in: ";
						if(differenceInDays > 0)
							txt += String.valueOf(differenceInDays) + " days, ";
						if(differenceInHours > 0)
							txt += String.valueOf(differenceInHours) + " hours, ";
						if(differenceInMinutes > 0)
							txt += String.valueOf(differenceInMinutes) + " minutes.";
						// When all three parts are 0, the wake is under a minute away and no unit
						// text was added above.
						if(differenceInDays == 0 && differenceInHours == 0 && differenceInMinutes == 0)
							txt += "less than 1 minute.";
						txt += " Timer ID: " + timerProperties[0];
						Toast.makeText(TimerActivity.this, txt, Toast.LENGTH_LONG).show();
			
					}else{
						// Switching off cancels the alarms set above for each weekday of this timer.
						AlarmManager am = (AlarmManager)TimerActivity.this.getSystemService(TimerActivity.this.ALARM_SERVICE);
						// Cancels by rebuilding each weekday's request code with the same service
						// intent; PendingIntent matching ignores extras, so the properties array
						// is not needed here.
						for(int j = 0; j < 7; j++)
							am.cancel(PendingIntent.getService(TimerActivity.this, timerProperties[0] * 7 + j, new Intent(TimerActivity.this,TimerService.class), PendingIntent.FLAG_UPDATE_CURRENT));
					}
					
				}
			});
			

			
			view.setOnCreateContextMenuListener(this);	
			super.bindView(view, context, cursor);
		}
		

		
	     /**
	      * A flag of 0 maps to grey and any other value to blue, for the weekday label colours.
	      */
	     private int getColorId(int i) {
	    	 if( i == 0)
	    		 return R.color.grey;
	    	 else
	    		 return R.color.blue;
	     }		
		
		/**
		 * Adds no items, so the menu contents come from the activity's onCreateContextMenu.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu contextMenu, View view,
				ContextMenu.ContextMenuInfo contextMenuInfo) {
			
			
		}
	}
}
