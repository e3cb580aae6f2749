/*
 * Screen for creating or editing a timer, which stores a time of day, a repeat mode, seven weekday
 * flags, and links to the devices and groups it applies to. onCreate loads every device and group
 * into parallel arrays sorted by name. When an "edit_id" extra is present, it also preloads the
 * stored time, repeat mode, weekday flags and existing links. The list dialogs change the shared
 * fields repeat, mToggleBtnWeek, chkDevices and chkGroups. saveTimer turns those fields into one
 * timer row plus link rows, then finishes. myDB is closed in onPause and reopened in onResume, so
 * every query runs while the activity is resumed.
 */
package de.brivavel.android.wolmanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;

public class AddTimerActivity extends ListActivity
{

	private SQLiteDatabase myDB;
	private DBManager myHelper;
	/**
	 * Stored repeat mode. 0 is once, 1 is daily, 2 is working days and 3 is custom, matching the
	 * cases in setDays and the item order of R.array.timer_repeat.
	 */
	private int repeat = 0;
	/**
	 * Pending choice inside the repeat dialog. It reaches repeat only when OK is pressed, so
	 * dismissing the dialog leaves the mode unchanged.
	 */
	private int repeatSelection = 0;
	/**
	 * Filled from the checked ids at the start of saveTimer and drained by the link inserts, so
	 * they are empty again after a successful save.
	 */
	private Stack<Integer> stkDevices = new Stack<Integer>();
	private Stack<Integer> stkGroups = new Stack<Integer>();
	/**
	 * Weekday flags (0 or 1) written to the timer row. They come from the stored row in edit mode,
	 * or are rebuilt by setDays.
	 */
	private Weekdays mWeek;
	/**
	 * Current state of the seven repeat-dialog toggle buttons. setDays copies it into mWeek only
	 * for custom mode.
	 */
	private Weekdays mToggleBtnWeek = new Weekdays();
	/**
	 * Parallel arrays: index i in devices, devId and chkDevices (and likewise for groups) describe
	 * the same database row. The "which" index of the multi-choice dialogs maps straight onto
	 * them.
	 */
	int[] devId;
	int[] grpId;
	boolean[] chkDevices;
	boolean[] chkGroups;
	String[] devices;
	String[] groups;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.add_timer );

		myHelper = new DBManager( this );
		// Also reopened in onResume, which runs after onCreate, so this handle is replaced almost
		// at once.
		myDB = myHelper.getReadableDatabase();

		// Get 24 hour view
		SharedPreferences pref =
				getSharedPreferences( getPackageName() + "_preferences",
						MODE_PRIVATE );
		TimePicker tp = findViewById( R.id.timepicker );
		// "time24" defaults to "24". Any other stored value gives a 12-hour picker.
		if( pref.getString( "time24", "24" ).equals( "24" ) )
			tp.setIs24HourView( true );
		else
			tp.setIs24HourView( false );

		// Get devices
		Cursor cDev =
				myDB.query( "devices", new String[] { "_id", "name" }, null,
						null, null, null, "name" );
		// The arrays are sized from the cursor count, so the loop fills exactly one slot per row
		// in name order, and they are empty when the table has no rows.
		devices = new String[cDev.getCount()];
		devId = new int[cDev.getCount()];
		chkDevices = new boolean[cDev.getCount()];
		for( int i = 0; cDev.moveToNext(); i++ )
		{
			devices[i] = cDev.getString( 1 );
			devId[i] = cDev.getInt( 0 );
			chkDevices[i] = false;
		}
		cDev.close();

		// Get groups
		Cursor cGrp =
				myDB.query( "groups", new String[] { "_id", "name" }, null,
						null, null, null, "name" );
		groups = new String[cGrp.getCount()];
		grpId = new int[cGrp.getCount()];
		chkGroups = new boolean[cGrp.getCount()];
		for( int i = 0; cGrp.moveToNext(); i++ )
		{
			groups[i] = cGrp.getString( 1 );
			grpId[i] = cGrp.getInt( 0 );
			chkGroups[i] = false;
		}
		cGrp.close();

		// Edit mode: the timer id comes from the launching intent and is used again in saveTimer
		// to pick update over insert.
		if( getIntent().hasExtra( "edit_id" ) )
		{
			long l = getIntent().getExtras().getLong( "edit_id" );

            myDB = myHelper.getReadableDatabase();

			Cursor cTimer =
					myDB.query( "timer", new String[] { "_id", "hour",
							"minute", "repeat", "mon", "tue", "wed", "thu", "fri", "sat", "sun" }, "_id = '" + l + "'", null, null,
							null, null );
			cTimer.moveToFirst();

			// If no row matched, the picker keeps its default time and repeat stays 0.
			if( cTimer != null && cTimer.isFirst() )
			{
				tp.setCurrentHour( cTimer.getInt( 1 ) );
				tp.setCurrentMinute( cTimer.getInt( 2 ) );
				repeat = cTimer.getInt( 3 );
			}
			// Columns 4 to 10 hold the Monday to Sunday flags, in that order.
			mWeek = new Weekdays( cTimer.getInt( 4 ), cTimer.getInt( 5 ), cTimer.getInt( 6 ), cTimer.getInt( 7 ), cTimer.getInt( 8 ), cTimer.getInt( 9 ), cTimer.getInt( 10 ));

			// Get toggle button values
			mToggleBtnWeek = new Weekdays();
			// The toggles are seeded only for a stored custom timer. For other modes they keep the
			// state of a freshly constructed Weekdays.
			if( repeat == 3 ) // custom
			{
				if( cTimer.getInt( 4 ) == 1 )
					mToggleBtnWeek.setMonday( 1 );
				if( cTimer.getInt( 5 ) == 1 )
					mToggleBtnWeek.setTuesday( 1 );
				if( cTimer.getInt( 6 ) == 1 )
					mToggleBtnWeek.setWednesday( 1 );
				if( cTimer.getInt( 7 ) == 1 )
					mToggleBtnWeek.setThursday( 1 );
				if( cTimer.getInt( 8 ) == 1 )
					mToggleBtnWeek.setFriday( 1 );
				if( cTimer.getInt( 9 ) == 1 )
					mToggleBtnWeek.setSaturday( 1 );
				if( cTimer.getInt( 10 ) == 1 )
					mToggleBtnWeek.setSunday( 1 );
			}	
			cTimer.close();

			Cursor cDeviceId =
					myDB.query( "timer_to_devices",
							new String[] { "id_device" },
							"id_timer = '" + l + "'", null, null, null, null );
			// Each stored device link marks the matching index. A linked id that no longer appears
			// in the device list matches nothing and is ignored.
			while( cDeviceId.moveToNext() )
			{
				for( int i = 0; i < devId.length; i++ )
				{
					if( devId[i] == cDeviceId.getInt( 0 ) )
					{
						chkDevices[i] = true;
					}
				}
			}
			cDeviceId.close();

			Cursor cGroupId =
					myDB.query( "timer_to_groups", new String[] { "id_group" },
							"id_timer = '" + l + "'", null, null, null, null );
			while( cGroupId.moveToNext() )
			{
				for( int i = 0; i < grpId.length; i++ )
				{
					if( grpId[i] == cGroupId.getInt( 0 ) )
					{
						chkGroups[i] = true;
					}
				}
			}
			cGroupId.close();
		}

		// Adapter
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>( this,
						android.R.layout.simple_list_item_1,
						getResources().getStringArray( R.array.addTimer ) );
		setListAdapter( adapter );
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );

		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		switch( position )
		{

		case 0: // Repeat
			// The dialog starts from the stored mode, so OK without a tap keeps it.
			repeatSelection = repeat;
			// A new toggle view is inflated for every dialog, and its buttons are bound to the
			// long-lived mToggleBtnWeek.
			View toggleDays =
					getLayoutInflater().inflate(
							R.layout.dialog_addtimer_repeat, null );
			
			// The checked state is set before the listener is attached, so presetting a button
			// does not fire a write.
			ToggleButton tbMon = toggleDays.findViewById(R.id.tb_mon);
			if (mToggleBtnWeek.isMonday())
				tbMon.setChecked( true );
			// Each toggle writes mToggleBtnWeek at once, so changes stay even if the dialog is
			// left without OK. They reach mWeek only when setDays runs.
			tbMon.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			     public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
			    	 if(isChecked) 
			    		 mToggleBtnWeek.setMonday( 1 );
			    	 else
			    		 mToggleBtnWeek.setMonday( 0 );
			     }
			    });
			toggleDays.findViewById(R.id.tb_mon).requestLayout();

			ToggleButton tbTue = toggleDays.findViewById(R.id.tb_tue);
			if (mToggleBtnWeek.isTuesday())
				tbTue.setChecked( true );
			tbTue.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			     public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
			    	 if(isChecked) 
			    		 mToggleBtnWeek.setTuesday( 1 );
			    	 else
			    		 mToggleBtnWeek.setTuesday( 0 );
			     }
			    });
			toggleDays.findViewById(R.id.tb_tue).requestLayout();


			ToggleButton tbWed = toggleDays.findViewById(R.id.tb_wed);
			if (mToggleBtnWeek.isWednesday())
				tbWed.setChecked( true );
			tbWed.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			     public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
			    	 if(isChecked) 
			    		 mToggleBtnWeek.setWednesday( 1 );
			    	 else
			    		 mToggleBtnWeek.setWednesday( 0 );
			     }
			    });
			toggleDays.findViewById(R.id.tb_wed).requestLayout();
					
			ToggleButton tbThu = toggleDays.findViewById(R.id.tb_thu);
			if (mToggleBtnWeek.isThursday())
				tbThu.setChecked( true );
			tbThu.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			     public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
			    	 if(isChecked) 
			    		 mToggleBtnWeek.setThursday( 1 );
			    	 else
			    		 mToggleBtnWeek.setThursday( 0 );
			     }
			    });
			toggleDays.findViewById(R.id.tb_thu).requestLayout();

			ToggleButton tbFri = toggleDays.findViewById(R.id.tb_fri);
			if (mToggleBtnWeek.isFriday())
				tbFri.setChecked( true );
			tbFri.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			     public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
			    	 if(isChecked) 
			    		 mToggleBtnWeek.setFriday( 1 );
			    	 else
			    		 mToggleBtnWeek.setFriday( 0 );
			     }
			    });
			toggleDays.findViewById(R.id.tb_fri).requestLayout();
	
			ToggleButton tbSat = toggleDays.findViewById(R.id.tb_sat);
			if (mToggleBtnWeek.isSaturday())
				tbSat.setChecked( true );
			tbSat.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			     public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
			    	 if(isChecked) 
			    		 mToggleBtnWeek.setSaturday( 1 );
			    	 else
			    		 mToggleBtnWeek.setSaturday( 0 );
			     }
			    });
			toggleDays.findViewById(R.id.tb_sat).requestLayout();

			ToggleButton tbSun = toggleDays.findViewById(R.id.tb_sun);
			if (mToggleBtnWeek.isSunday())
				tbSun.setChecked( true );
			tbSun.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			     public void onCheckedChanged( CompoundButton buttonView, boolean isChecked) {
			    	 if(isChecked) 
			    		 mToggleBtnWeek.setSunday( 1 );
			    	 else
			    		 mToggleBtnWeek.setSunday( 0 );
			     }
			    });
			toggleDays.findViewById(R.id.tb_sun).requestLayout();

			// The preselected item is the stored mode, and "which" is the mode index itself.
			builder.setTitle( R.string.weekdays )
				.setIcon( R.drawable.ic_menu_preferences )
				.setSingleChoiceItems( R.array.timer_repeat, repeat,
						new DialogInterface.OnClickListener() {

							public void onClick( DialogInterface dialog,
									int which )
							{
								repeatSelection = which;
							}
						} )
				.setView( toggleDays )
				.setPositiveButton( android.R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick( DialogInterface dialog,
									int which )
							{
								// Commits the mode and rebuilds mWeek. For example, choosing item
								// 2 gives Monday to Friday set and the weekend cleared.
								repeat = repeatSelection;
								setDays();
							}

						} ).show();
			break;

		case 1: // Devices
			// The dialog shows chkDevices as its checked state, and the listener keeps the same
			// array in sync. OK with a null listener only closes the dialog.
			builder.setTitle( R.string.txt_devices )
					.setIcon( R.drawable.ic_menu_preferences )
					.setMultiChoiceItems( devices, chkDevices,
							new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick( DialogInterface dialog,
										int which, boolean isChecked )
								{
									if( isChecked )
										chkDevices[which] = true;
									else
										chkDevices[which] = false;
								}
							} )
					.setPositiveButton( android.R.string.ok, null ).show();
			break;

		case 2: // Groups
			builder.setTitle( R.string.txt_groups )
					.setIcon( R.drawable.ic_menu_preferences )
					.setMultiChoiceItems( groups, chkGroups,
							new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick( DialogInterface dialog,
										int which, boolean isChecked )
								{
									if( isChecked )
										chkGroups[which] = true;
									else
										chkGroups[which] = false;
								}
							} )
					.setPositiveButton( android.R.string.ok, null ).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Click handler for the two buttons, chosen by view id: save runs saveTimer, cancel finishes
	 * without writing anything.
	 */
	public void onButtonClick( View view )
	{
		switch( view.getId() )
		{
			case R.id.btn_addTimerSave:
				saveTimer();
				break;
				
			case R.id.btn_cancel:
				finish();
				break;
				
			default:
				break;
		}
	}

	/**
	 * Persists the timer. At least one device or group must be checked, otherwise a toast is shown
	 * and nothing is written.
	 */
	public void saveTimer()
	{

		try
		{
			// Collects the ids of the checked indices. The group loop below does the same for
			// groups.
			for( int i = 0; i < chkDevices.length; i++ )
				if( chkDevices[i] )
					stkDevices.push( devId[i] );
		}
		catch( Exception e )
		{
			e.getCause();
		}

		try
		{
			for( int i = 0; i < chkGroups.length; i++ )
				if( chkGroups[i] )
					stkGroups.push( grpId[i] );
		}
		catch( Exception e )
		{
			e.getCause();
		}

		// Check if neither devices nor groups are selected
		if( stkDevices.empty() && stkGroups.empty() )
			Toast.makeText( this,
					getResources().getString( R.string.noDevicesOrGroup ),
					Toast.LENGTH_SHORT ).show();
		else
		{
			// Once mode is recomputed at save time because the picker may have moved since the
			// dialog was closed, and that can shift the target day.
			if( repeat == 0 )
				setDays();

			TimePicker tp = findViewById( R.id.timepicker );
			ContentValues valuesTimer = new ContentValues();
			valuesTimer.put( "hour", tp.getCurrentHour() );
			valuesTimer.put( "minute", tp.getCurrentMinute() );
			valuesTimer.put( "repeat", repeat );
			valuesTimer.put( "mon", mWeek.getMonday() );
			valuesTimer.put( "tue", mWeek.getTuesday() );
			valuesTimer.put( "wed", mWeek.getWednesday() );
			valuesTimer.put( "thu", mWeek.getThursday() );
			valuesTimer.put( "fri", mWeek.getFriday() );
			valuesTimer.put( "sat", mWeek.getSaturday() );
			valuesTimer.put( "sun", mWeek.getSunday() );

			long idTimer;

			// Editing updates the row in place, deletes all its old links, then reinserts the
			// current selection. SQLiteDatabase.insert returns the new row id, or -1 on failure.
			if( getIntent().hasExtra( "edit_id" ) )
			{
				idTimer = getIntent().getExtras().getLong( "edit_id" );
				myDB.update( "timer", valuesTimer, "_id = '" + idTimer
						+ "'", null );
				myDB.delete( "timer_to_groups", "id_timer = '" + idTimer
						+ "'", null );
				myDB.delete( "timer_to_devices", "id_timer = '" + idTimer
						+ "'", null );
			}
			else
				idTimer = myDB.insert( "timer", null, valuesTimer );

			// Popping reverses the order of the checked items. Each link row is independent, so
			// the order does not matter.
			while( !stkDevices.empty() )
			{
				ContentValues values = new ContentValues();
				values.put( "id_timer", idTimer );
				values.put( "id_device", stkDevices.pop() );
				myDB.insert( "timer_to_devices", null, values );
			}
			while( !stkGroups.empty() )
			{
				ContentValues values = new ContentValues();
				values.put( "id_timer", idTimer );
				values.put( "id_group", stkGroups.pop() );
				myDB.insert( "timer_to_groups", null, values );
			}

			if( getIntent().hasExtra( "edit_id" ) )
				Toast
						.makeText(
								this,
								getResources().getString( R.string.txt_timer )
										+ " "
										+ getResources().getString(
												R.string.updated ),
								Toast.LENGTH_LONG ).show();
			else
				Toast
						.makeText(
								this,
								getResources().getString( R.string.txt_timer )
										+ " "
										+ getResources().getString(
												R.string.saved ),
								Toast.LENGTH_LONG ).show();
			// Leaves the screen only after a successful save. The empty-selection path keeps the
			// user here.
			finish();
		}
	}

	/**
	 * Builds mWeek from the repeat mode. Once mode marks the single day the timer will next fire,
	 * daily sets all seven days, working days sets Monday to Friday, and custom copies the
	 * toggles.
	 */
	public void setDays()
	{
		switch( repeat )
		{
			// once
			case 0:
				TimePicker tp = findViewById( R.id.timepicker );
				// Trace: at 14:30 with the picker at 09:00, today 09:00 is before now, so 24 hours
				// are added and the flagged day is tomorrow. A picker value equal to the current
				// minute at second 0 is not before now and stays today.
				Calendar now = new GregorianCalendar();
				now.setTimeInMillis( System.currentTimeMillis() );

				// Today's date at the time selected in the timepicker
				Calendar timer =
						new GregorianCalendar( now.get( Calendar.YEAR ), now
								.get( Calendar.MONTH ), now
								.get( Calendar.DATE ), tp.getCurrentHour(), tp
								.getCurrentMinute(), 0 );

				// Check if selected time is in the past (+24hrs)
				if( timer.before( now ) )
				{
					// Plus 24hrs
					long plus24hrs = timer.getTimeInMillis() + 24 * 60 * 60 * 1000;
					timer.setTimeInMillis( plus24hrs );
				}
				
				mWeek = new Weekdays( 0, 0, 0, 0, 0, 0, 0);
				// Date.toString always starts with a three-letter English day name, so exactly one
				// of the seven branches matches.
				String day = new Date( timer.getTimeInMillis() ).toString().substring( 0, 3 );
				if( day.equalsIgnoreCase( "Mon" ) )
					mWeek.setMonday( 1 );
				else if( day.equalsIgnoreCase( "Tue" ) )
					mWeek.setTuesday( 1 );
				else if( day.equalsIgnoreCase( "Wed" ) )
					mWeek.setWednesday( 1 );
				else if( day.equalsIgnoreCase( "Thu" ) )
					mWeek.setThursday( 1 );
				else if( day.equalsIgnoreCase( "Fri" ) )
					mWeek.setFriday( 1 );
				else if( day.equalsIgnoreCase( "Sat" ) )
					mWeek.setSaturday( 1 );
				else if( day.equalsIgnoreCase( "Sun" ) )
					mWeek.setSunday( 1 );
				break;

			case 1:
				// daily
				mWeek = new Weekdays( 1, 1, 1, 1, 1, 1, 1);
				break;

			case 2:
				// working days
				mWeek = new Weekdays( 1, 1, 1, 1, 1, 0, 0);
				break;

			case 3:
				// custom
				if( mWeek == null )
					mWeek = new Weekdays( 0, 0, 0, 0, 0, 0, 0);
				if (mToggleBtnWeek.isMonday())
					mWeek.setMonday( 1 );
				else 
					mWeek.setMonday( 0 );
				if (mToggleBtnWeek.isTuesday())
					mWeek.setTuesday( 1 );
				else 
					mWeek.setTuesday( 0 );
				if (mToggleBtnWeek.isWednesday())
					mWeek.setWednesday( 1 );
				else 
					mWeek.setWednesday( 0 );
				if (mToggleBtnWeek.isThursday())
					mWeek.setThursday( 1 );
				else 
					mWeek.setThursday( 0 );
				if (mToggleBtnWeek.isFriday())
					mWeek.setFriday( 1 );
				else 
					mWeek.setFriday( 0 );
				if (mToggleBtnWeek.isSaturday())
					mWeek.setSaturday( 1 );
				else 
					mWeek.setSaturday( 0 );
				if (mToggleBtnWeek.isSunday())
					mWeek.setSunday( 1 );
				else 
					mWeek.setSunday( 0 );
				
				break;
		}
	}

	/**
	 * The handle is closed while paused, and onResume opens a new one before any further clicks
	 * can use it.
	 */
	protected void onPause()
	{
		myDB.close();
		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
		myDB = myHelper.getReadableDatabase();
	}

	/**
	 * The menu offers help, save and cancel. Save and cancel do the same as the two buttons.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.addtimer, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			// Opens the help screen without leaving this one, so the unsaved input is kept.
			case R.id.timer_opt_help:
				startActivity( new Intent( this, HelpAddTimerActivity.class ) );
				return true;

			case R.id.timer_opt_save:
				saveTimer();
				return true;
				
			case R.id.timer_opt_cancel:
				finish();
				return true;
				
			default:
				return super.onOptionsItemSelected( item );
		}
	}
}
