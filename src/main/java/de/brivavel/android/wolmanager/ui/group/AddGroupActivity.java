package de.brivavel.android.wolmanager.ui.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmGroupDao;
import de.brivavel.android.wolmanager.util.AppSettings;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.tasks.DeviceLoader;
import de.brivavel.android.wolmanager.tasks.SaveTask;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;
import de.brivavel.android.wolmanager.wake.GroupWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * The activity to add or edit a group. If the activity is launched using a {@link
 * GroupWrapper} via an Intent's extra, it will be in the edit mode. Otherwise, the create page will be shown.
 *
 * @see GroupWrapper
 */
public class AddGroupActivity extends AppCompatActivity {

    /** The tag of the class to use for logging. */
    public static final String TAG = AddGroupActivity.class.getSimpleName();
    /** The request code when starting this Activity. */
    public static final int REQUEST_CODE_GROUP = AppSettings.ItemType.GROUP.ordinal();
    /**
     * The instance of the edited group. It will be null as long as {@link AddGroupActivity} is not in edit
     * mode.
     */
    private OrmGroup group = null;
    /** The name input field. */
    private EditText nameInput;
    /** The label of the name input field. */
    private TextView nameLabel;
    /** The switch to determine if the group will be wake instantly. */
    private Switch instantSwitch;
    /** Linear layout to hold the device checkboxes. */
    private LinearLayout devicesLayout;
    /** Hash Map to keep track of the selected devices. */
    private HashMap<Long, OrmDevice> selectedDevices = new HashMap<>();

    /**
     * The loader callbacks to use for inserting a new group or editing an existing one.
     */
    private LoaderManager.LoaderCallbacks<Long> groupLoaderCallbacks = new LoaderManager.LoaderCallbacks<Long>() {

        @Override
        public Loader<Long> onCreateLoader(int id, Bundle bundle) {
            // Edit mode reuses the stored group so the save updates it; otherwise a new group is
            // built here from the current inputs.
            if (group == null) {
                group = new OrmGroup();
            }
            group.setName(nameInput.getText().toString());
            group.setInstant(instantSwitch.isChecked());
            // Every saved group gets position 0, whether it is new or edited.
            group.setPosition(0L);
            // selectedDevices holds only the devices checked at the moment save was pressed.
            return new SaveTask(AddGroupActivity.this, group, selectedDevices);
        }

        @Override
        public void onLoadFinished(Loader<Long> loader, Long id) {
            // A null id means the save failed: the error dialog is shown and the activity stays
            // open.
            if (id == null) {
                showError(R.string.error_title_saving, getString(R.string.error_msg_saving), null);
                // The save button that interact() disabled is enabled again, so the user can retry.
                findViewById(R.id.btn_save).setEnabled(true);
            } else {
                // The returned id is written back so the in-memory group matches the stored one.
                group.setId(id);
                Toast.makeText(
                    AddGroupActivity.this,
                    String.format(getString(R.string.format_saved), nameInput.getText().toString()), Toast.LENGTH_LONG
                ).show();
                // If this activity is hosted inside a parent activity, the result has to go to the
                // parent, or the caller never sees RESULT_OK.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, new Intent());
                } else {
                    getParent().setResult(Activity.RESULT_OK, new Intent());
                }
                // Re-enables the button that interact() disabled before saving.
                findViewById(R.id.btn_save).setEnabled(true);
                finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<Long> loader) {
        }
    };

    /**
     * The loader callbacks to use for the {@link Loader}, which will load the {@link OrmDevice}s.
     */
    private LoaderManager.LoaderCallbacks<List<OrmDevice>> deviceLoaderCallbacks =
        new LoaderManager.LoaderCallbacks<List<OrmDevice>>() {


            @Override
            public Loader<List<OrmDevice>> onCreateLoader(int id, Bundle bundle) {
                return new DeviceLoader(AddGroupActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<List<OrmDevice>> loader, List<OrmDevice> data) {
                // The callback may run before onCreate assigned the layout, so it is looked up
                // here if still missing.
                if (devicesLayout == null) {
                    devicesLayout = findViewById(R.id.layout_devices);
                }
                if (data != null) {
                    devicesLayout.removeAllViews();
                    LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The selection map is rebuilt on every load. It is refilled only by the
                    // checkbox listeners below, including the pre-checks for edit mode.
                    selectedDevices = new HashMap<>();
                    List<Long> savedDeviceIds = new ArrayList<>();
                    // In edit mode, the ids of devices already in the group decide which boxes
                    // start checked.
                    if (group != null) {
                        DeviceWrapper[] devices =
                            GroupWrapper.findDevicesByGroup(group.getId());
                        savedDeviceIds = new ArrayList<>(devices.length);
                        for (DeviceWrapper device : devices) {
                            savedDeviceIds.add(device.getId());
                        }
                    }

                    for (final OrmDevice device : data) {
                        View deviceLayout =
                            inflater.inflate(R.layout.include_select_device, null);
                        CheckBox box = deviceLayout.findViewById(R.id.checkBox);
                        box.setText(device.getName());
                        // The listener must be attached before setChecked(true) below. Otherwise
                        // pre-checked devices would show as checked but be missing from
                        // selectedDevices and would not be saved.
                        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    selectedDevices.put(device.getId(), device);
                                } else {
                                    selectedDevices.remove(device.getId());
                                }
                            }
                        });
                        // Only boxes are checked here, never unchecked. New groups start with
                        // nothing selected.
                        if (group != null && savedDeviceIds.contains(device.getId())) {
                            box.setChecked(true);
                        }
                        devicesLayout.addView(deviceLayout);
                    }
                    devicesLayout.invalidate();
                } else {
                    // A null result leaves the current device views untouched.
                    onLoaderReset(null);
                }
            }

            @Override
            public void onLoaderReset(Loader<List<OrmDevice>> loader) {
            }
        };

    /**
     * Check if the user has selected the edit mode and will load the instance of {@link GroupWrapper} to edit.
     */
    private void loadEditedGroup() {
        Intent intent = getIntent();
        // The "item" extra is what GroupListFragment puts in the edit intent; without it the
        // activity creates a new group.
        if (intent.hasExtra("item")) {
            Logger.logCrashlytics(TAG, "is edit mode");
            // The parcelled wrapper only supplies the id. The group used from here on is the one
            // returned by the DAO query for that id.
            group = ((GroupWrapper) getIntent().getParcelableExtra("item")).getGroup();
            QueryBuilder<OrmGroup> queryBuilder =
                App.getInstance().getDaoSession().getOrmGroupDao().queryBuilder();
            queryBuilder.where(OrmGroupDao.Properties.Id.eq(group.getId()));
            group = queryBuilder.unique();
            nameInput.setText(group.getName());
            // Moves the cursor to the end of the name. A failure here is only logged, so the
            // instant switch below is still set.
            try {
                nameInput.setSelection(nameInput.getText().length());
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            instantSwitch.setChecked(group.getInstant());
        }
    }

    /**
     * Click handler handling the save button click events. It handles the validation of
     * user inputs, and displays the error messages if necessary. Upon successful input validation, it starts a new
     * group saving task.
     *
     * @param view The view that was clicked to get the interaction
     */
    public void interact(View view) {
        // Every view routed here must carry a tag, because getTag() is dereferenced for the log
        // line.
        Logger.logUiEvent(TAG, "interact: " + view.getTag().toString());
        if (view.getId() == R.id.btn_save) {
            // A group needs a non-empty name and at least two selected devices before it can be
            // saved.
            List<String> validationErrors = new ArrayList<String>();
            if (nameInput.getText().toString().isEmpty()) {
                validationErrors.add(getString(R.string.txt_input_name));
                nameLabel.setTextColor(getResources().getColor(R.color.sand));
            } else {
                nameLabel.setTextColor(getResources().getColor(R.color.white));
            }

            if (validationErrors.isEmpty() && selectedDevices.size() >= 2) {
                if (App.getInstance().getAnalyticsEnabled()) {
                    try {
                        Answers.getInstance().logCustom(
                            new CustomEvent("Button Saving Group")
                                .putCustomAttribute(
                                    "Number Devices",
                                    selectedDevices.size()
                                )
                                .putCustomAttribute(
                                    "Instant Wake",
                                    (instantSwitch.isChecked()) ? "On" : "Off"
                                )
                        );
                    } catch (Exception ignored) {
                    }
                }
                // Disabled before the save starts so a second tap cannot start another save while
                // this one runs. Loader id 1 is used for saving and id 2 for the device list.
                view.setEnabled(false);
                getSupportLoaderManager().initLoader(1, null, groupLoaderCallbacks).forceLoad();
            } else {
                // One extra slot is reserved when fewer than two devices are selected. For
                // example, an empty name with one device selected gives an array of 2, with the
                // minimum-selection message last.
                String[] validationErrorsArray = new String[(selectedDevices.size() < 2) ? validationErrors.size() + 1 : validationErrors.size()];
                for (int i = 0; i < validationErrors.size(); i++) {
                    validationErrorsArray[i] = validationErrors.get(i);
                }
                if(selectedDevices.size() < 2) {
                    validationErrorsArray[validationErrorsArray.length - 1] = getString(R.string.minimum_selection);
                }
                showError(R.string.error_title_input, null, validationErrorsArray);
            }
        }
    }

    /**
     * Handle the back button selection.
     */
    @Override
    public void onBackPressed() {
        Logger.logAnalyticsEvent(TAG, "Back Button");
        super.onBackPressed();
    }

    /**
     * Creates the {@link AddGroupActivity} for adding/editing a group.
     *
     * @param savedInstanceState the saved state of the activity if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);
        Logger.logUiEvent(TAG, "onCreate()");
        if (App.getInstance().getAnalyticsEnabled()) {
            try {
                Answers.getInstance().logContentView(
                    new ContentViewEvent()
                        .putContentName(getString(R.string.add_group))
                        .putContentId(TAG)
                        .putContentType("Activity")
                );
            } catch (Exception ignored) {
            }
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        nameLabel = findViewById(R.id.txt_name);
        instantSwitch = findViewById(R.id.sw_instant);
        devicesLayout = findViewById(R.id.layout_devices);

        nameInput = findViewById(R.id.input_name);
        // Must run after nameInput and instantSwitch are assigned, because it fills them in edit
        // mode. It sets group before the device load, whose callback uses group to pre-check
        // boxes.
        loadEditedGroup();
        getSupportLoaderManager().initLoader(2, null, deviceLoaderCallbacks).forceLoad();
    }

    /**
     * Logs the activity resume events.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.logUiEvent(TAG, "onResume()");
    }

    /**
     * Build alert dialog with the given title and message
     *
     * @param titleId      The alert dialog title
     * @param message      The alert dialog message
     * @param errorStrings The alert dialog List items
     */
    private void showError(int titleId, String message, String[] errorStrings) {
        // The error items are joined only for the analytics event. For example, ["Name", "Select
        // two"] becomes "Name & Select two".
        String errors = "";
        if (errorStrings != null) {
            for (String e : errorStrings) {
                if (!errors.isEmpty()) {
                    errors += " & ";
                }
                errors += e;
            }
        }
        if (App.getInstance().getAnalyticsEnabled()) {
            try {
                Answers.getInstance().logCustom(
                    new CustomEvent("Button Saving Group")
                        .putCustomAttribute(
                            "Number Devices",
                            selectedDevices.size()
                        )
                        .putCustomAttribute(
                            "Error",
                            errors
                        )
                        .putCustomAttribute(
                            "Instant Wake",
                            (instantSwitch.isChecked()) ? "On" : "Off"
                        )
                );
            } catch (Exception ignored) {
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_error_outline_black_24dp)
            .setTitle(titleId);
        // When a list of errors is given it is shown instead of the message; the message is used
        // only when errorStrings is null.
        if (errorStrings != null) {
            builder.setItems(
                errorStrings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }
            );
        } else if (message != null) {
            builder.setMessage(message);
        }

        builder.setPositiveButton(
            R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }
        );
        // The dialog can only be closed with OK or by tapping an item.
        builder.setCancelable(false);
        // If the dialog cannot be shown, the exception is swallowed and no error is displayed.
        try {
            builder.show();
        } catch (Exception e) {

        }
    }
}
