/*
 * Robolectric tests of creating groups in AddGroupActivity and deleting them from the Groups tab.
 * Devices are stored first, and the form then loads them into one checkbox row each; openForm
 * waits for those rows before any box is checked. The tests cover a valid two-device group with
 * the instant switch on, and the at-least-two-devices rule, both with one box checked and with
 * save tapped before the list has loaded. They also check that deleting a group removes its join
 * rows but keeps the devices.
 */
package de.brivavel.android.wolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import de.brivavel.android.wolmanager.model.orm.DaoSession;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;
import de.brivavel.android.wolmanager.ui.MainActivity;
import de.brivavel.android.wolmanager.ui.group.AddGroupActivity;
import de.brivavel.android.wolmanager.ui.group.GroupListFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private final DaoSession session = App.getInstance().getDaoSession();

    /**
     * All devices share the same address and MAC; only their names differ, and the names are all
     * the tests compare.
     */
    private void storeDevices(String... names) {
        for (String name : names) {
            session.getOrmDeviceDao().insert(new OrmDevice(null, name, "127.0.0.1", "00:11:22:33:44:55", 9, 0, false));
        }
    }

    /**
     * Waits until the device checkboxes exist, since checking one earlier would find no child at
     * that index.
     */
    private AddGroupActivity openForm(Intent intent) throws Exception {
        AddGroupActivity form = Robolectric.buildActivity(AddGroupActivity.class, intent).setup().get();
        ViewGroup boxes = form.findViewById(R.id.layout_devices);
        Screen.waitFor(() -> boxes.getChildCount() > 0, 10);
        return form;
    }

    /**
     * The indexes are child positions in layout_devices.
     */
    private static void check(AddGroupActivity form, int... indexes) {
        ViewGroup boxes = form.findViewById(R.id.layout_devices);
        for (int index : indexes) {
            ((CheckBox) boxes.getChildAt(index).findViewById(R.id.checkBox)).setChecked(true);
        }
    }

    @Test
    public void groupOfTwoFromTheAddDialogShowsInTheGroupsTab() throws Exception {
        storeDevices("NAS", "PC", "TV");
        MainActivity main = Screen.start();
        main.findViewById(R.id.fab_add).performClick();
        // The floating button offers a choice of what to add; item 1 starts the group form for a
        // result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;

        AddGroupActivity form = openForm(intent);
        ((EditText) form.findViewById(R.id.input_name)).setText("Office");
        // The instant switch is expected to apply to the checked devices only; the final loop
        // checks NAS and PC are instant and TV is not.
        form.<android.widget.Switch>findViewById(R.id.sw_instant).setChecked(true);
        check(form, 0, 1);
        form.findViewById(R.id.btn_save).performClick();
        Screen.waitFor(form::isFinishing, 10);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent());
        Screen.waitFor(() -> Screen.list(main, GroupListFragment.class) != null
                && Screen.list(main, GroupListFragment.class).getAdapter() != null, 10);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("Groups", tabs.getTabAt(1).getText().toString());
        assertEquals(Arrays.asList("Office", "NAS, PC"),
                Screen.row(Screen.rows(Screen.list(main, GroupListFragment.class)), 0));
        // clear drops cached entities, so loadAll returns the values the form wrote.
        session.clear();
        for (OrmDevice device : session.getOrmDeviceDao().loadAll()) {
            // The device name is the failure message, so a failure shows which device was wrong.
            assertEquals(device.getName(), !device.getName().equals("TV"), device.getInstant());
        }
    }

    @Test
    public void oneCheckedDeviceShowsTheMinimumSelectionErrorAndStoresNothing() throws Exception {
        storeDevices("NAS", "PC");
        // An intent without extras opens the form for a new group.
        AddGroupActivity form = openForm(new Intent());
        check(form, 0);
        form.findViewById(R.id.btn_save).performClick();

        // With the name left empty and only one box checked, both problems are listed.
        assertEquals(Arrays.asList("Please check", "Name", "Select at least two devices", "OK"), Screen.dialog());
        assertEquals(0, session.getOrmGroupDao().count());
        assertEquals(0, session.getOrmJoinDeviceWithGroupDao().count());
    }

    @Test
    public void saveTappedBeforeTheDevicesLoadedAsksForTwoDevices() throws Exception {
        storeDevices("NAS", "PC");
        // a slow database: the device list can't load while this transaction holds it
        session.getDatabase().beginTransaction();
        AddGroupActivity form = Robolectric.buildActivity(AddGroupActivity.class, new Intent()).setup().get();
        ((EditText) form.findViewById(R.id.input_name)).setText("Office");
        form.findViewById(R.id.btn_save).performClick();
        // The transaction ends only after the click, so save ran while no devices had loaded;
        // since the name is filled, only the device rule is reported.
        session.getDatabase().endTransaction();

        assertEquals(Arrays.asList("Please check", "Select at least two devices", "OK"), Screen.dialog());
    }

    @Test
    public void deletingAGroupRemovesItsJoins() throws Exception {
        storeDevices("NAS", "PC");
        long id = session.getOrmGroupDao().insert(new OrmGroup(null, "Office", false, 0));
        // The device ids 1 and 2 assume the two devices above received the first row ids in a
        // fresh database.
        session.getOrmJoinDeviceWithGroupDao().insert(new OrmJoinDeviceWithGroup(null, id, 1));
        session.getOrmJoinDeviceWithGroupDao().insert(new OrmJoinDeviceWithGroup(null, id, 2));
        MainActivity main = Screen.start();
        Screen.waitFor(() -> Screen.list(main, GroupListFragment.class) != null
                && Screen.list(main, GroupListFragment.class).getAdapter() != null, 10);

        // Menu item 1 is delete, confirmed in a dialog.
        Screen.longPress(Screen.rows(Screen.list(main, GroupListFragment.class)), 0, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes asynchronously, so the test waits for the group count to reach 0.
        Screen.waitFor(() -> session.getOrmGroupDao().count() == 0, 10);

        // The join rows go with the group, while both devices stay and NAS is still listed.
        assertEquals(0, session.getOrmJoinDeviceWithGroupDao().count());
        assertEquals(2, session.getOrmDeviceDao().count());
        assertTrue(Screen.texts(main.findViewById(R.id.container)).contains("NAS"));
    }
}
