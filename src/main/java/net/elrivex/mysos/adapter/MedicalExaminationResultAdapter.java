package net.elrivex.mysos.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of the checkup results (the list and the table). refresh(page) makes the pager build
 * that page's view again, so it reloads what it shows.
 */
public class MedicalExaminationResultAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;
    private int refreshPage = -1;

    public MedicalExaminationResultAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * A page reported as gone is detached and attached again, which re-creates its view.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return refreshPage >= 0 && fragments.get(refreshPage) == object ? POSITION_NONE : POSITION_UNCHANGED;
    }

    public void refresh(int page) {
        refreshPage = page;
        notifyDataSetChanged();
        refreshPage = -1;
    }
}
