/*
 * Robolectric tests that drive the medicine tab, the OTC medicine screens, the prescription
 * wizard, the prescription history and the prescription QR reader against a local backend, then
 * check the views, the requests the backend received and the rows in the app's database. Each test
 * seeds the backend store under its lock, opens the karte with openKarte, switches tabs with
 * showTab, and moves between screens with follow and returnTo. Requests are checked afterwards
 * through last and names. The user field is set only by openKarte, and the prescription and
 * medicine helpers append to that user's lists, so those helpers may run only after openKarte. The
 * before-each method registers the FileProvider and grants the permissions the photo screens use.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import backend.Backend;
import backend.Store;
import net.elrivex.mysos.activity.CropImageActivity;
import net.elrivex.mysos.activity.DispenseActivity;
import net.elrivex.mysos.activity.DoseActivity;
import net.elrivex.mysos.activity.MedicineOtcActivity;
import net.elrivex.mysos.activity.MedicineOtcDetailActivity;
import net.elrivex.mysos.activity.MedicinePrescriptionActivity;
import net.elrivex.mysos.activity.MedicinePrescriptionDetailActivity;
import net.elrivex.mysos.activity.MedicineQrReadActivity;
import net.elrivex.mysos.activity.MedicineSelectionWebActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.PrescriptionHistoryDetailActivity;
import net.elrivex.mysos.activity.SingleSelectItemActivity;
import net.elrivex.mysos.dialog.MySOSDialogFragment;
import net.elrivex.mysos.dto.MedicineDto;
import net.elrivex.mysos.fragment.MedicineListFragment;
import net.elrivex.mysos.fragment.PrescriptionHistoryFragment;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Medicines and prescriptions: the medicine tab, OTC medicines, prescriptions, prescription QR codes. */
public class MedicineTest extends AppTestBase {
    /**
     * Seconds in a day, 24 × 60 × 60 = 86400, to be added to epoch seconds (currentTimeMillis /
     * 1000). The long literal keeps products such as 30 * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60;

    /**
     * The signed-in backend user, assigned in openKarte; the seeding helpers add records to its
     * "prescription" and "medicine" lists, and reads of those lists are made inside synchronized
     * (backend.store).
     */
    private Store.User user;

    /**
     * Runs before every test, so each screen that saves or crops a photo finds the provider
     * registered and the permissions already granted.
     */
    @Before
    public void hostPartsForPhotos() throws Exception {
        // The photo screens write through the app's FileProvider (created from its manifest entry, as
        // the host does); the user has allowed the camera.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().getProviderInfo(
                new android.content.ComponentName(app, FileProvider.class), android.content.pm.PackageManager.GET_META_DATA));
        // Granted on the shadow application before any activity starts, so no screen in these
        // tests is left at a runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The first visit to the medicine tab requests prescriptions and then medicines, and shows
     * only medicines of prescriptions that are still running, together with OTC medicines. A
     * second visit makes no new medicine request.
     */
    @Test
    public void medicineTabFetchesOnceThenReadsTheTables() throws Exception {
        MyKarteActivity karte = openKarte();
        // Epoch seconds, the unit the seeded prescription dates use.
        long now = System.currentTimeMillis() / 1000;
        // Runs from one day ago to seven days ahead: with now = N, start is N − 86400 and end is N
        // + 604800, so its medicine counts as current.
        Map<String, Object> current = prescription(now - DAY, now + 7 * DAY);
        // Ended twenty days ago, so its "Old syrup" medicine must be missing from the list
        // asserted below.
        Map<String, Object> expired = prescription(now - 30 * DAY, now - 20 * DAY);
        Map<String, Object> tablet = medicine(current, "Loxoprofen");
        medicine(expired, "Old syrup");
        // A null prescription gives prescriptionid "0", which is what makes it an OTC medicine.
        Map<String, Object> otc = medicine(null, "Eye drops");
        // The backend serves requests on another thread, so store contents are changed under the
        // store's lock.
        synchronized (backend.store) {
            backend.store.files.put("img1", png());
            // Points the tablet's picture at the image just put under "img1", so the app has to
            // download it from the backend's /files/ path.
            tablet.put("url", "http://localhost:" + backend.port() + "/files/img1");
        }

        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        // The OTC section comes after the prescription section, so the presence of its text shows
        // that the whole list has been built.
        waitFor("medicine list", () -> texts(tab.getView()).contains("Eye drops"));
        List<String> shown = texts(tab.getView());
        // The message prints all the texts shown, so a failure reports what the tab actually
        // displayed.
        assertTrue(shown.toString(), shown.containsAll(List.of(app.getString(R.string.medicine_header_prescription),
                "Loxoprofen", app.getString(R.string.medicine_header_otc), "Eye drops")));
        assertFalse(shown.contains("Old syrup"));
        // Exactly one request of each kind, with prescriptions fetched before medicines.
        assertEquals(List.of("get_prescription", "get_medicine"), names("get_prescription", "get_medicine"));

        // The photo is kept in a file of its own, its path stored encrypted.
        MedicineDto row = db().selectMedicineWithMedId(id(tablet));
        // The stored image data is Base64 text; it is decoded and decrypted to get the path of the
        // picture file.
        String path = new String(Util.decryptToByte("", Util.decodeBse64(row.getImageData())));
        assertTrue(path, new java.io.File(path).exists());
        // A medicine with an empty url gets empty image data rather than a file path.
        assertEquals("", db().selectMedicineWithMedId(id(otc)).getImageData());

        // Later visits read the tables only.
        showTab(karte, PrescriptionHistoryFragment.TAG);
        showTab(karte, MedicineListFragment.TAG);
        // Lets any pending loading finish before counting, so a late second fetch would still be
        // seen.
        settle();
        // Still one get_medicine after the second visit: the tab was shown from the local tables.
        assertEquals(1, names("get_medicine").size());
    }

    /**
     * Registers an OTC medicine with a name taken from the server's search page, a comment and a
     * cropped gallery photo, then checks the request sent, the list shown and the stored row.
     */
    @Test
    public void otcMedicineIsRegisteredWithNamePickedCommentAndPhoto() throws Exception {
        MyKarteActivity karte = openKarte();
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        // On an empty account the tab shows the no-data text once loading is done; waiting for it
        // keeps the add menu from racing the first fetch.
        waitFor("empty list", () -> texts(tab.getView()).contains(app.getString(R.string.other_no_data)));

        click(karte, R.id.floating_action_button);
        // Item 2 of the add menu opens the OTC medicine screen (item 0 opens the QR reader and
        // item 1 the prescription entry).
        chooseItem(karte, 2);
        MedicineOtcActivity otc = follow(karte, MedicineOtcActivity.class);

        // The name comes from the server's search page, handed back by its script.
        click(otc, R.id.medicineNameArea);
        MedicineSelectionWebActivity web = follow(otc, MedicineSelectionWebActivity.class);
        // The shadow WebView records the last URL loaded, which tells which search page the screen
        // opened.
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.medicineSelectionWebView)).getLastLoadedUrl();
        // With no name entered yet, the medname parameter is empty, and medicinetype=2 marks an
        // OTC search.
        assertTrue(url, url.endsWith("medname=&medicinetype=2"));
        // The same URL is fetched straight from the backend to check that it serves a search page.
        assertTrue(get(url).contains("id=\"Search\""));
        // Stands in for the page's script handing the chosen name back through the JavaScript
        // bridge.
        pick(web, "Loxonin S");
        returnTo(otc, web);
        assertEquals("Loxonin S", ((TextView) otc.findViewById(R.id.medicineName)).getText().toString());
        ((EditText) otc.findViewById(R.id.comment)).setText("for headaches");

        // Photo from the gallery, then cropped.
        click(otc, R.id.button);
        // Item 0 of the photo menu is the gallery, which the next assertion confirms through the
        // started intent's action.
        chooseItem(otc, 0);
        Intent gallery = shadowOf(otc).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        // Answers the gallery request as if the user had picked the PNG written to the cache
        // directory.
        shadowOf(otc).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(pictureFile()));
        // Runs the posted work that starts the crop screen after the result arrives.
        shadowOf(Looper.getMainLooper()).idle();
        CropImageActivity crop = follow(otc, CropImageActivity.class);
        click(crop, R.id.new_save_button);
        returnTo(otc, crop);
        // The 40×30 picture is not square, so a non-square bitmap shows that the picked photo is
        // displayed rather than a square placeholder.
        assertTrue(showsPicture(otc.findViewById(R.id.imageFile)));

        // The header's right text view is the save action on this screen.
        click(otc, R.id.rightTextView);
        waitFor("registered", otc::isFinishing);
        Backend.Request sent = last("medicine");
        assertEquals("Loxonin S", sent.f("medname"));
        assertEquals("for headaches", sent.f("comment"));
        // An OTC medicine is sent with prescriptionid "0".
        assertEquals("0", sent.f("prescriptionid"));
        // The photo travels as a file part named "image" of the request.
        assertTrue(sent.files.containsKey("image"));
        returnTo(karte, otc);
        assertTrue(texts(tab.getView()).containsAll(List.of(app.getString(R.string.medicine_header_otc), "Loxonin S")));
        int id;
        synchronized (backend.store) {
            // The server's medicine list was empty before, so its first entry is the one just
            // registered.
            id = id(user.list("medicine").get(0));
        }
        MedicineDto row = db().selectMedicineWithMedId(id);
        assertEquals(0, row.getPrescriptionId());
        // The saved photo has its own file, whose path is kept encrypted in the row, as in the
        // first test.
        assertTrue(new java.io.File(new String(Util.decryptToByte("", Util.decodeBse64(row.getImageData())))).exists());
    }

    /**
     * Shows an OTC medicine with its comment and photo, edits its name and comment, then deletes
     * it, checking the server, the local row and the photo file at each step.
     */
    @Test
    public void otcMedicineIsShownEditedAndDeleted() throws Exception {
        MyKarteActivity karte = openKarte();
        Map<String, Object> otc = medicine(null, "Eye drops");
        synchronized (backend.store) {
            backend.store.files.put("img2", png());
            otc.put("url", "http://localhost:" + backend.port() + "/files/img2");
            otc.put("comment", "twice a day");
        }
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("medicine list", () -> texts(tab.getView()).contains("Eye drops"));

        tapRow(tab.getView(), "Eye drops");
        MedicineOtcDetailActivity detail = follow(karte, MedicineOtcDetailActivity.class);
        View screen = detail.findViewById(R.id.container);
        assertTrue(texts(screen).containsAll(List.of("Eye drops", "twice a day")));
        // The photo is downloaded from the backend after the screen opens, so the test waits for
        // it.
        waitFor("photo", () -> showsPicture(detail.findViewById(R.id.imageFile)));

        // The first tap on the right text view switches the detail into edit mode, where the name
        // area can be tapped.
        click(detail, R.id.rightTextView);
        // The search page opens with the name as it is, encoded in its address.
        click(detail, R.id.medicineNameArea);
        MedicineSelectionWebActivity web = follow(detail, MedicineSelectionWebActivity.class);
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.medicineSelectionWebView)).getLastLoadedUrl();
        // The current name is passed as it is, with its space encoded as %20.
        assertTrue(url, url.endsWith("medname=Eye%20drops&medicinetype=2"));
        // The backend's page receives the name and shows it as the value of its field.
        assertTrue(get(url).contains("value=\"Eye drops\""));
        // A name with an ampersand checks that the name is carried through the save as plain text.
        pick(web, "Eye drops & wash");
        returnTo(detail, web);
        ((EditText) detail.findViewById(R.id.comment)).setText("three times a day");
        // The second tap on the same view saves the edits.
        click(detail, R.id.rightTextView);
        // The name area exists only in edit mode, so its absence shows the screen has gone back to
        // display mode after saving.
        waitFor("saved", () -> detail.findViewById(R.id.medicineNameArea) == null);
        assertTrue(texts(detail.findViewById(R.id.container)).containsAll(List.of("Eye drops & wash", "three times a day")));
        Backend.Request sent = last("medicine");
        // An edit sends the existing id as medId; a new registration does not.
        assertEquals(String.valueOf(id(otc)), sent.f("medId"));
        assertEquals("Eye drops & wash", sent.f("medname"));
        assertEquals("three times a day", sent.f("comment"));
        // The photo is sent again with the edit even though it was not changed here.
        assertTrue(sent.files.containsKey("image"));
        assertEquals("three times a day", db().selectMedicineWithMedId(id(otc)).getComment());

        // The path is read before deleting, because the row is gone afterwards.
        String photo = new String(Util.decryptToByte("", Util.decodeBse64(db().selectMedicineWithMedId(id(otc)).getImageData())));
        // The footer button asks for confirmation, and the positive button of the dialog confirms
        // the deletion.
        click(detail, R.id.footerButton);
        press(detail, MySOSDialogFragment.TAG_DIALOG, DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted", detail::isFinishing);
        // The delete request carries the id as medid, in lower case, unlike the edit's medId.
        assertEquals(String.valueOf(id(otc)), last("del_medicine").f("medid"));
        // Deleting the medicine also removes its photo file.
        assertFalse(new java.io.File(photo).exists());
        returnTo(karte, detail);
        assertTrue(texts(tab.getView()).contains(app.getString(R.string.other_no_data)));
        synchronized (backend.store) {
            assertTrue(user.list("medicine").isEmpty());
        }
    }

    /**
     * Saving without a name shows an error on the name field and sends nothing; going back with
     * input entered asks before discarding it.
     */
    @Test
    public void otcMedicineNeedsANameAndBackAsksBeforeDroppingInput() {
        MyKarteActivity karte = openKarte();
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("empty list", () -> texts(tab.getView()).contains(app.getString(R.string.other_no_data)));
        click(karte, R.id.floating_action_button);
        chooseItem(karte, 2);
        MedicineOtcActivity otc = follow(karte, MedicineOtcActivity.class);
        ((EditText) otc.findViewById(R.id.comment)).setText("for headaches");
        click(otc, R.id.rightTextView);
        // The error is read from the field itself, not from a dialog.
        assertEquals(app.getString(R.string.Common_NotEntered), ((TextView) otc.findViewById(R.id.medicineName)).getError().toString());
        // Gives any request that saving might have started time to reach the backend before
        // checking that none did.
        settle();
        assertTrue(backend.received().stream().noneMatch(r -> r.name.equals("medicine")));

        // The header's back image, with a comment typed, leads to the unsaved-input dialog.
        click(otc, R.id.img_back);
        assertEquals(app.getString(R.string.Common_NotSavedMassege), message(otc, MySOSDialogFragment.TAG_DIALOG));
        press(otc, MySOSDialogFragment.TAG_DIALOG, DialogInterface.BUTTON_POSITIVE);
        assertTrue(otc.isFinishing());
        returnTo(karte, otc);
        assertTrue(texts(tab.getView()).contains(app.getString(R.string.other_no_data)));
    }

    /**
     * A picked photo whose crop is cancelled does not count as input, so going back closes the
     * screen without a dialog.
     */
    @Test
    public void otcMedicineWithACancelledCropIsLeftWithoutAsking() throws Exception {
        MyKarteActivity karte = openKarte();
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("empty list", () -> texts(tab.getView()).contains(app.getString(R.string.other_no_data)));
        click(karte, R.id.floating_action_button);
        chooseItem(karte, 2);
        MedicineOtcActivity otc = follow(karte, MedicineOtcActivity.class);
        pickPictureAndCancelTheCrop(otc);
        click(otc, R.id.img_back);
        assertNull(dialog(otc, MySOSDialogFragment.TAG_DIALOG));
        assertTrue(otc.isFinishing());
    }

    /**
     * In edit mode, a cancelled crop likewise leaves nothing to save: back leaves edit mode
     * without asking, and the screen stays open in display mode.
     */
    @Test
    public void otcMedicineEditWithACancelledCropIsLeftWithoutAsking() throws Exception {
        MyKarteActivity karte = openKarte();
        medicine(null, "Eye drops");
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("medicine list", () -> texts(tab.getView()).contains("Eye drops"));
        tapRow(tab.getView(), "Eye drops");
        MedicineOtcDetailActivity detail = follow(karte, MedicineOtcDetailActivity.class);
        click(detail, R.id.rightTextView);
        pickPictureAndCancelTheCrop(detail);
        click(detail, R.id.img_back);
        assertNull(dialog(detail, MySOSDialogFragment.TAG_DIALOG));
        // The name area belongs to edit mode only, so its absence shows that back left edit mode.
        assertNull(detail.findViewById(R.id.medicineNameArea));
    }

    /**
     * With no active network the tab lists the rows already in the database and sends no fetch
     * request.
     */
    @Test
    public void medicineTabWithoutNetworkShowsWhatIsStored() {
        MyKarteActivity karte = openKarte();
        // What an earlier sync left: an OTC medicine.
        MedicineDto stored = new MedicineDto();
        stored.setUserId(PreferenceUtil.getUserId(app));
        stored.setId(41);
        stored.setMedicineName("Eye drops");
        // Each of these text setters is given an empty string, so the stored row has no null text
        // fields.
        for (java.util.function.Consumer<String> empty : List.<java.util.function.Consumer<String>>of(stored::setDose, stored::setDoseUnit,
                stored::setUsage, stored::setUsageInfo, stored::setMedicinecomment, stored::setDispense, stored::setDispenseUnit,
                stored::setComment, stored::setImageData)) {
            empty.accept("");
        }
        db().insertMedicine(List.of(stored));
        // A null active network info makes the device look offline to the app.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);

        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("stored list", () -> texts(tab.getView()).contains("Eye drops"));
        // Neither fetch request was made, so the row shown can only have come from the local
        // table.
        assertTrue(backend.received().stream().noneMatch(r -> r.name.equals("get_prescription") || r.name.equals("get_medicine")));
    }

    /**
     * A medicine of a running prescription is shown with its dose, usage and days, its usage is
     * edited, and then it is deleted.
     */
    @Test
    public void prescribedMedicineIsShownEditedAndDeleted() {
        MyKarteActivity karte = openKarte();
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> tablet = medicine(prescription(now - DAY, now + 7 * DAY), "Loxoprofen");
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("medicine list", () -> texts(tab.getView()).contains("Loxoprofen"));

        tapRow(tab.getView(), "Loxoprofen");
        MedicinePrescriptionDetailActivity detail = follow(karte, MedicinePrescriptionDetailActivity.class);
        // Dose and unit are shown joined, as are dispense and unit: the seeded "1" and "tablet"
        // give "1tablet", and "7" and "days" give "7days".
        assertTrue(texts(detail.findViewById(R.id.container)).containsAll(List.of("Loxoprofen", "1tablet", "after meals", "7days")));

        // Enters edit mode; the usage field exists only there.
        click(detail, R.id.rightTextView);
        ((EditText) detail.findViewById(R.id.preUsage)).setText("before sleep");
        click(detail, R.id.rightTextView);
        // The usage field disappears when the screen leaves edit mode after saving.
        waitFor("saved", () -> detail.findViewById(R.id.preUsage) == null);
        assertTrue(texts(detail.findViewById(R.id.container)).contains("before sleep"));
        Backend.Request sent = last("medicine");
        assertEquals(String.valueOf(id(tablet)), sent.f("medId"));
        // The edit keeps the medicine tied to its prescription by sending that prescription's id.
        assertEquals(String.valueOf(tablet.get("prescriptionid")), sent.f("prescriptionid"));
        assertEquals("before sleep", sent.f("usage"));
        // The local row carries the new usage after the save.
        assertEquals("before sleep", db().selectMedicineWithMedId(id(tablet)).getUsage());

        click(detail, R.id.footerButton);
        press(detail, MySOSDialogFragment.TAG_DIALOG, DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted", detail::isFinishing);
        assertEquals(String.valueOf(id(tablet)), last("del_medicine").f("medid"));
        returnTo(karte, detail);
        assertTrue(texts(tab.getView()).contains(app.getString(R.string.other_no_data)));
    }

    /**
     * Enters a prescription by hand, then a medicine with a name from the search page, a dose with
     * a chosen unit, days and usage, and checks both requests and the summary.
     */
    @Test
    public void prescriptionEnteredByHandWithItsMedicine() throws Exception {
        MyKarteActivity karte = openKarte();
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("empty list", () -> texts(tab.getView()).contains(app.getString(R.string.other_no_data)));
        click(karte, R.id.floating_action_button);
        // Item 1 of the add menu opens the by-hand prescription wizard.
        chooseItem(karte, 1);
        MedicinePrescriptionActivity wizard = follow(karte, MedicinePrescriptionActivity.class);

        java.util.Calendar day = java.util.Calendar.getInstance();
        // Dispensing date and start date are today, and the end date ten days later.
        pickDate(wizard, R.id.prescriptionDrugDate, day);
        pickDate(wizard, R.id.startData, day);
        day.add(java.util.Calendar.DATE, 10);
        // After pickDate, day also holds the time of day the screen keeps, so its seconds can be
        // compared exactly with the request below.
        pickDate(wizard, R.id.endData, day);
        ((EditText) wizard.findViewById(R.id.hospital)).setText("City Hospital");
        ((EditText) wizard.findViewById(R.id.dispense)).setText("Cardiology");
        ((EditText) wizard.findViewById(R.id.medicineFee)).setText("1500");
        // With its fields valid, the first step moves on to the medicine step without sending the
        // prescription yet.
        click(wizard, R.id.rightTextView);
        settle();
        assertTrue(backend.received().stream().noneMatch(r -> r.name.equals("set_prescription")));

        click(wizard, R.id.preMedicineNameArea);
        MedicineSelectionWebActivity web = follow(wizard, MedicineSelectionWebActivity.class);
        // medicinetype=1 asks for the prescription-medicine search, where the OTC screens use 2.
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.medicineSelectionWebView)).getLastLoadedUrl().endsWith("medicinetype=1"));
        pick(web, "Amlodipine");
        returnTo(wizard, web);

        click(wizard, R.id.preDoseArea);
        DoseActivity dose = follow(wizard, DoseActivity.class);
        ((EditText) dose.findViewById(R.id.dose)).setText("5");
        // Item 2 of the unit menu gives mg, as the "5mg" shown below and the doseunit sent
        // confirm.
        click(dose, R.id.changeUnits);
        chooseItem(dose, 2);
        click(dose, R.id.rightTextView);
        returnTo(wizard, dose);

        click(wizard, R.id.preDispenseArea);
        DispenseActivity dispense = follow(wizard, DispenseActivity.class);
        ((EditText) dispense.findViewById(R.id.dispense)).setText("10");
        click(dispense, R.id.rightTextView);
        returnTo(wizard, dispense);
        ((EditText) wizard.findViewById(R.id.preUsage)).setText("after breakfast");
        // Dose and unit, and days and unit, appear joined on the medicine step before anything is
        // sent.
        assertTrue(texts(wizard.findViewById(R.id.container)).containsAll(List.of("Amlodipine", "5mg", "10days")));

        // This press sends the prescription and its medicine; the summary appears only after that,
        // with its add-medicine entry.
        click(wizard, R.id.rightTextView);
        waitFor("summary", () -> texts(wizard.findViewById(R.id.container)).contains(app.getString(R.string.Medicine_Add)));
        // The fee entered as 1500 is shown formatted as "¥1,500-".
        assertTrue(texts(wizard.findViewById(R.id.container)).containsAll(List.of("City Hospital", "Cardiology", "Amlodipine", "¥1,500-")));
        Backend.Request p = last("set_prescription");
        assertEquals("City Hospital", p.f("hospital"));
        // The end date is sent in epoch seconds of the picked end day at the time of day the
        // screen kept.
        assertEquals(String.valueOf(day.getTimeInMillis() / 1000), p.f("datetakeend"));
        Backend.Request m = last("medicine");
        String prescriptionId;
        synchronized (backend.store) {
            // The id the backend gave the new prescription, which the medicine request must carry.
            prescriptionId = String.valueOf(user.list("prescription").get(0).get("id"));
        }
        assertEquals(prescriptionId, m.f("prescriptionid"));
        // Name, dose, dose unit, days, days unit and usage, each sent as its own field.
        assertEquals(List.of("Amlodipine", "5", "mg", "10", "days", "after breakfast"),
                List.of(m.f("medname"), m.f("dose"), m.f("doseunit"), m.f("dispense"), m.f("dispenseunit"), m.f("usage")));

        // On the summary the right text view closes the wizard.
        click(wizard, R.id.rightTextView);
        returnTo(karte, wizard);
        assertTrue(texts(tab.getView()).containsAll(List.of(app.getString(R.string.medicine_header_prescription), "Amlodipine")));
    }

    /**
     * With only the hospital filled, moving on marks the dispensing date, department, start and
     * end as not entered and stays on the first step.
     */
    @Test
    public void prescriptionNeedsDateHospitalDepartmentAndPeriod() {
        MyKarteActivity karte = openKarte();
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("empty list", () -> texts(tab.getView()).contains(app.getString(R.string.other_no_data)));
        click(karte, R.id.floating_action_button);
        chooseItem(karte, 1);
        MedicinePrescriptionActivity wizard = follow(karte, MedicinePrescriptionActivity.class);
        ((EditText) wizard.findViewById(R.id.hospital)).setText("City Hospital");
        click(wizard, R.id.rightTextView);
        for (int id : new int[] {R.id.prescriptionDrugDate, R.id.dispense, R.id.startData, R.id.endData}) {
            assertEquals(app.getString(R.string.Common_NotEntered), ((TextView) wizard.findViewById(id)).getError().toString());
        }
        // The hospital field, which was filled, gets no error.
        assertEquals(null, ((TextView) wizard.findViewById(R.id.hospital)).getError());
        // The medicine name area belongs to the next step, so its absence shows the wizard did not
        // move on.
        assertEquals(null, wizard.findViewById(R.id.preMedicineNameArea));

        // Back with input asks before dropping it.
        wizard.onBackPressed();
        // Back is called directly, so the looper is idled to show the dialog it raises before
        // pressing its button.
        shadowOf(Looper.getMainLooper()).idle();
        press(wizard, MySOSDialogFragment.TAG_DIALOG, DialogInterface.BUTTON_POSITIVE);
        assertTrue(wizard.isFinishing());
    }

    /**
     * A medicine record code as a pharmacy prints it, dispensed today: dispensing date, pharmacy, institution,
     * medicine, usage.
     */
    private static final String QR = "JAHISTC01,1\r\n5," + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date())
            + ",1\r\n11,Green Pharmacy,13,4,1234567,,,,1\r\n15,Ito,,1\r\n"
            + "51,City Hospital,13,1,7654321,1\r\n201,1,Loxoprofen 60mg,1,tablets,1,,1\r\n301,1,after meals,5,days,1,,,1\r\n";
    /** What the decoder reports of a code in byte mode. */
    private static final Map<ResultMetadataType, Object> BYTE_MODE = Map.of(ResultMetadataType.BYTE_SEGMENTS, List.of(new byte[1]));

    /**
     * A code from an institution whose departments the backend knows and which names no doctor:
     * the department picked is added to the code before it is sent, and the stored prescription
     * and medicine follow.
     */
    @Test
    public void prescriptionQrCodeIsReadWithTheDepartmentPicked() throws Exception {
        // Departments are keyed by the institution id that the app derives from the code's "51"
        // record.
        backend.store.load("{\"hospitals\":{\"137654321\":{\"name\":\"City Hospital\",\"dept\":[\"Internal medicine\",\"Surgery\"]}}}");
        MyKarteActivity karte = openKarte();
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("empty list", () -> texts(tab.getView()).contains(app.getString(R.string.other_no_data)));
        click(karte, R.id.floating_action_button);
        // Item 0 of the add menu opens the QR reader.
        chooseItem(karte, 0);
        MedicineQrReadActivity qr = follow(karte, MedicineQrReadActivity.class);

        // The code names no doctor: the institution's departments are asked for and one is picked.
        scan(qr, QR, BYTE_MODE);
        waitFor("departments", () -> dialog(qr, MySOSDialogFragment.TAG_DIALOG) != null);
        // The id asked for joins the third, fourth and fifth fields of the "51" record: "13" + "1"
        // + "7654321" = "137654321".
        assertEquals("137654321", last("get_dept").f("hospid"));
        // The positive button of the dialog that appears opens the department list.
        press(qr, MySOSDialogFragment.TAG_DIALOG, DialogInterface.BUTTON_POSITIVE);
        SingleSelectItemActivity select = follow(qr, SingleSelectItemActivity.class);
        tapRow(select.findViewById(R.id.institueSelectSingleList), "Surgery");
        returnTo(qr, select);
        waitFor("read", qr::isFinishing);
        String sent = String.valueOf(((Map<?, ?>) last("medicine_qr").json).get("qrcode"));
        // The picked department is written as a "55" record placed right after the institution
        // record.
        assertTrue(sent, sent.contains("51,City Hospital,13,1,7654321,1\r\n55,,Surgery,8\r\n"));

        returnTo(karte, qr);
        assertTrue(texts(tab.getView()).containsAll(List.of(app.getString(R.string.medicine_header_prescription), "Loxoprofen 60mg")));
        net.elrivex.mysos.dto.PrescriptionHistoryDto stored = db().selectPrescriptionList().get(0);
        // The stored prescription takes hospital, department and pharmacy from the code and is
        // marked as read from one with qrflg 1.
        assertEquals(List.of("City Hospital", "Surgery", "Green Pharmacy", 1),
                List.of(stored.getHospital(), stored.getDepartment(), stored.getPharmacy(), stored.getQrFlg()));

        // A medicine read from a code can't be deleted on its own.
        tapRow(tab.getView(), "Loxoprofen 60mg");
        MedicinePrescriptionDetailActivity detail = follow(karte, MedicinePrescriptionDetailActivity.class);
        // Dose, unit and days are shown joined, as they are for medicines entered by hand.
        assertTrue(texts(detail.findViewById(R.id.container)).containsAll(List.of("1tablets", "after meals", "5days")));
        // The delete footer is hidden for a medicine that came from a code.
        assertEquals(View.GONE, detail.findViewById(R.id.medicineDeleteFooter).getVisibility());
    }

    /**
     * Text without the code's opening marker is refused, and two parts whose parity values differ
     * are refused together; the two parts of one code, read in either order, are joined into the
     * full text.
     */
    @Test
    public void qrCodeIsRefusedWithoutItsMarkerOrWithPartsOfTwoCodes() throws Exception {
        MedicineQrReadActivity qr = openQrReader();
        // A plain web address lacks the marker, so the reader shows its refusal message.
        scan(qr, "https://example.com/", BYTE_MODE);
        assertEquals(app.getString(R.string.ImageReceiveMessage002), message(qr, MySOSDialogFragment.TAG_DIALOG));
        press(qr, MySOSDialogFragment.TAG_DIALOG, DialogInterface.BUTTON_POSITIVE);

        // Parts of a structured code must share their parity.
        String half = QR.substring(0, 60);
        scan(qr, half, Map.of(ResultMetadataType.STRUCTURED_APPEND_PARITY, 7, ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, 0x01));
        // The counter view appears once one part of a structured code has been read.
        assertEquals(View.VISIBLE, qr.findViewById(R.id.qrCounter_02).getVisibility());
        // The second part carries parity 9 against the first part's 7, so the two parts do not
        // belong together.
        scan(qr, QR.substring(60), Map.of(ResultMetadataType.STRUCTURED_APPEND_PARITY, 9, ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, 0x11));
        // This refusal comes under the TAG_CONFIRM_DIALOG tag, not the general dialog tag.
        assertEquals(app.getString(R.string.ImageReceiveMessage002), message(qr, "TAG_CONFIRM_DIALOG"));
        press(qr, "TAG_CONFIRM_DIALOG", DialogInterface.BUTTON_POSITIVE);
        // Confirming clears the part already read, and the counter hides again.
        assertEquals(View.INVISIBLE, qr.findViewById(R.id.qrCounter_02).getVisibility());
        assertTrue(backend.received().stream().noneMatch(r -> r.name.equals("medicine_qr")));

        // Both parts of the same code, last part first, make the whole text.
        scan(qr, QR.substring(60), Map.of(ResultMetadataType.STRUCTURED_APPEND_PARITY, 7, ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, 0x11));
        scan(qr, half, Map.of(ResultMetadataType.STRUCTURED_APPEND_PARITY, 7, ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, 0x01));
        waitFor("read", qr::isFinishing);
        // The parts are joined in sequence order, which rebuilds the code's text exactly.
        assertEquals(QR, ((Map<?, ?>) last("medicine_qr").json).get("qrcode"));
    }

    /**
     * In the split form the parts are joined by their "911" records; the server's error is shown
     * and the reader stays open for another code, which then goes through.
     */
    @Test
    public void qrServerErrorIsReportedAndReadingGoesOn() throws Exception {
        MedicineQrReadActivity qr = openQrReader();
        // The split form: each part ends with its "911,,count,number" record.
        String part1 = "JAHISTC01,1\r\n1,Taro Yamada,1\r\n911,,2,1";
        String part2 = "JAHISTC01,1\r\n55,Dr. Sato,Surgery,1\r\n911,,2,2";
        // The second part is read before the first, to check that the parts are ordered by their
        // closing record.
        scan(qr, part2, BYTE_MODE);
        scan(qr, part1, BYTE_MODE);
        // No dispensing record in it: the server can't read it.
        waitFor("error shown", () -> dialog(qr, WebAPI.TAG_API_RESULT) != null);
        // The parts are joined in order, with each part followed by a CR LF.
        assertEquals("JAHISTC01,1\r\n1,Taro Yamada,1\r\n911,,2,1\r\n55,Dr. Sato,Surgery,1\r\n911,,2,2\r\n",
                ((Map<?, ?>) last("medicine_qr").json).get("qrcode"));
        // The dialog message begins with the text for error ERR46001.
        assertTrue(message(qr, WebAPI.TAG_API_RESULT).startsWith(app.getString(R.string.ERR46001)));
        press(qr, WebAPI.TAG_API_RESULT, DialogInterface.BUTTON_POSITIVE);
        // After the error is dismissed the reader stays open for another scan.
        assertFalse(qr.isFinishing());

        // A "55" record with a doctor and a department is put before the institution record, so no
        // department has to be asked for.
        scan(qr, QR.replace("51,City", "55,Dr. Sato,Surgery,1\r\n51,City"), BYTE_MODE);
        waitFor("read", qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        // No department request was made in the whole test, including for the second code.
        assertTrue(backend.received().stream().noneMatch(r -> r.name.equals("get_dept")));
    }

    /**
     * For an institution the backend has no departments for, the departments are still asked for,
     * and the code is sent unchanged with an empty department stored.
     */
    @Test
    public void qrCodeOfAnUnknownInstitutionIsSentAsRead() throws Exception {
        MedicineQrReadActivity qr = openQrReader();
        scan(qr, QR, BYTE_MODE);
        waitFor("read", qr::isFinishing);
        assertEquals("137654321", last("get_dept").f("hospid"));
        assertEquals(QR, ((Map<?, ?>) last("medicine_qr").json).get("qrcode"));
        // With no department picked, the stored prescription's department is an empty string.
        assertEquals("", db().selectPrescriptionList().get(0).getDepartment());
    }

    /**
     * The history lists prescriptions entered by hand and read from a code. A prescription read
     * from a code can change only its period and fee. Deleting the other one also removes its
     * medicine on the server and from the medicine tab.
     */
    @Test
    public void prescriptionHistoryIsListedEditedAndDeleted() {
        MyKarteActivity karte = openKarte();
        long now = System.currentTimeMillis() / 1000;
        // Entered by hand, running from three days ago to four days ahead.
        Map<String, Object> byHand = prescription(now - 3 * DAY, now + 4 * DAY);
        medicine(byHand, "Amlodipine");
        Map<String, Object> read = prescription(now - DAY, now + 2 * DAY);
        synchronized (backend.store) {
            read.put("hospital", "Bay Clinic");
            // qrflg "1" marks this prescription as read from a code.
            read.put("qrflg", "1");
        }
        medicine(read, "Loxoprofen");
        // The medicine tab, passed on the way, keeps the medicines the detail shows.
        MedicineListFragment medicines = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("medicines", () -> texts(medicines.getView()).contains("Loxoprofen"));
        PrescriptionHistoryFragment tab = (PrescriptionHistoryFragment) showTab(karte, PrescriptionHistoryFragment.TAG);
        waitFor("history", () -> texts(tab.getView()).containsAll(List.of("City Hospital", "Bay Clinic")));
        androidx.recyclerview.widget.RecyclerView list = tab.getView().findViewById(R.id.prescriptionHistoryList);
        // Two prescriptions plus the list's footer row.
        assertEquals("two rows and the footer", 3, list.getAdapter().getItemCount());
        // Its add menu offers the code and the entry by hand, not OTC medicines.
        click(karte, R.id.floating_action_button);
        // The add menu is a list dialog; its adapter holds the items offered.
        android.widget.ListView menu = ((android.app.AlertDialog) dialog(karte, MySOSDialogFragment.TAG_DIALOG).getDialog()).getListView();
        // The items match the first two entries of the registration menu array, the code and the
        // entry by hand.
        assertEquals(List.of(app.getResources().getStringArray(R.array.dialog_menu_medicine_registration)).subList(0, 2),
                List.of(menu.getAdapter().getItem(0), menu.getAdapter().getItem(1)));
        assertEquals(2, menu.getAdapter().getCount());
        // The positive button is pressed so the menu is gone before the next tap.
        press(karte, MySOSDialogFragment.TAG_DIALOG, DialogInterface.BUTTON_POSITIVE);

        // A prescription read from a code: only its period and fee can change.
        tapRow(tab.getView(), "Bay Clinic");
        PrescriptionHistoryDetailActivity detail = follow(karte, PrescriptionHistoryDetailActivity.class);
        List<String> shown = texts(detail.findViewById(R.id.container));
        // The seeded fee of 1200 is shown with a thousands separator.
        assertTrue(shown.toString(), shown.containsAll(List.of("Bay Clinic", "Internal medicine", "1,200", "Loxoprofen")));
        click(detail, R.id.rightTextView);
        // In edit mode the hospital field of a prescription read from a code stays disabled.
        assertFalse(detail.findViewById(R.id.hospital).isEnabled());
        // Medicines cannot be added to a prescription read from a code, so the add footer is
        // hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.medicineAddFooter).getVisibility());
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.add(java.util.Calendar.DATE, 20);
        // Twenty days ahead; pickDate then sets the time of day the screen keeps.
        pickDate(detail, R.id.endData, end);
        ((EditText) detail.findViewById(R.id.medicineFee)).setText("2000");
        click(detail, R.id.rightTextView);
        waitFor("saved", detail::isFinishing);
        Backend.Request sent = last("set_prescription");
        // Id, hospital, new fee and qrflg, with the code's flag kept as "1".
        assertEquals(List.of(String.valueOf(read.get("id")), "Bay Clinic", "2000", "1"),
                List.of(sent.f("id"), sent.f("hospital"), sent.f("medicinefee"), sent.f("qrflg")));
        // The sent end is compared by day of the year, since only the day was picked.
        assertEquals(end.get(java.util.Calendar.DAY_OF_YEAR), day(Long.parseLong(sent.f("datetakeend")) * 1000));
        returnTo(karte, detail);

        tapRow(tab.getView(), "City Hospital");
        PrescriptionHistoryDetailActivity other = follow(karte, PrescriptionHistoryDetailActivity.class);
        click(other, R.id.footerButton);
        press(other, MySOSDialogFragment.TAG_DIALOG, DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted", other::isFinishing);
        // The delete request names the prescription by its id.
        assertEquals(String.valueOf(byHand.get("id")), last("del_prescription").f("id"));
        returnTo(karte, other);
        assertFalse(texts(tab.getView()).contains("City Hospital"));
        synchronized (backend.store) {
            // Only the code prescription's medicine is left on the server after its prescription
            // was deleted.
            assertEquals(List.of("Loxoprofen"), user.list("medicine").stream().map(m -> m.get("medname")).collect(Collectors.toList()));
        }
        // The medicine tab no longer lists the deleted prescription's medicine.
        showTab(karte, MedicineListFragment.TAG);
        // The tab now shows just the prescription header and the remaining medicine.
        assertEquals(List.of(app.getString(R.string.medicine_header_prescription), "Loxoprofen"), texts(medicines.getView()));
    }

    /**
     * Clearing the intake note and saving sends the note as an empty string.
     */
    @Test
    public void prescriptionEditSendsAClearedIntakeNote() {
        MyKarteActivity karte = openKarte();
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> p = prescription(now - DAY, now + DAY);
        synchronized (backend.store) {
            p.put("takecomment", "After meals");
        }
        PrescriptionHistoryFragment tab = (PrescriptionHistoryFragment) showTab(karte, PrescriptionHistoryFragment.TAG);
        waitFor("history", () -> texts(tab.getView()).contains("City Hospital"));
        tapRow(tab.getView(), "City Hospital");
        PrescriptionHistoryDetailActivity detail = follow(karte, PrescriptionHistoryDetailActivity.class);
        click(detail, R.id.rightTextView);
        ((EditText) detail.findViewById(R.id.takecomment)).setText("");
        click(detail, R.id.rightTextView);
        waitFor("saved", detail::isFinishing);
        assertEquals("", last("set_prescription").f("takecomment"));
    }

    /**
     * When the delete request cannot reach the server, an error is shown, the detail stays open
     * and the local prescription is kept.
     */
    @Test
    public void prescriptionStaysWhenTheServerCannotBeReached() {
        MyKarteActivity karte = openKarte();
        long now = System.currentTimeMillis() / 1000;
        prescription(now - DAY, now + DAY);
        PrescriptionHistoryFragment tab = (PrescriptionHistoryFragment) showTab(karte, PrescriptionHistoryFragment.TAG);
        waitFor("history", () -> texts(tab.getView()).contains("City Hospital"));
        tapRow(tab.getView(), "City Hospital");
        PrescriptionHistoryDetailActivity detail = follow(karte, PrescriptionHistoryDetailActivity.class);

        // Stopping the backend makes the next request fail to connect.
        backend.stop();
        click(detail, R.id.footerButton);
        press(detail, MySOSDialogFragment.TAG_DIALOG, DialogInterface.BUTTON_POSITIVE);
        // Waits for the server-error dialog specifically, not for the confirmation dialog that was
        // just answered.
        waitFor("error shown", () -> dialog(detail, MySOSDialogFragment.TAG_DIALOG) != null
                && message(detail, MySOSDialogFragment.TAG_DIALOG).startsWith(app.getString(R.string.SysServerErr)));
        // A fresh backend on the default port, so the backend field again points at a running
        // server.
        backend = Backend.start(Backend.DEFAULT_PORT);
        assertFalse(detail.isFinishing());
        // The local prescription list still holds the one prescription.
        assertEquals(1, db().selectPrescriptionList().size());
    }

    // ---- helpers ----

    private static int day(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /** The QR reader as the medicine tab's add menu opens it. */
    private MedicineQrReadActivity openQrReader() {
        MyKarteActivity karte = openKarte();
        MedicineListFragment tab = (MedicineListFragment) showTab(karte, MedicineListFragment.TAG);
        waitFor("empty list", () -> texts(tab.getView()).contains(app.getString(R.string.other_no_data)));
        click(karte, R.id.floating_action_button);
        chooseItem(karte, 0);
        return follow(karte, MedicineQrReadActivity.class);
    }

    /** What the camera decoder hands the scanner: a decoded text with its metadata. */
    private void scan(MedicineQrReadActivity qr, String text, Map<ResultMetadataType, Object> metadata) throws Exception {
        com.journeyapps.barcodescanner.BarcodeView view = ((com.journeyapps.barcodescanner.CompoundBarcodeView) qr.findViewById(R.id.barcodeView)).getBarcodeView();
        // The callback field of BarcodeView is private, so it is read through reflection.
        java.lang.reflect.Field f = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("callback");
        f.setAccessible(true);
        // No result points are needed, since only the text and the metadata are read from the
        // result.
        Result result = new Result(text, text.getBytes(java.nio.charset.StandardCharsets.UTF_8), new ResultPoint[0], BarcodeFormat.QR_CODE);
        result.putAllMetadata(metadata);
        ((BarcodeCallback) f.get(view)).barcodeResult(new BarcodeResult(result, null));
        // Runs whatever the reader posted in response to the scan, such as dialogs or requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the gallery picture with the photo button, then cancels its crop. */
    private void pickPictureAndCancelTheCrop(FragmentActivity screen) throws Exception {
        click(screen, R.id.button);
        chooseItem(screen, 0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(pictureFile()));
        shadowOf(Looper.getMainLooper()).idle();
        CropImageActivity crop = follow(screen, CropImageActivity.class);
        click(crop, R.id.img_back);
        returnTo(screen, crop);
    }

    /** The message of the dialog shown under that tag. */
    private String message(FragmentActivity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) dialog(screen, tag).getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a date field and sets that day in the date picker. */
    private void pickDate(Activity screen, int field, java.util.Calendar day) {
        click(screen, field);
        // The date picker is the latest dialog shown, not a fragment under a tag.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen keeps the time of day of the moment it opened.
        day.setTimeInMillis((Long) screen.findViewById(field).getTag());
    }

    /** Taps the list row that shows the text. */
    private void tapRow(View list, String text) {
        View v = find(list, text);
        assertNotNull("no row " + text, v);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * the given text, or null when none does.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the item of the menu dialog shown. */
    private void chooseItem(FragmentActivity screen, int which) {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog d = (android.app.AlertDialog) dialog(screen, MySOSDialogFragment.TAG_DIALOG).getDialog();
        d.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog shown under that tag. */
    private void press(FragmentActivity screen, String tag, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) dialog(screen, tag).getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result of a finished screen to the screen that started it. */
    private void returnTo(Activity parent, Activity child) {
        waitFor(child.getClass().getSimpleName() + " finished", child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the search page's script does when the user is done: android.getMedicine(the value). */
    private void pick(MedicineSelectionWebActivity web, String name) throws Exception {
        Object bridge = shadowOf((android.webkit.WebView) web.findViewById(R.id.medicineSelectionWebView)).getJavascriptInterface("android");
        java.lang.reflect.Method m = bridge.getClass().getMethod("getMedicine", String.class);
        // Allows the call when the bridge's class itself is not public, since getMethod finds only
        // public methods, but invoking them still needs access to the class.
        m.setAccessible(true);
        m.invoke(bridge, name);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole response body as UTF-8 text; a failed connection fails the test through the
     * IOException.
     */
    private static String get(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** A picture the gallery hands over. */
    private Uri pictureFile() throws java.io.IOException {
        java.io.File f = new java.io.File(app.getCacheDir(), "picked.png");
        java.nio.file.Files.write(f.toPath(), png());
        return Uri.fromFile(f);
    }

    /** The last request of that api. */
    private Backend.Request last(String name) {
        List<Backend.Request> l = backend.received().stream().filter(r -> r.name.equals(name)).collect(Collectors.toList());
        assertFalse("no " + name, l.isEmpty());
        return l.get(l.size() - 1);
    }

    /**
     * The database that the application object holds.
     */
    private net.elrivex.mysos.db.MySosDb db() {
        return ((MySosApplication) app).getMySosDb();
    }

    /** Launcher, top menu, the login, then the My Karte button. */
    private MyKarteActivity openKarte() {
        Activity top = signIn();
        user = account;
        click(top, R.id.home_icon4_back);
        return follow(top, MyKarteActivity.class);
    }

    /** Taps the tab of that fragment (its TAG is its class name) and returns the fragment. */
    private Fragment showTab(MyKarteActivity karte, String tag) {
        TabLayout tabs = karte.findViewById(R.id.mykarteTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tag.equals(tab.getTag())) {
                androidx.viewpager.widget.ViewPager pager = karte.findViewById(R.id.mykarteViewPager);
                // Counts as settled already when the pager is on that page, since no scroll state
                // change would arrive in that case.
                boolean[] settled = {pager.getCurrentItem() == i};
                androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener l = new androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // The flag follows the pager's scroll state, so it is true only once
                        // scrolling has returned to idle.
                        settled[0] = state == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE;
                    }
                };
                // The listener is added before the click, so no state change can be missed, and is
                // removed afterwards.
                pager.addOnPageChangeListener(l);
                tab.view.performClick();
                drawFrames(karte, () -> settled[0]);
                pager.removeOnPageChangeListener(l);
                for (Fragment f : karte.getSupportFragmentManager().getFragments()) {
                    if (tag.equals(f.getClass().getSimpleName())) return f;
                }
            }
        }
        throw new AssertionError("no tab " + tag);
    }

    /** Draws the screen frame by frame, as the device does while the pager scrolls, until the condition holds. */
    private void drawFrames(Activity screen, java.util.function.BooleanSupplier done) {
        View decor = screen.getWindow().getDecorView();
        // The canvas needs a size of at least 1×1 even when the root view has not been measured
        // yet.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        waitFor("frames", () -> {
            decor.draw(canvas);
            return done.getAsBoolean();
        });
        // Runs what the last frames posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A prescription as set_prescription keeps it (dates in seconds). */
    private Map<String, Object> prescription(long start, long end) {
        synchronized (backend.store) {
            Map<String, Object> p = Backend.ok("id", backend.store.id(), "date", String.valueOf(start), "hospital", "City Hospital",
                    "department", "Internal medicine", "doctor", "Dr. Sato", "pharmacy", "Green Pharmacy", "pharmacist", "Ito",
                    "datetakestart", String.valueOf(start), "datetakeend", String.valueOf(end), "medicinefee", "1200",
                    "takecomment", "", "qrflg", "0", "content", "");
            user.list("prescription").add(p);
            return p;
        }
    }

    /** A medicine as the medicine path keeps it; without a prescription it is an OTC medicine. */
    private Map<String, Object> medicine(Map<String, Object> prescription, String name) {
        synchronized (backend.store) {
            Map<String, Object> m = Backend.ok("id", backend.store.id(), "prescriptionid",
                    prescription == null ? "0" : String.valueOf(prescription.get("id")), "medname", name, "dose", "1",
                    "doseunit", "tablet", "usage", "after meals", "usageinfo", "", "medicinecomment", "", "dispense", "7",
                    "dispenseunit", "days", "comment", "", "rp", 0, "qrflg", 0, "url", "");
            user.list("medicine").add(m);
            return m;
        }
    }

    /**
     * The id goes through Number, so it is read the same way whichever integer type the record
     * holds.
     */
    private static int id(Map<String, Object> rec) {
        return ((Number) rec.get("id")).intValue();
    }

    /** The api names received, of those given, in order. */
    private List<String> names(String... of) {
        List<String> wanted = List.of(of);
        return backend.received().stream().map(r -> r.name).filter(wanted::contains).collect(Collectors.toList());
    }

    /** Whether the view shows the picture png() makes (4:3, or a cut of it), not one of the square placeholders. */
    private static boolean showsPicture(ImageView view) {
        if (!(view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return false;
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        return b != null && b.getWidth() != b.getHeight();
    }

    /** A small PNG picture. */
    private static byte[] png() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
