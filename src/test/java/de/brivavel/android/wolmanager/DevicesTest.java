/*
 * Robolectric tests of the device list and AddDeviceActivity. They cover saving a device from the
 * floating button, live MAC formatting and field validation, and editing and deleting from a row's
 * long-press menu. The form activity is built by hand from the intent MainActivity started for a
 * result, and its result is handed back to MainActivity with receiveResult.
 */
package de.brivavel.android.wolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;
import de.brivavel.android.wolmanager.ui.MainActivity;
import de.brivavel.android.wolmanager.ui.device.AddDeviceActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * DAO on the app database; the tests check rows through it directly.
     */
    private final OrmDeviceDao devices = App.getInstance().getDaoSession().getOrmDeviceDao();

    @Test
    public void addButtonOpensFormWhoseSaveShowsTheDeviceInTheList() throws Exception {
        MainActivity main = Screen.start();
        main.findViewById(R.id.fab_add).performClick();
        // MainActivity started the form for a result; the test takes that intent so it can build
        // the form itself.
        Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddDeviceActivity.class.getName(), form.getComponent().getClassName());

        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, form).setup().get();
        Screen.fill(add, "NAS", "127.0.0.20", "00:11:22:aa:bb:cc", "9");
        add.findViewById(R.id.btn_save).performClick();
        Screen.waitFor(add::isFinishing, 10);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("NAS saved", ShadowToast.getTextOfLatestToast());

        // Handing RESULT_OK back to MainActivity is followed by the list reaching one row.
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, new Intent());
        Screen.waitFor(() -> Screen.deviceList(main).getDeviceCount() == 1, 5);
        // The MAC typed in lower case is shown upper-cased.
        assertEquals(Arrays.asList("NAS", "127.0.0.20", "00:11:22:AA:BB:CC"), Screen.row(Screen.rows(Screen.deviceList(main)), 0));
    }

    @Test
    public void macTypingIsFormattedAndBadFieldsAreListedWithoutSaving() throws Exception {
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        EditText mac = add.findViewById(R.id.input_mac);
        // Types one character at a time, as a keyboard would. A colon follows each pair, letters
        // are upper-cased and the x is dropped, which leaves "00:A1:B2:C3:".
        for (char c : "00a1b2c3x".toCharArray()) {
            mac.append(String.valueOf(c));
        }
        assertEquals("00:A1:B2:C3:", mac.getText().toString());

        // An empty name and an incomplete MAC are both invalid; the host name "nas.lan" in the IP
        // field passes validation.
        Screen.fill(add, "", "nas.lan", mac.getText().toString(), "9");
        add.findViewById(R.id.btn_save).performClick();

        // The dialog lists only the failing fields, between its title and the OK button.
        assertEquals(Arrays.asList("Please check", "Name", "MAC address", "OK"), Screen.dialog());
        int sand = add.getResources().getColor(R.color.sand);
        int white = add.getResources().getColor(R.color.white);
        // Labels of failing fields turn sand, while valid ones stay white.
        assertEquals(sand, ((TextView) add.findViewById(R.id.txt_name)).getCurrentTextColor());
        assertEquals(white, ((TextView) add.findViewById(R.id.txt_ip)).getCurrentTextColor());
        assertEquals(sand, ((TextView) add.findViewById(R.id.txt_mac)).getCurrentTextColor());
        assertEquals(white, ((TextView) add.findViewById(R.id.txt_port)).getCurrentTextColor());
        assertEquals(0, devices.count());
    }

    @Test
    public void editFromTheLongPressUpdatesTheSameRow() throws Exception {
        devices.insert(new OrmDevice(null, "PC", "127.0.0.5", "00:11:22:33:44:55", 9, 0, false));
        MainActivity main = Screen.start();
        // Menu item 0 of row 0 opens the edit form for that device.
        Screen.longPress(Screen.rows(Screen.deviceList(main)), 0, 0);
        Intent form = shadowOf(main).getNextStartedActivityForResult().intent;

        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, form).setup().get();
        EditText name = add.findViewById(R.id.input_name);
        assertEquals("PC", name.getText().toString());
        name.setText("Office PC");
        add.findViewById(R.id.btn_save).performClick();
        Screen.waitFor(add::isFinishing, 10);

        // detachAll drops greenDAO's cached entities, so loadAll reads the updated row from the
        // database instead of the object inserted above.
        devices.detachAll();
        // A count of 1 shows the save updated the row rather than inserting a second one.
        assertEquals(1, devices.count());
        assertEquals("Office PC", devices.loadAll().get(0).getName());
        assertEquals("00:11:22:33:44:55", devices.loadAll().get(0).getMac());
    }

    @Test
    public void deleteFromTheLongPressRemovesTheRowAfterConfirmation() throws Exception {
        devices.insert(new OrmDevice(null, "PC", "127.0.0.5", "00:11:22:33:44:55", 9, 0, false));
        MainActivity main = Screen.start();
        // Menu item 1 is delete, which asks for confirmation first.
        Screen.longPress(Screen.rows(Screen.deviceList(main)), 0, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete PC?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Screen.waitFor(() -> Screen.deviceList(main).getDeviceCount() == 0, 10);
        assertEquals(0, devices.count());
        assertEquals("PC deleted", ShadowToast.getTextOfLatestToast());
        // Once the device is deleted, no text at all remains in the container.
        assertTrue(Screen.texts(main.findViewById(R.id.container)).isEmpty());
    }
}
