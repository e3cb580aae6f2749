/*
 * Imports devices and groups from a JSON document behind a content URI into the database,
 * optionally emptying every existing table first. doInBackground reads the whole stream into one
 * string and parses it, then inserts all devices and after them each group with its device links.
 * onPostExecute posts an ImportResultEvent with the outcome on the event bus. Devices must be
 * inserted before groups because group membership is resolved by looking up those rows.
 */
package de.brivavel.android.wolmanager.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.model.orm.OrmDevice;
import de.brivavel.android.wolmanager.model.orm.OrmDeviceDao;
import de.brivavel.android.wolmanager.model.orm.OrmJoinDeviceWithGroup;
import de.brivavel.android.wolmanager.wake.DeviceWrapper;
import de.brivavel.android.wolmanager.wake.GroupWrapper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonImportTask extends AsyncTask<Object, Object, Boolean> {
  public static final String TAG = JsonImportTask.class.getSimpleName();

  private final Uri uri;
  /**
   * When true, devices, groups, timers and all three join tables are emptied before anything is
   * inserted.
   */
  private final boolean replaceExisting;

  public JsonImportTask(boolean replaceExisting, Uri uri) {
    this.uri = uri;
    this.replaceExisting = replaceExisting;
  }

  @Override
  protected void onPostExecute(Boolean jsonImportSuccessful) {
    super.onPostExecute(jsonImportSuccessful);
    // doInBackground only ever returns true or false, so the unboxing in ImportResultEvent never
    // sees null.
    App.getInstance().getEventBus().post(new ImportResultEvent(jsonImportSuccessful));
  }

  @Override
  protected Boolean doInBackground(Object[] objects) {
    InputStream is = null;
    BufferedReader bufferedReader;
    String readableString = null;

    try {
      is = App.getInstance().getContentResolver().openInputStream(uri);
      bufferedReader = new BufferedReader(new InputStreamReader(is));

      StringBuilder sb = new StringBuilder();
      String line = null;
      // Lines are appended without separators, so newline characters from the file are dropped
      // before parsing.
      while ((line = bufferedReader.readLine()) != null) {
        sb.append(line);
      }

      if (is != null) {
        is.close();
      }

      // readableString stays null whenever reading fails, which later makes the method return
      // false without touching the database.
      readableString = sb.toString();
    } catch (FileNotFoundException e) {
      Logger.logErrorWithException(TAG, "File not found: " + uri.toString(), e);
    } catch (IOException e) {
      Logger.logErrorWithException(TAG, "Error while reading file contents", e);
    } catch (Exception e) {
      Logger.logErrorWithException(TAG, e.getMessage(), e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
          Logger.logErrorWithException(TAG, e.getMessage(), e);
        }
      }
    }

    if (readableString != null) {

      try {
        JSONObject jsonObject = new JSONObject(readableString);

        // A missing "devices" array throws JSONException before anything is written, so the import
        // returns false and the database is untouched.
        JSONArray deviceJsonArray = jsonObject.getJSONArray("devices");
        List<DeviceWrapper> deviceWrappers = new ArrayList<>(deviceJsonArray.length());
        for (int deviceCount = 0; deviceCount < deviceJsonArray.length(); deviceCount++) {
          DeviceWrapper deviceWrapper = new DeviceWrapper(deviceJsonArray.getJSONObject(deviceCount));
          deviceWrappers.add(deviceWrapper);
        }

        List<OrmDevice> ormDevices = new ArrayList<>(deviceWrappers.size());
        for (DeviceWrapper deviceWrapper : deviceWrappers) {
          ormDevices.add(deviceWrapper.getDevice());
        }

        if (replaceExisting) {
          App.getInstance().getDaoSession().getOrmDeviceDao().deleteAll();
          App.getInstance().getDaoSession().getOrmGroupDao().deleteAll();
          App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().deleteAll();
          App.getInstance().getDaoSession().getOrmTimerDao().deleteAll();
          App.getInstance().getDaoSession().getOrmJoinDeviceWithTimerDao().deleteAll();
          App.getInstance().getDaoSession().getOrmJoinGroupWithTimerDao().deleteAll();
        }
        App.getInstance().getDaoSession().getOrmDeviceDao().insertInTx(ormDevices);

        // Groups are read only after the device insert, so a missing or malformed groups array
        // returns false after the new devices, and any wipe, are already committed.
        JSONArray groupJsonArray = jsonObject.getJSONArray("groups");
        for (int groupCount = 0; groupCount < groupJsonArray.length(); groupCount++) {
          JSONObject jsonGroup = groupJsonArray.getJSONObject(groupCount);
          GroupWrapper groupWrapper = new GroupWrapper(jsonGroup);
          // insert returns the new row id, which every join built for this group refers to.
          long newGroupId = App.getInstance().getDaoSession().getOrmGroupDao().insert(groupWrapper.getGroup());

          // A group without a devices array is stored with no members.
          if (jsonGroup.has("devices")) {
            List<OrmJoinDeviceWithGroup> joins = new ArrayList<>();

            JSONArray deviceArray = jsonGroup.getJSONArray("devices");
            for (int d = 0; d < deviceArray.length(); d++) {
              JSONObject jsonDevice = deviceArray.getJSONObject(d);

              /* match to existing device in db and create/insert join */

              QueryBuilder<OrmDevice> query = App.getInstance().getDaoSession().getOrmDeviceDao().queryBuilder();

              // A member is matched by equality on all six fields, so a member that differs in any
              // field from every stored device gets no join; JSONObject.get throws when a key is
              // absent, which fails the import.
              query.where(OrmDeviceDao.Properties.Name.eq(jsonDevice.get("name")),
                OrmDeviceDao.Properties.Ip.eq(jsonDevice.get("ip")),
                OrmDeviceDao.Properties.Mac.eq(jsonDevice.get("mac")),
                OrmDeviceDao.Properties.Port.eq(jsonDevice.get("port")),
                OrmDeviceDao.Properties.Instant.eq(jsonDevice.get("instant")),
                OrmDeviceDao.Properties.Position.eq(jsonDevice.get("position")));

              // Newest id first means a freshly imported copy wins over an older identical device:
              // if an existing id 3 and an imported id 7 both match, the join uses 7.
              query.orderDesc(OrmDeviceDao.Properties.Id);

              List<OrmDevice> matchedDevices = query.list();
              if (!matchedDevices.isEmpty()) {
                OrmJoinDeviceWithGroup join = new OrmJoinDeviceWithGroup();
                join.setDeviceId(matchedDevices.get(0).getId());
                join.setGroupId(newGroupId);
                joins.add(join);
              }
            }

            // Joins are collected per group and written in one transaction, and an empty list is
            // skipped.
            if (!joins.isEmpty())
              App.getInstance().getDaoSession().getOrmJoinDeviceWithGroupDao().insertInTx(joins);
          }
        }

        return true;
      } catch (JSONException e) {
        // Only JSONException is caught here; rows written before the failure stay in the database.
        Logger.logCrashlytics(TAG, "File content with corrupt JSON");
      }
    }

    return false;
  }
}
