/*
 * Robolectric tests that drive the screens for the user's own record against the in-process
 * backend, then check what reached it, what it stored and what the screens show. Each test opens a
 * screen directly or through the app's buttons, fills fields and list or date dialogs, and waits
 * until the expected request has been received or the screen has finished. A child screen's result
 * is handed back to the screen that started it by hand, through receiveResult, and the main looper
 * is then idled so the posted work runs. The store's profile and lists are read under the store's
 * lock, and requests are looked up by their name in the order they were received.
 */
package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import backend.Backend;
import backend.Store;
import net.elrivex.mysos.activity.AgesEditActivity;
import net.elrivex.mysos.activity.AgesHistoryActivity;
import net.elrivex.mysos.activity.BasicInfoActivity;
import net.elrivex.mysos.activity.CropImageActivity;
import net.elrivex.mysos.activity.ImageViewActivity;
import net.elrivex.mysos.activity.SettingActivity;
import net.elrivex.mysos.activity.UserInfoActivity;
import net.elrivex.mysos.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's own record: basic info, the profile with its photo, the image viewer and AGEs. */
public class MyKarteProfileTest extends AppTestBase {

    /**
     * Runs before each test: the static cache is emptied first, so the provider set up next
     * resolves its folders against this test's app folders rather than those of an earlier test.
     */
    @Before
    public void fileProvider() throws ReflectiveOperationException {
        // The manifest's FileProvider, which crops and photos are written through. It keeps the
        // folders it resolved in a static cache, and each test has its own app folders.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private, so it must be made accessible before it can be read.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Registers the provider under its manifest authority, so the camera test can write
        // through its output URI.
        Robolectric.setupContentProvider(FileProvider.class);
    }

    @Test
    public void basicInfoIsAskedForByTheActivityMeterAndSaved() {
        Activity top = signIn();
        // The activity meter button on the home screen leads to the basic info screen.
        click(top, R.id.home_icon7_back);
        BasicInfoActivity info = follow(top, BasicInfoActivity.class);

        // No birthday stored: the empty birthday is refused before anything is sent.
        ((EditText) info.findViewById(R.id.basic_info_edit_height)).setText("170");
        ((EditText) info.findViewById(R.id.basic_info_edit_weight)).setText("60.5");
        click(info, R.id.new_save_button);
        assertEquals(app.getString(R.string.NotInputBirthday), ((TextView) info.findViewById(R.id.basic_text_err)).getText().toString());
        // No user request is sent while the birthday is missing.
        assertEquals(0, count("user"));

        // With no birthday stored the picker opens on 1 January 1970.
        info.findViewById(R.id.basic_info_birthday_select).performClick();
        android.widget.DatePicker opened = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // DatePicker months count from zero, so 0 here is January.
        assertEquals(List.of(1970, 0, 1), List.of(opened.getYear(), opened.getMonth(), opened.getDayOfMonth()));
        // Dismissed so that the getLatestDialog call inside pickDate finds the new picker and not
        // this one.
        ShadowDialog.getLatestDialog().dismiss();
        // Month 3 is April, because months count from zero, so the date is saved as 1985/04/14.
        pickDate(info, R.id.basic_info_birthday_select, 1985, 3, 14);
        ((RadioButton) info.findViewById(R.id.basic_info_radio_female)).setChecked(true);
        click(info, R.id.new_save_button);
        waitFor("saved", info::isFinishing);
        // The female radio button is stored as sex "2".
        assertEquals(Map.of("sex", "2", "birthdate", "1985/04/14", "height", "170", "weight", "60.5"),
                Map.of("sex", profile("sex"), "birthdate", profile("birthdate"), "height", profile("height"), "weight", profile("weight")));
        // The same values are also kept in the preferences, not only sent to the server.
        assertEquals(List.of("2", "1985/04/14", "170", "60.5"), List.of(PreferenceUtil.getSex(app), PreferenceUtil.getBirthDay(app),
                PreferenceUtil.getHeight(app), PreferenceUtil.getWeight(app)));
        assertEquals(app.getString(R.string.CommonSaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void basicInfoRefusedByTheServerIsShownAndNotStored() {
        signIn();
        // A known height is set first, so the test can show the preference keeps it after the
        // refusal.
        PreferenceUtil.putHeight(app, "165");
        BasicInfoActivity info = open(BasicInfoActivity.class);
        // A birthday ahead of today, which the server refuses.
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.add(java.util.Calendar.YEAR, 1);
        // Month 0 and day 1 give 1 January of the next year, which is always after today.
        pickDate(info, R.id.basic_info_birthday_select, next.get(java.util.Calendar.YEAR), 0, 1);
        ((EditText) info.findViewById(R.id.basic_info_edit_height)).setText("171");
        ((EditText) info.findViewById(R.id.basic_info_edit_weight)).setText("60");
        click(info, R.id.new_save_button);
        waitFor("error shown", () -> dialog(info, "TAG_API_RESULT") != null);
        assertTrue(text(dialog(info, "TAG_API_RESULT").getDialog()).contains("[ERR60400]"));
        assertFalse(info.isFinishing());
        // Neither the preference nor the server profile took the refused values.
        assertEquals("165", PreferenceUtil.getHeight(app));
        assertEquals("", profile("height"));
    }

    @Test
    public void profileWithPhotoAndBloodTypeIsSavedAndShownAgainAfterARestart() throws IOException {
        Activity top = signIn();
        // The birthday the basic info screen saved before.
        PreferenceUtil.putBirthDay(app, "1990/01/02");
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.profile);
        UserInfoActivity user = follow(settings, UserInfoActivity.class);
        // Waits until the screen's first profile request has been received before any field is
        // edited.
        waitFor("profile read", () -> count("get_user") == 1);

        click(user, R.id.user_name_text);
        AlertDialog names = latestAlert();
        ((EditText) names.findViewById(R.id.user_edit_name_1)).setText("Yamada");
        ((EditText) names.findViewById(R.id.user_edit_name_2)).setText("Hanako");
        names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(user, R.id.user_gender_select);
        // Both choices are made by the entry's shown text, through choose.
        choose(latestAlert(), app.getString(R.string.Woman));
        click(user, R.id.user_blood_type_select);
        choose(latestAlert(), app.getString(R.string.TypeB));
        ((EditText) user.findViewById(R.id.user_edit_height)).setText("158");
        ((EditText) user.findViewById(R.id.user_edit_weight)).setText("49");

        // The photo: picked from the documents, then cropped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(user, R.id.profile_image);
        choose(latestAlert(), app.getString(R.string.Common_SelectPhoto));
        // The started intent is kept, because receiveResult must be handed this same request to
        // route the result back.
        Intent pick = shadowOf(user).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File photo = picture("photo.png");
        // The documents app returns the picked file as the data URI.
        shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CropImageActivity crop = follow(user, CropImageActivity.class);
        // Waits until the crop view holds a decoded bitmap, not the default account image.
        waitFor("image loaded", () -> isPhoto(((ImageView) crop.findViewById(R.id.cropImageView)).getDrawable()));
        click(crop, R.id.new_save_button);
        assertTrue(crop.isFinishing());
        // Robolectric does not pass the crop result back by itself, so it is delivered by hand and
        // the looper is idled.
        shadowOf(user).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        click(user, R.id.new_save_button);
        waitFor("saved", user::isFinishing);
        // The last user request is the save; its image part must be present and non-empty.
        Backend.Request sent = last("user");
        assertTrue("image uploaded", sent.files.containsKey("image") && sent.files.get("image").length > 0);
        // Blood type B is sent as "3", and the birthday comes from the preference set above even
        // though this screen never edited it.
        assertEquals(List.of("Yamada", "Hanako", "2", "3", "1990/01/02", "158"), List.of(profile("lastname"), profile("firstname"),
                profile("sex"), profile("bloodtype"), profile("birthdate"), profile("height")));
        // The server gave the stored photo an address.
        assertFalse(profile("url").isEmpty());

        // Opened again: the same blood type and the photo are shown.
        click(settings, R.id.profile);
        UserInfoActivity again = follow(settings, UserInfoActivity.class);
        waitFor("profile read", () -> count("get_user") == 2);
        waitFor("photo shown", () -> isPhoto(((ImageView) again.findViewById(R.id.profile_image)).getDrawable()));
        assertEquals(app.getString(R.string.TypeB), ((TextView) again.findViewById(R.id.user_blood_type_select)).getText().toString());
        assertEquals("Yamada Hanako", ((TextView) again.findViewById(R.id.user_name_text)).getText().toString());
        // The profile image is also kept as a local file, at the path held in the preferences.
        assertTrue(new File(PreferenceUtil.getMyImageFilePath(app)).isFile());
    }

    @Test
    public void imageViewerShowsAPictureAndZoomsInAndOut() throws IOException {
        File photo = picture("zoom.png");
        Intent intent = new Intent(app, ImageViewActivity.class)
                .putExtra(ImageViewActivity.KEY_IMAGE_NAME, photo.getPath())
                .putExtra(ImageViewActivity.KEY_TITLE, R.string.GetImageTitle);
        ImageViewActivity viewer = open(ImageViewActivity.class, intent);
        ImageView image = viewer.findViewById(R.id.iv_photo);
        assertTrue(isPhoto(image.getDrawable()));
        assertEquals(app.getString(R.string.GetImageTitle), ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        // Zoom is measured relative to this first scale, so the test does not depend on how the
        // image was fitted.
        float start = scale(image);
        click(viewer, R.id.plus_btn);
        // One plus step multiplies the scale by 1.3.
        assertEquals(1.3f, scale(image) / start, 0.01f);
        // After one plus step the ratio is 1.3; the first minus step brings it back to 1.0, and
        // the second asks for less than the first scale.
        click(viewer, R.id.minus_btn);
        click(viewer, R.id.minus_btn);
        // Never below the smallest scale.
        assertEquals(1f, scale(image) / start, 0.01f);
    }

    @Test
    public void agesAreAddedOnePerDayEditedAndDeleted() {
        Activity top = signIn();
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.set_age_s);
        AgesHistoryActivity history = follow(settings, AgesHistoryActivity.class);
        waitFor("ages read", () -> count("get_ages") == 1);
        // With no values stored, the empty-list text is shown.
        assertEquals(View.VISIBLE, history.findViewById(R.id.ages_not_list_text).getVisibility());

        // Month 5 is June, so the date is 2024/06/01; the digits 5 and 3 are typed in turn and end
        // up as 5.3.
        AgesEditActivity add = addAges(history, 2024, 5, 1, "5", "B");
        waitFor("saved", add::isFinishing);
        // A new entry is sent with updateflg "0".
        assertEquals(Map.of("date", "2024/06/01", "ages", "5.3", "level", "B", "updateflg", "0"), fields(last("set_ages"), "date", "ages", "level", "updateflg"));
        // The edit screen's result is delivered to the history screen so that it reloads the list.
        deliver(history, add);
        ListView list = history.findViewById(R.id.ages_list_layout);
        waitFor("row", () -> list.getCount() == 1);
        // Positions 1 and 2 of the row's texts hold the level and the value.
        assertEquals(List.of("B", "5.3"), texts(list.getAdapter().getView(0, null, list)).subList(1, 3));
        // The graph page of the values, from the server, under the list.
        assertTrue(graphUrl(history).startsWith(app.getString(R.string.base_uri) + "graph/"));

        // A second value for the same day is refused with ERR44006, and the screen stays.
        AgesEditActivity twice = addAges(history, 2024, 5, 1, "6", "C");
        waitFor("refused", () -> dialog(twice, "TAG_API_RESULT") != null);
        assertTrue(text(dialog(twice, "TAG_API_RESULT").getDialog()).contains("[ERR44006]"));
        assertFalse(twice.isFinishing());

        // Tapping the row opens the edit screen for that entry, with its value filled in.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AgesEditActivity edit = follow(history, AgesEditActivity.class);
        assertEquals("5.3", ((EditText) edit.findViewById(R.id.ages_edit_ages)).getText().toString());
        ((EditText) edit.findViewById(R.id.ages_edit_ages)).setText("");
        type(edit, "4", "8");
        click(edit, R.id.new_save_button);
        waitFor("updated", edit::isFinishing);
        // Changing an existing entry is sent with updateflg "1".
        assertEquals("1", last("set_ages").f("updateflg"));
        assertEquals("4.8", userList("ages").get(0).get("ages"));
        deliver(history, edit);
        waitFor("updated row", () -> list.getCount() == 1 && texts(list.getAdapter().getView(0, null, list)).contains("4.8"));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AgesEditActivity del = follow(history, AgesEditActivity.class);
        click(del, R.id.ages_edit_delete);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", del::isFinishing);
        // The delete request names the entry by its date.
        assertEquals("2024/06/01", last("del_ages").f("date"));
        assertTrue(userList("ages").isEmpty());
        deliver(history, del);
        waitFor("empty", () -> history.findViewById(R.id.ages_not_list_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void agesGraphStillLoadsAfterTheScreenIsRecreated() {
        signIn();
        // Locked on the store, as the read helpers are, while the row is seeded straight into the
        // account's list.
        synchronized (backend.store) {
            account.list("ages").add(Backend.ok("id", 61, "date", "2024/06/01", "ages", "5.3", "level", "B"));
        }
        // Turned while it loads: the graph goes to the fragment the screen restored.
        ActivityController<AgesHistoryActivity> screen = Robolectric.buildActivity(AgesHistoryActivity.class).setup().recreate();
        AgesHistoryActivity history = screen.get();
        // Two get_ages requests, one from each screen instance, and a graph URL in the restored
        // screen's web view.
        waitFor("graph", () -> graphUrl(history) != null && count("get_ages") == 2);
        assertEquals(1, ((ListView) history.findViewById(R.id.ages_list_layout)).getCount());
        // The controller's activity is taken down through its lifecycle, because it was not
        // started through the helpers.
        screen.pause().stop().destroy();
    }

    @Test
    public void profilePhotoTakenWithTheCameraIsCroppedAndShown() throws IOException {
        signIn();
        UserInfoActivity user = open(UserInfoActivity.class);
        waitFor("profile read", () -> count("get_user") == 1);
        // A camera app on the phone.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(user, R.id.profile_image);
        choose(latestAlert(), app.getString(R.string.Common_Take_a_Picture));
        Intent capture = shadowOf(user).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes its photo through the output URI it was given, and returns no data.
        Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the FileProvider set up before each test, so the content
        // resolver can open it for writing.
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // As a real camera does, the result carries no data; the screen must read the photo from
        // the output URI.
        shadowOf(user).receiveResult(capture, Activity.RESULT_OK, null);
        CropImageActivity crop = follow(user, CropImageActivity.class);
        waitFor("image loaded", () -> isPhoto(((ImageView) crop.findViewById(R.id.cropImageView)).getDrawable()));
        click(crop, R.id.new_save_button);
        shadowOf(user).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isPhoto(((ImageView) user.findViewById(R.id.profile_image)).getDrawable()));
    }

    @Test
    public void aPhotoThatFailsToLoadIsNotCroppedAndTheProfileKeepsItsImage() {
        signIn();
        UserInfoActivity user = open(UserInfoActivity.class);
        waitFor("profile read", () -> count("get_user") == 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(user, R.id.profile_image);
        choose(latestAlert(), app.getString(R.string.Common_SelectPhoto));
        Intent pick = shadowOf(user).getNextStartedActivityForResult().intent;
        // The document picked is gone before the crop screen reads it.
        File gone = new File(app.getCacheDir(), "gone.png");
        shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        CropImageActivity crop = follow(user, CropImageActivity.class);
        // Lets the crop screen's failed load finish before save is pressed.
        settle();

        click(crop, R.id.new_save_button);
        assertTrue(crop.isFinishing());
        // Saving without a loaded image finishes the crop screen as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        deliver(user, crop);
        assertFalse(user.isFinishing());
        // The profile image still shows the default account picture.
        assertFalse(isPhoto(((ImageView) user.findViewById(R.id.profile_image)).getDrawable()));
    }

    // ---- helpers ----

    /** A picture shown in place of the default account image. */
    private static boolean isPhoto(android.graphics.drawable.Drawable d) {
        // True only for a bitmap drawable that has a bitmap and was not made from the default
        // account drawable; null and other drawables give false.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                && shadowOf((BitmapDrawable) d).getCreatedFromResId() != R.drawable.profile_account;
    }

    /**
     * Returns null when the screen has no web container, and otherwise the URL last loaded into
     * it, which may also be null.
     */
    private static String graphUrl(AgesHistoryActivity history) {
        View web = history.findViewById(R.id.web_container);
        return web == null ? null : shadowOf((android.webkit.WebView) web).getLastLoadedUrl();
    }

    /**
     * Fills a new entry in the order date, value, level, then saves; it returns without waiting,
     * so callers wait for finishing or for an error dialog.
     */
    private AgesEditActivity addAges(AgesHistoryActivity history, int year, int month, int day, String digits, String level) {
        click(history, R.id.header_add_button);
        AgesEditActivity add = follow(history, AgesEditActivity.class);
        // The month is zero-based, as in pickDate.
        pickDate(add, R.id.ages_edit_date, year, month, day);
        type(add, digits, "3");
        click(add, R.id.ages_edit_score);
        choose(ShadowDialog.getLatestDialog(), level);
        click(add, R.id.new_save_button);
        return add;
    }

    /** Types the digits one after the other into the AGEs value, as the keyboard does. */
    private static void type(AgesEditActivity screen, String... keys) {
        // Appends to what the field already holds, one key at a time, so the field's own input
        // handling sees each key.
        EditText value = screen.findViewById(R.id.ages_edit_ages);
        for (String k : keys) {
            value.append(k);
        }
    }

    /**
     * Reads one profile value under the store's lock; a key the profile lacks gives whatever the
     * map returns for it.
     */
    private String profile(String key) {
        synchronized (backend.store) {
            return account.profile.get(key);
        }
    }

    private List<Map<String, Object>> userList(String name) {
        synchronized (backend.store) {
            // A copy is returned so the caller can read it after the lock is released.
            return new java.util.ArrayList<>(account.list(name));
        }
    }

    private long count(String api) {
        // Counts all received requests with this name.
        return backend.received().stream().filter(r -> r.name.equals(api)).count();
    }

    private Backend.Request last(String api) {
        List<Backend.Request> l = backend.received().stream().filter(r -> r.name.equals(api)).collect(Collectors.toList());
        // The most recent request with this name; with none, get(-1) throws.
        return l.get(l.size() - 1);
    }

    private static Map<String, String> fields(Backend.Request r, String... keys) {
        Map<String, String> m = new java.util.HashMap<>();
        // Each key maps to the request's value for it through f.
        for (String k : keys) m.put(k, r.f(k));
        return m;
    }

    private void deliver(Activity caller, Activity child) {
        // The child's own intent identifies the request the caller started, and its result code
        // and data are handed back as they are.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the entry of a list dialog that shows the text. */
    private static void choose(Dialog dialog, String entry) {
        // Works for both AppCompat and framework alert dialogs, which have no common type that
        // gives the list view.
        ListView items = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched on their string form, so the text must be exactly equal.
            if (entry.equals(String.valueOf(items.getItemAtPosition(i)))) {
                // The item click is fired with a real row view, then the looper is idled so the
                // dialog's listener runs.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no entry shows the text.
        throw new AssertionError("no entry " + entry);
    }

    private static void pickDate(Activity screen, int button, int year, int month, int day) {
        screen.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based; the picker is set first, and only the positive button then
        // reports the date to the screen.
        picker.getDatePicker().updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture file as a camera or the documents app would hand it over. */
    private File picture(String name) throws IOException {
        // Writes a 64 by 48 PNG into the cache folder, overwriting any file of the same name.
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // The length of the first column of the image matrix, which is the scale factor even if
        // the matrix also rotates the image.
        return (float) Math.hypot(values[android.graphics.Matrix.MSCALE_X], values[android.graphics.Matrix.MSKEW_Y]);
    }
}
