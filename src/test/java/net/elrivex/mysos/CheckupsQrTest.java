/*
 * Robolectric tests for the QR code reader reached from Settings, and for the consent history, run
 * against an in-process test backend. Each test seeds `backend.store` with fixtures, signs in, and
 * opens the reader. It then scans a JSON payload and walks the screens that follow. Child
 * activities hand their results back through `deliver`, and tagged dialogs are awaited with
 * `awaitDialog`. The checks cover the requests the backend recorded, looked up by name with
 * `count` and `last`, plus the lists held in the shared `account`. Because every check reads the
 * backend's received requests, a test only sees what its own scans caused.
 */
package net.elrivex.mysos;

import static net.elrivex.mysos.CheckupsTest.press;
import static net.elrivex.mysos.CheckupsTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.Map;

import backend.Backend;
import net.elrivex.mysos.activity.ConsentHistoryListActivity;
import net.elrivex.mysos.activity.ConsentStatementWebActivity;
import net.elrivex.mysos.activity.QrReadActivity;
import net.elrivex.mysos.activity.RegisterTeamIdActivity;
import net.elrivex.mysos.activity.SMSVerificationActivity;
import net.elrivex.mysos.activity.SettingActivity;
import net.elrivex.mysos.util.PreferenceUtil;

import org.junit.Test;

/**
 * The QR code reader of the settings (clinics, specific health guidance and health care worker offices,
 * their consent and the SMS check) and the consent history.
 */
public class CheckupsQrTest extends AppTestBase {

    /** Offices an operator entered: health guidance (1) and health care workers (2), with their QR passwords. */
    private static final String OFFICES = "{\"offices\":{"
            + "\"OF1\":{\"name\":\"Town health guidance\",\"servicetype\":\"1\",\"pass\":\"PW1\",\"checkcode\":\"CHK-OF1\"},"
            + "\"OF2\":{\"name\":\"Home care team\",\"servicetype\":\"2\",\"pass\":\"PW2\",\"staffid\":\"S7\","
            + "\"agree_text\":\"<p>I agree that the home care team reads my record.</p>\"}},"
            + "\"clinics\":{\"102\":{\"name\":\"Hill Clinic\",\"primaryFlg\":\"0\"}}}";

    /**
     * Payload for clinic 101 with checkcode CHK101 and agreeflg "0". The first test expects that
     * checkcode in qrcheck, and agreeflg "1" in clinic_register once the user consents. The
     * refusal test reuses it with only the checkcode swapped.
     */
    private static final String SAKURA_QR = "{\"clinicid\":101,\"patientcode\":\"P1\",\"clinicname\":\"Sakura Clinic\","
            + "\"keycode\":\"K101\",\"checkcode\":\"CHK101\",\"agreeflg\":\"0\"}";

    /** Signed in, the camera granted earlier: Settings, then its QR code reader. */
    private QrReadActivity openReader(Activity top) {
        // The permission is granted on the shadow application before Settings is opened, so it is
        // already in place when the reader activity is created by the later `follow`.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.qrcode_reader);
        return follow(settings, QrReadActivity.class);
    }

    /**
     * Both fixtures are loaded before `signIn`, so clinic 102 and offices OF1 and OF2 exist by the
     * time any scanned code is checked against them.
     */
    private QrReadActivity signedInReader() {
        backend.store.load(CheckupsTest.CLINIC);
        backend.store.load(OFFICES);
        return openReader(signIn());
    }

    @Test
    public void aClinicCodeRegistersAfterConsentAndAddsThePrimaryDoctor() throws Exception {
        QrReadActivity qr = signedInReader();
        scan(qr, R.id.barcodeView, SAKURA_QR);
        ConsentStatementWebActivity consent = follow(qr, ConsentStatementWebActivity.class);
        // The qrcheck request has already been recorded by the time the consent screen shows,
        // carrying the checkcode taken straight from the scanned payload.
        assertEquals("CHK101", last("qrcheck").f("checkcode"));
        click(consent, R.id.consentButton);
        // Robolectric does not pass a finished child's result to its caller on its own, so the
        // consent result is handed to the reader here.
        deliver(qr, consent);

        // Registration happens before this first dialog, which asks about the primary doctor. That
        // is why clinic_register and the account's clinics list can be checked before any button
        // is pressed.
        DialogFragment primary = awaitDialog(qr, "TAG_CONFIRM_DIALOG");
        Backend.Request registered = last("clinic_register");
        assertEquals("101", registered.f("clinicid"));
        assertEquals("K101", registered.f("keycd"));
        assertEquals("P1", registered.f("patientid"));
        assertEquals("1", registered.f("agreeflg"));
        assertEquals("101", account.list("clinics").get(0).get("clinicid"));
        assertTrue(text(primary.getDialog()), text(primary.getDialog()).contains(qr.getString(R.string.MedicalInstitution_Reg_Dialog_Message)));

        // Only after the positive answer is set_primarydoctor sent. Its address and phone number
        // are not in the scanned payload, so they come from the clinic fixture.
        press(primary.getDialog(), DialogInterface.BUTTON_POSITIVE);
        DialogFragment done = awaitDialog(qr, "TAG_CONFIRM_DIALOG");
        // The first line of the dialog text holds the message; any further lines are ignored by
        // this check.
        assertEquals(qr.getString(R.string.RelationOk, "Sakura Clinic"), text(done.getDialog()).split("\n")[0]);
        Backend.Request doctor = last("set_primarydoctor");
        assertEquals("Sakura Clinic", doctor.f("institute"));
        assertEquals("1-2 Sakura", doctor.f("address"));
        assertEquals("0311112222", doctor.f("tel"));
    }

    @Test
    public void aConsentLeftByBackStartsTheCameraAgain() throws Exception {
        QrReadActivity qr = signedInReader();
        scan(qr, R.id.barcodeView, SAKURA_QR);
        ConsentStatementWebActivity consent = follow(qr, ConsentStatementWebActivity.class);
        // The flag that keeps the camera paused while a scanned code is handled.
        Field handling = QrReadActivity.class.getDeclaredField("isBarcodeResult");
        handling.setAccessible(true);
        assertTrue(handling.getBoolean(qr));
        // Backing out finishes the consent screen without consent. Once delivered, the flag must
        // be false again so scanning resumes, and nothing may be registered.
        consent.onBackPressed();
        deliver(qr, consent);

        assertFalse(handling.getBoolean(qr));
        assertEquals(0, count("clinic_register"));
    }

    @Test
    public void aClinicWithoutConsentTextIsConfirmedAndRegisteredWithoutAgreement() throws Exception {
        QrReadActivity qr = signedInReader();
        // Empty keycode and checkcode. The test expects a confirmation dialog instead of the
        // consent screen, and no qrcheck request.
        scan(qr, R.id.barcodeView, "{\"clinicid\":102,\"patientcode\":\"P9\",\"clinicname\":\"Hill Clinic\",\"keycode\":\"\",\"checkcode\":\"\"}");
        DialogFragment ask = awaitDialog(qr, "KEY_JOIN_QR_DATA_CONSENT");
        assertTrue(text(ask.getDialog()).contains(qr.getString(R.string.Relation, "Hill Clinic")));
        assertEquals(0, count("qrcheck"));

        press(ask.getDialog(), DialogInterface.BUTTON_POSITIVE);
        DialogFragment done = awaitDialog(qr, "TAG_CONFIRM_DIALOG");
        assertEquals("0", last("clinic_register").f("agreeflg"));
        assertTrue(text(done.getDialog()).contains(qr.getString(R.string.RelationOk, "Hill Clinic")));
        // Unlike clinic 101 in the first test, no primary doctor step is expected for this clinic.
        assertEquals(0, count("set_primarydoctor"));
    }

    @Test
    public void aHealthGuidanceCodeJoinsItsOffice() throws Exception {
        QrReadActivity qr = signedInReader();
        // Pass PW1 and OfficeCode OF1 match office OF1 in OFFICES. OF1 has no agree_text, and the
        // test expects the join to finish without a consent screen and with agreeflg "0".
        scan(qr, R.id.barcodeView, "{\"ServiceType\":\"1\",\"Id1\":\"A1\",\"Id2\":\"B1\",\"Pass\":\"PW1\",\"OfficeCode\":\"OF1\",\"checkcode\":\"CHK-OF1\"}");
        DialogFragment done = awaitDialog(qr, "TAG_CONFIRM_DIALOG");

        assertTrue(text(done.getDialog()).contains(qr.getString(R.string.Qrcode_SpecificHealthGuidance)));
        Backend.Request joined = last("shg_joint");
        assertEquals("OF1", joined.f("officecode"));
        assertEquals("A1", joined.f("id1"));
        assertEquals("0", joined.f("agreeflg"));
        assertEquals("Town health guidance", account.list("outservice").get(0).get("servicename"));
        // The stored out-service entries are joined into one string, so a single `contains` call
        // checks whether any of them holds the office name.
        assertTrue(String.join("@", PreferenceUtil.getOutServiceInfoArray(app)).contains("Town health guidance"));
    }

    @Test
    public void aHealthCareWorkerCodeJoinsItsOfficeAfterConsent() throws Exception {
        QrReadActivity qr = signedInReader();
        // Office OF2 carries agree_text, so the reader first sends agreetextcheck with the office
        // code and service type and then opens the consent screen.
        scan(qr, R.id.barcodeView, "{\"ServiceType\":\"2\",\"Id1\":\"A2\",\"Id2\":\"B2\",\"Pass\":\"PW2\",\"OfficeCode\":\"OF2\"}");
        ConsentStatementWebActivity consent = follow(qr, ConsentStatementWebActivity.class);
        assertEquals("OF2", last("agreetextcheck").f("code"));
        assertEquals("2", last("agreetextcheck").f("type"));
        click(consent, R.id.consentButton);
        deliver(qr, consent);

        DialogFragment done = awaitDialog(qr, "TAG_CONFIRM_DIALOG");
        assertTrue(text(done.getDialog()).contains(qr.getString(R.string.Qrcode_ReaderMedicalWorker)));
        assertEquals("1", last("hcw_joint").f("agreeflg"));
        assertEquals("Home care team", account.list("outservice").get(0).get("servicename"));
    }

    @Test
    public void aTeamCodeOfTheUsersOwnTeamJoinsAtOnce() throws Exception {
        QrReadActivity qr = signedInReader();
        // The team in the code is the signed-in account's own team, so hcw_joint_team is sent
        // right away and no SMS is sent.
        scan(qr, R.id.barcodeView, teamCode(account.teamId, "09012345678"));
        DialogFragment done = awaitDialog(qr, "TAG_CONFIRM_DIALOG");

        assertEquals(qr.getString(R.string.LinkingMedInstComplete), text(done.getDialog()).split("\n")[0]);
        assertEquals(account.teamId, last("hcw_joint_team").f("teamid"));
        assertEquals(0, count("sms_send"));
        assertEquals(1, account.list("outservice").size());
    }

    @Test
    public void aTeamLinkWithoutAnEmailAddressOffersOneAndScanningGoesOnWithoutIt() throws Exception {
        QrReadActivity qr = signedInReader();
        // With an empty mail address the reader first asks about registering one, before any team
        // link.
        PreferenceUtil.setMailAddr(app, ""); // a Team ID that has no e-mail address yet
        scan(qr, R.id.barcodeView, teamCode(account.teamId, "09012345678"));
        DialogFragment ask = awaitDialog(qr, "TAG_CONFIRM_DIALOG");
        assertTrue(text(ask.getDialog()).contains(qr.getString(R.string.QuestionRegisterEmailAddress)));

        press(ask.getDialog(), DialogInterface.BUTTON_POSITIVE);
        RegisterTeamIdActivity register = follow(qr, RegisterTeamIdActivity.class);
        // Leaving the registration screen by its back image must neither raise an API result
        // dialog nor register a clinic. `settle` lets any pending work finish before those checks.
        click(register, R.id.img_back);
        deliver(qr, register);
        settle();
        assertNull(dialog(qr, "TAG_API_RESULT"));
        assertEquals(0, count("clinic_register"));
    }

    @Test
    public void aTeamCodeOfAnotherTeamIsConfirmedBySms() throws Exception {
        QrReadActivity qr = signedInReader();
        // A team other than the account's own team. The mobile number with hyphens is passed to
        // sms_send unchanged, and no team join is sent before the code is confirmed.
        scan(qr, R.id.barcodeView, teamCode("T900", "090-1234-5678"));
        SMSVerificationActivity sms = follow(qr, SMSVerificationActivity.class);
        assertEquals("090-1234-5678", last("sms_send").f("mobile"));
        assertEquals(0, count("hcw_joint_team"));

        String sent;
        // The store is locked while its outbox is read, as the seeding in the consent history test
        // also does, so the read does not overlap the backend's own access.
        synchronized (backend.store) {
            // The newest outbox entry must be the SMS message; its code is what the user would
            // have received.
            Map<String, Object> message = backend.store.outbox.get(backend.store.outbox.size() - 1);
            assertEquals("sms", message.get("kind"));
            sent = String.valueOf(message.get("code"));
        }
        ((TextView) sms.findViewById(R.id.verification_code)).setText(sent);
        click(sms, R.id.send_btn);
        DialogFragment done = awaitDialog(sms, "TAG_CONFIRM_DIALOG");
        assertEquals(sent, last("sms_check").f("code"));
        assertEquals("T900", last("hcw_joint_team").f("teamid"));
        assertTrue(text(done.getDialog()).contains(sms.getString(R.string.LinkingMedInstComplete)));
        // `teamCode` always names office OF1, so the joined service is OF1's name.
        assertEquals("Town health guidance", account.list("outservice").get(0).get("servicename"));
    }

    @Test
    public void aCodeTheServerRefusesReportsItsErrorAndScanningGoesOn() throws Exception {
        QrReadActivity qr = signedInReader();
        // Only the checkcode is forged. The server rejects it at qrcheck with ERR46001, shown with
        // its bracketed code, and agreetextcheck and clinic_register are never reached.
        scan(qr, R.id.barcodeView, SAKURA_QR.replace("CHK101", "CHK-FORGED"));
        DialogFragment error = awaitDialog(qr, "TAG_API_RESULT");

        assertTrue(text(error.getDialog()), text(error.getDialog()).contains(qr.getString(R.string.ERR46001) + "[ERR46001]"));
        assertEquals(0, count("agreetextcheck"));
        assertEquals(0, count("clinic_register"));
        // Dismissing the error and scanning again proves the reader accepts a new code after a
        // refusal.
        press(error.getDialog(), DialogInterface.BUTTON_POSITIVE);

        // With an empty checkcode and a wrong keycode the consent screen still opens. The refusal,
        // ERR60400, comes only from clinic_register, and the clinics list stays empty.
        scan(qr, R.id.barcodeView, "{\"clinicid\":101,\"patientcode\":\"P1\",\"clinicname\":\"Sakura Clinic\",\"keycode\":\"WRONG\",\"checkcode\":\"\"}");
        ConsentStatementWebActivity consent = follow(qr, ConsentStatementWebActivity.class);
        click(consent, R.id.consentButton);
        deliver(qr, consent);
        DialogFragment refused = awaitDialog(qr, "TAG_API_RESULT");
        assertTrue(text(refused.getDialog()), text(refused.getDialog()).contains(qr.getString(R.string.ERR60400) + "[ERR60400]"));
        assertEquals("WRONG", last("clinic_register").f("keycd"));
        assertTrue(account.list("clinics").isEmpty());
    }

    @Test
    public void withoutTeamIdOrForAnUnknownCodeNothingIsSent() throws Exception {
        backend.store.load(CheckupsTest.CLINIC);
        // The top menu is reached without `signIn`, so the account has no team ID.
        QrReadActivity qr = openReader(launchToTopMenu());
        // A URL that is not a JSON payload is reported locally with ERR46001 in a confirmation
        // dialog, not in an API result dialog.
        scan(qr, R.id.barcodeView, "https://example.com/not-ours");
        DialogFragment unknown = awaitDialog(qr, "TAG_CONFIRM_DIALOG");
        assertEquals(qr.getString(R.string.ERR46001), text(unknown.getDialog()).split("\n")[0]);
        press(unknown.getDialog(), DialogInterface.BUTTON_POSITIVE);

        scan(qr, R.id.barcodeView, SAKURA_QR);
        // A valid clinic code without sign-in is stopped by a login dialog. After `settle`, none
        // of the three request kinds may have been sent.
        DialogFragment login = awaitDialog(qr, "MySOSDialogFragment");
        assertTrue(text(login.getDialog()).contains(qr.getString(R.string.Qrcode_Login_Required)));
        settle();
        assertEquals(0, count("qrcheck") + count("agreetextcheck") + count("clinic_register"));
    }

    @Test
    public void consentHistoryListsTheLinkedServicesAndShowsTheirStatement() {
        backend.store.load(CheckupsTest.CLINIC);
        backend.store.load(OFFICES);
        Activity top = signIn();
        // The account's lists are seeded directly under the store's lock, standing in for the
        // registrations the QR jobs would have made.
        synchronized (backend.store) {
            // Left by the clinic and office QR code jobs.
            account.list("clinics").add(Backend.ok("id", 1L, "clinicid", "101", "patientid", "P1", "agreeflg", "1", "date", "1700000000"));
            account.list("outservice").add(Backend.ok("servicetype", "1", "servicename", "Town health guidance", "officecode", "OF1",
                    "mysosoutid", "55", "agreeflg", "0", "date", "1700000000"));
        }
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.consent_history);
        ConsentHistoryListActivity history = follow(settings, ConsentHistoryListActivity.class);
        RecyclerView list = history.findViewById(R.id.consentHistoryList);
        // Waits until the RecyclerView has bound its rows, since the list fills in after the
        // activity starts.
        waitFor("linked services", () -> texts(list).contains("Town health guidance"));
        // Both seeded entries are expected, together with a type label for each service type, 0
        // and 1.
        assertTrue(texts(list).containsAll(java.util.List.of("Sakura Clinic", history.getString(R.string.MedicalInstitution_type_0),
                history.getString(R.string.MedicalInstitution_type_1))));

        // Only the row that shows the clinic name is clicked; the loop goes through the children
        // currently laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Sakura Clinic")) list.getChildAt(i).performClick();
        }
        ConsentStatementWebActivity statement = follow(history, ConsentStatementWebActivity.class);
        // Opened from the history, the statement is shown for reading only, so the consent button
        // is hidden.
        assertEquals(View.GONE, statement.findViewById(R.id.consentButton).getVisibility());
    }

    // ---- helpers ----

    /** A health care worker office's code for a member of a team: the member's data and the office's. */
    private static String teamCode(String teamId, String mobile) {
        // Builds a service type 2 payload with fixed member data. Only the team ID and mobile
        // vary. Pass PW1 and OfficeCode OF1 match office OF1 in OFFICES, with an empty checkcode.
        return "{\"ServiceType\":\"2\",\"TeamId\":\"" + teamId + "\",\"CustomerId\":\"CU1\",\"LastName\":\"Yamada\","
                + "\"FirstName\":\"Taro\",\"Sex\":\"1\",\"BirthDate\":\"1978/04/01\",\"LastNameKana\":\"YAMADA\","
                + "\"FirstNameKana\":\"TARO\",\"Mobile\":\"" + mobile + "\",\"Id1\":\"A3\",\"Id2\":\"B3\",\"Pass\":\"PW1\","
                + "\"OfficeCode\":\"OF1\",\"checkcode\":\"\",\"agreeflg\":\"0\"}";
    }

    /**
     * Counts the recorded requests with this name, or 0 if there are none.
     */
    private int count(String name) {
        return (int) backend.received().stream().filter(r -> r.name.equals(name)).count();
    }

    /**
     * Returns the newest recorded request with this name, and fails the test if there is none.
     */
    private Backend.Request last(String name) {
        Backend.Request found = null;
        for (Backend.Request r : backend.received()) if (r.name.equals(name)) found = r;
        assertNotNull("no " + name, found);
        return found;
    }

    /** The dialog now shown under the tag, once it shows. */
    private DialogFragment awaitDialog(FragmentActivity screen, String tag) {
        // The one-element array lets the lambda hand the found fragment back out, since a lambda
        // may only capture effectively final locals.
        DialogFragment[] shown = new DialogFragment[1];
        // The fragment can be present before its Dialog is created or shown, so all three
        // conditions are checked on every poll.
        waitFor("dialog " + tag, () -> (shown[0] = dialog(screen, tag)) != null && shown[0].getDialog() != null
                && shown[0].getDialog().isShowing());
        return shown[0];
    }

    private static void deliver(Activity caller, Activity child) {
        // The child must already have called finish, or no result is delivered yet.
        assertTrue(child.isFinishing());
        // Hands the child's result code and data to the caller, as the platform would do on
        // return.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Idling the main looper runs the work the caller posts on receiving the result, such as
        // showing the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
