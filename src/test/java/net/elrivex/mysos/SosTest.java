package net.elrivex.mysos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.Json;
import backend.Store;
import net.elrivex.mysos.activity.NearbyActivity;
import net.elrivex.mysos.activity.ReliefRequestActivity;
import net.elrivex.mysos.activity.RescueCallActivity;
import net.elrivex.mysos.activity.RescueHistoryActivity;
import net.elrivex.mysos.activity.SettingActivity;
import net.elrivex.mysos.dialog.ExitDialogFragment;
import net.elrivex.mysos.dto.RescueHistoryDto;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** SOS and emergency help: sending an SOS, the guides, nearby facilities, rescue history, messages. */
public class SosTest extends AppTestBase {
    private MapHost maps;

    @After
    public void removeMaps() {
        MapHost.uninstall();
    }

    /** Location and camera granted, location on, and the phone's last fix at this point. */
    private Location placePhone(double lat, double lon) {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        return l;
    }

    // ---- 1. Send an SOS ----

    @Test
    public void sosFromTopMenuReachesTheGroupsRescuers() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        click(top, R.id.home_icon5_back);
        ReliefRequestActivity sos = follow(top, ReliefRequestActivity.class);
        waitFor("the SOS page", () -> sos.findViewById(R.id.emergency_confirm_send) != null);
        // The group shows the SOS map, so the screen has its four tabs.
        assertEquals(View.VISIBLE, sos.findViewById(R.id.relief_tab_layout).getVisibility());
        click(sos, R.id.emergency_confirm_other);
        click(sos, R.id.emergency_confirm_send);
        waitFor("the SOS sent", () -> backend.received().stream().anyMatch(r -> r.name.equals("emergency_call")) && text(sos).contains(app.getString(R.string.EmergencySent)));
        Backend.Request call = last("emergency_call");
        assertEquals("35.6812", call.f("latitude"));
        assertEquals("139.7671", call.f("longitude"));
        assertEquals("9", call.f("userStatus"));
        assertEquals("1", call.f("principal"));
        Map<String, Object> push = pushTo(sato);
        assertEquals("2", push.get("type"));
        assertEquals(String.valueOf(backend.store.emergencies.get(0).get("ecode")), push.get("ecode"));
        // After sending, the tabs give way to the End button.
        assertEquals(View.GONE, sos.findViewById(R.id.relief_tab_layout).getVisibility());
        click(sos, R.id.new_save_button);
        assertTrue(sos.isFinishing());
    }

    @Test
    public void sosWithoutGroupSaysNobodyReceivesIt() {
        placePhone(35.6812, 139.7671);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon5_back);
        ReliefRequestActivity sos = follow(top, ReliefRequestActivity.class);
        waitFor("the SOS page", () -> sos.findViewById(R.id.emergency_confirm_send) != null);
        assertEquals(View.GONE, sos.findViewById(R.id.relief_tab_layout).getVisibility());
        assertTrue(backend.received().stream().noneMatch(r -> r.name.equals("get_sos_map_enable")));
        click(sos, R.id.emergency_confirm_send);
        waitFor("the answer", () -> text(sos).contains(app.getString(R.string.EmergencySentNoSOSRecipients)));
        assertEquals(View.VISIBLE, sos.findViewById(R.id.new_save_button).getVisibility());
    }

    @Test
    public void sosThatFailsIsSentAgainOnOk() {
        placePhone(35.6812, 139.7671);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon5_back);
        ReliefRequestActivity sos = follow(top, ReliefRequestActivity.class);
        waitFor("the SOS page", () -> sos.findViewById(R.id.emergency_confirm_send) != null);
        Backend down = backend;
        down.stop();
        click(sos, R.id.emergency_confirm_send);
        waitFor("the failure", () -> dialog(sos, "TAG_CONFIRM") != null && dialog(sos, "TAG_CONFIRM").getDialog() != null);
        assertTrue(text(dialog(sos, "TAG_CONFIRM").getDialog()).contains(app.getString(R.string.SysEmergencyErr)));
        // The server is back: the same device, the same group.
        backend = Backend.start(Backend.DEFAULT_PORT);
        backend.store.devices.addAll(down.store.devices);
        backend.store.users.addAll(down.store.users);
        dialog(sos, "TAG_CONFIRM").getDialog().findViewById(android.R.id.button1).performClick();
        waitFor("sent again", () -> text(sos).contains(app.getString(R.string.EmergencySentNoSOSRecipients)));
        assertEquals("35.6812", last("emergency_call").f("latitude"));
    }

    @Test
    public void sosWithLocationOffAsksForItThenSendsTheFixThatComes() {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon5_back);
        ReliefRequestActivity sos = follow(top, ReliefRequestActivity.class);
        waitFor("the SOS page", () -> sos.findViewById(R.id.emergency_confirm_send) != null);
        click(sos, R.id.emergency_confirm_send);
        // No fix and location off: the user is asked to switch it on.
        waitFor("the question", () -> dialog(sos, "TAG_CONFIRM") != null && dialog(sos, "TAG_CONFIRM").getDialog() != null);
        assertTrue(text(dialog(sos, "TAG_CONFIRM").getDialog()).contains(app.getString(R.string.SysGpsOn)));
        dialog(sos, "TAG_CONFIRM").getDialog().findViewById(android.R.id.button1).performClick();
        settle();
        Intent settings = shadowOf(sos).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Switched on in the settings, back to the app: the SOS waits for the first fix and sends it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(sos).receiveResult(settings, Activity.RESULT_CANCELED, null);
        toBackgroundAndBack(sos);
        settle();
        shadowOf(lm).simulateLocation(fix(35.69, 139.70));
        waitFor("the SOS sent", () -> backend.received().stream().anyMatch(r -> r.name.equals("emergency_call")));
        assertEquals("35.69", last("emergency_call").f("latitude"));
        assertEquals("139.7", last("emergency_call").f("longitude"));
    }

    @Test
    public void blockedUserIsToldAndTheScreenEnds() {
        placePhone(35.6812, 139.7671);
        Activity top = launchToTopMenu();
        click(top, R.id.home_icon5_back);
        ReliefRequestActivity sos = follow(top, ReliefRequestActivity.class);
        waitFor("the SOS page", () -> sos.findViewById(R.id.emergency_confirm_send) != null);
        synchronized (backend.store) {
            me().blocked = true;
        }
        click(sos, R.id.emergency_confirm_send);
        waitFor("the exit dialog", () -> sos.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ExitDialogFragment));
        assertTrue(backend.store.emergencies.isEmpty());
    }

    // ---- 5. Rescue history ----

    @Test
    public void historyListsAReceivedSosAndTheRescuerAcceptsIt() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        String ecode = sosReceived(sato, 35.6815, 139.7665, "0");
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.history);
        RescueHistoryActivity history = follow(settings, RescueHistoryActivity.class);
        ListView list = history.findViewById(android.R.id.list);
        waitFor("the SOS listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(row(list, 0).contains(app.getString(R.string.rescueStatus01)));
        // Opening it fetches the SOS, then shows it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        RescueCallActivity call = follow(history, RescueCallActivity.class);
        assertEquals(ecode, last("rescue_call").f("eCode"));
        waitFor("the status", () -> text(call).contains(app.getString(R.string.rescueStatus01)));
        assertTrue(text(call).contains("Sato Ken"));
        assertTrue(text(call).contains("2-4 Marunouchi"));
        click(call, R.id.rescue_call_accept);
        waitFor("accepted", () -> backend.received().stream().anyMatch(r -> r.name.equals("set_emergencycall_status")));
        assertEquals("0", last("rescue_accept").f("denial"));
        assertEquals("3", pushTo(sato).get("type"));
        waitFor("responding", () -> text(call).contains(app.getString(R.string.rescueStatus03)));
        assertEquals(4, backend.store.emergencies.get(0).get("estatus"));
        // Back in the list, the row shows what the SOS screen returned.
        shadowOf(history).receiveResult(followed, shadowOf(call).getResultCode(), shadowOf(call).getResultIntent());
        settle();
        assertTrue(row(list, 0).contains(app.getString(R.string.rescueStatus03)));
    }

    @Test
    public void historyLeavesOutOldAndUnknownSos() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        sosReceived(sato, 35.6815, 139.7665, "0");
        // One received 13 hours ago, one the server no longer knows.
        MySosApplication.getInstance().getMySosDb().insertRescue("old", 35.68, 139.76, System.currentTimeMillis() - 13 * 3600_000L, "Old", 1, "0", "0");
        MySosApplication.getInstance().getMySosDb().insertRescue("gone", 35.68, 139.76, System.currentTimeMillis(), "Gone", 999, "0", "0");
        click(top, R.id.home_setting_img);
        SettingActivity settings = follow(top, SettingActivity.class);
        click(settings, R.id.history);
        RescueHistoryActivity history = follow(settings, RescueHistoryActivity.class);
        ListView list = history.findViewById(android.R.id.list);
        waitFor("the list", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, backend.received().stream().filter(r -> r.name.equals("get_emergencycall_status")).count());
    }

    @Test
    public void historyTabAcceptsOrDeclinesAProxySos() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Store.Device kato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        String fromSato = sosReceived(sato, 35.6815, 139.7665, "1");
        String fromKato = sosReceived(kato, 35.6816, 139.7666, "1");
        ReliefRequestActivity sos = openSos(top);
        click(sos, R.id.relief_tab_3);
        ListView list = sos.findViewById(android.R.id.list);
        waitFor("two listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Each is first fetched and shown; back in the list the user is asked to accept or decline.
        for (int i = 0; i < 2; i++) {
            int row = i;
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
            RescueCallActivity call = follow(sos, RescueCallActivity.class);
            call.finish();
        }
        RescueHistoryDto first = (RescueHistoryDto) list.getAdapter().getItem(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(text(ask).contains(app.getString(R.string.AcceptanceQuestion)));
        ((android.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("declined", () -> list.getAdapter().getCount() == 1);
        assertEquals("1", last("rescue_accept").f("denial"));
        assertEquals(first.getEcode(), last("rescue_accept").f("eCode"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        RescueCallActivity call = follow(sos, RescueCallActivity.class);
        assertEquals("0", last("rescue_accept").f("denial"));
        String accepted = first.getEcode().equals(fromSato) ? fromKato : fromSato;
        assertEquals(accepted, last("rescue_accept").f("eCode"));
        assertEquals("3", pushTo(first.getEcode().equals(fromSato) ? kato : sato).get("type"));
        // Accepted already: no answer buttons on the SOS screen.
        assertEquals(View.GONE, call.findViewById(R.id.rescue_call_buttons).getVisibility());
    }

    @Test
    public void historyTabTellsWhenTheServerCannotBeReached() {
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        sosReceived(sato, 35.6815, 139.7665, "0");
        ReliefRequestActivity sos = openSos(top);
        click(sos, R.id.relief_tab_3);
        ListView list = sos.findViewById(android.R.id.list);
        waitFor("listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        backend.stop();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("the error", () -> dialog(sos, "TAG_INFORMATION") != null && dialog(sos, "TAG_INFORMATION").getDialog() != null);
        assertTrue(text(dialog(sos, "TAG_INFORMATION").getDialog()).contains(app.getString(R.string.SysServerErr)));
        backend = Backend.start(Backend.DEFAULT_PORT);
    }

    // ---- 6. SOS map ----

    @Test
    public void sosMapShowsTheGroupsSosAndRescuers() {
        maps = MapHost.install();
        placePhone(35.6812, 139.7671);
        Store.Device sato = neighbour("DEMOGROUP");
        Store.Device kato = neighbour("DEMOGROUP");
        Activity top = launchToTopMenu();
        joinGroup("DEMOGROUP");
        post(sato, "rescuer_geo_point", "latitude", "35.6820", "longitude", "139.7660");
        post(kato, "emergency_call", "latitude", "35.6815", "longitude", "139.7665", "address", "2-4 Marunouchi", "userStatus", "0", "principal", "0");
        ReliefRequestActivity sos = openSos(top);
        click(sos, R.id.relief_tab_2);
        ShadowLog.stream = System.out;
        settle(); settle(); settle();
        System.out.println("DBG markers " + maps.markers.size() + " listeners " + maps.listeners.keySet() + " cam " + maps.camera);
        backend.received().forEach(r -> System.out.println("DBG " + r.path + " " + r.fields + " -> " + r.code + " " + r.answer));
        waitFor("markers", () -> maps.markers.size() == 2);
        long no = (Long) backend.store.emergencies.get(0).get("emergencycallid");
        MarkerOptions call = maps.markers.stream().filter(m -> m.getTitle().startsWith("No.")).findFirst().get();
        assertEquals("No." + no + "[" + app.getString(R.string.rescueStatus01) + "]", call.getTitle());
        assertTrue(call.getSnippet().endsWith("2-4 Marunouchi"));
        assertTrue(call.getIcon() != null);
        MarkerOptions rescuer = maps.markers.stream().filter(m -> !m.getTitle().startsWith("No.")).findFirst().get();
        assertEquals("Sato Ken", rescuer.getTitle());
        assertEquals(35.6820, rescuer.getPosition().latitude, 1e-9);
        assertTrue(rescuer.getIcon() != null);
        // The camera goes to the group's rescuers.
        assertEquals(35.6820, maps.camera.target.latitude, 1e-9);
        assertTrue(backend.received().stream().anyMatch(r -> r.path.equals("/images/type/marker_rescuer.png") && r.code == 200));
    }

    // ---- helpers ----

    /** The top menu's SOS icon, for a member of a group that shows the SOS map: the screen with its tabs. */
    private ReliefRequestActivity openSos(Activity top) {
        click(top, R.id.home_icon5_back);
        ReliefRequestActivity sos = follow(top, ReliefRequestActivity.class);
        waitFor("the SOS page", () -> sos.findViewById(R.id.emergency_confirm_send) != null);
        return sos;
    }

    /** A request another phone's app makes to the stand-in. */
    private void post(Store.Device from, String api, String... kv) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + backend.port() + "/api/" + api + ".aspx").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("X-AppId", from.appId);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
            c.getInputStream().close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An SOS sent from that phone reached this one, a rescuer: the row FcmWorkManager stores for the push
     * when the phone is within its distance ("1" for manualCall: a proxy SOS). Returns its ecode.
     */
    private String sosReceived(Store.Device from, double lat, double lon, String manualCall) {
        synchronized (backend.store) {
            me().rescuer = true;
        }
        post(from, "emergency_call", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "address", "2-4 Marunouchi",
                "userStatus", "0", "principal", "0");
        Map<String, Object> push = pushTo(me());
        String ecode = String.valueOf(push.get("ecode"));
        MySosApplication.getInstance().getMySosDb().insertRescue(ecode, Double.parseDouble(String.valueOf(push.get("latitude"))),
                Double.parseDouble(String.valueOf(push.get("longitude"))), Long.parseLong(String.valueOf(push.get("dateregistered_ut"))) * 1000L,
                String.valueOf(push.get("message")), Long.parseLong(String.valueOf(push.get("emergencycallid"))), manualCall, "0");
        return ecode;
    }

    private static String row(ListView list, int position) {
        return String.join("\n", texts(list.getAdapter().getView(position, null, list)));
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** The device this app registered with the stand-in. */
    private Store.Device me() {
        String answer = backend.received().stream().filter(r -> r.name.equals("app_init_first")).findFirst().get().answer;
        String appId = String.valueOf(((Map<?, ?>) Json.parse(answer)).get("appid"));
        return backend.store.device(appId);
    }

    /** The user has joined the group, as the group screen leaves it. */
    private void joinGroup(String code) {
        synchronized (backend.store) {
            me().user.group = code;
        }
        Common.putPref("KEY_GROUP_NAME1", String.valueOf(backend.store.ref("groups", code).get("name")), app);
    }

    /** Another phone of the group, whose user is a rescuer. */
    private Store.Device neighbour(String group) {
        synchronized (backend.store) {
            Store.Device d = backend.store.newDevice();
            d.user.group = group;
            d.user.profile.put("lastname", "Sato");
            d.user.profile.put("firstname", "Ken");
            d.rescuer = true;
            return d;
        }
    }

    private Backend.Request last(String name) {
        List<Backend.Request> l = backend.received();
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i).name.equals(name)) return l.get(i);
        }
        throw new AssertionError("no " + name);
    }

    /** The data of the last push the stand-in sent to a device. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> pushTo(Store.Device d) {
        synchronized (backend.store) {
            for (int i = backend.store.outbox.size() - 1; i >= 0; i--) {
                Map<String, Object> m = backend.store.outbox.get(i);
                if ("push".equals(m.get("kind")) && d.appId.equals(m.get("to"))) return (Map<String, Object>) m.get("data");
            }
        }
        throw new AssertionError("no push to " + d.appId);
    }

    private static String text(Activity screen) {
        return String.join("\n", texts(screen.getWindow().getDecorView()));
    }

    /**
     * The map Play services would run, as the test hands it over: SupportMapFragment reaches it through the
     * maps creator. It keeps the camera, the markers added and the listeners set, shows an area around the
     * camera, and reports the camera idle after each move.
     */
    static final class MapHost {
        final List<MarkerOptions> markers = new ArrayList<>();
        final Map<String, Object> listeners = new HashMap<>();
        CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
        private final IGoogleMapDelegate map = proxy(IGoogleMapDelegate.class, this::map);

        static MapHost install() {
            MapHost host = new MapHost();
            setStatic(cls("com.google.android.gms.maps.internal.zzbz"), "zzcl", proxy(cls("com.google.android.gms.maps.internal.zze"), host::creator));
            return host;
        }

        static void uninstall() {
            setStatic(cls("com.google.android.gms.maps.internal.zzbz"), "zzcl", null);
            setStatic(MapsInitializer.class, "zzbm", false);
            setStatic(CameraUpdateFactory.class, "zzf", null);
            setStatic(BitmapDescriptorFactory.class, "zzcm", null);
        }

        private Object creator(Method m, Object[] a) {
            switch (m.getName()) {
                case "zzc":
                    return proxy(IMapFragmentDelegate.class, this::fragment);
                case "zze":
                    return proxy(cls("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate"), this::cameraUpdate);
                case "zzf":
                    return proxy(cls("com.google.android.gms.internal.maps.zze"), (mm, aa) -> ObjectWrapper.wrap(aa == null ? null : aa[0]));
                default:
                    return none(m);
            }
        }

        private Object fragment(Method m, Object[] a) throws Exception {
            switch (m.getName()) {
                case "onCreateView":
                    return ObjectWrapper.wrap(new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication()));
                case "getMapAsync":
                    ((zzap) a[0]).zza(map);
                    return null;
                case "getMap":
                    return map;
                case "isReady":
                    return true;
                default:
                    return none(m);
            }
        }

        private Object cameraUpdate(Method m, Object[] a) {
            switch (m.getName()) {
                case "newCameraPosition":
                    return ObjectWrapper.wrap(a[0]);
                case "newLatLngZoom":
                    return ObjectWrapper.wrap(CameraPosition.fromLatLngZoom((LatLng) a[0], (Float) a[1]));
                case "newLatLng":
                    return ObjectWrapper.wrap(CameraPosition.fromLatLngZoom((LatLng) a[0], camera.zoom));
                default:
                    return ObjectWrapper.wrap(camera);
            }
        }

        private Object map(Method m, Object[] a) throws Exception {
            String name = m.getName();
            switch (name) {
                case "addMarker": {
                    MarkerOptions o = (MarkerOptions) a[0];
                    markers.add(o);
                    String id = "m" + markers.size();
                    return proxy(cls("com.google.android.gms.internal.maps.zzt"), (mm, aa) -> {
                        switch (mm.getName()) {
                            case "getId": return id;
                            case "getTitle": return o.getTitle();
                            case "getSnippet": return o.getSnippet();
                            case "getPosition": return o.getPosition();
                            default: return none(mm);
                        }
                    });
                }
                case "clear":
                    markers.clear();
                    return null;
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    camera = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    if (a[a.length - 1] instanceof zzc) ((zzc) a[a.length - 1]).onFinish();
                    if (listeners.get("setOnCameraIdleListener") instanceof zzn) ((zzn) listeners.get("setOnCameraIdleListener")).onCameraIdle();
                    return null;
                case "getCameraPosition":
                    return camera;
                case "getProjection":
                    return proxy(cls("com.google.android.gms.maps.internal.IProjectionDelegate"), this::projection);
                case "getUiSettings":
                    return proxy(cls("com.google.android.gms.maps.internal.IUiSettingsDelegate"), (mm, aa) -> none(mm));
                default:
                    if (name.startsWith("set") && name.endsWith("Listener")) listeners.put(name, a[0]);
                    return none(m);
            }
        }

        /** An area around the camera, smaller as the zoom grows. */
        private Object projection(Method m, Object[] a) {
            double half = 360 / Math.pow(2, camera.zoom);
            LatLng c = camera.target;
            switch (m.getName()) {
                case "getVisibleRegion": {
                    LatLng sw = new LatLng(c.latitude - half, c.longitude - half), ne = new LatLng(c.latitude + half, c.longitude + half);
                    return new VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude), new LatLng(ne.latitude, sw.longitude), ne, new LatLngBounds(sw, ne));
                }
                case "fromScreenLocation": {
                    Point p = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    return new LatLng(c.latitude, c.longitude + p.x * half / 500);
                }
                default:
                    return ObjectWrapper.wrap(new Point());
            }
        }

        interface Handler {
            Object call(Method m, Object[] a) throws Exception;
        }

        @SuppressWarnings("unchecked")
        static <T> T proxy(Class<T> type, Handler h) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
                if (m.getName().equals("asBinder")) return null;
                if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : "proxy";
                return h.call(m, a);
            });
        }

        private static Object none(Method m) {
            Class<?> t = m.getReturnType();
            if (t == boolean.class) return false;
            if (t == int.class) return 0;
            if (t == float.class) return 0f;
            if (t == long.class) return 0L;
            return t == double.class ? (Object) 0d : null;
        }

        private static Class<?> cls(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void setStatic(Class<?> c, String field, Object value) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(null, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
