// Stand-in for the app's server (not available): what the server holds.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the server holds. Devices (app ids and their tokens), users (Team ID accounts, profile,
 * per-user lists of records), what it would send out (pushes, mails, SMS: the outbox), uploaded
 * files, and the reference data an operator would enter (tenants, groups, countries, facilities,
 * messages, clinics...), loaded with {@link #load}. Every access runs under the store's lock.
 */
public final class Store {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One installed app, named by its app id. */
    public static final class Device {
        public final long id;
        public final String appId;
        public String access = "", refresh = "";
        public long accessUntil, refreshUntil;
        public User user;
        /** What the app said of itself: lang, brand, model, regId, ver_no, countrycode, soundname... */
        public final Map<String, String> info = new LinkedHashMap<>();
        public boolean blocked, rescuer;
        /** Set when its account signed in on another device; reported once with ERR00017. */
        public boolean signedInElsewhere;
        public Double latitude, longitude;
        public long locatedAt, seenAt;

        Device(long id, String appId) {
            this.id = id;
            this.appId = appId;
        }
    }

    /** A user: anonymous until an e-mail and password are registered (a Team ID). */
    public static final class User {
        public final long id;
        public String email = "", password = "", tenant = "", group = "", teamId = "";
        public int failedLogins;
        public String mobile = "", smsCode = "";
        public long smsUntil;
        public boolean mobileChecked, omronLinked;
        /** The key of the last password reset link, the code the OMRON sign-in page handed out. */
        public String resetKey = "", omronCode = "";
        /** lastname, firstname, lastkana, firstkana, sex, birthdate, bloodtype, height, weight, note, url. */
        public final Map<String, String> profile = new LinkedHashMap<>();
        /** Health data settings: bp, weight, step (the data source of each). */
        public final Map<String, String> healthSetting = new LinkedHashMap<>();
        private final Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<>();

        User(long id) {
            this.id = id;
            for (String k : new String[] {"lastname", "firstname", "lastkana", "firstkana", "sex", "birthdate",
                    "bloodtype", "height", "weight", "note", "url"}) {
                profile.put(k, "");
            }
            for (String k : new String[] {"bp", "weight", "step"}) healthSetting.put(k, "0");
        }

        /** The user's records of one kind (created empty). */
        public List<Map<String, Object>> list(String name) {
            return lists.computeIfAbsent(name, k -> new ArrayList<>());
        }

        /** The record of that kind with that id, or null. */
        public Map<String, Object> find(String name, Object id) {
            for (Map<String, Object> rec : list(name)) {
                if (String.valueOf(rec.get("id")).equals(String.valueOf(id))) return rec;
            }
            return null;
        }

        public String name() {
            return (profile.get("lastname") + " " + profile.get("firstname")).trim();
        }
    }

    public final List<Device> devices = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    /** What the server would send: {"kind":"push"|"mail"|"sms", "to":..., then the content}. */
    public final List<Map<String, Object>> outbox = new ArrayList<>();
    /** Uploaded files by id, served under /files/. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** When each file was stored (ms), sent as its Last-Modified. */
    public final Map<String, Long> fileTimes = new LinkedHashMap<>();
    /** Reference data by kind: "tenants", "groups", "countries", "offices", "clinics" (maps by code). */
    public final Map<String, Map<String, Object>> refs = new LinkedHashMap<>();
    /** Reference lists: "facilities", "messages", "rescuer_types", "medicine_qr"... */
    public final Map<String, List<Object>> refLists = new LinkedHashMap<>();
    /** SOS requests (emergency_call) and call rooms, shared by all users. */
    public final List<Map<String, Object>> emergencies = new ArrayList<>();
    public final List<Map<String, Object>> rooms = new ArrayList<>();

    public long accessTtl = 60 * 60_000L;
    public long refreshTtl = 30L * 24 * 60 * 60_000L;
    public long smsTtl = 10 * 60_000L;
    /** Metres around an SOS: its pushes ask rescuers within it, rescue_call lists facilities within it. */
    public int sosDistance = 1000;
    /** Wrong passwords in a row after which login2 answers ERR60403. */
    public int maxFailedLogins = 5;
    /** Version number the server announces as the latest (the highest any app reported when 0). */
    public String latestVersion = "";
    /** appupdateflg sent with the version: 1 makes older apps update. */
    public int forceUpdate;
    private long seq;

    public synchronized long id() {
        return ++seq;
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextInt();
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(RANDOM.nextInt(10));
        return s.toString();
    }

    /** A new device with a new anonymous user and a first pair of tokens. */
    public Device newDevice() {
        Device d = new Device(id(), random(16));
        d.user = newUser();
        issue(d);
        devices.add(d);
        return d;
    }

    public User newUser() {
        User u = new User(id());
        users.add(u);
        return u;
    }

    public void issue(Device d) {
        long now = System.currentTimeMillis();
        d.access = random(24);
        d.refresh = random(24);
        d.accessUntil = now + accessTtl;
        d.refreshUntil = now + refreshTtl;
    }

    public Device device(String appId) {
        for (Device d : devices) if (d.appId.equals(appId)) return d;
        return null;
    }

    public Device deviceById(long id) {
        for (Device d : devices) if (d.id == id) return d;
        return null;
    }

    public User account(String email) {
        for (User u : users) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    /** Devices the user is signed in on. */
    public List<Device> devicesOf(User u) {
        List<Device> l = new ArrayList<>();
        for (Device d : devices) if (d.user == u) l.add(d);
        return l;
    }

    /** The device a request comes from, by its refresh token, access token or app id. */
    Device caller(Backend.Request r) {
        long now = System.currentTimeMillis();
        String refresh = r.headers.get("x-mysos-refresh-token");
        String token = r.headers.get("x-mysos-token");
        String app = r.headers.get("x-appid");
        Device found = null;
        if (refresh != null) {
            for (Device d : devices) if (!refresh.isEmpty() && d.refresh.equals(refresh) && d.refreshUntil > now) found = d;
            if (found == null) throw new Backend.Fail(Backend.SIGNED_OUT);
        } else if (token != null) {
            for (Device d : devices) if (!token.isEmpty() && d.access.equals(token) && d.accessUntil > now) found = d;
            if (found == null) throw new Backend.Fail(Backend.TOKEN_EXPIRED);
        } else if (app != null) {
            found = device(app);
        }
        if (found == null) throw new Backend.Fail(Backend.NO_USER);
        if (found.blocked) throw new Backend.Fail(Backend.BLOCKED);
        if (found.signedInElsewhere) {
            // Told once; the device goes on as a new anonymous user.
            found.signedInElsewhere = false;
            found.user = newUser();
            throw new Backend.Fail(Backend.SIGNED_IN_ELSEWHERE);
        }
        found.seenAt = now;
        return found;
    }

    /** A reference entry ("tenants", "groups"...) by code, or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> ref(String kind, String code) {
        Object v = refs.computeIfAbsent(kind, k -> new LinkedHashMap<>()).get(code);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    public List<Object> refList(String kind) {
        return refLists.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /**
     * Adds reference data from JSON: objects keyed by code are merged into {@link #refs}, arrays
     * appended to {@link #refLists}. Example: {"tenants":{"T1":{"name":"City","emergencycontact":"0123"}},
     * "facilities":[{"kind":"aed","lat":35.6,"lon":139.7,"name":"Station"}]}.
     */
    @SuppressWarnings("unchecked")
    public synchronized void load(String json) {
        Map<String, Object> all = (Map<String, Object>) Json.parse(json);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            if (e.getValue() instanceof Map) {
                refs.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).putAll((Map<String, Object>) e.getValue());
            } else if (e.getValue() instanceof List) {
                for (Object o : (List<Object>) e.getValue()) {
                    if (o instanceof Map && !((Map<String, Object>) o).containsKey("id")) ((Map<String, Object>) o).put("id", id());
                    if (o instanceof Map && e.getKey().equals("messages")) ((Map<String, Object>) o).putIfAbsent("date", System.currentTimeMillis() / 1000);
                    refList(e.getKey()).add(o);
                }
            }
        }
    }

    /** Records a push the server would send to a device (the data map FcmService reads). */
    public void push(Device to, Map<String, Object> data) {
        Map<String, Object> m = Backend.ok("kind", "push", "to", to.appId, "regId", to.info.getOrDefault("regId", ""));
        m.put("data", data);
        outbox.add(m);
    }

    public void mail(String kind, String to, Object... kv) {
        Map<String, Object> m = Backend.ok("kind", kind, "to", to);
        m.putAll(Backend.ok(kv));
        outbox.add(m);
    }
}
