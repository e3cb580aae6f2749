package de.brivavel.android.wolmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import de.brivavel.android.wolmanager.ui.MainActivity;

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
}
