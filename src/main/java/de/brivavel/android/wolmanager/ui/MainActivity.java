/*
 * Main screen of a wake-on-LAN device manager: it hosts a tabbed pager of device and group lists,
 * a navigation drawer with add, import, export, share and consent switches, and the callbacks that
 * keep these in step. Item kinds load asynchronously through DeviceKindsTask, and onResult builds
 * the pager from them; the list fragments then hand themselves back through attachFragment. An
 * import runs checkReadPermissions, askImportOverride, chooseImportFile, onActivityResult and
 * importFromUri, and its result returns through the event bus to onImportResult. An export runs
 * checkWritePermissions, then exportConfiguration, and returns to onShareTarget. The event bus
 * reaches this activity only between onResume and onPause.
 */
package de.brivavel.android.wolmanager.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.util.AppSettings;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.tasks.DeviceKindsTask;
import de.brivavel.android.wolmanager.tasks.ExportTask;
import de.brivavel.android.wolmanager.tasks.ImportResultEvent;
import de.brivavel.android.wolmanager.tasks.InstantWakeTask;
import de.brivavel.android.wolmanager.tasks.JsonImportTask;
import de.brivavel.android.wolmanager.tasks.ManualWakeTask;
import de.brivavel.android.wolmanager.tasks.ShareTarget;
import de.brivavel.android.wolmanager.ui.device.AddDeviceActivity;
import de.brivavel.android.wolmanager.ui.device.DeviceListFragment;
import de.brivavel.android.wolmanager.ui.group.AddGroupActivity;
import de.brivavel.android.wolmanager.ui.group.GroupListFragment;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the single listener for wake results, both list fragments, the rating dialog, the kinds
 * loader and the drawer, so each of those reports back into the shared fields below.
 */
public class MainActivity extends AppCompatActivity implements
        ManualWakeTask.WolResultListener,
        DeviceListFragment.OnDeviceListInteractionListener,
        GroupListFragment.OnGroupListFragmentInteractionListener,
        RatingDialogFragment.RatingListener,
        DeviceKindsTask.ResultListener,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Used as the log tag and as the content id of the analytics view event.
     */
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Built once in onCreate and reused for every failed wake, so repeated failures do not stack
     * dialogs; onWolResult rebuilds it if showing it throws.
     */
    private AlertDialog connectionErrorDialog;
    /**
     * Chosen in the askImportOverride dialog before the picker opens, and read only when
     * importFromUri creates the task. It must outlive the round trip through the file picker,
     * which is why it is a field: true means existing entries are replaced, false means they are
     * kept.
     */
    private boolean overrideEntries;
    /**
     * Created in onCreate, and again lazily in onActivityResult if missing; onPause clears its
     * pending showSecondPage post.
     */
    private Handler handler;
    /**
     * Switches to the second page, which holds the groups after a group is added, but only once
     * the pager has more than one child. It is posted with a 500 ms delay so the kinds reload can
     * rebuild the pages first.
     */
    private Runnable showSecondPage = new Runnable() {
        @Override
        public void run() {
            if (viewPager.getChildCount() > 1) {
                viewPager.setCurrentItem(1, true);
            }
        }
    };
    private SharedPreferences preferences;
    private ViewPager viewPager;
    private DrawerLayout drawerLayout;
    private SectionsPagerAdapter pagerAdapter;
    private Switch analyticsSwitch;
    private Switch crashlyticsSwitch;
    /**
     * Holds a file URI that arrived with the launching intent. While it is set, chooseImportFile
     * imports it directly instead of opening a picker; it is cleared afterwards.
     */
    private Uri pendingImportUri = null;
    /**
     * Set by the fragment itself through attachFragment, so it stays null until the group page
     * exists.
     */
    private GroupListFragment groupFragment;
    /**
     * Set through attachFragment or looked up by tag; askImportOverride polls for it because it
     * may still be null.
     */
    private DeviceListFragment deviceFragment;

    @SuppressWarnings("unchecked")
    private void loadDevices() {
        new DeviceKindsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fallback when a list cannot be refreshed in place: relaunching with the same intent rebuilds
     * pager, fragments and adapters from scratch.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * The drawer handler stores the export action in App before this runs, and the result arrives
     * as a ShareTarget event.
     */
    private void exportConfiguration() {
        new ExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Joins lines without separators, so only the HTML markup controls the layout. If reading
     * fails, no dialog appears and the consent key stays at -1, so checkLaunchCounter shows the
     * policy again on the next launch.
     */
    private void showPrivacyPolicy() {
        InputStream privacyPolicy = getResources().openRawResource(R.raw.privacy_policy);
        StringBuilder builder = new StringBuilder();
        String readLine;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(privacyPolicy))) {
            while ((readLine = reader.readLine()) != null) {
                builder.append(readLine);
            }
        } catch (Exception e) {
            Logger.logErrorWithException(TAG, "Failed to read privacy_policy.txt", e);
            return;
        }

        Spanned privacyText;

        // From API 24 the flag variant is used, which puts a single line break after each div;
        // older releases only have the deprecated one-argument parse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            privacyText = Html.fromHtml(builder.toString(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV);
        } else {
            //noinspection deprecation
            privacyText = Html.fromHtml(builder.toString());
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setIcon(R.drawable.ic_insert_drive_file_black_24dp)
                .setCancelable(false)
                .setTitle(R.string.title_privacy_policy)
                .setMessage(privacyText)
                .setPositiveButton(R.string.accept, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Changing the switch fires its listener, which calls setAnalyticsEnabled.
                        // If the switch already shows the chosen state, setChecked would fire
                        // nothing, so the method is called directly. Either way the consent
                        // timestamp is written exactly once.
                        if (!analyticsSwitch.isChecked()) {
                            analyticsSwitch.setChecked(true);
                        } else {
                            setAnalyticsEnabled(true);
                        }

                        // Opens the drawer after either choice so the menu, including the add
                        // item, is in view.
                        onEmptyList();
                    }
                })
                .setNegativeButton(R.string.decline, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Mirrors the accept case: turning the switch off triggers the listener,
                        // otherwise the decline is recorded directly.
                        if (analyticsSwitch.isChecked()) {
                            analyticsSwitch.setChecked(false);
                        } else {
                            setAnalyticsEnabled(false);
                        }

                        onEmptyList();
                    }
                })
                .show();
    }

    private void showAddDialog() {
        // When App.deviceCount is null or at most 1, the dialog is skipped and the add-device
        // screen opens straight away.
        if (App.deviceCount == null || App.deviceCount <= 1) {
            startActivityForResult(new Intent(this, AddDeviceActivity.class),
                    AddDeviceActivity.REQUEST_CODE_DEVICE);
        } else {
            int count = 0;

            // A fragment or adapter that is not attached yet leaves count at 0, which selects the
            // fresh_install item list.
            if (deviceFragment != null && deviceFragment.getDeviceAdapter() != null &&
                    deviceFragment.getDeviceAdapter().getDevices() != null) {
                count = deviceFragment.getDeviceCount();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setIcon(R.drawable.ic_add_black_24dp)
                    .setTitle(R.string.add_new)
                    .setItems((count > 0 ? R.array.section : R.array.fresh_install), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;
                            int requestCode;

                            if (which == 1) {
                                Logger.logAnalyticsEventWithAttribute(TAG, "Add Dialog", "Selection", "Group");
                                intent = new Intent(MainActivity.this, AddGroupActivity.class);
                                requestCode = AddGroupActivity.REQUEST_CODE_GROUP;
                            } else {
                                Logger.logAnalyticsEventWithAttribute(TAG, "Add Dialog", "Selection", "Device");
                                intent = new Intent(MainActivity.this, AddDeviceActivity.class);
                                requestCode = AddDeviceActivity.REQUEST_CODE_DEVICE;
                            }

                            startActivityForResult(intent, requestCode);
                        }
                    });

            builder.show();
        }
    }

    /**
     * Runs the wait on a plain thread so the UI stays responsive. Both outcomes continue on the UI
     * thread, because dialogs and activity starts must happen there.
     */
    private void askImportOverride() {
        Logger.logDebug(TAG, "askImportOverride");
        // We have to wait until the devices are loaded before asking
        new Thread(new Runnable() {
            public void run() {
                int i = 0;
                // Polls at most 20 times at 200 ms, about 4 seconds, until the device list
                // fragment and its adapter have attached.
                while (i++ < 20 && (deviceFragment == null || deviceFragment.getDeviceAdapter() == null)) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // don't thow
                    }
                }

                // If the list never attached or holds no devices, there is nothing to override, so
                // the import goes ahead in keep mode without asking, on the UI thread as well.
                if (deviceFragment == null || deviceFragment.getDeviceAdapter() == null ||
                        deviceFragment.getDeviceCount() <= 0) {
                    overrideEntries = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chooseImportFile();
                        }
                    });
                } else {
                    // With devices present, the user picks override or keep. Cancel sets no flag
                    // and opens no picker, and leaves any pending launch URI in place.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            alertDialogBuilder
                                    .setIcon(R.drawable.ic_warning_black_24dp)
                                    .setTitle(R.string.item_import)
                                    .setMessage(R.string.import_override)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.override_entries, new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            overrideEntries = true; //Delete Items
                                            chooseImportFile();
                                        }
                                    })
                                    .setNegativeButton(R.string.keep_entries, new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            overrideEntries = false; //Keep Old Items
                                            chooseImportFile();
                                        }
                                    })
                                    .setNeutralButton(R.string.cancel, null)
                                    .show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Counts this launch and, if needed, shows one prompt. Missing consent (-1) wins, so the
     * rating dialog never appears in the same launch as the policy. The counter is saved whatever
     * is shown.
     */
    private void checkLaunchCounter() {
        SharedPreferences.Editor editor = preferences.edit();
        long launchCounter = preferences.getLong(AppSettings.LAUNCH_COUNTER_KEY, 0) + 1;
        int rating = preferences.getInt(AppSettings.RATING_KEY, 0);
        long storeRating = preferences.getLong(AppSettings.PLAY_STORE_RATING_KEY, -1);
        long privacyPolicy = preferences.getLong(AppSettings.ANALYTICS_CONSENT_KEY, -1);

        if (privacyPolicy < 0) {
            showPrivacyPolicy();
        } else if (launchCounter > 50 && rating < 5 &&
                storeRating < (System.currentTimeMillis() - 100L * 86400L * 1000L)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            RatingDialogFragment ratingDialog = new RatingDialogFragment();
            ft.add(ratingDialog, RatingDialogFragment.TAG);
            ft.commit();
        }

        editor.putLong(AppSettings.LAUNCH_COUNTER_KEY, launchCounter);
        editor.apply();
    }

    /**
     * Without the read grant, a runtime request is made whose code onRequestPermissionsResult
     * matches to resume with askImportOverride; with the grant, the import flow continues at once.
     */
    private void checkReadPermissions() {
        Logger.logDebug(TAG, "checkReadPermissions");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    6754);
        } else {
            askImportOverride();
        }
    }

    /**
     * Asks for write and read together. The result handler checks only the first entry, the write
     * grant, before running the export.
     */
    private void checkWritePermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    4576);
        } else {
            exportConfiguration();
        }
    }

    /**
     * The null listener on OK only dismisses; the dialog is kept in the field for reuse.
     */
    private void createConnectionErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.connection_error_title)
                .setIcon(R.drawable.ic_error_outline_black_24dp)
                .setMessage(R.string.connection_error_msg)
                .setPositiveButton(R.string.ok, null);
        connectionErrorDialog = alertDialogBuilder.create();
    }

    @Override
    public void onEmptyList() {
        drawerLayout.openDrawer(GravityCompat.START, true);
    }

    /**
     * Click target for views wired in the layout; each such view needs a tag, because it is logged
     * before the id is checked.
     */
    public void interact(View v) {
        Logger.logUiEvent(TAG, v.getTag().toString());

        if (v.getId() == R.id.fab_add) {
            Logger.logAnalyticsEventWithAttribute(TAG, "Button Pressed", "Which", "Floating Action Button: Add");
            showAddDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logUiEvent(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", ... )");
        // Looked up again because a result can arrive before onResult has set the field; nothing
        // is handled if the pager is not in the layout.
        viewPager = findViewById(R.id.container);

        if (viewPager != null) {
            if (requestCode == AddGroupActivity.REQUEST_CODE_GROUP &&
                    resultCode == RESULT_OK) {
                // With no group fragment attached, the pager had no group page yet. Reloading the
                // kinds rebuilds it, and the delayed post then switches to that page.
                if (groupFragment == null) {
                    loadDevices();

                    if (handler == null) {
                        handler = new Handler();
                    }

                    handler.postDelayed(showSecondPage, 500);
                } else {
                    if (viewPager.getChildCount() > 1) {
                        viewPager.setCurrentItem(1, true);
                    }

                    if (groupFragment != null && groupFragment.getAdapter() != null) {
                        groupFragment.getAdapter().refresh();
                    } else {
                        // The group page exists but its adapter is missing, so a full restart is
                        // the only way to show the new group.
                        restartActivity();
                    }
                }
            } else if (requestCode == AddDeviceActivity.REQUEST_CODE_DEVICE &&
                    resultCode == RESULT_OK) {
                // The devices live on the first page, so that page is shown before its list is
                // refreshed.
                viewPager.setCurrentItem(0, true);

                if (deviceFragment == null) {
                    deviceFragment = (DeviceListFragment) getSupportFragmentManager().
                            findFragmentByTag(DeviceListFragment.TAG);
                }

                if (deviceFragment != null && deviceFragment.getDeviceAdapter() != null) {
                    deviceFragment.getDeviceAdapter().refresh();
                } else {
                    restartActivity();
                }
            } else if (requestCode == 4872 &&
                    resultCode == RESULT_OK && data != null) {
                importFromUri(data.getData());
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.logUiEvent(TAG, "onBackPressed()");
        Logger.logAnalyticsEvent(TAG, "Back Button");
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // An open drawer takes the back press; only a closed drawer lets the activity handle it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the layout loads so wake results from the start task below have a
        // receiver.
        App.getInstance().setWolResultListener(this);
        setContentView(R.layout.activity_main);
        Logger.logUiEvent(TAG, "onCreate()");
        handler = new Handler();
        loadDevices();
        // Must be set before setupSwitches and checkLaunchCounter, which both read it.
        preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        new InstantWakeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DeviceWrapper[]{});

        if (App.getInstance().getAnalyticsEnabled()) {
            // Analytics errors are swallowed so they can never stop the screen from starting.
            try {
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(getString(R.string.app_name))
                        .putContentId(TAG)
                        .putContentType("Activity"));
            } catch (Exception e) {
                // Analytics failures are ignored
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupSwitches(navigationView);
        createConnectionErrorDialog();
        checkLaunchCounter();
        Uri fileUri = getIntent().getData();

        // Only file URIs from the launching intent start an import. The URI is parked in
        // pendingImportUri, and the permission check leads through askImportOverride to
        // chooseImportFile, which imports it without a picker.
        if (fileUri != null && fileUri.toString().contains("file://")) {
            pendingImportUri = fileUri;
            Toast toast = Toast.makeText(this, getString(R.string.do_import) + " " + pendingImportUri, Toast.LENGTH_LONG);
            toast.show();
            toast.show();
            checkReadPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (handler != null) {
            // Drops a pending page switch so it does not run against a paused screen.
            handler.removeCallbacks(showSecondPage);
        }

        // This pairs with register in onResume, so the event bus only reports to this
        // activity while it is in the foreground.
        App.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.logDebug(TAG, "onRequestPermissionsResult");

        // Only the first grant entry is read; a denial of either request gives the same toast, and
        // a grant for an unknown code does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 6754:
                    askImportOverride();
                    break;
                case 4576:
                    exportConfiguration();
                    break;
            }
        } else {
            Toast.makeText(this, R.string.grant_permission, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logUiEvent(TAG, "onResume()");
        App.getInstance().getEventBus().register(this);
        // This is set again on resume so the wake result listener points to this instance after
        // another activity has replaced it.
        App.getInstance().setWolResultListener(this);
        // Re-read on every resume so this activity picks up preference changes made elsewhere.
        preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public void chooseImportFile() {
        // No parked launch URI means the user chooses a text file; the result returns to
        // onActivityResult with the same request code.
        if (pendingImportUri == null) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                startActivityForResult(intent, 4872);
            } catch (Exception exception) {
                // If no app takes ACTION_GET_CONTENT, the start throws and ACTION_OPEN_DOCUMENT is
                // tried; only when both fail is the error toast shown.
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/plain");
                    startActivityForResult(intent, 4872);
                } catch (Throwable throwable) {
                    Logger.logErrorWithException(TAG, "File Browser could not be opened.", throwable);
                    Toast toast = Toast.makeText(this, R.string.error_no_file_explorer, Toast.LENGTH_LONG);
                    toast.show();
                    toast.show();
                }
            }
        } else {
            // Clearing the intent's data stops restartActivity, which relaunches with getIntent,
            // from importing the same file again.
            getIntent().setData(null);
            importFromUri(pendingImportUri);
            pendingImportUri = null;
        }
    }

    @Override
    public void onFiveStarRating() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setIcon(R.drawable.ic_star_black_24dp)
                .setCancelable(false)
                .setTitle(R.string.thank_you)
                .setMessage(R.string.rate_play_store)
                .setPositiveButton(R.string.open_play_store, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // The current time here suppresses the rating prompt for 100 days.
                        editor.putLong(AppSettings.PLAY_STORE_RATING_KEY, System.currentTimeMillis());
                        editor.apply();
                        final String id = getPackageName();

                        // Try opening a link for the Play Store app
                        try {
                            // Opens the store app through its own URI scheme first; if no app
                            // handles it, the same listing opens in a browser.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                        } catch (Exception e) {
                            // Try opening a link in a Browser
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                        }

                        Logger.logAnalyticsEventWithAttribute(TAG, "Rating", "Open Play Store", "Yes");
                    }
                })
                .setNeutralButton(R.string.later, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // Storing -1 always passes the 100-day test, so the prompt can return on
                        // the next qualifying launch.
                        editor.putLong(AppSettings.PLAY_STORE_RATING_KEY, -1);
                        editor.apply();
                        Logger.logAnalyticsEventWithAttribute(TAG, "Rating", "Open Play Store", "Later");
                    }
                })
                .show();
    }

    @Override
    public void onRatingDeclined() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setIcon(R.drawable.ic_email_black_24dp)
                .setCancelable(false)
                .setTitle(R.string.title_feedback)
                .setMessage(R.string.msg_feedback)
                .setPositiveButton(R.string.positive_feedback, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));

                        if (emailIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(emailIntent);
                        }

                        Logger.logAnalyticsEventWithAttribute(TAG, "Rating", "Feedback", "Yes");
                    }
                })
                .setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.logAnalyticsEventWithAttribute(TAG, "Rating", "Feedback", "No");
                    }
                })
                .show();
    }

    /**
     * Finds each switch inside the action view of its drawer item and starts it from preferences,
     * defaulting to off.
     */
    private void setupSwitches(NavigationView navigationView) {
        Menu nav_Menu = navigationView.getMenu();

        analyticsSwitch = MenuItemCompat.getActionView(nav_Menu.findItem(R.id.nav_analytics))
                .findViewById(R.id.switch_analytics);

        if (analyticsSwitch != null) {
            // The state is set before the listener is attached, so loading it writes no consent
            // timestamp.
            analyticsSwitch.setChecked(preferences.getBoolean(AppSettings.ANALYTICS_KEY, false));
            analyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                           @Override
                                                           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                               setAnalyticsEnabled(isChecked);
                                                           }
                                                       }
            );
        }

        crashlyticsSwitch = MenuItemCompat.getActionView(nav_Menu.findItem(R.id.nav_crashlytics))
                .findViewById(R.id.switch_crashlytics);

        if (crashlyticsSwitch != null) {
            crashlyticsSwitch.setChecked(preferences.getBoolean(AppSettings.CRASHLYTICS_KEY, false));
            crashlyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                             @Override
                                                             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                 setCrashlyticsEnabled(isChecked);
                                                             }
                                                         }
            );
        }
    }

    /**
     * Stores the choice together with a consent timestamp, then passes it to App so it takes
     * effect in this process.
     */
    private void setCrashlyticsEnabled(boolean enabled) {
        Logger.logAnalyticsEventWithAttribute(TAG, "Crashlytics", "Status", (enabled ? "Enabled" : "Disabled"));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AppSettings.CRASHLYTICS_KEY, enabled);
        editor.putLong(AppSettings.CRASHLYTICS_CONSENT_KEY, System.currentTimeMillis());
        editor.apply();
        App.getInstance().setCrashlyticsEnabled(enabled);
    }

    /**
     * ExportTask's result: a path tells the user where the backup was written, a file is offered
     * to the share chooser through GenericFileProvider.
     */
    @Subscribe
    public void onShareTarget(ShareTarget target) {
        // No file means the export was written to storage, so only the saved path is reported.
        if (target.getFile() == null) {
            Toast.makeText(this, String.format(getString(R.string.format_export_saved), target.getFileName()),
                    Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, getPackageName() + ".provider", target.getFile()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.item_share_configuration)));
        }
    }

    /**
     * JsonImportTask's result. After a successful import the kinds and both lists are loaded
     * again, so the imported devices and groups show.
     */
    @Subscribe
    public void onImportResult(ImportResultEvent event) {
        // Reloading the kinds lets the pager gain pages for newly imported kinds; refreshes are
        // skipped for lists that are not attached.
        if (event.isJsonImportSuccessful()) {
            loadDevices();

            if (deviceFragment != null && deviceFragment.getDeviceAdapter() != null) {
                deviceFragment.getDeviceAdapter().refresh();
            }

            if (groupFragment != null && groupFragment.getAdapter() != null) {
                groupFragment.getAdapter().refresh();
            }

            Toast.makeText(this, R.string.import_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.import_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGroupsEmpty() {
        loadDevices();
    }

    /**
     * Any choice writes the consent timestamp, which moves the consent key off -1 and stops
     * checkLaunchCounter from showing the policy again.
     */
    private void setAnalyticsEnabled(boolean analyticsEnabled) {
        Logger.logAnalyticsEventWithAttribute(TAG, "Analytics", "Status", (analyticsEnabled ? "Enabled" : "Disabled"));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AppSettings.ANALYTICS_KEY, analyticsEnabled);
        editor.putLong(AppSettings.ANALYTICS_CONSENT_KEY, System.currentTimeMillis());
        editor.apply();
        App.getInstance().setAnalyticsEnabled(analyticsEnabled);
    }

    private void importFromUri(Uri fileUri) {
        // The current overrideEntries value is fixed into the task here, so it must be set before
        // this call.
        new JsonImportTask(this.overrideEntries, fileUri).executeOnExecutor(AsyncTask
                .THREAD_POOL_EXECUTOR);
    }

    @Override
    public void attachFragment(DeviceListFragment fragment) {
        deviceFragment = fragment;
    }

    @Override
    public void attachFragment(GroupListFragment fragment) {
        groupFragment = fragment;
    }

    @Override
    public void onWolResult(final DeviceWrapper device, final boolean success) {
        // Results can arrive off the main thread, so the toast and dialog are moved onto the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Toast.makeText(MainActivity.this,
                            String.format(getString(R.string.format_wol_success), device.getName()),
                            Toast.LENGTH_SHORT).show();
                } else if (connectionErrorDialog != null && !connectionErrorDialog.isShowing()) {
                    try {
                        connectionErrorDialog.show();
                    } catch (Exception e) {
                        // Recreate the dialog and try once more
                        createConnectionErrorDialog();

                        try {
                            connectionErrorDialog.show();
                        } catch (Throwable throwable) {
                            Logger.logErrorWithException(TAG, "try/catch: " + throwable.getMessage(), throwable);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResult(HashSet<AppSettings.ItemType> itemTypes) {
        viewPager = findViewById(R.id.container);
        // Builds a new adapter from the loaded kinds each time, so the pages follow what currently
        // exists.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), itemTypes);

        try {
            viewPager.setAdapter(pagerAdapter);
        } catch (IllegalStateException e) {
            if (viewPager.getChildCount() > 1) {
                viewPager.removeViewAt(1);
            }
        }

        TabLayout tabLayout = findViewById(R.id.tabs);

        // Tabs are shown only when there is more than one page to switch between.
        if (pagerAdapter.getCount() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setupWithViewPager(viewPager);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Logger.logUiEvent(TAG, "Nav Drawer: " + item.getTitle());

        // File export and share both go through the write check to ExportTask, and the action
        // stored in App tells which one runs. The two Google Drive items only store their action,
        // and the analytics item only logs, since its switch does the work.
        switch (item.getItemId()) {
            case R.id.nav_add_new:
                Logger.logAnalyticsEventWithAttribute(TAG, "Drawer Item", "Which", getString(R.string.item_add_new));
                showAddDialog();
                break;
            case R.id.nav_analytics:
                Logger.logAnalyticsEventWithAttribute(TAG, "Drawer Item", "Which", getString(R.string.item_import_from_google_drive));
                break;
            case R.id.nav_export_file:
                Logger.logAnalyticsEventWithAttribute(TAG, "Drawer Item", "Which", getString(R.string.item_export_to_file));
                App.getInstance().setExportAction(AppSettings.BackupAction.EXPORT_TO_FILE);
                checkWritePermissions();
                break;
            case R.id.nav_export_google_drive:
                Logger.logAnalyticsEventWithAttribute(TAG, "Drawer Item", "Which", getString(R.string.item_export_to_google_drive));
                App.getInstance().setExportAction(AppSettings.BackupAction.EXPORT_TO_GOOGLE_DRIVE);
                break;
            case R.id.nav_import_file:
                Logger.logAnalyticsEventWithAttribute(TAG, "Drawer Item", "Which", getString(R.string.item_import_from_file));
                App.getInstance().setExportAction(AppSettings.BackupAction.IMPORT_FROM_FILE);
                checkReadPermissions();
                break;
            case R.id.nav_import_google_drive:
                Logger.logAnalyticsEventWithAttribute(TAG, "Drawer Item", "Which", getString(R.string.item_import_from_google_drive));
                App.getInstance().setExportAction(AppSettings.BackupAction.IMPORT_FROM_GOOGLE_DRIVE);
                break;
            case R.id.nav_share:
                Logger.logAnalyticsEventWithAttribute(TAG, "Drawer Item", "Which", getString(R.string.item_share_configuration));
                App.getInstance().setExportAction(AppSettings.BackupAction.CONFIGURATION_SHARE);
                checkWritePermissions();
                break;
        }

        // Looked up again if missing, so the drawer can always be closed before the selection is
        // consumed by returning true.
        if (drawerLayout == null) {
            drawerLayout = findViewById(R.id.drawer_layout);
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
}
