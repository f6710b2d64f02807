/*
 * Robolectric tests cover picture records in My Karte: the year lists of the own-images and
 * shared-information tabs, adding a record with a cropped gallery photo, opening a record to
 * download originals and PDFs, editing and deleting records, and sending a record carried over
 * from an older database. Tests seed the fake backend with serverRecord and serverItem, whose
 * files are served from backend.store.files at a localhost address, and seed the phone's MySosDb
 * directly. A test then reaches a tab with openTab or a record with openRecord, both starting from
 * the top field, so each test signs in and sets top first. Screens a tap starts are followed, and
 * their results go back through deliver. Requests are found with last, which returns null when
 * none was sent.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.Store;
import net.elrivex.mysos.activity.CropImageActivity;
import net.elrivex.mysos.activity.MyKarteActivity;
import net.elrivex.mysos.activity.PictureInfoAddActivity;
import net.elrivex.mysos.activity.PictureInfoDetailActivity;
import net.elrivex.mysos.activity.SelectItemActivity;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.fragment.PictureInfoImageFragment;
import net.elrivex.mysos.fragment.PictureListFragment;
import net.elrivex.mysos.fragment.PictureSharedListFragment;
import net.elrivex.mysos.fragment.PictureViewFragment;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pictures: my images by year, shared information, adding, opening, editing and deleting picture records. */
public class PicturesTest extends AppTestBase {

    /**
     * The signed-in top menu. openTab starts from it, so every test assigns it before reaching My
     * Karte.
     */
    private Activity top;

    @Test
    public void myImagesListTheYearFromTheServerKeepingWhatThePhoneHolds() throws Exception {
        top = signIn();
        // Records are dated in the current year so the list, which opens on that year, shows them.
        int year = new GregorianCalendar().get(Calendar.YEAR);
        Store.User u = user();
        // Type 0 records belong to my images and type 1 records to shared information, as the
        // shared tab test below shows. This one sits on the year's last day, to show the list
        // reaches it.
        Map<String, Object> yearEnd = serverRecord(u, 0, midnight(year, Calendar.DECEMBER, 31), "3", "City Hospital", "0");
        Map<String, Object> spring = serverRecord(u, 0, midnight(year, Calendar.MARCH, 1), "1", "", "0");
        // A record from the year before appears only after the left arrow.
        serverRecord(u, 0, midnight(year - 1, Calendar.JUNE, 1), "9", "Old Clinic", "0");
        // What the phone holds from earlier: the spring record with its downloaded image and PDF, and one the
        // server no longer has.
        MySosDb db = db();
        // The phone's copy of the spring record shares its server id and holds fields only the
        // phone has: a downloaded picture id, thumbnail, PDF path, size and comment.
        PictureInfoDto kept = localRow(String.valueOf(spring.get("id")), midnight(year, Calendar.MARCH, 1));
        kept.setPictureId_1("41");
        kept.setPictureType_1("1");
        kept.setPictureThumbnail_1("thumb");
        kept.setPdfFilePath_1("file:///data/report.pdf");
        kept.setSize_1("2048");
        kept.setComment_1("report");
        db.insertPictureInfo(kept);
        // Id "999" exists only on the phone, so the sync is expected to drop it.
        db.insertPictureInfo(localRow("999", midnight(year, Calendar.MAY, 5)));

        MyKarteActivity karte = openTab(PictureListFragment.TAG);
        // No institution shares pictures with this user: no shared information tab.
        assertFalse(tabTags(karte).contains(PictureSharedListFragment.TAG));
        PictureListFragment list = fragment(karte, PictureListFragment.class);
        waitFor("the year's list", () -> texts(list.getView()).contains(day(year, Calendar.DECEMBER, 31)));
        List<String> shown = texts(list.getView());
        // The list shows the year it covers as a heading.
        assertTrue(shown.toString(), shown.contains(String.valueOf(year)));
        assertTrue(shown.toString(), shown.contains("Checkup results") && shown.contains("City Hospital"));
        assertTrue(shown.toString(), shown.contains(day(year, Calendar.MARCH, 1)) && shown.contains("Prescription"));
        assertFalse(shown.toString(), shown.contains(day(year, Calendar.MAY, 5)) || shown.contains("Old Clinic"));
        // The phone-only row was deleted by the sync with the server's year list.
        assertNull(db.selectPictureInfo("999"));
        // The matched record keeps the phone's fields through the sync, not only the server's.
        PictureInfoDto synced = db.selectPictureInfo(String.valueOf(spring.get("id")));
        assertEquals("41", synced.getPictureId_1());
        assertEquals("file:///data/report.pdf", synced.getPdfFilePath_1());
        assertEquals("2048", synced.getSize_1());
        assertEquals("report", synced.getComment_1());
        // A server record the phone did not have is stored locally.
        assertNotNull(db.selectPictureInfo(String.valueOf(yearEnd.get("id"))));

        // The year before.
        list.getView().findViewById(R.id.arrowLeftButton).performClick();
        waitFor("last year's list", () -> texts(list.getView()).contains("Old Clinic"));
        shown = texts(list.getView());
        assertTrue(shown.toString(), shown.contains(String.valueOf(year - 1)) && shown.contains(day(year - 1, Calendar.JUNE, 1)));
        assertFalse(shown.toString(), shown.contains("City Hospital"));
        // The request's year field names the year asked for.
        assertEquals(String.valueOf(year - 1), last("get_picture_list").f("year"));
    }

    @Test
    public void addingARecordSendsItsPhotoAndGivesItsIdToTheList() throws Exception {
        top = signIn();
        MyKarteActivity karte = openTab(PictureListFragment.TAG);
        // The tab's first list request has gone out, so the last request found later belongs to
        // this test's add.
        waitFor("the list", () -> last("get_picture_list") != null);
        // Camera and storage permissions are granted so the photo chooser opens without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(karte, R.id.floating_action_button);
        PictureInfoAddActivity add = follow(karte, PictureInfoAddActivity.class);
        assertEquals("New image information", add.getHeaderTitle().getText().toString());
        // Save stays disabled until a photo has been added.
        assertFalse(add.getRightTextView().isEnabled());

        // The category is chosen on a separate selection screen whose result fills the field.
        chooseCategory(add, "Checkup results");
        assertEquals("Checkup results", ((TextView) add.findViewById(R.id.sharingCategory)).getText().toString());
        ((EditText) add.findViewById(R.id.sharingHospitalEditName)).setText("City Hospital");
        addPhoto(add);
        // One photo is enough to enable Save.
        assertTrue(add.getRightTextView().isEnabled());
        // The picked photo is the user's own: it stays on the phone.
        assertFalse(shadowOf(add.getContentResolver()).getDeletedUris().contains(Uri.fromFile(new File(app.getCacheDir(), "gallery.png"))));
        EditText comment = add.findViewById(R.id.comment);
        comment.setText("blood test");

        click(add, R.id.rightTextView);
        waitFor("the record saved", add::isFinishing);
        Backend.Request sent = last("set_picture");
        // The date sent is today's local midnight in seconds, built as midnight() builds it.
        long today = midnight(new GregorianCalendar().get(Calendar.YEAR), new GregorianCalendar().get(Calendar.MONTH),
                new GregorianCalendar().get(Calendar.DAY_OF_MONTH));
        assertEquals(String.valueOf(today), sent.f("date"));
        // Choosing "Checkup results" is expected to send category "3".
        assertEquals("3", sent.f("category"));
        assertEquals("City Hospital", sent.f("hospitalName"));
        // Each photo's details travel as a JSON field, item1 for the first, with its comment.
        assertEquals("blood test", new JSONObject(sent.f("item1")).getString("comment"));
        // The photo file goes up as the multipart file image1.
        assertTrue(sent.files.containsKey("image1"));
        // The server's answer carries the new record's id as pictureid.
        String id = new JSONObject(sent.answer).getString("pictureid");
        // The new id reaches the list.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result intent gives the list the new id as an int under key_intent_param.
        assertEquals(Integer.parseInt(id), shadowOf(add).getResultIntent().getIntExtra("key_intent_param", 0));
        PictureInfoDto row = db().selectPictureInfo(id);
        assertEquals(String.valueOf(today), row.getDate());
        assertEquals("3", row.getCategory());
        assertEquals("blood test", row.getComment_1());
        // The phone's row keeps the server's id for the first photo, item1_id.
        assertEquals(new JSONObject(sent.answer).getString("item1_id"), row.getPictureId_1());
        // The original is kept in a file whose path is stored encrypted.
        assertTrue(new File(Uri.parse(new String(Util.decryptToByte("", Util.decodeBse64(row.getPictureOriginal_1())))).getPath()).exists());
        deliver(karte, add);
        PictureListFragment list = fragment(karte, PictureListFragment.class);
        // After the result is delivered, the list shows the new record's hospital.
        assertTrue(texts(list.getView()).contains("City Hospital"));
    }

    @Test
    public void sharedInformationTabListsTheYearToItsLastDayAndSharesWithALinkedInstitution() throws Exception {
        top = signIn();
        int year = new GregorianCalendar().get(Calendar.YEAR);
        // A linked institution with picture_flg "1" brings in the shared information tab.
        linkInstitution("City Hospital");
        // A type 1 record on the year's last day must appear in the shared list.
        serverRecord(user(), 1, midnight(year, Calendar.DECEMBER, 31), "4", "City Hospital", "1");
        // A type 0 record must stay out of the shared list.
        serverRecord(user(), 0, midnight(year, Calendar.JULY, 7), "9", "My own", "0");

        MyKarteActivity karte = openTab(PictureSharedListFragment.TAG);
        PictureSharedListFragment list = fragment(karte, PictureSharedListFragment.class);
        waitFor("the shared list", () -> texts(list.getView()).contains("City Hospital"));
        List<String> shown = texts(list.getView());
        assertTrue(shown.toString(), shown.contains(day(year, Calendar.DECEMBER, 31)) && shown.contains("Test results"));
        assertFalse(shown.toString(), shown.contains("My own"));
        // The shared list is requested with type "1".
        assertEquals("1", last("get_picture_list").f("type"));

        // New shared information goes to a linked institution, after the user agrees.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(karte, R.id.floating_action_button);
        PictureInfoAddActivity add = follow(karte, PictureInfoAddActivity.class);
        assertEquals("New shared information", add.getHeaderTitle().getText().toString());
        // The hospital field opens a selection listing the linked institutions.
        click(add, R.id.sharingHospitalArea);
        choose(add, "City Hospital");
        chooseCategory(add, "Referral letter");
        addPhoto(add);
        click(add, R.id.rightTextView);
        // Saving shared information first asks for agreement, and nothing is sent until the user
        // agrees.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(ask).contains("Share this information with the medical institution?"));
        assertNull(last("set_picture"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the record shared", add::isFinishing);
        Backend.Request sent = last("set_picture");
        // The record is sent as shared (type "1"), and the phone stores it with the same type.
        assertEquals("1", sent.f("type"));
        assertEquals("City Hospital", sent.f("hospitalName"));
        // Choosing "Referral letter" is expected to send category "5".
        assertEquals("5", sent.f("category"));
        assertEquals("1", db().selectPictureInfo(new JSONObject(sent.answer).getString("pictureid")).getPictureInfoType());
    }

    @Test
    public void addingNeedsACategoryShowsServerErrorsAndACancelReachesTheList() throws Exception {
        top = signIn();
        MyKarteActivity karte = openTab(PictureListFragment.TAG);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Back on an untouched form: the list learns of the cancel.
        click(karte, R.id.floating_action_button);
        PictureInfoAddActivity add = follow(karte, PictureInfoAddActivity.class);
        // Back on an untouched form closes it with RESULT_CANCELED.
        add.onBackPressed();
        settle();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        // The cancel result is handed to My Karte so its list sees it.
        deliver(karte, add);

        click(karte, R.id.floating_action_button);
        add = follow(karte, PictureInfoAddActivity.class);
        addPhoto(add);
        click(add, R.id.rightTextView);
        // Without a category, Save marks the field "Not entered" and sends nothing.
        assertEquals("Not entered", String.valueOf(((TextView) add.findViewById(R.id.sharingCategory)).getError()));
        assertNull(last("set_picture"));

        chooseCategory(add, "Receipt");
        // With the latest device marked blocked, the save is expected to fail: the screen shows
        // the server error, stays open, and stores nothing on the phone.
        backend.store.devices.get(backend.store.devices.size() - 1).blocked = true;
        click(add, R.id.rightTextView);
        // The wait needs the request's answer, not only the request, before the dialog is checked.
        waitFor("the server's answer", () -> last("set_picture") != null && last("set_picture").answer != null);
        settle();
        assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).contains(app.getString(R.string.SysServerErr)));
        assertFalse(add.isFinishing());
        assertTrue(db().selectPictureInfoList(0, 0, Long.MAX_VALUE).isEmpty());
    }

    @Test
    public void openingARecordDownloadsItsOriginalShowsItZoomedAndOpensItsPdf() throws Exception {
        top = signIn();
        Map<String, Object> record = serverRecord(user(), 0, midnight(new GregorianCalendar().get(Calendar.YEAR), Calendar.JANUARY, 10),
                "4", "City Hospital", "0");
        // Item type "0" is an image and type "1" a PDF. The PDF bytes are encoded as ISO-8859-1,
        // so each character becomes one byte.
        items(record).add(serverItem(pngBytes(300, 200), "0", "chest x-ray"));
        items(record).add(serverItem("%PDF-1.4 report".getBytes(StandardCharsets.ISO_8859_1), "1", "report"));
        String id = String.valueOf(record.get("id"));

        PictureInfoDetailActivity detail = openRecord(PictureListFragment.TAG, "City Hospital");
        GridView grid = detail.findViewById(R.id.pictureDetailGrid);
        // Both grid cells exist and the first thumbnail has been downloaded: its stored value no
        // longer starts with the http address.
        waitFor("the record's images", () -> grid.getAdapter().getCount() == 2 && !db().selectPictureInfo(id).getPictureThumbnail_1().startsWith("http"));
        assertEquals("Test results", ((TextView) detail.findViewById(R.id.pictureDetailCategory)).getText().toString());
        assertEquals("chest x-ray", db().selectPictureInfo(id).getComment_1());

        // The original is fetched once, then shown, then zoomed.
        grid.performItemClick(null, 0, 0);
        waitFor("the original downloaded", () -> !db().selectPictureInfo(id).getPictureOriginal_1().isEmpty());
        assertEquals(String.valueOf(items(record).get(0).get("id")), last("get_picture_item").f("id"));
        grid.performItemClick(null, 0, 0);
        settle();
        // The image opens as a fragment in R.id.container, with its comment and its decoded
        // bitmap.
        PictureInfoImageFragment image = (PictureInfoImageFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(texts(image.getView()).contains("chest x-ray"));
        ImageView photo = image.getView().findViewById(R.id.photoImageView);
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
        // Tapping the photo opens a zoomed view in a second container.
        photo.performClick();
        settle();
        PictureViewFragment zoom = (PictureViewFragment) detail.getSupportFragmentManager().findFragmentById(R.id.containerImageView);
        assertNotNull(((BitmapDrawable) ((ImageView) zoom.getView().findViewById(R.id.photoView)).getDrawable()).getBitmap());
        // The first back closes only the zoom, and the second closes the image view.
        detail.onBackPressed();
        settle();
        assertNull(detail.getSupportFragmentManager().findFragmentById(R.id.containerImageView));
        detail.onBackPressed();
        settle();

        // A PDF is downloaded and handed to a viewer.
        grid.performItemClick(null, 1, 0);
        waitFor("the PDF downloaded", () -> db().selectPictureInfo(id).getPdfFilePath_2().endsWith(".pdf"));
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The stored path is a file URI whose file exists.
        assertTrue(new File(Uri.parse(db().selectPictureInfo(id).getPdfFilePath_2()).getPath()).exists());
    }

    @Test
    public void anOriginalTheServerNoLongerHoldsKeepsItsDownloadButton() throws Exception {
        top = signIn();
        Map<String, Object> record = serverRecord(user(), 0, midnight(new GregorianCalendar().get(Calendar.YEAR), Calendar.MARCH, 3),
                "4", "City Hospital", "0");
        items(record).add(serverItem(pngBytes(300, 200), "0", "chest x-ray"));
        String id = String.valueOf(record.get("id"));
        PictureInfoDetailActivity detail = openRecord(PictureListFragment.TAG, "City Hospital");
        GridView grid = detail.findViewById(R.id.pictureDetailGrid);
        waitFor("the record's images", () -> grid.getAdapter().getCount() == 1 && !db().selectPictureInfo(id).getPictureThumbnail_1().startsWith("http"));
        // serverItem puts the file id after the last '/' of the URL, so removing that key from the
        // store makes the download of the original fail.
        String url = String.valueOf(items(record).get(0).get("url"));
        backend.store.files.remove(url.substring(url.lastIndexOf('/') + 1));

        grid.performItemClick(null, 0, 0);
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text(ShadowAlertDialog.getLatestAlertDialog()).contains(app.getString(R.string.SysServerErr)));
        settle();
        // After the failure the cell still offers its download button, and no original is stored.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.downloadBefore).getVisibility());
        assertTrue(db().selectPictureInfo(id).getPictureOriginal_1().isEmpty());
    }

    @Test
    public void editingRemovesOnePhotoKeepsTheOtherAndSendsTheChanges() throws Exception {
        top = signIn();
        Map<String, Object> record = serverRecord(user(), 0, midnight(new GregorianCalendar().get(Calendar.YEAR), Calendar.FEBRUARY, 2),
                "4", "City Hospital", "0");
        items(record).add(serverItem(pngBytes(300, 200), "0", "front"));
        items(record).add(serverItem(pngBytes(200, 300), "0", "side"));
        String id = String.valueOf(record.get("id"));
        String frontId = String.valueOf(items(record).get(0).get("id"));
        String sideId = String.valueOf(items(record).get(1).get("id"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PictureInfoDetailActivity detail = openRecord(PictureListFragment.TAG, "City Hospital");
        GridView grid = detail.findViewById(R.id.pictureDetailGrid);
        waitFor("the record's images", () -> grid.getAdapter().getCount() == 2);

        // Changes are sent only with every original on the phone.
        click(detail, R.id.rightTextView);
        // The first tap on the right button enters edit mode, and the second tries to save.
        assertEquals("Edit image information", detail.getHeaderTitle().getText().toString());
        click(detail, R.id.rightTextView);
        assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).contains("Download all images before you update."));
        assertNull(last("set_picture"));
        // Back leaves edit mode so the grid can be tapped for downloads.
        detail.onBackPressed();
        settle();
        // One tap per cell downloads its original, into slots 1 and 2.
        grid.performItemClick(null, 0, 0);
        waitFor("the first original", () -> !db().selectPictureInfo(id).getPictureOriginal_1().isEmpty());
        grid.performItemClick(null, 1, 0);
        waitFor("the second original", () -> !db().selectPictureInfo(id).getPictureOriginal_2().isEmpty());

        click(detail, R.id.rightTextView);
        RecyclerView photos = detail.findViewById(R.id.photographyList);
        // Tapping a photo in edit mode opens its menu. Item 2, once confirmed, removes the photo
        // on the server at once through del_picture_item, before any save.
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageFileLayout).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the photo removed", () -> photos.getAdapter().getItemCount() == 1);
        assertEquals(frontId, last("del_picture_item").f("id"));
        assertEquals(1, items(record).size());
        // The remaining photo moves up into slot 1 on the phone, with its comment.
        assertEquals(sideId, db().selectPictureInfo(id).getPictureId_1());
        assertEquals("side", db().selectPictureInfo(id).getComment_1());

        ((EditText) detail.findViewById(R.id.sharingHospitalEditName)).setText("Town Clinic");
        // The save sends only the remaining photo as item1, and the new hospital name reaches both
        // the server and the phone.
        click(detail, R.id.rightTextView);
        waitFor("back on the record", () -> texts(detail.getWindow().getDecorView()).contains("Town Clinic")
                && detail.findViewById(R.id.pictureDetailHospital) != null);
        Backend.Request sent = last("set_picture");
        assertEquals(id, sent.f("id"));
        assertEquals(sideId, String.valueOf(new JSONObject(sent.f("item1")).getInt("id")));
        assertFalse(sent.fields.containsKey("item2"));
        assertEquals("Town Clinic", record.get("hospitalName"));
        assertEquals("Town Clinic", db().selectPictureInfo(id).getHospitalName());
        assertEquals(sideId, db().selectPictureInfo(id).getPictureId_1());
        // Slot 2 on the phone is emptied.
        assertTrue(db().selectPictureInfo(id).getComment_2().isEmpty());
    }

    @Test
    public void aPhotoAddedAfterACancelledChangeMenuJoinsTheOthers() throws Exception {
        top = signIn();
        Map<String, Object> record = serverRecord(user(), 0, midnight(new GregorianCalendar().get(Calendar.YEAR), Calendar.FEBRUARY, 2),
                "4", "City Hospital", "0");
        items(record).add(serverItem(pngBytes(300, 200), "0", "front"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PictureInfoDetailActivity detail = openRecord(PictureListFragment.TAG, "City Hospital");
        GridView grid = detail.findViewById(R.id.pictureDetailGrid);
        waitFor("the record's images", () -> grid.getAdapter().getCount() == 1);
        click(detail, R.id.rightTextView);
        RecyclerView photos = detail.findViewById(R.id.photographyList);
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageFileLayout).performClick();
        settle();
        // The photo menu is closed with its positive button without choosing an item, and adding a
        // photo afterwards still works.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        addPhoto(detail);
        // The new photo joins the existing one, so the list has two.
        assertEquals(2, photos.getAdapter().getItemCount());
    }

    @Test
    public void deletingARecordShowsAServerErrorThenRemovesIt() throws Exception {
        top = signIn();
        Map<String, Object> record = serverRecord(user(), 0, midnight(new GregorianCalendar().get(Calendar.YEAR), Calendar.APRIL, 4),
                "8", "City Pharmacy", "0");
        items(record).add(serverItem(pngBytes(100, 100), "0", "receipt"));
        String id = String.valueOf(record.get("id"));
        PictureInfoDetailActivity detail = openRecord(PictureListFragment.TAG, "City Pharmacy");
        waitFor("the record's images", () -> last("get_picture") != null && last("get_picture").answer != null);
        click(detail, R.id.rightTextView);
        // In edit mode the delete button sits inside imageDeleteButtonLayout.
        View delete = detail.findViewById(R.id.imageDeleteButtonLayout).findViewById(R.id.button);
        assertEquals("Delete image information", ((TextView) delete).getText().toString());

        // Gone from the server already (deleted on another phone): the user is told, the record stays.
        user().list("picture").remove(record);
        delete.performClick();
        // Each delete asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the server's answer", () -> last("del_picture") != null && last("del_picture").answer != null);
        settle();
        assertTrue(text(ShadowAlertDialog.getLatestAlertDialog()).contains(app.getString(R.string.SysServerErr)));
        // After the failed delete the phone still has the record and the screen stays open.
        assertNotNull(db().selectPictureInfo(id));
        assertFalse(detail.isFinishing());

        // With the record back on the server, the same delete succeeds.
        user().list("picture").add(record);
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the record screen closed", detail::isFinishing);
        // The screen closes with RESULT_OK so the list can drop the record.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertNull(db().selectPictureInfo(id));
        assertFalse(user().list("picture").contains(record));
    }

    @Test
    public void anInstitutionsRecordKeepsItsFieldsAndPhotosAndFivePhotosAreTheLimit() throws Exception {
        top = signIn();
        linkInstitution("City Hospital");
        Map<String, Object> record = serverRecord(user(), 1, midnight(new GregorianCalendar().get(Calendar.YEAR), Calendar.JANUARY, 20),
                "3", "City Hospital", "1");
        // Five photos fill the record, the limit the test name gives.
        for (int i = 1; i <= 5; i++) {
            items(record).add(serverItem(pngBytes(50, 50), "0", "page " + i));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PictureInfoDetailActivity detail = openRecord(PictureSharedListFragment.TAG, "City Hospital");
        GridView grid = detail.findViewById(R.id.pictureDetailGrid);
        waitFor("the record's images", () -> grid.getAdapter().getCount() == 5);
        click(detail, R.id.rightTextView);
        assertEquals("Edit shared information", detail.getHeaderTitle().getText().toString());
        // An institution's record is edited with its date, category and hospital fields disabled.
        assertFalse(detail.findViewById(R.id.sharingData).isEnabled());
        assertFalse(detail.findViewById(R.id.sharingCategory).isEnabled());
        assertFalse(detail.findViewById(R.id.sharingHospitalName).isEnabled());
        // With five photos, the add button is not clickable.
        assertFalse(detail.findViewById(R.id.imageAddButtonLayout).findViewById(R.id.button).isClickable());
        // The dialog shown last before the tap is kept, to check that the tap opens no new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView photos = detail.findViewById(R.id.photographyList);
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageFileLayout).performClick();
        settle();
        // Same object: tapping a photo of this record opened no menu.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
    }

    @Test
    public void aCheckupRecordKeptByAnOlderVersionIsSentOnceTheTopMenuMayWriteFiles() throws Exception {
        // The older version kept checkup photos and comments in their own table; the upgrade keeps them
        // as an unsent record (id "0"), a slot with only a comment too.
        SQLiteDatabase old = db().getWritableDatabase();
        // The row goes into the old table with raw SQL: an encrypted, Base64-encoded picture in
        // slot 1 and comments for slots 1 and 2.
        old.execSQL("insert into medical_check_result (_id, user_id, id, picture1, comment1, comment2) values (?, ?, ?, ?, ?, ?)",
                new Object[] {"1", "", 1, Util.encodeBase64(Util.encryptFromByte("", pngBytes(120, 90))), "checkup 1", "checkup 2"});
        // Version 12 is stored so the helper treats the file as an older schema when it next opens
        // it, which is when the row is moved.
        old.setVersion(12);
        // Closing lets the next open read the stored version and run the upgrade.
        old.close();
        PreferenceUtil.setTeamId(app, "T1");
        // Seconds before launch bound the date the sent record may carry.
        long before = System.currentTimeMillis() / 1000;
        top = launchToTopMenu();
        // The upgrade leaves the moved record unsent, under id "0".
        assertNotNull(db().selectPictureInfo("0"));
        // The top menu asks for storage first; the user allows it.
        settle();
        // Nothing is sent while storage permission is still missing.
        assertNull(last("set_picture"));
        assertTrue(java.util.Arrays.asList(shadowOf(top).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is fed to the top menu's permission callback with the request code it used.
        top.onRequestPermissionsResult(shadowOf(top).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Sending replaces the id "0" row with the server's id.
        waitFor("the record sent", () -> db().selectPictureInfo("0") == null);
        Backend.Request sent = last("set_picture");
        assertEquals("0", sent.f("id"));
        long date = Long.parseLong(sent.f("date"));
        assertTrue(sent.f("date"), date >= before && date <= System.currentTimeMillis() / 1000);
        // Both slots are sent as files: the stored picture and, for the comment-only slot, a
        // second image.
        assertTrue(sent.files.containsKey("image1") && sent.files.containsKey("image2"));
        assertEquals("checkup 1", new JSONObject(sent.f("item1")).getString("comment"));
        assertEquals("checkup 2", new JSONObject(sent.f("item2")).getString("comment"));
        String id = new JSONObject(sent.answer).getString("pictureid");
        assertEquals("checkup 1", db().selectPictureInfo(id).getComment_1());
        assertEquals(sent.f("date"), db().selectPictureInfo(id).getDate());
        // The server holds the record with two items.
        assertEquals(2, items(user().find("picture", id)).size());
    }

    // ---- helpers ----

    private MySosDb db() {
        return ((MySosApplication) app).getMySosDb();
    }

    private Store.User user() {
        // The user of the device added last, which is the one the test signed in with.
        return backend.store.devices.get(backend.store.devices.size() - 1).user;
    }

    /** A record as the server keeps it (what an earlier set_picture left). */
    private Map<String, Object> serverRecord(Store.User u, int type, long date, String category, String hospital, String hospitalFlg) {
        // The id comes from the store's counter. The record starts with an empty item list that
        // serverItem entries are added to.
        Map<String, Object> p = Backend.ok("id", backend.store.id(), "type", String.valueOf(type), "date", String.valueOf(date),
                "category", category, "hospitalName", hospital, "department", "", "hospitalFlg", hospitalFlg);
        p.put("items", new ArrayList<>());
        u.list("picture").add(p);
        return p;
    }

    /**
     * A phone-side row of my images (type "0") with category "9", holding only id, user, date and
     * type.
     */
    private PictureInfoDto localRow(String id, long date) {
        PictureInfoDto dto = new PictureInfoDto();
        dto.setId(id);
        dto.setUserId(PreferenceUtil.getUserId(app));
        dto.setPictureInfoType("0");
        dto.setDate(String.valueOf(date));
        dto.setCategory("9");
        return dto;
    }

    /** Local midnight of a day, in seconds, as the app sends dates. */
    private static long midnight(int year, int month, int day) {
        // GregorianCalendar uses the default time zone and clock time 00:00, and the millis are
        // divided down to seconds.
        return new GregorianCalendar(year, month, day).getTimeInMillis() / 1000;
    }

    private static String day(int year, int month, int day) {
        // Formats a day as the list shows it: 12 May 2024 gives "2024/05/12".
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(midnight(year, month, day) * 1000));
    }

    /** From the top menu to a tab of My Karte, as the signed-in user taps there. */
    private MyKarteActivity openTab(String tag) {
        click(top, R.id.home_icon4_back);
        MyKarteActivity karte = follow(top, MyKarteActivity.class);
        TabLayout tabs = karte.findViewById(R.id.mykarteTabLayout);
        ViewPager pager = karte.findViewById(R.id.mykarteViewPager);
        // -1 marks that no scroll state has been reported yet.
        int[] state = {-1};
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int s) {
                state[0] = s;
            }
        });
        // Fails with the list of tab tags when the tab is not there.
        assertTrue(tabTags(karte).toString(), tabTags(karte).contains(tag));
        tabs.getTabAt(tabTags(karte).indexOf(tag)).select();
        // The pager scrolls to the tab as frames are drawn, and settles.
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // At most 30 frames are drawn, and the loop stops early once the pager reports idle.
        // Unlike showTab in the other test class, it does not fail if the pager never settles.
        for (int i = 0; i < 30 && state[0] != ViewPager.SCROLL_STATE_IDLE; i++) {
            karte.getWindow().getDecorView().draw(new Canvas(frame));
            settle();
        }
        settle();
        return karte;
    }

    private static List<Object> tabTags(MyKarteActivity karte) {
        TabLayout tabs = karte.findViewById(R.id.mykarteTabLayout);
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tags.add(tabs.getTabAt(i).getTag());
        }
        return tags;
    }

    private static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        // Returns the first fragment of that class the activity's manager holds.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Hands what a finished screen returns to the screen that started it. */
    private void deliver(Activity caller, Activity started) {
        // Only a finishing screen has a result to hand back.
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        settle();
    }

    private Backend.Request last(String name) {
        Backend.Request found = null;
        // Scans every request and keeps the last match, so it returns null when none was sent.
        for (Backend.Request r : backend.received()) {
            if (r.name.equals(name)) {
                found = r;
            }
        }
        return found;
    }

    private static void clickText(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no " + text, v);
        // Climbs from the text's view to the nearest ancestor with a click listener. If none has
        // one, the topmost view reached is clicked.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        // Depth-first search for a TextView whose whole text equals the given string.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Joins a medical institution that shares pictures, as the services' QR code join leaves it. */
    private void linkInstitution(String name) throws Exception {
        // The entry is written to the server's outservice list and appended to the saved
        // out-service info, so both sides know the institution.
        Map<String, Object> service = Backend.ok("servicetype", "2", "servicename", name, "officecode", "H1",
                "mysosoutid", String.valueOf(backend.store.id()), "user_id", String.valueOf(user().id), "picture_flg", "1");
        user().list("outservice").add(service);
        PreferenceUtil.appendOutServiceInfo(app, new JSONObject(service).toString());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> record) {
        // The items list holds item maps, and the double cast avoids an unchecked generic
        // conversion error.
        return (List<Map<String, Object>>) (List<?>) record.get("items");
    }

    /** An image or PDF of a record as the server keeps it, with its address. */
    private Map<String, Object> serverItem(byte[] file, String type, String comment) {
        // The file is stored under "f" plus a fresh id, and the thumbnail and the original share
        // one URL.
        String fileId = "f" + backend.store.id();
        backend.store.files.put(fileId, file);
        String url = "http://localhost:" + backend.port() + "/files/" + fileId;
        return Backend.ok("id", backend.store.id(), "type", type, "url", url, "thumb", url, "size", String.valueOf(file.length),
                "comment", comment);
    }

    /** From the list of a tab to the record showing that text. */
    private PictureInfoDetailActivity openRecord(String tab, String text) {
        MyKarteActivity karte = openTab(tab);
        // Waits until the record's text appears anywhere in My Karte's window before tapping it.
        waitFor("the list", () -> find(karte.getWindow().getDecorView(), text) != null);
        clickText(karte, text);
        return follow(karte, PictureInfoDetailActivity.class);
    }

    private void chooseCategory(Activity add, String category) {
        click(add, R.id.sharingTypeArea);
        choose(add, category);
    }

    /** Picks an entry of the selection list the screen opened, scrolling to it. */
    private void choose(Activity caller, String name) {
        SelectItemActivity select = follow(caller, SelectItemActivity.class);
        settle();
        RecyclerView list = select.findViewById(R.id.select_item_list);
        // RecyclerView holds views only for rows near the screen, so the loop scrolls one position
        // at a time until the entry is found.
        for (int i = 0; i < list.getAdapter().getItemCount() && find(list, name) == null; i++) {
            list.scrollToPosition(i);
            settle();
        }
        clickText(select, name);
        deliver(caller, select);
    }

    /** Adds a photo from the gallery, cropped, as the user picks it. */
    private void addPhoto(Activity add) throws IOException {
        click(add, R.id.button);
        // The photo button opens a chooser, and item 0 starts a document picker
        // (ACTION_OPEN_DOCUMENT).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker's answer is the file URI of a freshly written 640x480 PNG in the cache
        // directory.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("gallery.png", 640, 480))));
        CropImageActivity crop = follow(add, CropImageActivity.class);
        settle();
        // Saving the crop returns the cropped photo to the form through deliver.
        click(crop, R.id.new_save_button);
        deliver(add, crop);
    }

    private static byte[] pngBytes(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of that size, encoded as PNG in memory.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** An image file as a gallery or camera app leaves it. */
    private File png(String name, int width, int height) throws IOException {
        // The file goes in the app's cache directory, where a picked photo is expected to stay
        // after the add.
        File f = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }
}
