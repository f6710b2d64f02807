/*
 * Drives the emergency-contact screens under Robolectric against two fakes: a contacts provider
 * backed by a static map, and a geocoder shadow that answers with a static address list. The
 * @Before method resets both statics and registers the provider before any screen opens, because
 * the statics outlive each test. Tests seed the app's own contact table through
 * MySosDb.updateContact, open the list, and read its rows after forcing a layout. They step into
 * the detail screen and hand its result back to the list with receiveResult. The stored table is
 * then checked through the stored helper.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.elrivex.mysos.activity.MyContactActivity;
import net.elrivex.mysos.activity.MyContastTelEmailActivity;
import net.elrivex.mysos.activity.SettingActivity;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dialog.MyContactSmsDialogFragment;
import net.elrivex.mysos.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The emergency contacts: the list checked against the phone book, adding, editing, removing, calling and texting. */
@Config(shadows = SettingsContactsTest.HostGeocoder.class)
public class SettingsContactsTest extends AppTestBase {

    /** The phone's contacts as their provider answers: contacts by _id, their numbers and mail addresses. */
    public static class PhoneBook extends ContentProvider {
        /** id → {name, number, mail}. */
        static final Map<Long, String[]> CONTACTS = new LinkedHashMap<>();

        /**
         * Returning true marks the provider as loaded, so Robolectric keeps it registered under
         * the contacts authority.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query from CONTACTS, with one row per matching contact. It picks the kind
         * of lookup from the path, the columns from the projection, and the wanted id from either
         * the path or the first selection argument. A contacts lookup by id thus yields at most
         * one row. A lookup with no id and no arguments yields every contact, in insertion order.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            // Data URIs carry their kind in the second segment, so data/phones gives "phones". A
            // URI such as contacts/7 gives "contacts".
            String kind = path.get(0).equals("data") ? path.get(1) : path.get(0);
            // A null projection falls back to _ID and DISPLAY_NAME, so the cursor still has the
            // columns the list reads.
            String[] columns = projection != null ? projection : new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
            MatrixCursor c = new MatrixCursor(columns);
            // For contacts/7 the wanted id is "7". For data/phones with selection args {"7"} it is
            // also "7". For a bare contacts path with no args it is null, and then no row is
            // filtered out.
            String wanted = path.size() == 2 && kind.equals("contacts") ? path.get(1) : args != null ? args[0] : null;
            for (Map.Entry<Long, String[]> e : CONTACTS.entrySet()) {
                // The id comparison is on strings, so an argument such as "07" matches nothing.
                if (wanted != null && !wanted.equals(String.valueOf(e.getKey()))) continue;
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Any column that is neither _ID nor DISPLAY_NAME takes the number when the
                    // kind is "phones", and the mail address for every other kind. An emails query
                    // therefore reads the third entry of the contact.
                    row[i] = columns[i].equals(ContactsContract.Contacts._ID) ? e.getKey()
                            : columns[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? e.getValue()[0]
                            : kind.equals("phones") ? e.getValue()[1] : e.getValue()[2];
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes the contact whose id is the first selection argument and reports 1 row when
            // it was present, 0 otherwise. The list's clean-up of contacts no longer in the phone
            // book goes through the app's own table, not through this call.
            return CONTACTS.remove(Long.valueOf(args[0])) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Insert and update change nothing in CONTACTS, so the tests can only add contacts through
         * the map itself.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The host's geocoder: the address of where the phone is. */
    @Implements(android.location.Geocoder.class)
    public static class HostGeocoder {
        static List<Address> here = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return here;
        }
    }

    /**
     * The phone-book id of the single seeded contact. The same id is stored in the app table and
     * looked up with stored.
     */
    private static final long TARO = 7;

    @Before
    public void phoneBook() {
        PhoneBook.CONTACTS.clear();
        PhoneBook.CONTACTS.put(TARO, new String[] {"Taro Yamada", "09012345678", "taro@example.com"});
        HostGeocoder.here = Collections.emptyList();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
    }

    /**
     * Takes the user's path: top menu, then the settings image, then the contacts row. This way
     * the list opens with whatever the top menu stored, such as the tenant contact.
     */
    private MyContactActivity openContacts() {
        Activity top = launchToTopMenu();
        click(top, R.id.home_setting_img);
        SettingActivity s = follow(top, SettingActivity.class);
        click(s, R.id.set_contacts);
        return follow(s, MyContactActivity.class);
    }

    /** The rows the list shows once it is loaded, each as its texts. */
    private List<List<String>> rows(MyContactActivity list, int count) {
        // Waits for the adapter to reach the expected count. The list holds one extra item beyond
        // the visible rows, as the delete test's final count of 1 shows. The measure and layout at
        // 1080×1920 are what make the RecyclerView create its child views; without them
        // getChildCount stays 0. Only the children that fit on that page are read.
        RecyclerView view = list.findViewById(R.id.myContactList);
        waitFor(count + " rows", () -> view.getAdapter().getItemCount() == count);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) out.add(texts(view.getChildAt(i)));
        return out;
    }

    /**
     * Returns the child at position i as laid out by the last rows call, so rows must have run
     * first.
     */
    private View row(MyContactActivity list, int i) {
        return ((RecyclerView) list.findViewById(R.id.myContactList)).getChildAt(i);
    }

    /**
     * Idling the main looper after the click lets the dialog the click posts be shown before the
     * test looks for it.
     */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Row indexes count from 0 in the order the dialog lists them. The idle lets the choice's
     * handler run before the next assertion.
     */
    private void pickRow(DialogFragment d, int row) {
        assertNotNull("no dialog", d);
        shadowOf(((AlertDialog) d.getDialog()).getListView()).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the cursor positioned on the stored row, with the type as column 0 and the checked
     * flag as column 1, or null when the contact is not stored. A returned cursor is the caller's
     * to close.
     */
    private Cursor stored(long id) {
        Cursor c = new MySosDb(app).getReadableDatabase().rawQuery("select type, checked from contact where contactid = ?", new String[] {String.valueOf(id)});
        return c.moveToFirst() ? c : null;
    }

    /**
     * Opening a row also records the request intent; the tests read it right after from followed,
     * so the detail's result can be delivered back.
     */
    private MyContastTelEmailActivity details(MyContactActivity list, int i) {
        row(list, i).performClick();
        return follow(list, MyContastTelEmailActivity.class);
    }

    /**
     * The tenant name and emergency number stand for a signed-in tenant. The list then shows the
     * tenant first, and two items before any contact is added.
     */
    @Test
    public void contactIsAddedFromThePhoneBookWithARelationUnderTheTenant() {
        // As a sign-in with the tenant left it: its contact, not in the phone book yet.
        PreferenceUtil.setTenantName(app, "Demo City Office");
        PreferenceUtil.setTenantEmergencyContact(app, "0312345678");
        MyContactActivity list = openContacts();
        List<List<String>> before = rows(list, 2);
        assertEquals(List.of("Demo City Office"), before.get(0));

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.contacts";
        picker.activityInfo.name = "ContactPicker";
        // Registering a picker for ACTION_PICK on the contacts URI lets the add button's intent
        // resolve. The test then answers it with the seeded contact's URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), picker);
        click(list, R.id.floating_action_button);
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, TARO)));
        // Back from the phone book: the relation is asked.
        toBackgroundAndBack(list);
        // Row 3 of the relation dialog is the wife relation. The list shows the localised label,
        // while the table keeps the English key "Wife", as the two asserts below check.
        pickRow(dialog(list, "TAG_RELATION"), 3);

        // Three items now: the tenant, the added contact and the trailing item.
        List<List<String>> after = rows(list, 3);
        assertTrue(after.get(0).contains("Demo City Office"));
        assertEquals(List.of("Taro Yamada", app.getString(R.string.Wife)), after.get(1));
        Cursor c = stored(TARO);
        assertEquals("Wife", c.getString(0));
        c.close();
    }

    @Test
    public void contactRelationAndAutoSmsAreChangedThenTheContactIsRemoved() {
        // Launching the top menu first sets up what the app needs before MyContactActivity is
        // opened directly.
        launchToTopMenu();
        // As an earlier visit left it.
        new MySosDb(app).updateContact(TARO, "Friend");
        MyContactActivity list = open(MyContactActivity.class);
        assertTrue(rows(list, 2).get(0).contains(app.getString(R.string.Friend)));

        MyContastTelEmailActivity one = details(list, 0);
        // Kept so that the detail screen's result can be delivered to the list as the answer to
        // that same request.
        Intent asked = followed;
        List<String> shown = texts(one.getWindow().getDecorView());
        assertTrue(shown.containsAll(List.of("Taro Yamada", app.getString(R.string.Friend), "09012345678", "taro@example.com")));
        click(one, R.id.contact_relation_row);
        // Row 0 is the father relation, checked below as "Father" in the table.
        pickRow(dialog(one, "TAG_RELATION"), 0);
        ((Switch) one.findViewById(R.id.contact_auto_sms)).performClick();
        // Back with changes ends the detail with RET_UPDATE. Robolectric does not pass that result
        // back on its own, so receiveResult hands it to the list, which then writes the table.
        one.onBackPressed();
        assertEquals(MyContastTelEmailActivity.RET_UPDATE, shadowOf(one).getResultCode());
        shadowOf(list).receiveResult(asked, MyContastTelEmailActivity.RET_UPDATE, shadowOf(one).getResultIntent());
        Cursor c = stored(TARO);
        assertEquals("Father", c.getString(0));
        // The auto-SMS switch, turned on once, is stored as checked = 1.
        assertEquals(1, c.getInt(1));
        c.close();
        assertTrue(rows(list, 2).get(0).contains(app.getString(R.string.Father)));

        MyContastTelEmailActivity again = details(list, 0);
        asked = followed;
        click(again, R.id.rightTextView);
        // Row 1 of the edit menu asks to remove the contact. The confirmation is the next dialog,
        // and only its positive button ends the screen with RET_DELETE.
        pickRow(dialog(again, "TAG_EDIT_ACTION"), 1);
        DialogFragment sure = dialog(again, "MySOSDialogFragment");
        ((AlertDialog) sure.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyContastTelEmailActivity.RET_DELETE, shadowOf(again).getResultCode());
        shadowOf(list).receiveResult(asked, MyContastTelEmailActivity.RET_DELETE, shadowOf(again).getResultIntent());
        assertNull(stored(TARO));
        // Only the space under the add button is left.
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.myContactList)).getAdapter().getItemCount());
    }

    @Test
    public void contactGoneFromThePhoneBookIsDroppedFromTheList() {
        launchToTopMenu();
        MySosDb db = new MySosDb(app);
        db.updateContact(TARO, "Son");
        // Id 99 is in the app table but not in PhoneBook. Loading the list drops it from the
        // table, so only the seeded contact shows, with the trailing item making two.
        db.updateContact(99, "Daughter");
        MyContactActivity list = open(MyContactActivity.class);
        List<List<String>> shown = rows(list, 2);
        assertTrue(shown.get(0).contains("Taro Yamada"));
        assertNull("not in the phone book any more", stored(99));
    }

    @Test
    public void contactIsCalledOrSentMyPositionBySms() {
        launchToTopMenu();
        new MySosDb(app).updateContact(TARO, "Son");
        MyContactActivity list = open(MyContactActivity.class);
        rows(list, 2);
        MyContastTelEmailActivity one = details(list, 0);
        ViewGroup phones = one.findViewById(R.id.contact_phones);

        tap(phones.getChildAt(0));
        // Row 0 of the phone menu places the call directly, as ACTION_CALL with a tel: URI;
        // CALL_PHONE was granted in @Before.
        pickRow(dialog(one, "TAG_TEL_ACTION"), 0);
        Intent call = shadowOf(one).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:09012345678", call.getDataString());

        tap(phones.getChildAt(0));
        pickRow(dialog(one, "TAG_TEL_ACTION"), 1);
        // Row 1 opens the SMS progress dialog, which waits for a location before composing the
        // message.
        MyContactSmsDialogFragment sms = (MyContactSmsDialogFragment) dialog(one, "TAG_SMS");
        assertEquals(app.getString(R.string.GettingLocation), text(sms.getDialog()));
        Address address = new Address(Locale.JAPAN);
        address.setAddressLine(0, "1-9 Marunouchi, Chiyoda, Tokyo");
        // Set before the location is handed over, so the geocoder already has this address line
        // when the fix arrives.
        HostGeocoder.here = Collections.singletonList(address);
        Location here = new Location("fused");
        here.setLatitude(35.6812);
        here.setLongitude(139.7671);
        // The fix the fused location provider hands over.
        sms.onLocationResult(LocationResult.create(Collections.singletonList(here)));
        // A one-element array lets the lambda below store the intent it finds. The SMS intent may
        // be started from the application or from the detail activity, so both queues are polled.
        Intent[] sent = new Intent[1];
        waitFor("SMS app opened", () -> (sent[0] = shadowOf((Application) app).getNextStartedActivity()) != null
                || (sent[0] = shadowOf(one).getNextStartedActivity()) != null);
        assertEquals("smsto:09012345678", sent[0].getDataString());
        // The body ends with the SentFrom text, which follows the address.
        assertTrue(sent[0].getStringExtra("sms_body").endsWith(app.getString(R.string.SentFrom)));
        waitFor("progress closed", () -> dialog(one, "TAG_SMS") == null);
    }

    @Test
    public void smsWithoutAPositionTellsTheUserAfterTheTimeout() {
        launchToTopMenu();
        new MySosDb(app).updateContact(TARO, "Son");
        MyContactActivity list = open(MyContactActivity.class);
        rows(list, 2);
        MyContastTelEmailActivity one = details(list, 0);
        tap(((ViewGroup) one.findViewById(R.id.contact_phones)).getChildAt(0));
        pickRow(dialog(one, "TAG_TEL_ACTION"), 1);
        assertNotNull(dialog(one, "TAG_SMS"));
        // No fix and no address within 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(dialog(one, "TAG_SMS"));
        assertEquals(app.getString(R.string.GetNG), ShadowToast.getTextOfLatestToast());
    }
}
