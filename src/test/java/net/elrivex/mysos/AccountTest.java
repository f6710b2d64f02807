/*
 * Drives the app's account screens from end to end against a backend double whose store the tests
 * seed and inspect, one scenario per test. Each test types into fields, taps buttons and follows
 * the activities that get started, then checks both the dialog text shown and the state left in
 * backend.store and in the preferences. The helpers at the top all read backend.received() as the
 * log of requests, so a count of zero proves that the screen's own check stopped a request before
 * it was sent. A screen only gets a result when the test passes it through receiveResult, so each
 * screen in a chain is followed after that call.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import backend.Backend;
import backend.Store;
import net.elrivex.mysos.activity.ChangePasswordActivity;
import net.elrivex.mysos.activity.MainActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.PasswordInputActivity;
import net.elrivex.mysos.activity.PasswordReissue;
import net.elrivex.mysos.activity.RegisterTeamIdActivity;
import net.elrivex.mysos.activity.SMSVerificationActivity;
import net.elrivex.mysos.activity.SettingActivity;
import net.elrivex.mysos.activity.TeamAuthedInfoActivity;
import net.elrivex.mysos.activity.TeamAuthenticationActivity;
import net.elrivex.mysos.activity.TenantInputActivity;
import net.elrivex.mysos.activity.TopMenuActivity;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Team ID account: register, log in, login info, passwords, SMS verification. */
public class AccountTest extends AppTestBase {

    /**
     * Differs from MAIL, which makeAccount and signIn give to an account; it is used where an
     * address must not yet belong to anyone.
     */
    private static final String NEW_MAIL = "hanako@example.com";

    /**
     * Counts every request the backend got under this API name during the test; a 0 after a
     * rejected form shows the screen refused it itself.
     */
    private long count(String path) {
        return backend.received().stream().filter(r -> r.name.equals(path)).count();
    }

    /**
     * Walks the whole log and overwrites found on each match, so it returns the newest request for
     * the name, or null if none came; callers then read a form field with f.
     */
    private Backend.Request last(String path) {
        Backend.Request found = null;
        for (Backend.Request r : backend.received()) if (r.name.equals(path)) found = r;
        return found;
    }

    /**
     * Casts whatever view the id names to TextView; EditText fields qualify, and a view of another
     * kind throws ClassCastException.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Waits for the dialog shown under the tag and returns its text. */
    private String shown(FragmentActivity screen, String tag) {
        // The one-element array lets the lambda keep the dialog it finds, since a captured local
        // must be effectively final. The wait also needs getDialog() to be non-null, because the
        // fragment can be found before its dialog exists.
        DialogFragment[] d = new DialogFragment[1];
        waitFor(tag, () -> (d[0] = dialog(screen, tag)) != null && d[0].getDialog() != null);
        return text(d[0].getDialog());
    }

    /** Waits for the dialog under the tag and taps its positive button. */
    private void ok(FragmentActivity screen, String tag) {
        // Called only for its wait. button1 is the platform id of an AlertDialog's positive
        // button, and settle follows so that the caller checks the state after the click.
        shown(screen, tag);
        dialog(screen, tag).getDialog().findViewById(android.R.id.button1).performClick();
        settle();
    }

    /**
     * Platform AlertDialogs that are not fragments are found through Robolectric's shadow; null
     * means none has been shown yet.
     */
    private String latestAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : text(d);
    }

    /** Types mail and password on the login screen, taps Login and waits for it to close. */
    private void logIn(TeamAuthenticationActivity login, String mail, String password) {
        // A null mail leaves both fields as the screen prefilled them. That is the case after
        // registration hands the address and password back.
        if (mail != null) {
            type(login, R.id.mailEditText, mail);
            type(login, R.id.passwordEditText, password);
        }
        click(login, R.id.btn_true);
        // The answer comes later than the click, so the test waits for the screen to finish. It
        // then requires result code 101, which the callers below treat as a successful login.
        waitFor("login2 answered", login::isFinishing);
        assertEquals(101, shadowOf(login).getResultCode());
    }

    private Store.User makeAccount(String mail, String password) {
        // Locks the store because the backend may touch it at the same time. The Team ID is built
        // from the new user's id, so user 7 gets T7.
        synchronized (backend.store) {
            Store.User u = backend.store.newUser();
            u.email = mail;
            u.password = password;
            u.tenant = "DEMO";
            u.teamId = "T" + u.id;
            return u;
        }
    }

    private SettingActivity openSettings(Activity top) {
        click(top, R.id.home_setting_img);
        // The host grants the storage permission the Team ID row asks for.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return follow(top, SettingActivity.class);
    }

    // ---- 1. Create a Team ID ----

    @Test
    public void newTeamIdFromTenantInputIsLoggedInAndReachesTopMenu() {
        // First-launch state with no message flag and the country JP, from which MainActivity must
        // go on to the tenant input screen.
        app.getSharedPreferences("MessageKey", 0).edit().putBoolean("MessageFlag", false).commit();
        PreferenceUtil.setCountry(app, "JP");
        TenantInputActivity tenant = follow(open(MainActivity.class), TenantInputActivity.class);
        type(tenant, R.id.tenant_code_edit, "DEMO");
        click(tenant, R.id.tenant_new_register_btn);

        RegisterTeamIdActivity register = follow(tenant, RegisterTeamIdActivity.class);
        type(register, R.id.mailEditText, NEW_MAIL);
        type(register, R.id.passwordEditText, "Secret123");
        type(register, R.id.passwordConfEditText, "Secret123");
        click(register, R.id.btn_true);
        // The success dialog must carry the confirmation-mail title. After it is confirmed, the
        // screen closes with RESULT_OK.
        assertTrue(shown(register, "TAG_INFORMATION_DIALOG").contains(app.getString(R.string.TeamID_Title_Regist_SendConfirmationEmail)));
        ok(register, "TAG_INFORMATION_DIALOG");
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The server now holds the account with the typed password and the tenant code typed on
        // the tenant screen, and its outbox has a mail to the new address.
        Store.User u = backend.store.account(NEW_MAIL);
        assertEquals("DEMO", u.tenant);
        assertEquals("Secret123", u.password);
        assertTrue(backend.store.outbox.stream().anyMatch(m -> NEW_MAIL.equals(m.get("to"))));

        // The mail and password handed back fill the login screen the tenant screen opens next.
        shadowOf(tenant).receiveResult(register.getIntent(), Activity.RESULT_OK, shadowOf(register).getResultIntent());
        TeamAuthenticationActivity login = follow(tenant, TeamAuthenticationActivity.class);
        assertEquals(NEW_MAIL, ((TextView) login.findViewById(R.id.mailEditText)).getText().toString());
        // Logs in with the prefilled fields, so the password must have been handed back along with
        // the mail.
        logIn(login, null, null);
        shadowOf(tenant).receiveResult(login.getIntent(), 101, null);
        follow(tenant, TopMenuActivity.class);
        // After the 101 result the tenant screen opens the top menu, and the tenant and the Team
        // ID the server assigned are both stored.
        assertEquals("DEMO", PreferenceUtil.getTenantCode(app));
        assertEquals(u.teamId, PreferenceUtil.getTeamId(app));
    }

    @Test
    public void registrationChecksItsFieldsAndTheServerRefusesATakenMail() {
        // MAIL already belongs to an account, so the last well-formed attempt must be refused by
        // the server with ERR60409.
        makeAccount(MAIL, PASSWORD);
        Activity top = launchToTopMenu();
        // Without a Team ID the checkup icon opens the registration, which registers in the stored tenant.
        click(top, R.id.home_icon6_back);
        RegisterTeamIdActivity register = follow(top, RegisterTeamIdActivity.class);

        // Each invalid form shows MySOSDialogFragment and sends nothing; the regist count of 0
        // after the three tries confirms it.
        type(register, R.id.mailEditText, "not-a-mail");
        click(register, R.id.btn_true);
        assertTrue(shown(register, "MySOSDialogFragment").contains(app.getString(R.string.ERR21009)));
        dialog(register, "MySOSDialogFragment").dismiss();
        settle();

        type(register, R.id.mailEditText, MAIL);
        type(register, R.id.passwordEditText, "Secret123");
        type(register, R.id.passwordConfEditText, "Secret124");
        click(register, R.id.btn_true);
        assertTrue(shown(register, "MySOSDialogFragment").contains(app.getString(R.string.PasswordMismatchError)));
        dialog(register, "MySOSDialogFragment").dismiss();
        settle();
        // A password that is too short reports the same PasswordMismatchError text as two
        // passwords that differ.
        type(register, R.id.passwordEditText, "Short1");
        type(register, R.id.passwordConfEditText, "Short1");
        click(register, R.id.btn_true);
        assertTrue(shown(register, "MySOSDialogFragment").contains(app.getString(R.string.PasswordMismatchError)));
        dialog(register, "MySOSDialogFragment").dismiss();
        settle();
        assertEquals(0, count("regist"));

        type(register, R.id.passwordEditText, "Secret123");
        type(register, R.id.passwordConfEditText, "Secret123");
        click(register, R.id.btn_true);
        // Now the request is sent with the tenant code DEMO from the stored settings. The refusal
        // keeps the screen open, shows no success dialog and leaves the existing account's
        // password unchanged.
        assertTrue(shown(register, WebAPI.TAG_API_RESULT).contains(app.getString(R.string.ERR60409)));
        assertEquals("DEMO", last("regist").f("tenantcode"));
        assertNull(dialog(register, "TAG_INFORMATION_DIALOG"));
        assertFalse(register.isFinishing());
        assertEquals(PASSWORD, backend.store.account(MAIL).password);
    }

    // ---- 2. Log in ----

    @Test
    public void loginFromTopMenuStoresTheAccountAndOpensMyKarte() {
        // Seeds the profile, group and health settings so that the login answer carries them; each
        // one is then expected in the app's preferences.
        Store.User u = makeAccount(MAIL, PASSWORD);
        u.profile.put("lastname", "Yamada");
        u.profile.put("firstname", "Taro");
        u.profile.put("bloodtype", "2");
        u.profile.put("url", "http://localhost:" + Backend.DEFAULT_PORT + "/files/face");
        // Bytes served under the profile url, so the profile picture download has a file to save.
        backend.store.files.put("face", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        u.group = "DEMOGROUP";
        u.healthSetting.put("bp", "1");
        Activity top = launchToTopMenu();

        click(top, R.id.home_icon4_back);
        TeamAuthenticationActivity login = follow(top, TeamAuthenticationActivity.class);
        logIn(login, MAIL, PASSWORD);
        // The store's first device entry holds the access token this login issued.
        Store.Device device = backend.store.devices.get(0);
        assertEquals(device.access, PreferenceUtil.getAccessToken(app));
        assertEquals(String.valueOf(u.id), PreferenceUtil.getUserId(app));
        assertEquals(u.teamId, PreferenceUtil.getTeamId(app));
        assertEquals("Yamada", PreferenceUtil.getLastName(app));
        assertEquals("Taro", PreferenceUtil.getFirstName(app));
        assertEquals("1", PreferenceUtil.getBpType(app));
        // The group code is read under KEY_GROUP_CODE1 in the default shared preferences rather
        // than through PreferenceUtil.
        assertEquals("DEMOGROUP", PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_GROUP_CODE1", ""));
        assertEquals("Demo City Office", PreferenceUtil.getTenantName(app));
        assertEquals("0312345678", PreferenceUtil.getTenantEmergencyContact(app));
        assertEquals("119", PreferenceUtil.getCountryEmNum(app));
        // Login reloads the picture lists, sending get_picture_list twice.
        assertEquals(2, count("get_picture_list"));
        // The picture may not be saved yet when the login screen closes, so the test waits instead
        // of asserting.
        waitFor("profile picture saved", () -> PreferenceUtil.getMyImageFilePath(app) != null);

        // The top menu opens My Karte once the login reports 101.
        shadowOf(top).receiveResult(login.getIntent(), 101, null);
        assertEquals(MyKarteActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesBadInputAndAWrongPasswordAndBackLeavesTheTopMenu() {
        makeAccount(MAIL, PASSWORD);
        // Sets the app language so the lang field sent with login2 can be checked.
        Common.setLocale("zh-tw", app);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon4_back);
        TeamAuthenticationActivity login = follow(top, TeamAuthenticationActivity.class);

        type(login, R.id.mailEditText, MAIL);
        // A five-character password fails the screen's format check, so PasswordFormatError is
        // shown and no login2 request is sent.
        type(login, R.id.passwordEditText, "short");
        click(login, R.id.btn_true);
        assertTrue(shown(login, "TAG_INFORMATION_DIALOG").contains(app.getString(R.string.PasswordFormatError)));
        dialog(login, "TAG_INFORMATION_DIALOG").dismiss();
        settle();
        assertEquals(0, count("login2"));

        type(login, R.id.passwordEditText, "Wrong1234");
        click(login, R.id.btn_true);
        // A wrong password does reach the server, which answers ERR60401. The screen stays open
        // and no Team ID login is recorded.
        assertTrue(shown(login, WebAPI.TAG_API_RESULT).contains(app.getString(R.string.ERR60401)));
        assertEquals("DEMO", last("login2").f("tenantcode"));
        // The app's language, Traditional Chinese, by the server's name for it.
        assertEquals("zh-tw", last("login2").f("lang"));
        assertFalse(login.isFinishing());
        assertFalse(Common.isTeamIdAuth(app));

        // Leaving the login screen by back does not send the top menu to it again.
        click(login, R.id.img_back);
        assertTrue(login.isFinishing());
        // Hands back whatever result the back button left; unlike with 101, the top menu must then
        // start nothing.
        shadowOf(top).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    @Test
    public void loginSendsThePendingPictureAndReloadsThePictureLists() {
        Store.User u = makeAccount(MAIL, PASSWORD);
        Activity top = launchToTopMenu();
        // A picture record not yet sent (id 0), as the earlier version's checkup results are kept.
        PictureInfoDto pending = new PictureInfoDto();
        pending.setId("0");
        pending.setUserId(String.valueOf(u.id));
        pending.setPictureInfoType("0");
        pending.setHospitalFlg("");
        pending.setDate(String.valueOf(System.currentTimeMillis()));
        pending.setCategory("99");
        pending.setHospitalName("");
        pending.setDepartment("");
        pending.setPictureId_1("0");
        pending.setPictureType_1("0");
        pending.setComment_1("Blood test");
        new MySosDb(app).insertPictureInfo(pending);

        click(top, R.id.home_icon4_back);
        logIn(follow(top, TeamAuthenticationActivity.class), MAIL, PASSWORD);
        // Login uploads the record as set_picture, with the comment in item1 and a file under
        // image1. The server then holds one picture, and the local row moves from id 0 to the id
        // the server gave.
        Backend.Request sent = last("set_picture");
        assertNotNull(sent);
        assertTrue(sent.fields.get("item1").contains("Blood test"));
        assertTrue(sent.files.containsKey("image1"));
        assertEquals(1, u.list("picture").size());
        String serverId = String.valueOf(u.list("picture").get(0).get("id"));
        MySosDb db = new MySosDb(app);
        assertNull(db.selectPictureInfo("0"));
        assertNotNull(db.selectPictureInfo(serverId));
    }

    // ---- 3. Change the mail / Team ID ----

    @Test
    public void accountWithoutMailRegistersANewMailFromSettingsAndLogsIn() {
        // signIn leaves MAIL logged in. With the stored mail cleared, the Team ID row opens
        // registration instead of the login info screen seen in the next test.
        Activity top = signIn();
        // The SMS join's password step was left: Team ID kept, mail cleared.
        PreferenceUtil.setMailAddr(app, "");
        SettingActivity settings = openSettings(top);
        click(settings, R.id.team_id_auth);
        RegisterTeamIdActivity change = follow(settings, RegisterTeamIdActivity.class);
        type(change, R.id.mailEditText, NEW_MAIL);
        type(change, R.id.passwordEditText, "Another123");
        type(change, R.id.passwordConfEditText, "Another123");
        click(change, R.id.btn_true);
        ok(change, "TAG_INFORMATION_DIALOG");
        // Registering from settings changes the mail and password of the existing account on the
        // server rather than making a new account.
        assertEquals(NEW_MAIL, account.email);
        assertEquals("Another123", account.password);

        TeamAuthenticationActivity login = follow(change, TeamAuthenticationActivity.class);
        assertEquals(NEW_MAIL, ((TextView) login.findViewById(R.id.mailEditText)).getText().toString());
        logIn(login, null, null);
        shadowOf(change).receiveResult(login.getIntent(), 101, null);
        // The 101 result from the login closes the registration screen as well, and the new mail
        // is stored.
        assertTrue(change.isFinishing());
        assertEquals(NEW_MAIL, PreferenceUtil.getMailAddr(app));
        assertEquals("DEMO", last("login2").f("tenantcode"));
    }

    // ---- 4. Login info and password change ----

    @Test
    public void loginInfoShowsTheMailAndChangesThePassword() {
        Activity top = signIn();
        SettingActivity settings = openSettings(top);
        click(settings, R.id.team_id_auth);
        TeamAuthedInfoActivity info = follow(settings, TeamAuthedInfoActivity.class);
        // With a mail stored, the same settings row opens the login info screen, which shows that
        // mail.
        assertEquals(MAIL, ((TextView) info.findViewById(R.id.authed_mail)).getText().toString());
        click(info, R.id.passwoed_change_button);
        ChangePasswordActivity change = follow(info, ChangePasswordActivity.class);

        // A wrong current password is refused with ERR60401, and the stored password stays as it
        // was.
        type(change, R.id.current_password, "Wrong1234");
        type(change, R.id.new_password, "Changed123");
        type(change, R.id.new_password_confirm, "Changed123");
        click(change, R.id.change_password_submit);
        assertTrue(shown(change, WebAPI.TAG_API_RESULT).contains(app.getString(R.string.ERR60401)));
        assertEquals(PASSWORD, account.password);
        dialog(change, WebAPI.TAG_API_RESULT).dismiss();
        settle();

        type(change, R.id.current_password, PASSWORD);
        click(change, R.id.change_password_submit);
        // The change is confirmed with a platform AlertDialog rather than a fragment, so it is
        // found through latestAlert; its positive button closes the screen.
        waitFor("changed", () -> "Changed123".equals(account.password));
        waitFor("confirmation", () -> latestAlert() != null && latestAlert().contains(app.getString(R.string.act_password_changed)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(change.isFinishing());
    }

    // ---- 5. Password for the Team ID, forgotten password ----

    @Test
    public void forgottenPasswordSendsTheResetMailToAKnownAddressOnly() {
        makeAccount(MAIL, PASSWORD);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon4_back);
        TeamAuthenticationActivity login = follow(top, TeamAuthenticationActivity.class);
        click(login, R.id.forget_hear_button);
        PasswordReissue reissue = follow(login, PasswordReissue.class);

        // An address without a domain fails the local mail check, so ERR21009 is shown and no
        // password_reset request is sent.
        type(reissue, R.id.mailEditText, "nobody@");
        click(reissue, R.id.btn_true);
        assertTrue(shown(reissue, "TAG_INFORMATION").contains(app.getString(R.string.ERR21009)));
        dialog(reissue, "TAG_INFORMATION").dismiss();
        settle();
        assertEquals(0, count("password_reset"));

        type(reissue, R.id.mailEditText, "nobody@example.com");
        click(reissue, R.id.btn_true);
        // A well-formed but unknown address goes to the server, which answers ERR60404; the answer
        // area stays hidden.
        assertTrue(shown(reissue, WebAPI.TAG_API_RESULT).contains(app.getString(R.string.ERR60404)));
        assertEquals(View.GONE, reissue.findViewById(R.id.answer_area).getVisibility());
        dialog(reissue, WebAPI.TAG_API_RESULT).dismiss();
        settle();

        type(reissue, R.id.mailEditText, MAIL);
        click(reissue, R.id.btn_true);
        // For a known address the answer area appears, its notes start with that address, and the
        // outbox gets a mail that has a link.
        waitFor("completion", () -> reissue.findViewById(R.id.answer_area).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) reissue.findViewById(R.id.explanatory_notes)).getText().toString().startsWith(MAIL));
        assertTrue(backend.store.outbox.stream().anyMatch(m -> MAIL.equals(m.get("to")) && m.containsKey("link")));
    }

    // ---- 6. SMS verification, joining a health-care-worker team, its password ----

    @Test
    public void smsCodeJoinsTheTeamAndThePasswordIsRegisteredThenLoggedIn() {
        signIn();
        // Seeds office OF1 with service type 2, the office the QR code names in OfficeCode.
        backend.store.load("{\"offices\":{\"OF1\":{\"name\":\"Green Clinic Team\",\"servicetype\":\"2\"}}}");
        synchronized (backend.store) {
            // What sms_send left when the QR reader asked for the code.
            account.mobile = "09012345678";
            account.smsCode = "123456";
            account.smsUntil = System.currentTimeMillis() + 60_000;
        }
        // QR payload for service type 3 that joins Team ID T900 at office OF1 for the same mobile
        // number. The agree extra set to true is later sent as agreeflg 1.
        String qr = "{\"ServiceType\":\"3\",\"TeamId\":\"T900\",\"OfficeCode\":\"OF1\",\"Mobile\":\"09012345678\","
                + "\"LastName\":\"Yamada\",\"FirstName\":\"Taro\",\"Id1\":\"\",\"Id2\":\"\",\"Pass\":\"\",\"CustomerId\":\"C1\","
                + "\"LastNameKana\":\"\",\"FirstNameKana\":\"\",\"BirthDate\":\"\",\"Sex\":\"1\"}";
        Intent intent = new Intent(app, SMSVerificationActivity.class);
        intent.putExtra("KEY_QR_CODE_STRING", qr);
        intent.putExtra("KEY_AGREE_FLG", true);
        SMSVerificationActivity sms = open(SMSVerificationActivity.class, intent);

        // Two digits fail the local check, so InvalidVerificationCode is shown and no sms_check
        // request is sent.
        type(sms, R.id.verification_code, "12");
        click(sms, R.id.send_btn);
        assertTrue(shown(sms, "MySOSDialogFragment").contains(app.getString(R.string.InvalidVerificationCode)));
        dialog(sms, "MySOSDialogFragment").dismiss();
        settle();
        assertEquals(0, count("sms_check"));

        // A wrong six-digit code reaches the server and is refused with ERR60400, so no
        // hcw_joint_team request follows.
        type(sms, R.id.verification_code, "654321");
        click(sms, R.id.send_btn);
        assertTrue(shown(sms, WebAPI.TAG_API_RESULT).contains(app.getString(R.string.ERR60400)));
        assertEquals(0, count("hcw_joint_team"));
        dialog(sms, WebAPI.TAG_API_RESULT).dismiss();
        settle();

        // The right code joins the team once the confirm dialog is accepted. The account then has
        // one outservice record, and the notification confirm flag is set.
        type(sms, R.id.verification_code, "123456");
        click(sms, R.id.send_btn);
        ok(sms, "TAG_CONFIRM_DIALOG");
        assertEquals("1", last("hcw_joint_team").f("agreeflg"));
        assertEquals(1, account.list("outservice").size());
        assertTrue(PreferenceUtil.isNotificationConfirmFlg(app));

        PasswordInputActivity password = follow(sms, PasswordInputActivity.class);
        // The password screen shows the account's mail as the ID, and the password registered
        // there replaces the account's password.
        assertEquals(MAIL, ((TextView) password.findViewById(R.id.mysos_id_text)).getText().toString());
        type(password, R.id.passwordEditText, "Joined123");
        type(password, R.id.passwordConfEditText, "Joined123");
        click(password, R.id.btn_true);
        ok(password, "TAG_INFORMATION_DIALOG");
        assertEquals("Joined123", account.password);

        TeamAuthenticationActivity login = follow(password, TeamAuthenticationActivity.class);
        logIn(login, null, null);
        // Logging in after the join stores T900, the Team ID taken from the QR code.
        assertEquals("T900", PreferenceUtil.getTeamId(app));
        assertEquals(MAIL, PreferenceUtil.getMailAddr(app));
        shadowOf(password).receiveResult(login.getIntent(), 101, null);
        assertTrue(password.isFinishing());
    }
}
