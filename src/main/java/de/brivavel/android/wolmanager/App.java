/*
 * Holds process-wide state for the app: a static self-reference, an EventBus, the greenDAO
 * session, and the crash-reporting and analytics flags read from the default shared preferences at
 * startup. Tasks and loaders reach the database through getInstance().getDaoSession(), ExportTask
 * reads the export action set here beforehand, and Logger checks both flags before sending
 * anything. Because instance, eventBus and daoSession are assigned only in onCreate, their getters
 * return null until the platform has created the application.
 */
package de.brivavel.android.wolmanager;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.brivavel.android.wolmanager.model.orm.DaoMaster;
import de.brivavel.android.wolmanager.model.orm.DaoSession;
import de.brivavel.android.wolmanager.model.orm.DbOpenHelper;
import de.brivavel.android.wolmanager.util.AppSettings;
import de.brivavel.android.wolmanager.tasks.ManualWakeTask;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class App extends Application {
    /**
     * Assigned once in onCreate and returned by getInstance, so static callers such as Logger
     * depend on onCreate having run.
     */
    private static App instance;
    /**
     * Written by DeviceLoader after each load, 0 when the query gives null; stays null until the
     * first load finishes.
     */
    public static Integer deviceCount;
    /**
     * ExportTask reads this in both doInBackground and onPostExecute, so it must be set before the
     * task starts and left unchanged until it finishes.
     */
    private AppSettings.BackupAction exportAction;
    private EventBus eventBus;
    private DaoSession daoSession;
    private HashMap<String, String> extras = null;
    private boolean analyticsEnabled = false;
    private boolean crashlyticsEnabled = false;
    private ManualWakeTask.WolResultListener wolResultListener;

    public static App getInstance() {
        return instance;
    }

    public void setWolResultListener(ManualWakeTask.WolResultListener listener) {
        this.wolResultListener = listener;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public ManualWakeTask.WolResultListener getWolResultListener() {
        return wolResultListener;
    }

    public AppSettings.BackupAction getExportAction() {
        return exportAction;
    }

    public boolean getAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public boolean getCrashlyticsEnabled() {
        return crashlyticsEnabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the two setters below, because setAnalyticsEnabled calls
        // App.getInstance().
        instance = this;
        eventBus = new EventBus();

        // init settings
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference counts as false, so nothing is sent until the user has stored true.
        setCrashlyticsEnabled(
                preferences.getBoolean(AppSettings.CRASHLYTICS_KEY, false)
        );
        setAnalyticsEnabled(
                preferences.getBoolean(AppSettings.ANALYTICS_KEY, false)
        );
        // init greenrobot
        DbOpenHelper helper = new DbOpenHelper(this, DbOpenHelper.DB_SCHEMA_NAME, DaoMaster.SCHEMA_VERSION);
        // Opens or creates the database on the main thread during startup, so the session is ready
        // before any task or loader runs.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public void setExportAction(AppSettings.BackupAction action) {
        this.exportAction = action;
    }

    /**
     * Passing false only clears the flag; a Crashlytics kit started earlier stays registered, but
     * Logger stops forwarding because it checks this flag.
     */
    public void setCrashlyticsEnabled(boolean enabled) {
        this.crashlyticsEnabled = enabled;
        if (enabled) {
            Fabric.with(this, new Crashlytics());
        }
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    public void setAnalyticsEnabled(boolean enabled) {
        this.analyticsEnabled = enabled;
        if (enabled) Fabric.with(
                this,
                new Answers()
        );
        // Unlike the Fabric kit, which is only started on true, Firebase collection is switched in
        // both directions from the stored flag.
        FirebaseAnalytics.getInstance(App.getInstance()).setAnalyticsCollectionEnabled(analyticsEnabled);
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
