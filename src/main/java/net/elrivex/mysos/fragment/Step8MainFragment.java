package net.elrivex.mysos.fragment;

import android.os.Bundle;
import android.view.View;

import net.elrivex.mysos.R;

/**
 * Step 8 of the emergency guide: the chest-compression picture that DrawPressureMsg draws for
 * SELECT_STEP8, and the compression-rhythm sound started from R.id.btn_play_long.
 */
public class Step8MainFragment extends SoundBaseFragment {

    public Step8MainFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.step_sound_main_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DrawPressureMsg(view, SELECT_STEP8);
    }
}
