package net.elrivex.mysos.activity;

import android.os.Bundle;

import net.elrivex.mysos.R;

/**
 * Explains what an AED is and how to use one, from the info button of the nearby-facility map.
 */
public class AedInfomationActivity extends GeneralTextActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GeneralTextActivity shows both on resume.
        titleNameNo = R.string.act_aed_info_title;
        mainText = getString(R.string.act_aed_info_text);
    }
}
