package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;

/**
 * The lock-screen shortcut: the first screen of MainActivityGroup, which ScreenStateService
 * shows over the keyguard when the screen goes off. From it the user opens, without unlocking,
 * the SOS steps, the profile, My Karte, the emergency contacts or the emergency guide; the group
 * hosts each of them and back returns here. Back does nothing on this screen; Close leaves it.
 */
public class ScreenLockActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_lock);
        // Screens opened from here start clean, as from LockWidgetActivity.
        Common.editMode.set(false);

        findViewById(R.id.lock_sos).setOnClickListener(v -> open(Step2.class));
        findViewById(R.id.lock_profile).setOnClickListener(v -> open(UserInfoActivity.class));
        findViewById(R.id.lock_karte).setOnClickListener(v -> open(MyKarteActivity.class));
        findViewById(R.id.lock_contact).setOnClickListener(v -> open(MyContactActivity.class));
        findViewById(R.id.lock_guide).setOnClickListener(v -> open(PediatricEmergencyActivity.class));
        // Finishing the group's first screen closes the group.
        findViewById(R.id.lock_close).setOnClickListener(v -> finish());
    }

    /**
     * An intent without an action is hosted by MainActivityGroup in place of this screen.
     */
    private void open(Class<?> screen) {
        startActivity(new Intent(getApplicationContext(), screen));
    }
}
