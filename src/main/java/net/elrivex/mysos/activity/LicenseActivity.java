package net.elrivex.mysos.activity;

import android.os.Bundle;

import net.elrivex.mysos.R;

/**
 * Shows the terms of use, from the settings menu and after an update that changed them.
 */
public class LicenseActivity extends GeneralTextActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GeneralTextActivity shows both on resume.
        titleNameNo = R.string.TermsofUse;
        mainText = getString(R.string.act_terms_of_use_text);
    }
}
