/*
 * Checks the launch on an empty database. The DAO session exists before any activity starts, the
 * device list loads with no rows, the tab strip stays hidden and the first dialog shown is the
 * privacy policy. The second test stores a timer before launch and expects the same single-page,
 * tab-less screen.
 */
package de.brivavel.android.wolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import de.brivavel.android.wolmanager.model.orm.OrmTimer;
import de.brivavel.android.wolmanager.ui.MainActivity;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchOpensDatabaseDeviceListAndFirstLaunchPolicy() throws Exception {
        assertNotNull(App.getInstance().getDaoSession());
        MainActivity activity = Screen.start();

        assertEquals(0, Screen.deviceList(activity).getDeviceCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals("Privacy policy", Screen.dialog().get(0));
    }

    @Test
    public void storedTimerWithoutGroupsLeavesTheDeviceListAlone() throws Exception {
        App.getInstance().getDaoSession().getOrmTimerDao().insert(
                new OrmTimer(null, "Morning", 7, 0, 1, true, true, true, true, true, false, false, 0));
        MainActivity activity = Screen.start();
        Screen.waitFor(() -> ((ViewPager) activity.findViewById(R.id.container)).getAdapter() != null, 10);

        // A count of 1 means the pager holds only one page, just as when no timer is stored.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
    }
}
