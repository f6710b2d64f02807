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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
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
import net.elrivex.mysos.activity.SelectItemActivity;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.PictureInfoDto;
import net.elrivex.mysos.fragment.PictureListFragment;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Pictures: my images by year, shared information, adding, opening, editing and deleting picture records. */
public class PicturesTest extends AppTestBase {

    private Activity top;

    @Test
    public void myImagesListTheYearFromTheServerKeepingWhatThePhoneHolds() throws Exception {
        top = launchToTopMenu();
        int year = new GregorianCalendar().get(Calendar.YEAR);
        Store.User u = user();
        Map<String, Object> yearEnd = serverRecord(u, 0, midnight(year, Calendar.DECEMBER, 31), "3", "City Hospital", "0");
        Map<String, Object> spring = serverRecord(u, 0, midnight(year, Calendar.MARCH, 1), "1", "", "0");
        serverRecord(u, 0, midnight(year - 1, Calendar.JUNE, 1), "9", "Old Clinic", "0");
        // What the phone holds from earlier: the spring record with its downloaded image and PDF, and one the
        // server no longer has.
        MySosDb db = db();
        PictureInfoDto kept = localRow(String.valueOf(spring.get("id")), midnight(year, Calendar.MARCH, 1));
        kept.setPictureId_1("41");
        kept.setPictureType_1("1");
        kept.setPictureThumbnail_1("thumb");
        kept.setPdfFilePath_1("file:///data/report.pdf");
        kept.setSize_1("2048");
        kept.setComment_1("report");
        db.insertPictureInfo(kept);
        db.insertPictureInfo(localRow("999", midnight(year, Calendar.MAY, 5)));

        MyKarteActivity karte = openTab(PictureListFragment.TAG);
        PictureListFragment list = fragment(karte, PictureListFragment.class);
        waitFor("the year's list", () -> texts(list.getView()).contains(day(year, Calendar.DECEMBER, 31)));
        List<String> shown = texts(list.getView());
        assertTrue(shown.toString(), shown.contains(String.valueOf(year)));
        assertTrue(shown.toString(), shown.contains("Checkup results") && shown.contains("City Hospital"));
        assertTrue(shown.toString(), shown.contains(day(year, Calendar.MARCH, 1)) && shown.contains("Prescription"));
        assertFalse(shown.toString(), shown.contains(day(year, Calendar.MAY, 5)) || shown.contains("Old Clinic"));
        assertNull(db.selectPictureInfo("999"));
        PictureInfoDto synced = db.selectPictureInfo(String.valueOf(spring.get("id")));
        assertEquals("41", synced.getPictureId_1());
        assertEquals("file:///data/report.pdf", synced.getPdfFilePath_1());
        assertEquals("2048", synced.getSize_1());
        assertEquals("report", synced.getComment_1());
        assertNotNull(db.selectPictureInfo(String.valueOf(yearEnd.get("id"))));

        // The year before.
        list.getView().findViewById(R.id.arrowLeftButton).performClick();
        waitFor("last year's list", () -> texts(list.getView()).contains("Old Clinic"));
        shown = texts(list.getView());
        assertTrue(shown.toString(), shown.contains(String.valueOf(year - 1)) && shown.contains(day(year - 1, Calendar.JUNE, 1)));
        assertFalse(shown.toString(), shown.contains("City Hospital"));
        assertEquals(String.valueOf(year - 1), last("get_picture_list").f("year"));
    }

    @Test
    public void addingARecordSendsItsPhotoAndGivesItsIdToTheList() throws Exception {
        top = launchToTopMenu();
        MyKarteActivity karte = openTab(PictureListFragment.TAG);
        waitFor("the list", () -> last("get_picture_list") != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(karte, R.id.floating_action_button);
        PictureInfoAddActivity add = follow(karte, PictureInfoAddActivity.class);
        assertEquals("New image information", add.getHeaderTitle().getText().toString());
        assertFalse(add.getRightTextView().isEnabled());

        // Category from the list of categories.
        click(add, R.id.sharingTypeArea);
        SelectItemActivity select = follow(add, SelectItemActivity.class);
        settle();
        clickText(select, "Checkup results");
        deliver(add, select);
        assertEquals("Checkup results", ((TextView) add.findViewById(R.id.sharingCategory)).getText().toString());
        ((EditText) add.findViewById(R.id.sharingHospitalEditName)).setText("City Hospital");

        // A photo from the gallery, cropped.
        click(add, R.id.button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("gallery.png", 640, 480))));
        CropImageActivity crop = follow(add, CropImageActivity.class);
        settle();
        click(crop, R.id.new_save_button);
        deliver(add, crop);
        assertTrue(add.getRightTextView().isEnabled());
        EditText comment = add.findViewById(R.id.comment);
        comment.setText("blood test");

        click(add, R.id.rightTextView);
        waitFor("the record saved", add::isFinishing);
        Backend.Request sent = last("set_picture");
        long today = midnight(new GregorianCalendar().get(Calendar.YEAR), new GregorianCalendar().get(Calendar.MONTH),
                new GregorianCalendar().get(Calendar.DAY_OF_MONTH));
        assertEquals(String.valueOf(today), sent.f("date"));
        assertEquals("3", sent.f("category"));
        assertEquals("City Hospital", sent.f("hospitalName"));
        assertEquals("blood test", new JSONObject(sent.f("item1")).getString("comment"));
        assertTrue(sent.files.containsKey("image1"));
        String id = new JSONObject(sent.answer).getString("pictureid");
        // The new id reaches the list.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(Integer.parseInt(id), shadowOf(add).getResultIntent().getIntExtra("key_intent_param", 0));
        PictureInfoDto row = db().selectPictureInfo(id);
        assertEquals(String.valueOf(today), row.getDate());
        assertEquals("3", row.getCategory());
        assertEquals("blood test", row.getComment_1());
        assertEquals(new JSONObject(sent.answer).getString("item1_id"), row.getPictureId_1());
        // The original is kept in a file whose path is stored encrypted.
        assertTrue(new File(Uri.parse(new String(Util.encryptToByte("", Util.decodeBse64(row.getPictureOriginal_1())))).getPath()).exists());
        deliver(karte, add);
        PictureListFragment list = fragment(karte, PictureListFragment.class);
        assertTrue(texts(list.getView()).contains("City Hospital"));
    }

    // ---- helpers ----

    private MySosDb db() {
        return ((MySosApplication) app).getMySosDb();
    }

    private Store.User user() {
        return backend.store.devices.get(backend.store.devices.size() - 1).user;
    }

    /** A record as the server keeps it (what an earlier set_picture left). */
    private Map<String, Object> serverRecord(Store.User u, int type, long date, String category, String hospital, String hospitalFlg) {
        Map<String, Object> p = Backend.ok("id", backend.store.id(), "type", String.valueOf(type), "date", String.valueOf(date),
                "category", category, "hospitalName", hospital, "department", "", "hospitalFlg", hospitalFlg);
        p.put("items", new ArrayList<>());
        u.list("picture").add(p);
        return p;
    }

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
        return new GregorianCalendar(year, month, day).getTimeInMillis() / 1000;
    }

    private static String day(int year, int month, int day) {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(midnight(year, month, day) * 1000));
    }

    /** From the top menu to a tab of My Karte, as a signed-in user taps there. */
    private MyKarteActivity openTab(String tag) {
        PreferenceUtil.setTeamId(app, "T" + user().id);
        click(top, R.id.home_icon4_back);
        MyKarteActivity karte = follow(top, MyKarteActivity.class);
        TabLayout tabs = karte.findViewById(R.id.mykarteTabLayout);
        ViewPager pager = karte.findViewById(R.id.mykarteViewPager);
        int[] state = {-1};
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int s) {
                state[0] = s;
            }
        });
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tag.equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        // The pager scrolls to the tab as frames are drawn, and settles.
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30 && state[0] != ViewPager.SCROLL_STATE_IDLE; i++) {
            karte.getWindow().getDecorView().draw(new Canvas(frame));
            settle();
        }
        settle();
        return karte;
    }

    private static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Hands what a finished screen returns to the screen that started it. */
    private void deliver(Activity caller, Activity started) {
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        settle();
    }

    private Backend.Request last(String name) {
        Backend.Request found = null;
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
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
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

    /** An image file as a gallery or camera app leaves it. */
    private File png(String name, int width, int height) throws IOException {
        File f = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }
}
