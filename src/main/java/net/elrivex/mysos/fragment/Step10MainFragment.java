package net.elrivex.mysos.fragment;

import android.os.Bundle;
import android.view.View;

import net.elrivex.mysos.R;

/**
 * Step 10 of the emergency guide: the chest-compression picture that DrawPressureMsg draws for
 * SELECT_STEP10, and the compression-rhythm sound started from R.id.btn_play_long.
 */
public class Step10MainFragment extends SoundBaseFragment {

    public Step10MainFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.step_sound_main_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DrawPressureMsg(view, SELECT_STEP10);
    }
}
