/*
 * Checks the top menu reached through launchToTopMenu. Each icon and the settings gear must start
 * the expected activity, and the receive badge must become visible once messages are stored. All
 * icons are clicked on the same top menu activity, so each pass waits for its own started intent
 * and settles before the next click.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elrivex.mysos.activity.BasicInfoActivity;
import net.elrivex.mysos.activity.NearbyActivity;
import net.elrivex.mysos.activity.PediatricEmergencyActivity;
import net.elrivex.mysos.activity.RegisterTeamIdActivity;
import net.elrivex.mysos.activity.ReliefRequestActivity;
import net.elrivex.mysos.activity.SettingActivity;
import net.elrivex.mysos.activity.Step2;
import net.elrivex.mysos.activity.TeamAuthenticationActivity;
import net.elrivex.mysos.db.MySosDb;

import org.junit.Test;

/** The top menu: its icons and the gear open their screens; the badge counts unread messages. */
public class TopMenuTest extends AppTestBase {

    @Test
    public void eachIconOpensItsScreen() {
        Activity top = launchToTopMenu();
        // A LinkedHashMap clicks the icons in insertion order, and keying by view id lets two
        // icons expect the same screen.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.home_icon1_back, Step2.class);
        screens.put(R.id.home_icon2_back, PediatricEmergencyActivity.class);
        screens.put(R.id.home_icon3_back, NearbyActivity.class);
        screens.put(R.id.home_icon4_back, TeamAuthenticationActivity.class);  // My Karte asks a guest to log in
        screens.put(R.id.home_icon5_back, ReliefRequestActivity.class);
        screens.put(R.id.home_icon6_back, RegisterTeamIdActivity.class);     // checkups need a Team ID first
        screens.put(R.id.home_icon7_back, BasicInfoActivity.class);          // the activity meter needs the profile
        screens.put(R.id.home_icon8_back, BasicInfoActivity.class);
        screens.put(R.id.home_setting_img, SettingActivity.class);
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            click(top, e.getKey());
            Intent[] next = new Intent[1];
            // getNextStartedActivity takes the intent off Robolectric's queue of started
            // activities, so each pass sees only the intent its own click started.
            waitFor(e.getValue().getSimpleName(), () -> (next[0] = shadowOf(top).getNextStartedActivity()) != null);
            assertEquals(e.getValue().getName(), next[0].getComponent().getClassName());
            settle();  // the icons take taps again once their press is reset
        }
    }

    @Test
    public void badgeCountsTheUnreadMessages() {
        // The store gets two messages, ids 1 and 2, before launch, so start-up can fetch both into
        // the local database.
        backend.store.load("{\"messages\": [{\"id\": 1, \"date\": 1796112000, \"message\": \"Flu shots\"},"
                + " {\"id\": 2, \"date\": 1796198400, \"message\": \"Drill on Sunday\"}]}");
        Activity top = launchToTopMenu();
        MySosDb db = new MySosDb(app);
        // The wait for a stored count of 2 makes sure both messages are in the database before the
        // top menu is refocused and the badge is checked.
        waitFor("messages stored", () -> db.getReceiveHistoryAlreadyCount() == 2);
        focus(top);
        waitFor("badge shown", () -> top.findViewById(R.id.receive_badge).getVisibility() == View.VISIBLE);
    }
}
