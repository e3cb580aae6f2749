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
     * Only the size of this set is used for the count. Each position maps to a fixed section no
     * matter which types are in the set.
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
        // With two item types in the set, only positions 0 and 1 are counted.
        return sections.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // R.array.sections must hold at least sections.size() entries, or this index throws.
        return App.getInstance().getResources().getStringArray(R.array.sections)[position];
    }

}
