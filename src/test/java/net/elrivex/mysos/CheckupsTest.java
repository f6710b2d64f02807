/*
 * Robolectric tests for the checkups feature: clinic checkups and ones entered by hand, the table
 * view and the overall grade, exam images that are listed, joined from a scanned QR code or shared
 * as one, and dialysis records that arrive by push. Each test seeds the local Backend's store,
 * drives the screens through taps, and follows each started activity with helpers from
 * AppTestBase. It then checks three things: what the screens show, the requests the backend
 * received and what the app stored locally. Store edits are made while holding the store's
 * monitor, and every wait polls a condition until it holds.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;
import net.elrivex.mysos.activity.DialysisDetailActivity;
import net.elrivex.mysos.activity.DialysisHistoryServiceActivity;
import net.elrivex.mysos.activity.DicomImageViewActivity;
import net.elrivex.mysos.activity.ExaminationDataActivity;
import net.elrivex.mysos.activity.ExaminationDetailActivity;
import net.elrivex.mysos.activity.ExaminationDicomListActivity;
import net.elrivex.mysos.activity.ExaminationEditActivity;
import net.elrivex.mysos.activity.ExaminationTotalGradeActivity;
import net.elrivex.mysos.activity.JoinQrActivity;
import net.elrivex.mysos.activity.JoinQrOverLayActivity;
import net.elrivex.mysos.activity.MedicalExaminationActivity;
import net.elrivex.mysos.activity.QrWriteActivity;
import net.elrivex.mysos.activity.RegisterTeamIdActivity;
import net.elrivex.mysos.activity.WebViewActivityEx;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.db.dao.ExaminationDao;
import net.elrivex.mysos.dto.Dialysis;
import net.elrivex.mysos.dto.clinic.ExaminationListDBDto;
import net.elrivex.mysos.services.FcmService;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.view.Cell;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Checkups (from a clinic and entered by hand), their table and overall grade, exam images (viewed,
 * joined and shared by QR code) and the dialysis history.
 */
@org.robolectric.annotation.Config(shadows = {CheckupsTest.RealTabHost.class, CheckupsTest.RealTabSpec.class})
public class CheckupsTest extends AppTestBase {

    /**
     * A clinic as its operator entered it: its QR check and key codes, consent text, the checkup
     * course and the exam images it holds for patient P1.
     */
    static final String CLINIC = "{\"clinics\":{\"101\":{\"name\":\"Sakura Clinic\",\"address\":\"1-2 Sakura\",\"tel\":\"0311112222\","
            + "\"checkcode\":\"CHK101\",\"keycd\":\"K101\",\"primaryFlg\":\"1\",\"patients\":[\"P1\"],"
            + "\"agree_text\":\"<p>I agree that Sakura Clinic shares my results.</p>\","
            + "\"courses\":[{\"patientid\":\"P1\",\"code\":\"C1\",\"name\":\"Annual checkup\",\"date\":\"2023/05/01\",\"age\":\"45\","
            + "\"totalgrade\":{\"grade\":\"B\",\"abnormality\":\"1\"},\"comment\":\"Watch your weight\","
            + "\"grading\":[{\"item\":\"Body measurements\",\"grade\":\"B\"},{\"item\":\"Blood\",\"grade\":\"A\"}],"
            + "\"legend\":[{\"grade\":\"A\",\"abnormality\":\"0\",\"description\":\"No findings\"},"
            + "{\"grade\":\"B\",\"abnormality\":\"1\",\"description\":\"Slight findings\"}],"
            + "\"group\":[{\"code\":\"G1\",\"name\":\"Body\",\"namebyclinic\":\"Body measurements\",\"sortnum\":\"1\",\"item\":["
            + "{\"code\":\"C100210\",\"displayname\":\"Height\",\"namebyclinic\":\"Height\",\"sortnum\":\"1\",\"unit\":\"cm\","
            + "\"description\":\"Standing height\",\"graph\":\"1\",\"alignment\":\"\",\"value\":\"170.2\",\"reference\":\"\",\"level\":\"\"},"
            + "{\"code\":\"C100220\",\"displayname\":\"Weight\",\"namebyclinic\":\"Weight\",\"sortnum\":\"2\",\"unit\":\"kg\","
            + "\"description\":\"Body weight\",\"graph\":\"1\",\"alignment\":\"\",\"value\":\"82.5\",\"reference\":\"50-70\",\"level\":\"H\"}]}]}],"
            + "\"studies\":[{\"patientid\":\"P1\",\"studyDate\":\"2023/05/01 10:20\",\"modality\":\"CT\",\"studyInstanceUID\":\"1.2.3\"},"
            + "{\"patientid\":\"P1\",\"studyDate\":\"2023/06/02 09:00\",\"modality\":\"MR\",\"studyInstanceUID\":\"1.2.4\"},"
            + "{\"token\":\"TOK9\",\"studyDate\":\"2023/07/03 11:30\",\"modality\":\"XR\",\"studyInstanceUID\":\"9.9.9\"}]}}}";

    /** Signed in, and registered with the clinic as patient P1, as the clinic QR code job leaves it. */
    private Activity signInAsPatient() {
        // The clinic has to be in the store before sign-in. The account row below then links to
        // clinic 101 by id.
        backend.store.load(CLINIC);
        Activity top = signIn();
        // Takes the same lock as every other store edit in this class, so the added link row is
        // not seen half-made by the backend reading the store.
        synchronized (backend.store) {
            // With this row the account is linked to clinic 101 as patient P1 with agreeflg "1",
            // so the checkups fetch returns course C1 and the studies list returns P1's images.
            account.list("clinics").add(Backend.ok("id", 1L, "clinicid", "101", "patientid", "P1", "agreeflg", "1", "date", "1700000000"));
        }
        return top;
    }

    // The wait needs at least one checkups fetch and no dialog fragment showing. The count is
    // cumulative, so on a second visit the first half already holds and only the dialog check
    // gates the return. The test that revisits adds its own wait for the emptied list.
    private MedicalExaminationActivity openCheckups(Activity top) {
        click(top, R.id.home_icon6_back);
        MedicalExaminationActivity checkups = follow(top, MedicalExaminationActivity.class);
        waitFor("checkups fetched", () -> received("get_examination2_forme") > 0 && !isBusy(checkups));
        return checkups;
    }

    @Test
    public void clinicCheckupsAreStoredListedAndOpenByGroupAndItem() {
        MedicalExaminationActivity checkups = openCheckups(signInAsPatient());

        ListView list = checkups.findViewById(R.id.examination_list);
        waitFor("checkup row", () -> texts(list).contains("Annual checkup"));
        // The DAO reads the local copy through the content resolver. CLINIC holds one course, so
        // exactly one row means the fetch stored it once, with course code and clinic name filled.
        List<ExaminationListDBDto> stored = new ExaminationDao(app.getContentResolver()).getExaminationListByClinicId();
        assertEquals(1, stored.size());
        assertEquals("C1", stored.get(0).courseCode);
        assertEquals("Sakura Clinic", stored.get(0).clinicName);

        tapRow(list, "Annual checkup");
        ExaminationDataActivity data = follow(checkups, ExaminationDataActivity.class);
        List<String> shown = texts(data.getWindow().getDecorView());
        // 82.5 and 170.2 are the two item values of CLINIC's only group, and "Body measurements"
        // is that group's namebyclinic.
        assertTrue(shown.toString(), shown.contains("Body measurements") && shown.contains("82.5") && shown.contains("170.2"));
        assertTrue(shown.toString(), shown.contains("B"));

        // Tapping an item in the expandable list opens its detail. The detail screen shows the
        // item's description text from CLINIC, not just its name.
        tapRow(data.findViewById(R.id.lvExp), "Weight");
        ExaminationDetailActivity detail = follow(data, ExaminationDetailActivity.class);
        List<String> history = texts(detail.getWindow().getDecorView());
        assertTrue(history.toString(), history.contains("Weight") && history.contains("Body weight") && history.contains("82.5"));
    }

    @Test
    public void aCheckupOpenedWithoutAGradeStillShowsItsItems() {
        MedicalExaminationActivity checkups = openCheckups(signInAsPatient());
        tapRow(checkups.findViewById(R.id.examination_list), "Annual checkup");
        // Takes the intent the row tap started without launching it, so the extra can be removed
        // before the test opens the screen itself with open().
        Intent sent = shadowOf(checkups).getNextStartedActivity();
        sent.removeExtra("course_grade");
        ExaminationDataActivity data = open(ExaminationDataActivity.class, sent);
        List<String> shown = texts(data.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Weight") && shown.contains("82.5"));
    }

    @Test
    public void theTableShowsEachCheckupAndItsGradeOpensTheOverallGrade() {
        MedicalExaminationActivity checkups = openCheckups(signInAsPatient());
        // Waits for the stored row before switching to the table, so the table has a checkup to
        // show.
        waitFor("checkup stored", () -> !new ExaminationDao(app.getContentResolver()).getExaminationListByClinicId().isEmpty());

        click(checkups, R.id.examination_excel);
        // Relies on the table being the second fragment the manager holds once the switch has run.
        Fragment table = checkups.getSupportFragmentManager().getFragments().get(1);
        waitFor("table", () -> table.getView() != null && texts(table.getView()).contains("82.5"));
        // After the switch, the same button is labelled Common_List, the way back to the list.
        assertEquals(checkups.getString(R.string.Common_List), ((TextView) checkups.findViewById(R.id.examination_excel)).getText().toString());
        assertTrue(texts(table.getView()).containsAll(List.of("Height", "Weight", "170.2", "Annual checkup")));

        // "B" is course C1's total grade. Its cell opens the overall grade screen.
        cell(table.getView(), "B").performClick();
        ExaminationTotalGradeActivity grade = follow(checkups, ExaminationTotalGradeActivity.class);
        waitFor("grading", () -> texts(grade.getWindow().getDecorView()).contains("Watch your weight"));
        TextView total = grade.findViewById(R.id.grade_value);
        assertEquals("B", total.getText().toString());
        // Grade B carries abnormality "1" in CLINIC, and it is shown in red.
        assertEquals(Color.RED, total.getCurrentTextColor());
        // The info line is the legend description whose grade matches the total grade, B here.
        assertEquals("Slight findings", ((TextView) grade.findViewById(R.id.grade_info)).getText().toString());
        assertTrue(texts(grade.getWindow().getDecorView()).containsAll(List.of("Body measurements", "Blood", "A")));
        // The grading request is keyed by clinic id and course code, taken from the tapped
        // checkup.
        Backend.Request asked = last("get_grading");
        assertEquals("101", asked.f("clinicid"));
        assertEquals("C1", asked.f("coursecode"));
    }

    @Test
    public void aCheckupGoneFromTheServerLeavesThePhoneOnTheNextVisit() {
        Activity top = signInAsPatient();
        MedicalExaminationActivity first = openCheckups(top);
        waitFor("checkup stored", () -> new ExaminationDao(app.getContentResolver()).getExaminationListByClinicId().size() == 1);
        // Keeps the last-update value the first fetch saved, to compare with what the next visit
        // sends.
        String since = PreferenceUtil.getExaminationLastUpdate(app);
        first.finish();
        synchronized (backend.store) {
            account.list("clinics").clear(); // the clinic unlinked the patient
        }
        // Requests before this point belong to the first visit. Skipping them below leaves only
        // the second visit's.
        int before = received("get_examination2_forme");

        MedicalExaminationActivity again = openCheckups(top);
        waitFor("list emptied", () -> again.findViewById(R.id.examination_no_data).getVisibility() == View.VISIBLE);
        List<Backend.Request> asked = backend.received().stream().filter(r -> r.name.equals("get_examination2_forme")).skip(before)
                .collect(java.util.stream.Collectors.toList());
        // Exactly two requests are expected. The first sends the saved lastupdate. The second
        // sends "0", a full fetch that comes back empty because the link row was cleared, and it
        // empties the list and the local table.
        assertEquals(2, asked.size());
        assertEquals(since, asked.get(0).f("lastupdate"));
        assertEquals("0", asked.get(1).f("lastupdate"));
        assertTrue(new ExaminationDao(app.getContentResolver()).getExaminationListByClinicId().isEmpty());
    }

    @Test
    public void withoutTeamIdTheCheckupIconOpensTeamIdRegistration() {
        // Without signInAsPatient or signIn there is no team id. The checkup icon goes to
        // registration instead, and no fetch is made at all.
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon6_back);
        follow(top, RegisterTeamIdActivity.class);
        assertEquals(0, received("get_examination2_forme"));
    }

    @Test
    public void aCheckupEnteredByHandIsSavedAndListed() {
        MedicalExaminationActivity checkups = openCheckups(signIn());
        // Plain signIn links no clinic, so the list starts empty.
        assertEquals(View.VISIBLE, checkups.findViewById(R.id.examination_no_data).getVisibility());

        click(checkups, R.id.floating_action_button);
        ExaminationEditActivity edit = follow(checkups, ExaminationEditActivity.class);
        // The picker's months count from zero, so the month argument here is one less than the
        // month in the saved examinationdate.
        pickDate(edit, 2024, 2, 10);
        // Fields are found by their tag, the text of the item's string resource. ITEM00B is the
        // age field and ITEM00C the course name field.
        type(edit, R.string.ITEM00B, "46");
        type(edit, R.string.ITEM00C, "Town checkup");
        type(edit, R.string.C100220, "65.5");
        click(edit, R.id.new_save_button);
        waitFor("saved", edit::isFinishing);

        Backend.Request saved = last("set_examination_forme");
        assertEquals("2024/03/10", saved.f("examinationdate"));
        assertEquals("46", saved.f("age"));
        // A new checkup is sent with an empty course code. An edited one keeps its code, as the
        // edit test shows with M1.
        assertEquals("", saved.f("coursecode"));
        assertEquals("65.5", saved.f("C100220"));
        // The request carries 39 fields in all, so adding or dropping a form field changes this
        // count.
        assertEquals(39, saved.fields.size());
        // The list refreshes only once the edit screen's result is handed back to it.
        deliver(checkups, edit);
        ListView list = checkups.findViewById(R.id.examination_list);
        waitFor("new checkup listed", () -> texts(list).contains("Town checkup"));
        // Checkups entered by hand are stored with manualFlg "1".
        assertEquals("1", new ExaminationDao(app.getContentResolver()).getExaminationListByClinicId().get(0).manualFlg);
        // Its detail names the item as the edit screen labelled it.
        tapRow(list, "Town checkup");
        ExaminationDataActivity data = follow(checkups, ExaminationDataActivity.class);
        waitFor("item named", () -> texts(data.getWindow().getDecorView()).contains("Weight"));
        // The weight item is shown by its label, not by its item code.
        assertFalse(texts(data.getWindow().getDecorView()).contains("C100220"));
    }

    @Test
    public void aCheckupIsNotSavedUntilDateAgeAndCourseAreGiven() {
        MedicalExaminationActivity checkups = openCheckups(signIn());
        click(checkups, R.id.floating_action_button);
        ExaminationEditActivity edit = follow(checkups, ExaminationEditActivity.class);
        type(edit, R.string.ITEM00C, "Town checkup");
        click(edit, R.id.new_save_button);

        String errors = ((TextView) edit.findViewById(R.id.examination_text_err)).getText().toString();
        // Date and age were left empty, so both of their messages are shown together. The course
        // was given, so its message is absent.
        assertTrue(errors, errors.contains(edit.getString(R.string.NotInputDate)) && errors.contains(edit.getString(R.string.NotInputMedicalCheckupAge)));
        assertFalse(errors, errors.contains(edit.getString(R.string.NotInputMedicalCheckupCourseName)));
        // Settles any pending work first, so the zero count below also covers a request that might
        // have been sent late.
        settle();
        assertEquals(0, received("set_examination_forme"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aCheckupEnteredByHandIsEditedAndDeleted() {
        Activity top = signIn();
        synchronized (backend.store) {
            // What entering it by hand left on the server.
            account.list("examination").add(Backend.ok("clinicid", "0", "clinicname", "", "code", "M1", "name", "Town checkup",
                    "date", "2024/03/10", "age", "46", "manualflg", "1", "totalgrade", Backend.ok("grade", "", "abnormality", ""),
                    "lastupdate", "1700000000", "group", List.of(Backend.ok("code", "0", "name", "Town checkup", "namebyclinic", "",
                            "sortnum", "1", "item", List.of(Backend.ok("code", "C100220", "displayname", "Weight", "unit", "kg",
                                    "description", "", "graph", "", "alignment", "", "value", "65.5", "reference", "", "level", "",
                                    "namebyclinic", "", "sortnum", "1"))))));
        }
        MedicalExaminationActivity checkups = openCheckups(top);
        ListView list = checkups.findViewById(R.id.examination_list);
        tapRow(list, "Town checkup");
        ExaminationDataActivity data = follow(checkups, ExaminationDataActivity.class);
        assertTrue(texts(data.getWindow().getDecorView()).contains("65.5"));

        click(data, R.id.header_edit_button);
        ExaminationEditActivity edit = follow(data, ExaminationEditActivity.class);
        // The delete control appears for an existing checkup opened from its detail.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.examination_delete).getVisibility());
        type(edit, R.string.ITEM00B, "47");
        click(edit, R.id.new_save_button);
        waitFor("edit saved", edit::isFinishing);
        // The edit keeps the existing course code, so the server updates M1 instead of adding a
        // row.
        assertEquals("M1", last("set_examination_forme").f("coursecode"));
        // The stored date form, not the screen's one with the weekday.
        assertEquals("2024/03/10", last("set_examination_forme").f("examinationdate"));
        // The store's row itself is changed, which shows the save reached the server's copy.
        assertEquals("47", account.list("examination").get(0).get("age"));
        assertEquals("2024/03/10", account.list("examination").get(0).get("date"));
        deliver(data, edit);
        // Only after the result is delivered does the detail reload and show the new age in its
        // title.
        waitFor("title with the new age", () -> ((TextView) data.findViewById(R.id.title)).getText().toString().contains("47"));

        click(data, R.id.header_edit_button);
        ExaminationEditActivity again = follow(data, ExaminationEditActivity.class);
        click(again, R.id.examination_delete);
        // Deleting asks for confirmation first. No request is sent until the positive button is
        // pressed.
        press(org.robolectric.shadows.ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("deleted", again::isFinishing);
        assertEquals("M1", last("del_examination_forme").f("coursecode"));
        assertTrue(account.list("examination").isEmpty());
        // The delete result makes the detail screen finish too. Its own result then empties the
        // list.
        deliver(data, again);
        assertTrue(data.isFinishing());
        deliver(checkups, data);
        assertEquals(View.VISIBLE, checkups.findViewById(R.id.examination_no_data).getVisibility());
        assertTrue(new ExaminationDao(app.getContentResolver()).getExaminationListByClinicId().isEmpty());
    }

    @Test
    public void examImagesAreListedAndOpenInTheViewer() {
        ExaminationDicomListActivity images = openExamImages(signInAsPatient());
        ListView list = images.findViewById(R.id.dicom_list);
        // Rows read as the study date, two spaces, then the modality. Both of P1's studies are
        // listed.
        waitFor("images", () -> texts(list).contains("2023/06/02 09:00  MR"));
        assertTrue(texts(list).contains("2023/05/01 10:20  CT"));

        tapRow(list, "2023/05/01 10:20  CT");
        DicomImageViewActivity viewer = follow(images, DicomImageViewActivity.class);
        // The viewer loads its page in a WebView. The page key comes from a get_dicom_key request
        // for the tapped study's instance UID.
        String url = shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("1.2.3", last("get_dicom_key").f("studyinstanceuid"));
        assertTrue(url, url.startsWith("http://localhost:" + Backend.DEFAULT_PORT + "/dicom/view.aspx?key="));
    }

    @Test
    public void examImagesGoneFromTheServerAreNoLongerListedAfterARefresh() {
        ExaminationDicomListActivity images = openExamImages(signInAsPatient());
        ListView list = images.findViewById(R.id.dicom_list);
        waitFor("images", () -> texts(list).contains("2023/06/02 09:00  MR"));
        synchronized (backend.store) {
            // Clearing the link removes P1's studies from what the next list request returns.
            account.list("clinics").clear(); // the clinic unlinked the patient
        }

        // Called directly, as pulling the list down would.
        images.onRefresh(); // the list pulled down
        waitFor("no images", () -> images.findViewById(R.id.dicom_no_data).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getCount());
    }

    @Test
    public void aCheckupsImagesAreThoseOfItsDay() {
        MedicalExaminationActivity checkups = openCheckups(signInAsPatient());
        ListView list = checkups.findViewById(R.id.examination_list);
        tapRow(list, "Annual checkup");
        ExaminationDataActivity data = follow(checkups, ExaminationDataActivity.class);
        // From a checkup's detail, the images button lists only studies taken on that checkup's
        // date. The date is sent as the studydate field.
        click(data, R.id.inspection_button);
        ExaminationDicomListActivity images = follow(data, ExaminationDicomListActivity.class);
        ListView rows = images.findViewById(R.id.dicom_list);
        waitFor("images of the day", () -> texts(rows).contains("2023/05/01 10:20  CT"));
        // The requested date is the course date from CLINIC. The MR study on another day is
        // therefore left out.
        assertEquals("2023/05/01", last("get_dicom_list2").f("studydate"));
        assertFalse(texts(rows).contains("2023/06/02 09:00  MR"));
    }

    /** The checkups' exam images icon: the list of the patient's exam images. */
    private ExaminationDicomListActivity openExamImages(Activity top) {
        MedicalExaminationActivity checkups = openCheckups(top);
        click(checkups, R.id.examination_picture);
        return follow(checkups, ExaminationDicomListActivity.class);
    }

    /** The exam images screen's send button, the camera granted: the send and receive screen. */
    private JoinQrActivity openSendAndReceive(Activity top) {
        ExaminationDicomListActivity images = openExamImages(top);
        click(images, R.id.transmission_button);
        // The send button first asks for the camera. The request is checked before the grant.
        assertEquals(Manifest.permission.CAMERA, shadowOf(images).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is made on the application shadow and then reported to the screen by calling
        // its callback with the last request code. Robolectric does not deliver the answer by
        // itself.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA);
        images.onRequestPermissionsResult(shadowOf(images).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        return follow(images, JoinQrActivity.class);
    }

    @Test
    public void imagesOfAClinicAreJoinedByItsQrCode() throws Exception {
        JoinQrActivity join = openSendAndReceive(signInAsPatient());
        // The scanned text is a JSON array of token, tenant name and locale. The overlay is
        // started with these values.
        scan(join, R.id.qrReadView, "[\"TOK9\",\"Sakura Clinic\",\"en\"]");
        JoinQrOverLayActivity overlay = follow(join, JoinQrOverLayActivity.class);
        waitFor("joined", () -> received("add_patient_accept_dicom") > 0 && !isBusy(overlay));

        assertEquals("TOK9", last("add_patient_accept_dicom").f("token"));
        // The study held under token TOK9 in CLINIC is now in the account's studies.
        assertEquals("9.9.9", account.list("studies").get(0).get("studyInstanceUID"));
        assertEquals(JoinQrOverLayActivity.JOIN_QR_OVERLAY_END_CODE.SUCCESS_END.ordinal(), shadowOf(overlay).getResultCode());
        // The key of the joined images is fetched at once and their page opened.
        Intent[] images = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the loop drains every intent
        // started so far and keeps the viewer's. The one-element array lets the lambda set it.
        waitFor("the images opened", () -> {
            for (Intent started; (started = shadowOf(overlay).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && WebViewActivityEx.class.getName().equals(started.getComponent().getClassName())) {
                    images[0] = started;
                }
            }
            return images[0] != null;
        });
        assertEquals("9.9.9", last("get_dicom_key").f("studyinstanceuid"));
        // The viewer intent carries the page address, with the fetched key, in its KEY_URI extra.
        assertTrue(String.valueOf(images[0].getParcelableExtra("KEY_URI")).contains("dicom/view.aspx?key="));
        click(overlay, R.id.img_back);
        // Closing the overlay and delivering its result makes the join screen finish with
        // SELECT_NEW_INSPECTION.
        deliver(join, overlay);
        assertTrue(join.isFinishing());
        assertEquals(JoinQrActivity.JOIN_QR_RESULT_CODE.SELECT_NEW_INSPECTION.ordinal(), shadowOf(join).getResultCode());
    }

    @Test
    public void imagesAlreadyJoinedSaySoAndStillCountAsJoined() {
        signInAsPatient();
        synchronized (backend.store) {
            // The study is already in the account before the overlay runs, as after an earlier
            // join.
            account.list("studies").add(Backend.ok("studyDate", "2023/07/03 11:30", "modality", "XR", "clinicid", "101",
                    "clinicname", "Sakura Clinic", "studyInstanceUID", "9.9.9"));
        }
        // Opens the overlay with the extras a scan passes, so no scanner or camera is needed.
        Intent scanned = new Intent(app, JoinQrOverLayActivity.class).putExtra(JoinQrOverLayActivity.KEY_SEND_TOKEN, "TOK9")
                .putExtra(JoinQrOverLayActivity.KEY_SEND_TENANT_NAME, "Sakura Clinic").putExtra(JoinQrOverLayActivity.KEY_SEND_LOCALE, "en");
        JoinQrOverLayActivity overlay = open(JoinQrOverLayActivity.class, scanned);
        waitFor("answer", () -> dialog(overlay, "TAG_API_RESULT") != null);

        String message = text(dialog(overlay, "TAG_API_RESULT").getDialog());
        // The message is the ERR82004 string followed by its code in brackets.
        assertTrue(message, message.contains(overlay.getString(R.string.ERR82004) + "[ERR82004]"));
        // A repeat join leaves one study, not a second copy.
        assertEquals(1, account.list("studies").size());
        press(dialog(overlay, "TAG_API_RESULT").getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(overlay.isFinishing());
        // The overlay still ends with SUCCESS_END, so its caller treats the images as joined.
        assertEquals(JoinQrOverLayActivity.JOIN_QR_OVERLAY_END_CODE.SUCCESS_END.ordinal(), shadowOf(overlay).getResultCode());
    }

    @Test
    public void anImageIsSharedAsAQrCodeOfItsAddress() throws Exception {
        JoinQrActivity join = openSendAndReceive(signInAsPatient());
        ((TabHost) join.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Idling lets the tab switch attach the send tab's fragment before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment send = join.getSupportFragmentManager().findFragmentByTag("INSPECTION_TAB_ID");
        ListView list = send.getView().findViewById(R.id.inspectionList);
        // The send tab lists studies from all linked clinics.
        waitFor("images of all clinics", () -> texts(list).contains("2023/06/02 09:00  MR"));

        tapRow(list, "2023/06/02 09:00  MR");
        // The confirmation is a child dialog fragment of the send tab. The wait lasts until it is
        // added.
        waitFor("confirmation", () -> send.getChildFragmentManager().getFragments().size() > 0);
        DialogFragment confirm = (DialogFragment) send.getChildFragmentManager().getFragments().get(0);
        assertTrue(text(confirm.getDialog()).contains("MR"));
        // Confirming fetches a key for the study and opens the QR screen, which also shows the
        // clinic name.
        press(confirm.getDialog(), DialogInterface.BUTTON_POSITIVE);
        QrWriteActivity qr = follow(join, QrWriteActivity.class);

        assertTrue(texts(qr.getWindow().getDecorView()).contains("Sakura Clinic"));
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_write_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The image holds the code alone, as the screen shows it: read as such (searching it for finder patterns
        // takes some data for one, and the key in the address is new each time).
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // The key is for the tapped MR study's UID. The QR code's text is the viewer address that
        // holds that key.
        assertEquals("1.2.4", last("get_dicom_key").f("studyinstanceuid"));
        assertTrue(read, read.startsWith("http://localhost:" + Backend.DEFAULT_PORT + "/dicom/view.aspx?key="));
    }

    @Test
    public void aDialysisPushOpensTheHistoryWithItsRecords() {
        signIn();
        synchronized (backend.store) {
            // Records the clinic sent for the user.
            account.list("dialysis").add(Backend.ok("clinicname", "Sakura Clinic", "date", "1700000000", "items", List.of(
                    Backend.ok("name", "Weight before", "alignment", "kg", "value", "62.1"),
                    Backend.ok("name", "Weight after", "alignment", "kg", "value", "60.3"))));
        }
        // A message with type "11" is handled by posting a notification. Its content intent opens
        // the dialysis history.
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "11").addData("message", "A new dialysis record").build());
        // The notification is posted once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // getSavedIntent gives the intent behind the notification's pending intent. It is opened
        // as a tap would open it.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();

        DialysisHistoryServiceActivity history = open(DialysisHistoryServiceActivity.class, tapped);
        ListView list = history.findViewById(R.id.dialysis_list);
        waitFor("dialysis records", () -> texts(list).contains("Sakura Clinic"));
        // The history screen fetches the records and stores them locally. That gives one record
        // with its two items.
        ArrayList<Dialysis> stored = new MySosDb(app).getDialysisHistory();
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).getItems().size());

        tapRow(list, "Sakura Clinic");
        DialysisDetailActivity detail = follow(history, DialysisDetailActivity.class);
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(List.of("Sakura Clinic", "Weight before", "62.1", "Weight after", "60.3", "kg")));
    }

    // ---- helpers ----

    /** The host's own TabHost (Robolectric's stand-in for it keeps no tab widget): the real code runs. */
    @org.robolectric.annotation.Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    // Registered together with RealTabHost in the class's Config. It has no methods, so TabSpec
    // calls reach the framework code, which the send tab test needs.
    @org.robolectric.annotation.Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Counts every request with that name since the backend started. The count is cumulative
    // across visits within a test.
    private int received(String name) {
        return (int) backend.received().stream().filter(r -> r.name.equals(name)).count();
    }

    // Returns the most recent request with that name. It fails the test if none was received.
    private Backend.Request last(String name) {
        Backend.Request found = null;
        for (Backend.Request r : backend.received()) if (r.name.equals(name)) found = r;
        assertNotNull("no " + name, found);
        return found;
    }

    // True while any dialog fragment on the screen shows its dialog, such as a loading dialog.
    // Waits use this to tell that a fetch has finished.
    private static boolean isBusy(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Taps the row of a list that shows the text, as the user does. */
    private void tapRow(ListView list, String text) {
        // Only rows attached as children are searched. The adapter position is the first visible
        // position plus the child index. If no attached child shows the text, the method returns
        // without clicking.
        waitFor("row " + text, () -> texts(list).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /** The table cell that shows the text. */
    private static Cell cell(View root, String text) {
        // Depth-first over the view tree. It returns the first Cell in child order whose texts
        // include the text, or null when none does.
        if (root instanceof Cell && texts(root).contains(text)) {
            return (Cell) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Cell c = cell(((ViewGroup) root).getChildAt(i), text);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Types into the checkup form's field of that item, focusing it first as a tap does. */
    private static void type(Activity edit, int code, String text) {
        // The form tags each field with the text of its item's string resource. Focusing before
        // setText follows the order a tap would give.
        EditText field = edit.getWindow().getDecorView().findViewWithTag(edit.getString(code));
        field.requestFocus();
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ITEM00A tags the date field. Clicking it opens a DatePickerDialog, taken here as the latest
    // dialog.
    private static void pickDate(Activity edit, int year, int month, int day) {
        edit.getWindow().getDecorView().findViewWithTag(edit.getString(R.string.ITEM00A)).performClick();
        DatePickerDialog picker = (DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so the month passed here must already be one less
        // than the calendar month.
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    private static void deliver(Activity caller, Activity child) {
        // The child's own starting intent is passed as the request, together with the child's
        // result code and data. Robolectric then calls the caller's result handler.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the decoded text to the callback the screen gave its scanner, as the scanner does on a frame. */
    static void scan(Activity screen, int viewId, String text) throws Exception {
        // Reads BarcodeView's private callback field by reflection. The screen must already have
        // started decoding with a callback, or the field is null.
        CompoundBarcodeView view = screen.findViewById(viewId);
        Field f = BarcodeView.class.getDeclaredField("callback");
        f.setAccessible(true);
        ((BarcodeCallback) f.get(view.getBarcodeView())).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Handles both the AndroidX and the platform AlertDialog. Any other dialog type fails the
    // cast.
    static void press(Dialog d, int which) {
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        // Idling runs whatever the button click posted before the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
