/*
 * Robolectric tests of backup export, import and share, all driven from MainActivity's navigation
 * drawer. Each test starts from two devices joined to one group, stored by the @Before method on
 * emulated mounted external storage with storage permissions granted. Export is checked by file
 * location, name pattern and JSON content. Import is checked by emptying the tables, confirming
 * the prompt, returning the exported file from the content picker, then checking counts and lists.
 * A truncated file opened with ACTION_VIEW must leave the rows as they were, and share must offer
 * a content URI from the app's provider.
 */
package de.brivavel.android.wolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import de.brivavel.android.wolmanager.model.orm.DaoSession;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;
import de.brivavel.android.wolmanager.ui.MainActivity;
import de.brivavel.android.wolmanager.ui.group.GroupListFragment;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The app singleton's session is the same database the activities read, so rows inserted here
     * appear in the UI.
     */
    private final DaoSession session = App.getInstance().getDaoSession();
    private MainActivity main;

    @Before
    public void storeTwoDevicesInAGroup() throws Exception {
        // a device's mounted external storage, with Documents below its root
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Granting both storage permissions up front means the app's permission checks pass
        // without a prompt.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // insert returns the generated row id, which the join rows below refer to.
        long nas = session.getOrmDeviceDao().insert(new OrmDevice(null, "NAS", "127.0.0.1", "00:11:22:33:44:55", 9, 0, false));
        long pc = session.getOrmDeviceDao().insert(new OrmDevice(null, "PC", "127.0.0.2", "66:77:88:99:AA:BB", 7, 1, false));
        long office = session.getOrmGroupDao().insert(new OrmGroup(null, "Office", false, 0));
        // Both joins point at the same group, so the export lists two devices under one group.
        session.getOrmJoinDeviceWithGroupDao().insert(new OrmJoinDeviceWithGroup(null, office, nas));
        session.getOrmJoinDeviceWithGroupDao().insert(new OrmJoinDeviceWithGroup(null, office, pc));
    }

    /**
     * Runs the menu item's action directly, as a tap on it would, without opening the drawer
     * first.
     */
    private void pick(int drawerItem) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(drawerItem, 0);
    }

    /**
     * Answers the question that an import asks when devices are stored: replace them.
     */
    private static void replaceStoredEntries() throws Exception {
        // Waits until a dialog whose text mentions Import is showing.
        Screen.waitFor(() -> Screen.dialog() != null && Screen.dialog().contains("Import"), 10);
        AlertDialog override = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing toasts here means the test's later toast wait sees only the toast this import
        // produces.
        ShadowToast.reset();
        override.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void exportedFileImportsOverAnEmptiedDatabase() throws Exception {
        main = Screen.start();
        pick(R.id.nav_export_file);
        Screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10);
        String message = ShadowToast.getTextOfLatestToast();
        // The toast text is the path after a fixed prefix; stripping the prefix gives the exported
        // File.
        File exported = new File(message.substring("Backup written to ".length()));
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        assertEquals(documents, exported.getParentFile());
        // Expects the base name, then year-month-day-hour, then minute, then .txt.
        assertTrue(exported.getName().matches("wol-manager-backup\\.\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.txt"));
        // A second copy under a fixed name is also expected in the app's private files directory.
        assertTrue(new File(App.getInstance().getFilesDir(), "wol-manager-backup.latest.txt").exists());

        JSONObject json = new JSONObject(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, json.getJSONArray("devices").length());
        // Device entries are written without their database id.
        assertFalse(json.getJSONArray("devices").getJSONObject(0).has("id"));
        // The group entry lists both of its devices.
        assertEquals(2, json.getJSONArray("groups").getJSONObject(0).getJSONArray("devices").length());

        session.getOrmJoinDeviceWithGroupDao().deleteAll();
        session.getOrmGroupDao().deleteAll();
        session.getOrmDeviceDao().deleteAll();
        pick(R.id.nav_import_file);
        replaceStoredEntries();
        // The import opens a picker for a result; the test plays the picker's part by answering
        // with the exported file's URI.
        Screen.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        Screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10);

        assertEquals("Backup imported", ShadowToast.getTextOfLatestToast());
        // Counts match the @Before setup: 2 devices, 1 group, 2 joins.
        assertEquals(2, session.getOrmDeviceDao().count());
        assertEquals(1, session.getOrmGroupDao().count());
        assertEquals(2, session.getOrmJoinDeviceWithGroupDao().count());
        Screen.waitFor(() -> Screen.list(main, GroupListFragment.class) != null
                && Screen.list(main, GroupListFragment.class).getAdapter() != null, 10);
        assertEquals(Arrays.asList("NAS", "127.0.0.1", "00:11:22:33:44:55"), Screen.row(Screen.rows(Screen.deviceList(main)), 0));
        // The restored group shows its member names joined with ", ".
        assertEquals(Arrays.asList("Office", "NAS, PC"), Screen.row(Screen.rows(Screen.list(main, GroupListFragment.class)), 0));
    }

    @Test
    public void openingABrokenFileWithTheAppReportsFailureAndChangesNothing() throws Exception {
        // The JSON is cut off mid-object, with its brackets and braces never closed, so parsing
        // must fail.
        File broken = new File(App.getInstance().getCacheDir(), "broken.txt");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("{\"devices\": [{\"name\": ");
        }
        // Opening the file with ACTION_VIEW and type text/plain starts the import without going
        // through the drawer.
        Screen.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(broken), "text/plain"));
        replaceStoredEntries();
        Screen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10);

        assertEquals("The backup could not be imported.", ShadowToast.getTextOfLatestToast());
        // Unchanged counts show that the failed import kept the stored rows, even though replacing
        // them was confirmed.
        assertEquals(2, session.getOrmDeviceDao().count());
        assertEquals(1, session.getOrmGroupDao().count());
        assertEquals(2, session.getOrmJoinDeviceWithGroupDao().count());
    }

    @Test
    public void shareOffersTheWrittenFileThroughTheFileProvider() throws Exception {
        main = Screen.start();
        pick(R.id.nav_share);
        // Share starts a chooser that wraps the ACTION_SEND intent.
        Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());

        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority rather than a file URI.
        assertEquals("content", stream.getScheme());
        assertEquals("de.brivavel.android.wolmanager.provider", stream.getAuthority());
        try (Scanner content = new Scanner(main.getContentResolver().openInputStream(stream), "UTF-8")) {
            // Reading through the content resolver proves the provider serves the file. The JSON
            // is expected to be compact, with NAS as the first device.
            assertTrue(content.nextLine().startsWith("{\"devices\":[{\"name\":\"NAS\""));
        }
    }
}
