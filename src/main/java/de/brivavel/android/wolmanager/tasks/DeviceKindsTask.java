/*
 * Determines off the main thread which item kinds exist in the database and delivers the set to
 * the listener passed to the constructor. doInBackground builds the set, and onPostExecute hands
 * it over on the main thread.
 */
package de.brivavel.android.wolmanager.tasks;

import android.os.AsyncTask;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.model.orm.OrmGroup;
import de.brivavel.android.wolmanager.model.orm.OrmTimer;
import de.brivavel.android.wolmanager.util.AppSettings.ItemType;

import java.util.HashSet;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DeviceKindsTask extends AsyncTask<Object, Object, HashSet<ItemType>> {
  private ResultListener listener;

  @Override
  protected void onPostExecute(HashSet<ItemType> found) {
    super.onPostExecute(found);
    // Any exception here is caught and dropped, including a NullPointerException from a null
    // listener.
    try {
      listener.onResult(found);
    } catch (Exception ignored) {
    }
  }

  @Override
  protected HashSet<ItemType> doInBackground(Object... items) {
    HashSet<ItemType> found = new HashSet<>();
    // DEVICE is added unconditionally, so the set is never empty.
    found.add(ItemType.DEVICE);

    QueryBuilder<OrmGroup> qGroup = App.getInstance().getDaoSession().getOrmGroupDao().queryBuilder();
    // One row is enough to tell whether the table has any entries.
    qGroup.limit(1);

    List<OrmGroup> someGroup = qGroup.list();
    if (someGroup != null && !someGroup.isEmpty()) {
      found.add(ItemType.GROUP);
    }

    QueryBuilder<OrmTimer> qTimer = App.getInstance().getDaoSession().getOrmTimerDao().queryBuilder();
    qTimer.limit(1);

    List<OrmTimer> someTimer = qTimer.list();
    if (someTimer != null && !someTimer.isEmpty()) {
      found.add(ItemType.TIMER);
    }

    return found;
  }

  public interface ResultListener {
    void onResult(HashSet<ItemType> kinds);
  }

  public DeviceKindsTask(ResultListener listener) {
    this.listener = listener;
  }
}
