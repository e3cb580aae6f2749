package de.brivavel.android.wolmanager;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * Shows the user all known groups. Has context menu items for each group: delete and edit.
 */
public class GroupsActivity extends ListActivity {
	private DBManager myHelper;
	private SQLiteDatabase myDB;
	
	/** Standard method to init the Activity. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		myHelper = new DBManager(this);
	}
	
	/**
	 * On resume: Open the database and load the groups.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    // Reopened on every resume so the list shows groups changed in AddGroupActivity.
	    myDB = myHelper.getReadableDatabase();
	    loadGroups();
	}

	/**
	 * On Pause: Close the DB.
	 */
	@Override
	protected void onPause() {
		// Closing here pairs with the open in onResume. myDB is unusable until the next resume.
		myDB.close();
		super.onPause();
	}
	
	/** Context Menu Click Handling - Edit or delete. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Menus come only from the ListView registered in loadGroups, which supplies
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
        		// info.id is the group's _id, not its position in the list.
        		editGroup(info.id);
        		break;
        	case R.id.context_delete:
        		deleteGroup(info.id);
        		Toast.makeText(this, getResources().getString(R.string.entry_deleted), Toast.LENGTH_LONG).show();
        }
		return super.onContextItemSelected(item);
	}

	/** Set the result to the correct id, so that the AddGroupActivity loads the correct data */
	private void editGroup(long id) {
		Intent addGroupIntent = new Intent(this, AddGroupActivity.class);
		// The "edit_id" extra carries the row id of the group to edit.
		addGroupIntent.putExtra("edit_id", id);
		setResult(RESULT_OK, addGroupIntent);
		startActivity(addGroupIntent);
	}

	/** Delete Group item and all assigned items from other tables */
	private void deleteGroup(long id) {
		// The group row and all links to devices and timers go together, because the tables have
		// no cascading keys.
		myDB.delete("groups", "_id = " + "'" + id + "'", null);
		myDB.delete("devices_to_groups", "id_group = " + "'" + id + "'", null);
		myDB.delete("timer_to_groups", "id_group = " + "'" + id + "'", null);
		loadGroups();
	}

	/** Query the DB, create and associate the Cursor to the list. */
	private void loadGroups() {
		// ListGroupAdapter reads _id at index 0 and name at index 1, and reads instant by name.
		// onCreateContextMenu uses index 1 as the menu title.
		Cursor cGroups = myDB.query("groups", new String[] {"_id", "name", "instant"}, 
				null, null, null, null, "name");
		startManagingCursor(cGroups);
		
		// The from and to arrays are empty because ListGroupAdapter.bindView fills the views
		// itself.
		ListGroupAdapter groupAdapter = new ListGroupAdapter( 
				this, R.layout.custom_list_item, 
				cGroups, 
				new String[] { },
				new int[] { }
		);
		setListAdapter(groupAdapter);
		registerForContextMenu(this.getListView());
	}
	
	/** Generate the context menu items for each group. */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	     AdapterView.AdapterContextMenuInfo info;
	        try {
	             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        } catch (ClassCastException e) {
	        	System.exit(1);
	            return;
	        }

	        // getItem returns the list's cursor, positioned on the pressed row.
	        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
            if (cursor == null) {
                // For some reason the requested item isn't available, do nothing
                return;
            }

            // Setup the menu header
            menu.setHeaderTitle(cursor.getString(1));

            // Inflate a menu xml for each item
            getMenuInflater().inflate(R.menu.context_options, menu);
	        super.onCreateContextMenu(menu, v, menuInfo);
	 }

}
