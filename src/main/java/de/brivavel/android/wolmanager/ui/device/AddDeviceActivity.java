/*
 * Lets the user add a new wake-on-LAN device, or edit one passed in the "item" extra, through
 * name, IP or host, MAC, port and instant-wake inputs. A TextWatcher reformats the MAC field as
 * the user types. The save button runs interact, which validates all four text fields. If they
 * pass, interact starts a loader, and onCreateLoader copies the fields into an OrmDevice and
 * returns a SaveTask. onLoadFinished then shows an error or sets RESULT_OK and finishes. A
 * NetworkScanFragment, opened from the search button, can fill the fields through
 * onDeviceSelected.
 */
package de.brivavel.android.wolmanager.ui.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.util.AppSettings;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.tasks.SaveTask;
import de.brivavel.android.wolmanager.wake.DeviceDetails;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Long>, NetworkScanFragment.OnDeviceSelectedListener {

    public static final String TAG = AddDeviceActivity.class.getSimpleName();
    /**
     * The request code is the ordinal of the DEVICE item type.
     */
    public static final int REQUEST_CODE_DEVICE = AppSettings.ItemType.DEVICE.ordinal();

    /**
     * Stays null in add mode. In edit mode it holds the device unwrapped from the "item" extra, so
     * onCreateLoader overwrites that object instead of creating a new one.
     */
    private OrmDevice device = null;

    private EditText nameInput;
    private EditText ipInput;
    private EditText macInput;
    private Switch instantSwitch;
    private EditText portInput;
    private TextView nameError;
    private TextView ipError;
    private TextView macError;
    private TextView portError;

    /**
     * Runs only when the intent carries an "item" extra. Each field's cursor is moved to the end
     * of its text, and a failing setSelection is logged rather than thrown.
     */
    private void populateFields() {
        if (getIntent().hasExtra("item")) {
            Logger.logCrashlytics(TAG, "is edit mode");

            device = ((DeviceWrapper) getIntent().getParcelableExtra("item")).getDevice();

            nameInput.setText(device.getName());
            try { nameInput.setSelection(nameInput.getText().length()); } catch (Exception e) { Logger.logException(TAG, e); }
            ipInput.setText(device.getIp());
            try { ipInput.setSelection(ipInput.getText().length()); } catch (Exception e) { Logger.logException(TAG, e); }
            macInput.setText(device.getMac());
            try { macInput.setSelection(macInput.getText().length()); } catch (Exception e) { Logger.logException(TAG, e); }
            // The port is shown as a decimal string, so an unchanged value passes the later digit
            // check.
            portInput.setText(String.valueOf(device.getPort()));
            try { portInput.setSelection(portInput.getText().length()); } catch (Exception e) { Logger.logException(TAG, e); }
            instantSwitch.setChecked(device.getInstant());
        }
    }

    /**
     * Click handler for the save and search buttons. Each view routed here needs a non-null tag,
     * because the tag is logged first. Validation checks all four fields before deciding, so one
     * dialog lists every failure at once. Invalid labels turn sand-coloured and valid ones white.
     */
    public void interact(View v) {
        Logger.logUiEvent(TAG, "interact: " + v.getTag().toString());

        switch (v.getId()) {
            case R.id.btn_save:
                // The event is sent only when analytics are enabled, and any exception it raises
                // is ignored.
                if (App.getInstance().getAnalyticsEnabled()) {
                    try {
                        Answers.getInstance().logCustom(new CustomEvent("Button Saving Device")
                                .putCustomAttribute("Instant Wake", instantSwitch.isChecked() ? "On" : "Off"));
                    }
                    catch (Exception e) {}
                }

                List<String> msg = new ArrayList<>();

                if (nameInput.getText().toString().isEmpty()) {
                    msg.add(getString(R.string.txt_input_name));
                    nameError.setTextColor(getResources().getColor(R.color.sand));
                }
                else nameError.setTextColor(getResources().getColor(R.color.white));

                if (!ipInput.getText().toString().matches("(\\w+(-\\w+)*\\.)+\\w+")
                        && !ipInput.getText().toString().
                        matches("((0|[1-9]\\d?|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(0|[1-9]\\d?|1\\d{2}|2[0-4]\\d|25[0-5])")) {
                    msg.add(getString(R.string.txt_input_ip));
                    ipError.setTextColor(getResources().getColor(R.color.sand));
                }
                else ipError.setTextColor(getResources().getColor(R.color.white));

                // A MAC must be exactly six hex pairs joined by colons, such as
                // "00:1A:2B:3C:4D:5E". Dashes or missing separators fail.
                if (!macInput.getText().toString().matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")) {
                    msg.add(getString(R.string.txt_input_mac));
                    macError.setTextColor(getResources().getColor(R.color.sand));
                }
                else macError.setTextColor(getResources().getColor(R.color.white));

                // The check for one to five digits comes first, so Integer.valueOf never sees
                // signs, spaces or a number too long for an int. 0 and anything above 65535 are
                // rejected.
                if (portInput.getText().toString().matches("\\d{1,5}")) {
                    if (Integer.valueOf(portInput.getText().toString()) > 0 && Integer.valueOf(portInput.getText().toString()) <= 65535) {
                        portError.setTextColor(getResources().getColor(R.color.white));
                    }
                    else {
                        msg.add(getString(R.string.txt_input_port));
                        portError.setTextColor(getResources().getColor(R.color.sand));
                    }
                }
                else {
                    msg.add(getString(R.string.txt_input_port));
                    portError.setTextColor(getResources().getColor(R.color.sand));
                }

                // Disabling the button blocks a second save while the task runs. onLoadFinished
                // enables it again.
                if (msg.isEmpty()) {
                    v.setEnabled(false);
                    // Fields are read again when the SaveTask is built in onCreateLoader, not
                    // taken from this validation pass.
                    getSupportLoaderManager().initLoader(TAG.hashCode(), null, this).forceLoad();
                }
                else {
                    // The list is copied into an array because showErrorDialog shows the messages
                    // as dialog items.
                    String[] msgArray = new String[msg.size()];
                    for (int i = 0; i < msg.size(); i++) msgArray[i] = msg.get(i);
                    showErrorDialog(R.string.error_title_input, null, msgArray);
                }
                break;
            // The scan fragment is added under its TAG, and onDeviceSelected later finds it by
            // that same tag.
            case R.id.btn_search_mac:
                Logger.logAnalyticsEventWithAttribute(TAG, "Button Pressed", "Which", "Scan Network");

                FragmentManager netScanManager = getSupportFragmentManager();
                FragmentTransaction netScanTransaction = netScanManager.beginTransaction();

                netScanTransaction.add(
                        new NetworkScanFragment(), NetworkScanFragment.TAG);
                netScanTransaction.commit();

                break;
        }
    }

    @Override
    public void onBackPressed() {

        Logger.logAnalyticsEvent(TAG, "Back Button");

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        Logger.logUiEvent(TAG, "onCreate()");

        // The screen view is logged only when analytics are enabled, and any exception is ignored.
        if (App.getInstance().getAnalyticsEnabled()) {
            try {
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(getString(R.string.add_device))
                        .putContentId(TAG)
                        .putContentType("Activity"));
            }
            catch (Exception e) {}
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        nameError = findViewById(R.id.txt_name);
        ipError = findViewById(R.id.txt_ip);
        macError = findViewById(R.id.txt_mac);
        portError = findViewById(R.id.txt_port);
        instantSwitch = findViewById(R.id.sw_instant);

        nameInput = findViewById(R.id.input_name);
        ipInput= findViewById(R.id.input_ip);
        macInput = findViewById(R.id.input_mac);
        portInput = findViewById(R.id.input_port);

        // Each branch below calls setText, which fires this watcher again. The rewritten text then
        // falls through the later checks, so the formatting settles after one more pass. A full
        // MAC is 17 characters: six pairs and five colons.
        macInput.addTextChangedListener(new TextWatcher() {

            // Holds the text length before the latest edit, so afterTextChanged can tell a
            // deletion from an insertion.
            private int previousLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Text longer than 17 characters is left as typed.
                if (s.length() > 17) return;

                String str = s.toString().toUpperCase();

                // A deletion that leaves a length of 2 mod 3 removes one more character. For
                // example, backspacing the colon in "AA:BB:" leaves "AA:BB", and this trims it to
                // "AA:B", so the colon branch does not add the colon back at once.
                if (previousLength > s.length() && (s.length() % 3 == 2) && s.length() > 1) {

                    Logger.logCrashlytics(TAG, "MAC input: deleting colon");

                    macInput.setText(str.substring(0, s.length() - 1));
                    try { macInput.setSelection(macInput.getText().length()); } catch (Exception e) { Logger.logException(TAG, e); }
                }
                else if (s.length() > 0 && !str.substring(s.length() - 1).matches("[a-fA-F0-9]")
                        && s.length() % 3 != 0) {

                    // A non-hex last character is dropped unless the length is a multiple of
                    // three, where colons sit. For example, "AA:G" becomes "AA:".
                    Logger.logCrashlytics(TAG, "MAC input: delete last input; does not match hex value");

                    str = str.substring(0, str.length() > 0 ? str.length() - 1 : 0);
                    macInput.setText(str);
                    try { macInput.setSelection(macInput.getText().length()); } catch (Exception e) { Logger.logException(TAG, e); }
                }
                else if (s.toString().length() < 17 && (s.toString().length() % 3 == 2)) {

                    // A colon is appended after each complete pair below 17 characters, so "AA"
                    // becomes "AA:". The last pair at length 17 gets none. The text is also
                    // uppercased here.
                    Logger.logCrashlytics(TAG, "MAC input: adding colon");

                    macInput.setText(str + ":");
                    try { macInput.setSelection(macInput.getText().length()); } catch (Exception e) { Logger.logException(TAG, e); }
                }
                else if (s.toString().matches(".*[a-f].*")) {

                    // If the text contains lowercase hex and no earlier branch applied, it is
                    // rewritten in uppercase, so "aa:b" becomes "AA:B". The next pass finds no
                    // lowercase and stops.
                    Logger.logCrashlytics(TAG, "MAC input: setting input as is and selection at end");

                    macInput.setText(str);
                    try { macInput.setSelection(macInput.getText().length()); } catch (Exception e) { Logger.logException(TAG, e); }
                }
            }
        });

        // This runs after the watcher is attached, so a stored MAC also passes through it. For
        // example, "aa:bb:cc:dd:ee:ff" is shown in uppercase.
        populateFields();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.logUiEvent(TAG, "onResume()");
    }

    /**
     * This is reached only after interact has validated the port as one to five digits, so
     * Integer.valueOf does not throw on it. Position is always reset to 0, and the SaveTask yields
     * the Long result.
     */
    @Override
    public Loader<Long> onCreateLoader(int id, Bundle args) {
        if (device == null) device = new OrmDevice();

        device.setPort(Integer.valueOf(portInput.getText().toString()));
        device.setMac(macInput.getText().toString());
        device.setInstant(instantSwitch.isChecked());
        device.setPosition(0L);
        device.setIp(ipInput.getText().toString());
        device.setName(nameInput.getText().toString());

        return new SaveTask(this, device);
    }

    @Override
    public void onLoadFinished(Loader<Long> loader, Long status) {
        // A null status is handled as a failed save. Any non-null value counts as success.
        if (status == null) {
            showErrorDialog(R.string.error_title_saving, getString(R.string.error_msg_saving), null);
            // The save button that interact() disabled is enabled again, so the user can retry.
            findViewById(R.id.btn_save).setEnabled(true);
        } else {
            Toast.makeText(this, String.format(getString(R.string.format_saved), nameInput.getText().toString()), Toast.LENGTH_LONG).show();

            // When this activity is embedded in a parent activity, the result goes to the parent
            // instead.
            if (getParent() == null) setResult(RESULT_OK, new Intent());
            else getParent().setResult(RESULT_OK, new Intent());

            findViewById(R.id.btn_save).setEnabled(true);
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Long> loader) {

    }

    /**
     * A non-null arr is shown as a list and takes precedence over msg. If both are null, only the
     * title and OK button appear. Tapping an item or OK dismisses the dialog, and any exception
     * from show() is swallowed, in which case no dialog appears.
     */
    private void showErrorDialog(int title, String msg, String[] arr) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setIcon(R.drawable.ic_error_outline_black_24dp);
        dialogBuilder.setTitle(title);

        if (arr != null) {
            dialogBuilder.setItems(arr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else if (msg != null) dialogBuilder.setMessage(msg);

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.setCancelable(false);

        try { dialogBuilder.show(); } catch (Exception e) {}
    }

    /**
     * The name is taken from the scanned device's name when that is non-empty and differs from its
     * IP. Otherwise the vendor is used when it is non-empty, is not one of the two unknown strings
     * and is not an IPv4 address. If neither fits, the name field keeps its text.
     */
    @Override
    public void onDeviceSelected(DeviceDetails deviceDetails) {

        Logger.logAnalyticsEvent(TAG, "Network Device Selected");

        if (deviceDetails.getName() != null && !deviceDetails.getName().isEmpty() && !deviceDetails.getName().equalsIgnoreCase(deviceDetails.getIp())) {
            nameInput.setText(deviceDetails.getName());
            nameInput.setSelection(nameInput.length());
        }
        else if (deviceDetails.getVendor() != null &&  !deviceDetails.getVendor().isEmpty() && !deviceDetails.getVendor().equalsIgnoreCase(getString(R.string.unknown))
                && !deviceDetails.getVendor().equalsIgnoreCase(getString(R.string.unknown_vendor)) &&
                !deviceDetails.getVendor().matches("((0|[1-9]\\d?|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(0|[1-9]\\d?|1\\d{2}|2[0-4]\\d|25[0-5])")) {
            nameInput.setText(deviceDetails.getVendor());
            nameInput.setSelection(nameInput.length());
        }
        // IP and MAC are always overwritten. The MAC then passes through the formatting watcher,
        // which uppercases lowercase hex.
        ipInput.setText(deviceDetails.getIp());
        macInput.setText(deviceDetails.getMac());

        FragmentManager netScanManager = getSupportFragmentManager();
        NetworkScanFragment fragment = (NetworkScanFragment) netScanManager
                .findFragmentByTag(NetworkScanFragment.TAG);
        // The scan is stopped, then its dialog is dismissed and the fragment removed. Failures of
        // the dismiss and remove steps are ignored.
        if (fragment != null) {
            fragment.onDisconnected();
            try {
                fragment.getDialog().dismiss();
            } catch (Exception e) {}
            try {
                FragmentTransaction netScanTransaction = netScanManager.beginTransaction();
                netScanTransaction.remove(fragment);
                netScanTransaction.commit();
            } catch (Exception e) {
            }

        }
    }
}
