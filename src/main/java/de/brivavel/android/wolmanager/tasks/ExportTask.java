/*
 * Builds a JSON backup of the form {"devices":[...],"groups":[...]} from all devices and groups,
 * each list sorted by position, and always writes it to a private internal file named with
 * "latest". When the export action stored in App is EXPORT_TO_FILE or CONFIGURATION_SHARE and
 * external storage is mounted, it also writes a timestamped copy into the public Documents
 * directory. onPostExecute then posts a ShareTarget on App's EventBus: a path string for export, a
 * File for sharing. An item that fails to serialize is logged and left out, so the rest of the
 * backup is still written.
 */
package de.brivavel.android.wolmanager.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmGroupDao;
import de.brivavel.android.wolmanager.util.AppSettings;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;
import de.brivavel.android.wolmanager.wake.GroupWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportTask extends AsyncTask<Object, Object, Boolean> {
    public static final String TAG = ExportTask.class.getSimpleName();
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs the latter only after the
     * former returns.
     */
    private String fileName = "";
    /**
     * Checks if external storage is available for read and write
     *
     * @return true or false
     */
    private boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public ExportTask() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Object[] params) {
        QueryBuilder<OrmDevice> qbDevices = App.getInstance().getDaoSession().getOrmDeviceDao().queryBuilder();
        // Sorting by Position rather than name keeps the user's order in the backup.
        qbDevices.orderAsc(OrmDeviceDao.Properties.Position);
        List<OrmDevice> dbDevices = qbDevices.list();

        QueryBuilder<OrmGroup> qbGroups = App.getInstance().getDaoSession().getOrmGroupDao().queryBuilder();
        qbGroups.orderAsc(OrmGroupDao.Properties.Position);
        List<OrmGroup> dbGroups = qbGroups.list();

        JSONObject jsonContainer = new JSONObject();
        JSONArray jsonDevices = new JSONArray();
        JSONArray jsonGroups = new JSONArray();

        // Each item has its own try, so one bad item is skipped instead of ending the loop.
        for (final OrmDevice d : dbDevices) {
            try {
                jsonDevices.put(new DeviceWrapper(d).toJson());
            } catch (JSONException e) {
                Logger.logErrorWithException(TAG, "JSONException while adding devices for export", e);
            }
        }

        try {
            jsonContainer.put("devices", jsonDevices);
        } catch (JSONException e) {
            Logger.logErrorWithException(TAG, "JSONException while adding device array", e);
        }

        for (final OrmGroup g : dbGroups) {
            try {
                jsonGroups.put(new GroupWrapper(g).toJson());
            } catch (JSONException e) {
                Logger.logErrorWithException(TAG, "JSONException while adding groups for export", e);
            }
        }

        try {
            jsonContainer.put("groups", jsonGroups);
        } catch (JSONException e) {
            Logger.logErrorWithException(TAG, "JSONException while adding group array", e);
        }

        // store backup to internal storage
        boolean internalStorageSuccess;
        // MODE_PRIVATE replaces the previous "latest" file on every run; try-with-resources closes
        // the stream even when write throws.
        try {

            try (OutputStreamWriter out = new OutputStreamWriter(
                    App.getInstance().openFileOutput(
                            AppSettings.backupFileName(false),
                            Context.MODE_PRIVATE
                    )
            )) {
                out.write(jsonContainer.toString());
            }
            internalStorageSuccess = true;
        } catch (IOException e) {
            Logger.logErrorWithException(TAG, "Internal file write failed: " + e.toString(), e);
            internalStorageSuccess = false;
        }

        // The timestamp has minute resolution, so two exports within one minute share a name;
        // createNewFile then returns false and FileOutputStream overwrites the earlier copy.
        fileName = AppSettings.backupFileName(true);

        // if needed, store backup to external storage
        if ((AppSettings.BackupAction.EXPORT_TO_FILE ==
                App.getInstance().getExportAction()
                || AppSettings.BackupAction.CONFIGURATION_SHARE ==
                App.getInstance().getExportAction())
                && isStorageMounted()
                ) {
            try {
                //create dir if necessary
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS), "");
                // mkdirs returns false when the directory already exists, so false here only skips
                // the log line.
                boolean dirWasCreated = dir.mkdirs();
                if (dirWasCreated) {
                    Logger.logCrashlytics(TAG, "Directory created.");
                }
                File f = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS), fileName
                );
                boolean fileWasCreated = f.createNewFile();

                if (fileWasCreated) {
                    Logger.logCrashlytics(TAG, "File created.");
                }

                try (OutputStreamWriter out = new OutputStreamWriter(
                        new FileOutputStream(f)
                )) {
                    out.write(jsonContainer.toString());
                }
                // The external result replaces the internal one: a failed internal write is only
                // logged, and the task still reports true if the external write succeeds.
                return true;
            } catch (IOException e) {
                Logger.logErrorWithException(TAG, "External file write failed: " + e.toString(), e);
                return false;
            }
        }
        // Reached for the other actions or when storage is not mounted; only the internal write
        // then decides the result.
        return internalStorageSuccess;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Nothing is posted on failure. Export posts the path built by joining the directory and
        // fileName with "/", while share posts the File only if it still exists.
        if(success != null) {
            if (success && AppSettings.BackupAction.EXPORT_TO_FILE ==
                    App.getInstance().getExportAction()) {
                App.getInstance().getEventBus().post(new ShareTarget(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS) + "/" + fileName));
            } else if (success && AppSettings.BackupAction.CONFIGURATION_SHARE ==
                    App.getInstance().getExportAction()) {
                File file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS), fileName
                );
                if (file.exists()) {
                    App.getInstance().getEventBus().post(new ShareTarget(file));
                }
            }
        }
    }
}
