package net.elrivex.mysos.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.elrivex.mysos.dialog.EmergencyConfirmWithMapFragment;
import net.elrivex.mysos.fragment.GroupCallFragment;
import net.elrivex.mysos.fragment.RescueHistoryFragment;
import net.elrivex.mysos.fragment.SosMapFragment;

/**
 * The pages of the SOS screen. With tabs: 0 sending an SOS (the map confirmation), 1 the SOS map
 * of my group, 2 the SOS history, 3 the group call; without tabs only page 0. Refresh(page) makes
 * the pager build that page's view again, so it reloads what it shows.
 */
public class ReliefRequestPagerAdapter extends FragmentPagerAdapter {

    private static final Class<?>[] PAGES = {
            EmergencyConfirmWithMapFragment.class, SosMapFragment.class, RescueHistoryFragment.class, GroupCallFragment.class};

    private final boolean withTabs;
    private int refreshPage = -1;

    public ReliefRequestPagerAdapter(FragmentManager fm, boolean withTabs) {
        super(fm);
        this.withTabs = withTabs;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return SosMapFragment.newInstance();
            case 2:
                return RescueHistoryFragment.newInstance();
            case 3:
                return GroupCallFragment.newInstance();
            default:
                return EmergencyConfirmWithMapFragment.getInstance(new Bundle());
        }
    }

    @Override
    public int getCount() {
        return withTabs ? PAGES.length : 1;
    }

    /**
     * The page being refreshed is reported as gone; it is detached and attached again, which
     * re-creates its view.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return refreshPage >= 0 && PAGES[refreshPage].isInstance(object) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    public void Refresh(int page) {
        if (page < 0 || page >= getCount()) return;
        refreshPage = page;
        notifyDataSetChanged();
        refreshPage = -1;
    }
}
