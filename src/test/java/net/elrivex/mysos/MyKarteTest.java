/*
 * Robolectric tests drive the My Karte screen through its tab pager and its edit screens, checking
 * both what the views show and which requests the fake backend received and kept. Each test signs
 * in, reaches My Karte from the top menu through openKarte or opens it directly, and switches tabs
 * with showTab, which draws frames until the ViewPager settles on the page. Screens a tap starts
 * are followed, and their results are handed back with deliver so the caller's result handling
 * runs. Requests are counted and looked up by name with count and last, and the backend store is
 * read under its lock through userList.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import backend.Backend;
import backend.Store;
import net.elrivex.mysos.activity.DialysisDetailActivity;
import net.elrivex.mysos.activity.MainActivityGroup;
import net.elrivex.mysos.activity.MyHospitalHistoryEditActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.MySicknessEditActivity;
import net.elrivex.mysos.activity.PrimaryCareDoctorAddActivity;
import net.elrivex.mysos.activity.PrimaryCareDoctorDetailActivity;
import net.elrivex.mysos.activity.PrimaryCareDoctorEditActivity;
import net.elrivex.mysos.activity.SelectHospitalActivity;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.Dialysis;
import net.elrivex.mysos.dto.DialysisItem;
import net.elrivex.mysos.dto.PrimaryCareDoctorDto;
import net.elrivex.mysos.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** My Karte: its tabs, illnesses, hospital visits, primary care doctors and the dialysis tab. */
public class MyKarteTest extends AppTestBase {

    @Test
    public void myKarteOpensFromTopMenuAndLoadsEachTabWhenShown() {
        // signIn hands back the top menu activity, and openKarte taps its entry and follows the My
        // Karte screen it starts.
        MyKarteActivity karte = openKarte(signIn());
        // With no dialysis flag and no picture-sharing institution, seven tabs appear; the second
        // test sets both and gets nine.
        assertEquals(List.of("Health data", "Illnesses", "Medicines", "Prescriptions", "Hospital visits",
                "Primary care doctor", "Images"), tabs(karte));
        // The first tab, health, loads itself and offers its FAB.
        waitFor("health data", () -> count("get_healthdata") == 1);
        assertEquals(View.VISIBLE, karte.findViewById(R.id.floating_action_button).getVisibility());
        // The other tabs load only when shown, so no illness request has gone out yet.
        assertEquals(0, count("get_illness"));

        // Each of these fetches goes out once, when its page is first shown, so every count is
        // expected to reach exactly 1.
        showTab(karte, "Illnesses");
        waitFor("illnesses", () -> count("get_illness") == 1);
        showTab(karte, "Hospital visits");
        waitFor("visits", () -> count("get_attend_hospital") == 1);
        showTab(karte, "Primary care doctor");
        waitFor("doctors", () -> count("get_primarydoctor") == 1);

        // + adds to the current tab: the doctor's add screen.
        click(karte, R.id.floating_action_button);
        // The FAB acts on the selected tab, which is now Primary care doctor, so it opens the
        // doctor's add screen.
        follow(karte, PrimaryCareDoctorAddActivity.class);
    }

    @Test
    public void dialysisAndSharedPictureTabsFollowTheirFlagsAndShareLinkAsksThePasscodeAndSelectsSharedTab() {
        signIn();
        // The dialysis flag set to "1" adds the Dialysis history tab, between Prescriptions and
        // Hospital visits.
        PreferenceUtil.setDialysisFlag(app, "1");
        // Two out-service entries joined by '@'. Only the second has picture_flg "1", and the tab
        // list below then ends with Shared information.
        PreferenceUtil.saveOutServiceInfoArray(app, "{\"mysosoutid\":\"7\",\"picture_flg\":\"0\"}@{\"mysosoutid\":\"8\",\"picture_flg\":\"1\"}");
        // With the passcode on, the share link is expected to pass through the passcode screen,
        // which the last line checks.
        PreferenceUtil.setPassCodeState(app, true);
        // A "sharetab" link opens My Karte with subtype 1.
        Intent share = new Intent(app, MyKarteActivity.class).putExtra("subtype", "1");
        // subtype "1" is the extra the share link carries.
        MyKarteActivity karte = open(MyKarteActivity.class, share);
        assertEquals(List.of("Health data", "Illnesses", "Medicines", "Prescriptions", "Dialysis history", "Hospital visits",
                "Primary care doctor", "Images", "Shared information"), tabs(karte));
        // Index 8 is Shared information, the last of the nine tabs.
        waitFor("shared tab selected", () -> ((TabLayout) karte.findViewById(R.id.mykarteTabLayout)).getSelectedTabPosition() == 8);
        // With a passcode set, the link asks for it first.
        follow(karte, net.elrivex.mysos.activity.PassCodeInputActivity.class);
    }

    @Test
    public void lockScreenModeLoadsItsFirstTabWithoutHealthTabOrFab() {
        signIn();
        // The store is seeded under its own lock, the same lock userList takes when reading it.
        synchronized (backend.store) {
            // One illness is seeded so the read-only list has a row to show and to tap.
            account.list("illness").add(Backend.ok("id", 41, "name", "Gout", "type", "0"));
        }
        // From the lock screen My Karte runs as a child of MainActivityGroup, read only. (The
        // group's LocalActivityManager can't start children on this host, so the child gets its
        // parent as the group would give it.)
        ActivityController<MyKarteActivity> child = Robolectric.buildActivity(MyKarteActivity.class, new Intent(app, MyKarteActivity.class));
        shadowOf(child.get()).setParent(Robolectric.buildActivity(MainActivityGroup.class).get());
        MyKarteActivity karte = child.setup().get();
        // In this mode the health tab is left out, so Illnesses is the first tab and loads without
        // a tab switch.
        assertEquals("Illnesses", tabs(karte).get(0));
        assertFalse(tabs(karte).contains("Health data"));
        waitFor("illness list", () -> texts(karte.findViewById(R.id.illnessList)).contains("Gout"));
        // A read-only screen offers no add button.
        assertEquals(View.GONE, karte.findViewById(R.id.floating_action_button).getVisibility());
        // A row tap edits nothing.
        tapRow(karte, R.id.illnessList, "Gout");
        // Every activity the tap started is drained, and none may be the illness editor. An intent
        // without a component counts as not the editor.
        for (Intent started; (started = shadowOf(karte).getNextStartedActivity()) != null; ) {
            assertFalse(MySicknessEditActivity.class.getName().equals(started.getComponent() == null ? "" : started.getComponent().getClassName()));
        }
        // The controller was built and set up by hand, so it is also paused, stopped and destroyed
        // by hand.
        child.pause().stop().destroy();
    }

    @Test
    public void illnessesAreAddedEditedAndDeleted() {
        MyKarteActivity karte = openKarte(signIn());
        showTab(karte, "Illnesses");
        waitFor("illnesses", () -> count("get_illness") == 1);

        click(karte, R.id.floating_action_button);
        // With the Illnesses tab selected, the FAB opens the illness editor empty, as a new entry.
        MySicknessEditActivity add = follow(karte, MySicknessEditActivity.class);
        // Genre button 1 is expected to be sent as illType "1".
        click(add, R.id.sickness_genre_1);
        ((EditText) add.findViewById(R.id.sickness_name)).setText("Asthma");
        click(add, R.id.rightTextView);
        waitFor("saved", add::isFinishing);
        // The add request carries the form as fields: illname for the typed name and illType for
        // the chosen genre.
        Backend.Request posted = last("illness");
        assertEquals("Asthma", posted.f("illname"));
        assertEquals("1", posted.f("illType"));
        // Only after the editor's result reaches My Karte does the list refresh and show the new
        // row.
        deliver(karte, add);
        waitFor("row", () -> texts(karte.findViewById(R.id.illnessList)).contains("Asthma"));

        tapRow(karte, R.id.illnessList, "Asthma");
        MySicknessEditActivity edit = follow(karte, MySicknessEditActivity.class);
        // The editor opened from a row is filled from that row.
        assertEquals("Asthma", ((EditText) edit.findViewById(R.id.sickness_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.sickness_name)).setText("Bronchial asthma");
        click(edit, R.id.rightTextView);
        waitFor("updated", edit::isFinishing);
        // The update must name the id the add's answer returned. The regex keeps only the digits
        // after "id": in the raw JSON answer, so an answer of {"id":12,...} must be matched by
        // illid "12".
        assertEquals(posted.answer.replaceAll(".*\"id\":(\\d+).*", "$1"), last("illness").f("illid"));
        deliver(karte, edit);
        waitFor("renamed", () -> texts(karte.findViewById(R.id.illnessList)).contains("Bronchial asthma"));

        tapRow(karte, R.id.illnessList, "Bronchial asthma");
        MySicknessEditActivity del = follow(karte, MySicknessEditActivity.class);
        click(del, R.id.sickness_delete);
        // Deleting asks through a dialog fragment tagged "MySOSDialogFragment", and only its
        // positive button goes on with the delete.
        press(dialog(del, "MySOSDialogFragment").getDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted", del::isFinishing);
        // The server's list is empty once the editor closes.
        assertTrue(userList("illness").isEmpty());
        deliver(karte, del);
        // The empty view is a sibling of the list, found through the list's parent, and it shows
        // once the list has no rows.
        View empty = ((View) karte.findViewById(R.id.illnessList).getParent()).findViewById(R.id.view_empty);
        waitFor("empty", () -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void hospitalVisitsAreAddedEditedAndDeletedAndEditsSurviveARestart() {
        MyKarteActivity karte = openKarte(signIn());
        showTab(karte, "Hospital visits");
        waitFor("visits", () -> count("get_attend_hospital") == 1);

        click(karte, R.id.floating_action_button);
        MyHospitalHistoryEditActivity add = follow(karte, MyHospitalHistoryEditActivity.class);
        // A new visit has nothing to delete, so the footer is hidden while adding.
        assertEquals(View.GONE, add.findViewById(R.id.myhospitalEditFooter).getVisibility());
        // Calendar months are 0-based: MAY is 4, and the picker shows the 12th of May 2024.
        pickDate(add, 2024, Calendar.MAY, 12);
        ((EditText) add.findViewById(R.id.hospital_edt)).setText("City Hospital");
        ((EditText) add.findViewById(R.id.department_edt)).setText("Cardiology");
        // Leaving the app and coming back keeps what was typed and picked.
        String picked = ((TextView) add.findViewById(R.id.day_edt)).getText().toString();
        // The picked day and the typed hospital must both survive the pause and resume.
        toBackgroundAndBack(add);
        assertEquals(picked, ((TextView) add.findViewById(R.id.day_edt)).getText().toString());
        assertEquals("City Hospital", ((EditText) add.findViewById(R.id.hospital_edt)).getText().toString());
        click(add, R.id.new_save_button);
        waitFor("saved", add::isFinishing);
        Backend.Request posted = last("set_attend_hospital");
        // id "0" marks a visit the server has not stored yet.
        assertEquals("0", posted.f("id"));
        assertEquals("Cardiology", posted.f("department"));
        Calendar day = Calendar.getInstance();
        // The date is sent in epoch seconds. Times 1000 and read in the default time zone, it must
        // fall on the picked day.
        day.setTimeInMillis(Long.parseLong(posted.f("date")) * 1000);
        assertEquals(List.of(2024, Calendar.MAY, 12), List.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        deliver(karte, add);
        // A row joins hospital and department with an ideographic space (U+3000), so the match
        // needs that exact character.
        waitFor("row", () -> texts(karte.findViewById(R.id.hospitalHistoryList)).contains("City Hospital\u3000Cardiology"));
        // The row also shows the date as yyyy/MM/dd.
        assertTrue(texts(karte.findViewById(R.id.hospitalHistoryList)).contains("2024/05/12"));

        tapRow(karte, R.id.hospitalHistoryList, "City Hospital\u3000Cardiology");
        MyHospitalHistoryEditActivity edit = follow(karte, MyHospitalHistoryEditActivity.class);
        assertEquals("Cardiology", ((EditText) edit.findViewById(R.id.department_edt)).getText().toString());
        ((EditText) edit.findViewById(R.id.department_edt)).setText("Surgery");
        click(edit, R.id.new_save_button);
        waitFor("updated", edit::isFinishing);
        // Editing replaces the one stored visit instead of adding a second.
        assertEquals(1, userList("attendhospital").size());
        assertEquals("Surgery", userList("attendhospital").get(0).get("department"));
        deliver(karte, edit);
        waitFor("renamed", () -> texts(karte.findViewById(R.id.hospitalHistoryList)).contains("City Hospital\u3000Surgery"));

        tapRow(karte, R.id.hospitalHistoryList, "City Hospital\u3000Surgery");
        MyHospitalHistoryEditActivity del = follow(karte, MyHospitalHistoryEditActivity.class);
        click(del, R.id.footerButton);
        // The delete confirmation is the dialog fragment tagged TAG_CONFIRM.
        press(dialog(del, MyHospitalHistoryEditActivity.TAG_CONFIRM).getDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted", del::isFinishing);
        assertTrue(userList("attendhospital").isEmpty());
        // The delete also clears the visit history kept in the phone's database, not only the
        // server's copy.
        assertTrue(new MySosDb(app).selectHospitalHistoryList().isEmpty());
        deliver(karte, del);
        // The wait ends once the edited row is no longer among the list's texts.
        waitFor("empty", () -> karte.findViewById(R.id.hospitalHistoryList).getRootView() != null
                && !texts(karte.findViewById(R.id.hospitalHistoryList)).contains("City Hospital\u3000Surgery"));
    }

    @Test
    public void primaryDoctorIsAddedFromANearbyHospitalAndEditingOrDeletingOneLeavesTheOthers() {
        MyKarteActivity karte = openKarte(signIn());
        showTab(karte, "Primary care doctor");
        waitFor("doctors", () -> count("get_primarydoctor") == 1);

        click(karte, R.id.floating_action_button);
        PrimaryCareDoctorAddActivity add = follow(karte, PrimaryCareDoctorAddActivity.class);
        // Save stays hidden until an institution has been chosen.
        assertEquals(View.GONE, add.findViewById(R.id.new_save_button).getVisibility());
        click(add, R.id.searchMap);
        // The location permission is granted only after the map button is tapped, just before the
        // selection screen is followed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        SelectHospitalActivity select = follow(add, SelectHospitalActivity.class);
        // The location the Play services host would report: near the seeded clinic.
        android.location.Location here = new android.location.Location("fused");
        here.setLatitude(35.6835);
        here.setLongitude(139.7655);
        // The location result is handed to the screen's callback directly, as the fused provider
        // would deliver it.
        select.onLocationResult(com.google.android.gms.location.LocationResult.create(List.of(here)));
        // Both the hosp_view request and at least one row in the list are needed before a row can
        // be picked.
        waitFor("hospitals", () -> count("hosp_view") == 1 && ((ListView) select.findViewById(R.id.select_hospital_list)).getCount() > 0);
        ListView list = select.findViewById(R.id.select_hospital_list);
        // clinic stays -1 when no row's string form names the clinic.
        int clinic = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).contains("Marunouchi Clinic")) clinic = i;
        }
        list.performItemClick(null, clinic, clinic);
        // Picking a row closes the selection screen at once.
        assertTrue(select.isFinishing());
        deliver(add, select);
        // Choosing the institution fills its phone number into the form and makes Save appear.
        assertEquals("0300000001", ((EditText) add.findViewById(R.id.tel)).getText().toString());
        assertEquals(View.VISIBLE, add.findViewById(R.id.new_save_button).getVisibility());
        ((EditText) add.findViewById(R.id.doctorName)).setText("Dr. Sato");
        click(add, R.id.new_save_button);
        waitFor("saved", add::isFinishing);
        // The saved doctor carries the chosen institution's name as institute.
        assertEquals("Marunouchi Clinic", last("set_primarydoctor").f("institute"));
        deliver(karte, add);
        waitFor("listed", () -> texts(karte.findViewById(R.id.primaryCareDoctorList)).contains("Marunouchi Clinic"));

        // A second doctor, then the first one edited and the second one deleted.
        click(karte, R.id.floating_action_button);
        PrimaryCareDoctorAddActivity add2 = follow(karte, PrimaryCareDoctorAddActivity.class);
        ((EditText) add2.findViewById(R.id.instituteName)).setText("Harbor Dental");
        click(add2, R.id.new_save_button);
        waitFor("saved", add2::isFinishing);
        deliver(karte, add2);
        waitFor("both", () -> texts(karte.findViewById(R.id.primaryCareDoctorList)).contains("Harbor Dental"));

        tapRow(karte, R.id.primaryCareDoctorList, "Marunouchi Clinic");
        PrimaryCareDoctorDetailActivity detail = follow(karte, PrimaryCareDoctorDetailActivity.class);
        // The detail screen shows the doctor's name and the seeded clinic's address.
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(List.of("Dr. Sato", "2-4 Marunouchi, Chiyoda, Tokyo")));
        click(detail, R.id.addressLayout);
        // Tapping the address starts a map intent whose data names the address.
        Intent map = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(map.getData().toString().contains("Marunouchi"));
        // CALL_PHONE is granted before the phone row is tapped, and the tap then starts an intent
        // with data tel:0300000001.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        click(detail, R.id.telLayout);
        assertEquals("tel:0300000001", shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        click(detail, R.id.header_edit_button);
        PrimaryCareDoctorEditActivity edit = follow(detail, PrimaryCareDoctorEditActivity.class);
        ((EditText) edit.findViewById(R.id.doctorName)).setText("Dr. Ito");
        click(edit, R.id.new_save_button);
        waitFor("updated", edit::isFinishing);
        // Index 0 of the server list is the first doctor, now renamed.
        assertEquals("Dr. Ito", userList("primarydoctor").get(0).get("docname"));
        List<PrimaryCareDoctorDto> local = new MySosDb(app).selectPrimaryCareDoctorList();
        // The phone's copy keeps both doctors in order: the renamed one, then the second with its
        // empty doctor name.
        assertEquals(List.of("Dr. Ito", ""), local.stream().map(PrimaryCareDoctorDto::getDoctorName).collect(Collectors.toList()));
        assertEquals("Harbor Dental", local.get(1).getInstituteName());
        // The edit result goes to the detail screen first, and the detail screen's own result goes
        // to My Karte after its back button.
        deliver(detail, edit);
        click(detail, R.id.img_back);
        deliver(karte, detail);
        // Four doctor fetches by now, which matches the first fetch when the tab was shown plus
        // one for each of the three results delivered to My Karte.
        waitFor("edited", () -> texts(karte.findViewById(R.id.primaryCareDoctorList)).contains("Marunouchi Clinic")
                && count("get_primarydoctor") == 4);

        tapRow(karte, R.id.primaryCareDoctorList, "Harbor Dental");
        PrimaryCareDoctorDetailActivity detail2 = follow(karte, PrimaryCareDoctorDetailActivity.class);
        click(detail2, R.id.footerButton);
        // The doctor delete confirmation is tagged "tag_confirm_dialog".
        press(dialog(detail2, "tag_confirm_dialog").getDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted", detail2::isFinishing);
        // Only the second doctor is removed from the phone and from the server, and the first one
        // is left.
        assertEquals(List.of("Marunouchi Clinic"), new MySosDb(app).selectPrimaryCareDoctorList().stream()
                .map(PrimaryCareDoctorDto::getInstituteName).collect(Collectors.toList()));
        assertEquals(1, userList("primarydoctor").size());
        deliver(karte, detail2);
        waitFor("gone", () -> !texts(karte.findViewById(R.id.primaryCareDoctorList)).contains("Harbor Dental"));
        assertTrue(texts(karte.findViewById(R.id.primaryCareDoctorList)).contains("Marunouchi Clinic"));
    }

    @Test
    public void dialysisTabListsTheStoredHistoryAndOpensARecord() {
        Activity top = signIn();
        // The flag brings in the Dialysis history tab, whose rows come from the phone's database.
        PreferenceUtil.setDialysisFlag(app, "1");
        // A record as the dialysis service screen stores it from get_dialysis.
        Dialysis d = new Dialysis();
        d.setClinicname("Kidney Clinic");
        // The date is in epoch seconds, kept as a string.
        d.setDate("1714000000");
        DialysisItem item = new DialysisItem();
        item.setName("Body weight after");
        item.setValue("61.2");
        item.setAlignment("kg");
        d.setItems(new ArrayList<>(List.of(item)));
        // The record goes straight into the local table, so no dialysis request is needed.
        new MySosDb(app).insertDialysisHistory(new ArrayList<>(List.of(d)));

        MyKarteActivity karte = openKarte(top);
        showTab(karte, "Dialysis history");
        // The dialysis tab adds nothing, so the FAB is hidden there.
        assertEquals(View.GONE, karte.findViewById(R.id.floating_action_button).getVisibility());
        ListView list = karte.findViewById(R.id.dialysis_list);
        waitFor("dialysis row", () -> list.getCount() == 1 && texts(list).contains("Kidney Clinic"));
        // Tapping the only row opens its detail, which shows the clinic and each item's name,
        // value and unit.
        list.performItemClick(list.getChildAt(0), 0, 0);
        DialysisDetailActivity detail = follow(karte, DialysisDetailActivity.class);
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(List.of("Kidney Clinic", "Body weight after", "61.2", "kg")));
    }

    @Test
    public void offlineTheTabsShowWhatTheLastFetchStoredOnThePhone() {
        Activity top = signIn();
        synchronized (backend.store) {
            Store.User u = account;
            // One record per list, so each tab has exactly one row to find later without a
            // network.
            u.list("illness").add(Backend.ok("id", 51, "name", "Hay fever", "type", "2"));
            u.list("attendhospital").add(Backend.ok("id", 52, "date", "1714000000", "hospital", "East Clinic", "department", "ENT"));
            u.list("primarydoctor").add(Backend.ok("id", 53, "institute", "West Hospital", "dept", "", "docname", "Dr. Mori",
                    "address", "", "tel", "", "docMsg", "", "date", "1714000000"));
        }
        MyKarteActivity online = openKarte(top);
        // Each tab is shown once while online so that its fetch runs and stores the rows on the
        // phone.
        for (String tab : List.of("Illnesses", "Hospital visits", "Primary care doctor")) showTab(online, tab);
        waitFor("doctor listed", () -> texts(online.findViewById(R.id.primaryCareDoctorList)).contains("West Hospital"));
        online.finish();

        // Clearing the active network makes the app see no connection for the second screen.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MyKarteActivity offline = open(MyKarteActivity.class);
        showTab(offline, "Illnesses");
        waitFor("illness", () -> texts(offline.findViewById(R.id.illnessList)).contains("Hay fever"));
        showTab(offline, "Hospital visits");
        waitFor("visit", () -> texts(offline.findViewById(R.id.hospitalHistoryList)).contains("East Clinic\u3000ENT"));
        showTab(offline, "Primary care doctor");
        waitFor("doctor", () -> texts(offline.findViewById(R.id.primaryCareDoctorList)).contains("West Hospital"));
        // Still one request of each kind: the offline screen showed the stored rows and sent
        // nothing.
        assertEquals(List.of(1L, 1L, 1L), List.of(count("get_illness"), count("get_attend_hospital"), count("get_primarydoctor")));
    }

    // ---- helpers ----

    private MyKarteActivity openKarte(Activity top) {
        // Tapping home_icon4_back on the top menu starts My Karte.
        click(top, R.id.home_icon4_back);
        MyKarteActivity karte = follow(top, MyKarteActivity.class);
        // Pending main-thread work runs so the first tab has started loading before the test goes
        // on.
        settle();
        return karte;
    }

    /**
     * The titles are read from each tab's custom view, from its mykarteTitleTv, in tab order.
     */
    private static List<String> tabs(MyKarteActivity karte) {
        TabLayout tabs = karte.findViewById(R.id.mykarteTabLayout);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.mykarteTitleTv)).getText().toString());
        }
        return out;
    }

    /** Taps the tab with that title; the host draws frames until the pager has scrolled there and settled. */
    private void showTab(MyKarteActivity karte, String title) {
        // The index is -1 when no tab has that title.
        int i = tabs(karte).indexOf(title);
        ViewPager pager = karte.findViewById(R.id.mykarteViewPager);
        // A one-element array lets the anonymous listener write the flag the wait reads.
        boolean[] idle = {false};
        // The listener is added before the tab is selected, so it sees every scroll state change
        // of this switch.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                idle[0] = state == ViewPager.SCROLL_STATE_IDLE;
            }
        });
        ((TabLayout) karte.findViewById(R.id.mykarteTabLayout)).getTabAt(i).select();
        View window = karte.getWindow().getDecorView();
        // Drawing the window into an offscreen bitmap of the window's size lets the pager's scroll
        // advance frame by frame.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(title + " shown", () -> {
            window.draw(frame);
            // Both checks are needed, because an idle state alone could come from a scroll that
            // ended on another page.
            return idle[0] && pager.getCurrentItem() == i;
        });
    }

    private long count(String api) {
        // Counts every request the backend received under that name, in any order.
        return backend.received().stream().filter(r -> r.name.equals(api)).count();
    }

    private Backend.Request last(String api) {
        // With no such request the list is empty and get(-1) throws, so this is called only after
        // the request is known to have been sent.
        List<Backend.Request> l = backend.received().stream().filter(r -> r.name.equals(api)).collect(Collectors.toList());
        return l.get(l.size() - 1);
    }

    private List<Map<String, Object>> userList(String name) {
        synchronized (backend.store) {
            // The copy is taken under the lock, so callers can read it after the lock is released.
            return new ArrayList<>(account.list(name));
        }
    }

    /** Taps the row of a list that shows the text. */
    private void tapRow(Activity screen, int listId, String text) {
        ViewGroup list = screen.findViewById(listId);
        // Waits until the text is shown, then clicks the first child row whose texts contain it.
        // If no row matches, it returns without clicking.
        waitFor("row " + text, () -> texts(list).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                row.performClick();
                // Running the main looper lets the click's handlers and any screen start complete
                // before the caller follows.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    private void deliver(Activity caller, Activity child) {
        // The request intent given back is the child's own intent, together with the result code
        // and data the child set.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Dialog d, int which) {
        // Dialogs may come from either the AndroidX or the platform AlertDialog, and each kind has
        // its own getButton.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the visit's date picker as the user does. */
    private void pickDate(FragmentActivity screen, int year, int month, int day) {
        // Tapping the day field opens the picker, which is then taken as the most recent dialog.
        click(screen, R.id.day_edt);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based, as in Calendar.
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
