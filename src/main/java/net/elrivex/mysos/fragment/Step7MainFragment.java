package net.elrivex.mysos.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.elrivex.mysos.R;

/**
 * Step 7 of the emergency guide: help has been called; watch the person until it arrives.
 */
public class Step7MainFragment extends Fragment {

    public Step7MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.step7_main_fragment, container, false);
    }
}
