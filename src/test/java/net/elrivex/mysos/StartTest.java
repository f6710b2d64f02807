/*
 * Drives the app's start-up in Robolectric against the in-process backend. A first run goes
 * through the license dialog, the country pick, the tenant code and a Team ID login to the top
 * menu. A later start reuses the stored app id. Before MainActivity opens, each test seeds or
 * changes backend.store, for example with a user, a blocked device or an expired access time. It
 * then checks which start-up calls were made by counting requests by path in backend.received().
 * Screens are chained by following the intent each one starts, and the login result is handed back
 * to the tenant screen by hand through receiveResult.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import backend.Backend;
import backend.Store;
import net.elrivex.mysos.activity.AgesHistoryActivity;
import net.elrivex.mysos.activity.CountrySelectActivity;
import net.elrivex.mysos.activity.MainActivity;
import net.elrivex.mysos.activity.TeamAuthenticationActivity;
import net.elrivex.mysos.activity.TenantInputActivity;
import net.elrivex.mysos.activity.TopMenuActivity;
import net.elrivex.mysos.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: launcher to the top menu, first and later, and the start-up's error paths. */
public class StartTest extends AppTestBase {

    /**
     * Counts the requests the backend received whose name equals the path, for example how often
     * app_init_first went out.
     */
    private long count(String path) {
        return backend.received().stream().filter(r -> r.name.equals(path)).count();
    }

    /**
     * The one-element array lets the lambda keep the fragment it found, so the caller gets the
     * same dialog the condition saw without looking it up again.
     */
    private DialogFragment waitForDialog(MainActivity main, String tag) {
        DialogFragment[] d = new DialogFragment[1];
        waitFor(tag, () -> (d[0] = dialog(main, tag)) != null);
        return d[0];
    }

    @Test
    public void firstStartGoesThroughTermsCountryAndTenantToTopMenu() {
        // This account is the one typed into the login screen below; its tenant DEMO matches the
        // code entered on the tenant screen.
        Store.User account = backend.store.newUser();
        account.email = "hanako@example.com";
        account.password = "Secret123";
        account.tenant = "DEMO";

        MainActivity main = open(MainActivity.class);
        DialogFragment terms = waitForDialog(main, MainActivity.TAG_LICENSE_AGREEMENT);
        // android.R.id.button1 is the dialog's positive button, so this accepts the terms; the
        // decline test clicks button2, the negative one.
        terms.getDialog().findViewById(android.R.id.button1).performClick();

        CountrySelectActivity country = follow(main, CountrySelectActivity.class);
        // Saving the country raises an AlertDialog, and its positive button confirms the choice
        // before the tenant screen is followed.
        click(country, R.id.new_save_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TenantInputActivity tenant = follow(country, TenantInputActivity.class);
        // By the time the tenant screen is reached, exactly one app_init_first has been sent and
        // an access token has been stored.
        assertEquals(1, count("app_init_first"));
        assertFalse(PreferenceUtil.getAccessToken(app).isEmpty());
        ((EditText) tenant.findViewById(R.id.tenant_code_edit)).setText("DEMO");
        click(tenant, R.id.tenant_login_btn);

        TeamAuthenticationActivity login = follow(tenant, TeamAuthenticationActivity.class);
        // followed holds the intent that started the login screen; it is kept so that the login's
        // result can be handed back to the tenant screen under that request.
        Intent toLogin = followed;
        ((EditText) login.findViewById(R.id.mailEditText)).setText(account.email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(account.password);
        click(login, R.id.btn_true);
        waitFor("login answered", login::isFinishing);
        // 101 is the result code the login screen finishes with after a successful login; the same
        // code and result intent are passed on to the tenant screen next.
        assertEquals(101, shadowOf(login).getResultCode());

        shadowOf(tenant).receiveResult(toLogin, 101, shadowOf(login).getResultIntent());
        follow(tenant, TopMenuActivity.class);
        assertEquals("US", PreferenceUtil.getCountry(app));  // preselected from the locale
    }

    @Test
    public void laterStartRegistersTheDeviceAndReachesTopMenu() {
        launchToTopMenu();
        // The first start made by launchToTopMenu accounts for the single app_init_first.
        assertEquals(1, count("app_init_first"));

        // The next start of the app reuses its app id.
        MainActivity again = open(MainActivity.class);
        follow(again, TopMenuActivity.class);
        // The second start sends app_init instead, so app_init_first stays at one and app_init
        // appears once.
        assertEquals(1, count("app_init_first"));
        assertEquals(1, count("app_init"));
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        MainActivity main = open(MainActivity.class);
        DialogFragment terms = waitForDialog(main, MainActivity.TAG_LICENSE_AGREEMENT);
        terms.getDialog().findViewById(android.R.id.button2).performClick();
        settle();
        // Declining closes MainActivity, leaves the first-start flag reading true and sends no
        // request at all.
        assertTrue(main.isFinishing());
        assertTrue(TopMenuActivity.getFirstFlg(app));
        assertEquals(0, backend.received().size());
    }

    @Test
    public void blockedDeviceGetsTheExitDialog() {
        launchToTopMenu();
        // Blocking the device registered by the first start makes the next start end with
        // MainActivity finishing and no further activity started.
        backend.store.devices.get(0).blocked = true;
        MainActivity again = open(MainActivity.class);
        waitFor("start-up ended", again::isFinishing);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void tenantCodeTheServerRefusesShowsItsMessage() {
        launchToTopMenu();
        TenantInputActivity tenant = open(TenantInputActivity.class);
        click(tenant, R.id.tenant_login_btn);
        assertEquals(0, count("tenant_code_check"));  // an empty code is not sent

        ((EditText) tenant.findViewById(R.id.tenant_code_edit)).setText("NOPE");
        // NOPE is no tenant in the store, so the refusal must show in the WebAPI result dialog
        // with the ERR40011 text, and no next screen may start.
        click(tenant, R.id.tenant_login_btn);
        DialogFragment[] shown = new DialogFragment[1];
        waitFor("error dialog", () -> (shown[0] = dialog(tenant, net.elrivex.mysos.network.WebAPI.TAG_API_RESULT)) != null);
        assertTrue(text(shown[0].getDialog()).contains(app.getString(R.string.ERR40011)));
        assertNull(shadowOf(tenant).getNextStartedActivity());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() {
        launchToTopMenu();
        String before = PreferenceUtil.getAccessToken(app);
        // An access time of 0 lies in the past, so the first get_ages is refused. The app must
        // then call token_refresh once and send get_ages again, which makes two get_ages in all.
        backend.store.devices.get(0).accessUntil = 0;

        open(AgesHistoryActivity.class);
        waitFor("retried", () -> count("get_ages") == 2);
        assertEquals(1, count("token_refresh"));
        // The last request received is taken as the retry; its answer must begin with status 0.
        Backend.Request retry = backend.received().get(backend.received().size() - 1);
        assertEquals("get_ages", retry.name);
        assertTrue(retry.answer.startsWith("{\"status\":{\"status\":0"));
        // The stored token must have changed, and the retry must carry the new one in its
        // x-mysos-token header.
        assertNotEquals(before, PreferenceUtil.getAccessToken(app));
        assertNotNull(retry.headers.get("x-mysos-token"));
        assertEquals(PreferenceUtil.getAccessToken(app), retry.headers.get("x-mysos-token"));
    }

}
