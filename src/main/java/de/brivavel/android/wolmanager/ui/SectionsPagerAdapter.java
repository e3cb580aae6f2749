package de.brivavel.android.wolmanager.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.util.AppSettings;
import de.brivavel.android.wolmanager.ui.device.DeviceListFragment;
import de.brivavel.android.wolmanager.ui.group.GroupListFragment;

import java.util.HashSet;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Each position maps to a fixed section no matter which types are in the set, so only the
     * sections that have a fragment are counted: devices, and groups when the set holds them.
     */
    HashSet<AppSettings.ItemType> sections;

    public SectionsPagerAdapter(FragmentManager fm, HashSet<AppSettings.ItemType> sections) {
        super(fm);

        this.sections = sections;
    }

    @Override
    public Fragment getItem(int position) {
        // sections without a fragment yield null
        switch (position) {
            case 1:
                if (sections.contains(AppSettings.ItemType.GROUP))
                    return GroupListFragment.newInstance(1);
                if (sections.contains(AppSettings.ItemType.TIMER));
                return null;
            case 2:
                if (sections.contains(AppSettings.ItemType.TIMER));
                return null;
            case 3:
                if (sections.contains(AppSettings.ItemType.LOCATION));
                return null;
        }

        return DeviceListFragment.newInstance(1);

    }

    @Override
    public int getCount() {
        // Timers have no fragment here, so a set of devices and timers gives one page.
        return sections.contains(AppSettings.ItemType.GROUP) ? 2 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // R.array.sections must hold at least getCount() entries, or this index throws.
        return App.getInstance().getResources().getStringArray(R.array.sections)[position];
    }

}
