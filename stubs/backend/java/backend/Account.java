// Stand-in for the app's server (not available): start-up, tokens, Team ID account,
// profile, tenant, group and message paths.
package backend;

import static backend.Backend.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend.Fail;
import backend.Backend.Request;
import backend.Store.Device;
import backend.Store.User;

/**
 * Start-up, tokens, the Team ID account (regist, login2, password and e-mail changes, SMS check),
 * profile, tenant, group, language and the message list.
 */
final class Account {
    static final String NO_GROUP = "ERR27001";
    private static final String[] INFO = {"lang", "ostype", "brand", "model", "regId", "ver_no", "countrycode", "soundname", "forme"};
    private static final String[] PROFILE = {"lastname", "firstname", "lastkana", "firstkana", "sex", "birthdate",
            "bloodtype", "height", "weight", "note"};

    private Account() {
    }

    static void register(Backend b) {
        Store s = b.store;
        b.api("app_init_first", (r, d) -> {
            Device n = s.newDevice();
            info(r, n);
            Map<String, Object> m = ok("appid", n.appId, "access_token", n.access, "refresh_token", n.refresh);
            m.putAll(init(s, n));
            return m;
        });
        b.api("app_init", (r, d) -> {
            info(r, d);
            return init(s, d);
        });
        b.api("app_foreground", (r, d) -> ok("appupdateflg", s.forceUpdate, "latestver_no", latest(s),
                "groupchat_flg", groupFlag(s, d.user, "groupchat_flg"), "outservice", d.user.list("outservice")));
        b.api("token_generate", (r, d) -> tokens(s, d));
        b.api("token_refresh", (r, d) -> tokens(s, d));
        b.api("language", (r, d) -> {
            d.info.put("lang", need(r, "lang"));
            return ok();
        });
        b.api("get_user", (r, d) -> new LinkedHashMap<>(d.user.profile));
        b.api("user", (r, d) -> {
            // A birthdate (yyyy/MM/dd) that is no date or lies ahead is refused.
            String birth = r.f("birthdate");
            if (!birth.isEmpty() && (!birth.matches("\\d{4}/\\d{2}/\\d{2}")
                    || birth.compareTo(new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date())) > 0)) {
                throw new Fail(Backend.BAD_INPUT);
            }
            for (String k : PROFILE) if (r.fields.containsKey(k)) d.user.profile.put(k, r.f(k));
            byte[] image = r.files.get("image");
            if (image != null) d.user.profile.put("url", Pages.file(s, r, image));
            return ok();
        });
        b.api("rescuer", (r, d) -> {
            d.rescuer = "1".equals(r.f("rescuer"));
            return ok();
        });
        b.api("tenant_code_check", (r, d) -> ok("name", tenant(s, r.f("tenantcode")).get("name")));
        b.api("group", (r, d) -> {
            String code = r.f("groupCode1").trim();
            if (!code.isEmpty() && s.ref("groups", code) == null) throw new Fail(NO_GROUP);
            d.user.group = code;
            return ok("groupName1", groupFlag(s, d.user, "name"), "groupchat_flg", groupFlag(s, d.user, "groupchat_flg"));
        });
        b.api("get_sos_map_enable", (r, d) -> ok("sosmap", groupFlag(s, d.user, "sosmap")));
        b.api("get_message_list", (r, d) -> ok("message", messages(s, d.user, r.f("messageid"))));
        b.api("push_test", (r, d) -> {
            long id = s.id();
            s.push(d, ok("type", "0", "messageid", String.valueOf(id), "message", "push test", "htmltext", ""));
            return ok();
        });

        // ---- Team ID account ----
        b.api("regist", (r, d) -> {
            String mail = need(r, "email").trim();
            String pw = need(r, "pw");
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(Backend.BAD_INPUT);
            String code = r.f("tenantcode");
            if (!code.isEmpty()) tenant(s, code);
            if (s.account(mail) != null) throw new Fail(Backend.TAKEN);
            // The device's own user becomes the account, keeping what it already holds.
            User u = d.user.email.isEmpty() ? d.user : s.newUser();
            u.email = mail;
            u.password = pw;
            u.tenant = code;
            u.teamId = "T" + u.id;
            s.mail("mail", mail, "subject", "Team ID registered", "team_id", u.teamId);
            return ok();
        });
        b.api("login", (r, d) -> login(s, r, d));
        b.api("login2", (r, d) -> login(s, r, d));
        b.api("update_teamid", (r, d) -> {
            User u = d.user;
            String pw = need(r, "pw");
            if (r.fields.containsKey("email")) {
                String mail = r.f("email").trim();
                if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(Backend.BAD_INPUT);
                User other = s.account(mail);
                if (other != null && other != u) throw new Fail(Backend.TAKEN);
                u.email = mail;
                if (u.teamId.isEmpty()) u.teamId = "T" + u.id;
                s.mail("mail", mail, "subject", "Team ID changed", "team_id", u.teamId);
            } else if (u.email.isEmpty()) {
                throw new Fail(Backend.NO_ACCOUNT);
            }
            u.password = pw;
            return ok();
        });
        b.api("password_change", (r, d) -> {
            if (d.user.email.isEmpty() || !d.user.password.equals(r.f("current_pw"))) throw new Fail(Backend.WRONG_LOGIN);
            d.user.password = need(r, "new_pw");
            return ok();
        });
        b.api("password_reset", (r, d) -> {
            User u = s.account(need(r, "email").trim());
            if (u == null) throw new Fail(Backend.NO_ACCOUNT);
            String key = Store.random(12);
            u.resetKey = key;
            s.mail("mail", u.email, "subject", "Password reset", "link", r.base() + "password/reset.aspx?key=" + key);
            return ok();
        });
        b.api("sms_send", (r, d) -> {
            String mobile = need(r, "mobile").replaceAll("[\\s-]", "");
            if (!mobile.matches("\\+?\\d{6,15}")) throw new Fail(Backend.BAD_INPUT);
            User u = d.user;
            u.mobile = mobile;
            u.smsCode = Store.digits(6);
            u.smsUntil = System.currentTimeMillis() + s.smsTtl;
            u.mobileChecked = false;
            s.mail("sms", mobile, "code", u.smsCode);
            return ok();
        });
        b.api("sms_check", (r, d) -> {
            User u = d.user;
            if (u.smsCode.isEmpty() || u.smsUntil < System.currentTimeMillis()) throw new Fail(Backend.CODE_EXPIRED);
            if (!u.smsCode.equals(r.f("code").trim())) throw new Fail(Backend.BAD_INPUT);
            u.smsCode = "";
            u.mobileChecked = true;
            return ok("mobile", u.mobile);
        });
    }

    /** A required field; ERR60400 when it is missing or empty. */
    static String need(Request r, String key) {
        String v = r.f(key);
        if (v.trim().isEmpty()) throw new Fail(Backend.BAD_INPUT);
        return v;
    }

    private static void info(Request r, Device d) {
        for (String k : INFO) if (r.fields.containsKey(k)) d.info.put(k, r.f(k));
    }

    private static Map<String, Object> tokens(Store s, Device d) {
        s.issue(d);
        return ok("access_token", d.access, "refresh_token", d.refresh);
    }

    static Map<String, Object> tenant(Store s, String code) {
        Map<String, Object> t = code.isEmpty() ? null : s.ref("tenants", code);
        if (t == null) throw new Fail(Backend.NO_TENANT);
        return t;
    }

    /** A value of the user's group ("" or "0" when the user has none). */
    static String groupFlag(Store s, User u, String key) {
        Map<String, Object> g = u.group.isEmpty() ? null : s.ref("groups", u.group);
        Object v = g == null ? null : g.get(key);
        return v != null ? String.valueOf(v) : key.equals("name") ? "" : "0";
    }

    /** The latest version number: the one set, else the highest any app reported. */
    static String latest(Store s) {
        String best = s.latestVersion;
        for (Device d : s.devices) {
            String v = d.info.getOrDefault("ver_no", "");
            if (v.matches("\\d+") && (best.isEmpty() || Long.parseLong(v) > Long.parseLong(best))) best = v;
        }
        return best;
    }

    /** What app_init and app_init_first answer besides the ids. */
    private static Map<String, Object> init(Store s, Device d) {
        User u = d.user;
        Object country = s.refs.containsKey("countries") ? s.refs.get("countries").get(d.info.getOrDefault("countrycode", "")) : null;
        Map<String, Object> m = ok("dialysis_flg", dialysis(s, u),
                "appupdateflg", s.forceUpdate, "latestver_no", latest(s),
                "country_emergencynumber", country == null ? "" : String.valueOf(country),
                "user_id", String.valueOf(u.id), "groupchat_flg", groupFlag(s, u, "groupchat_flg"),
                "outservice", u.list("outservice"));
        Map<String, Object> t = u.tenant.isEmpty() ? null : s.ref("tenants", u.tenant);
        if (t != null) {
            m.put("tenant", ok("name", t.getOrDefault("name", ""), "emergencycontact", t.getOrDefault("emergencycontact", "")));
            m.put("wearable", wearable(t));
        }
        return m;
    }

    /** "1" when the user has dialysis records or registered with a clinic that does dialysis. */
    private static String dialysis(Store s, User u) {
        boolean any = !u.list("dialysis").isEmpty();
        for (Map<String, Object> c : u.list("clinics")) {
            Map<String, Object> ref = s.ref("clinics", String.valueOf(c.get("clinicid")));
            any |= ref != null && "1".equals(String.valueOf(ref.get("dialysisFlg")));
        }
        return any ? "1" : "0";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> wearable(Map<String, Object> tenant) {
        Map<String, Object> w = tenant != null && tenant.get("wearable") instanceof Map ? (Map<String, Object>) tenant.get("wearable") : ok();
        return ok("id", w.getOrDefault("id", ""), "name", w.getOrDefault("name", ""), "icon", w.getOrDefault("icon", ""),
                "scheme", w.getOrDefault("scheme", ""));
    }

    private static Map<String, Object> login(Store s, Request r, Device d) {
        String mail = need(r, "email").trim();
        String pw = need(r, "pw");
        String code = r.f("tenantcode");
        if (!code.isEmpty()) tenant(s, code);
        User u = s.account(mail);
        if (u == null) throw new Fail(Backend.WRONG_LOGIN);
        if (u.failedLogins >= s.maxFailedLogins) throw new Fail(Backend.LOCKED);
        if (!u.password.equals(pw)) {
            u.failedLogins++;
            throw new Fail(Backend.WRONG_LOGIN);
        }
        if (!code.isEmpty() && !u.tenant.isEmpty() && !u.tenant.equals(code)) throw new Fail(Backend.WRONG_LOGIN);
        u.failedLogins = 0;
        if (u.tenant.isEmpty()) u.tenant = code;
        for (Device other : s.devicesOf(u)) if (other != d) other.signedInElsewhere = true;
        d.user = u;
        if (r.fields.containsKey("lang")) d.info.put("lang", r.f("lang"));
        s.issue(d);
        Map<String, Object> t = u.tenant.isEmpty() ? null : s.ref("tenants", u.tenant);
        Object country = s.refs.containsKey("countries") ? s.refs.get("countries").get(d.info.getOrDefault("countrycode", "")) : null;
        return ok("team_id", u.teamId, "session_id", Store.random(16),
                "tenant", ok("name", t == null ? "" : t.getOrDefault("name", ""), "emergencycontact", t == null ? "" : t.getOrDefault("emergencycontact", "")),
                "wearable", wearable(t),
                "access_token", d.access, "refresh_token", d.refresh,
                "dialysis_flg", dialysis(s, u),
                "user_id", String.valueOf(u.id), "user", new LinkedHashMap<>(u.profile),
                "healthdata", Health.latest(u),
                "groupchat_flg", groupFlag(s, u, "groupchat_flg"), "group_code", u.group, "group_name", groupFlag(s, u, "name"),
                "country_emergencynumber", country == null ? "" : String.valueOf(country),
                "outservice", u.list("outservice"));
    }

    /** Messages for the user newer than the id given (all when empty), newest first. */
    @SuppressWarnings("unchecked")
    private static List<Object> messages(Store s, User u, String after) {
        long from = after.matches("-?\\d+") ? Long.parseLong(after) : Long.MIN_VALUE;
        List<Object> l = new ArrayList<>();
        for (Object o : s.refList("messages")) {
            Map<String, Object> m = (Map<String, Object>) o;
            long id = ((Number) m.get("id")).longValue();
            if (id <= from) continue;
            if (m.containsKey("tenant") && !String.valueOf(m.get("tenant")).equals(u.tenant)) continue;
            if (m.containsKey("group") && !String.valueOf(m.get("group")).equals(u.group)) continue;
            if (m.containsKey("user_id") && !String.valueOf(m.get("user_id")).equals(String.valueOf(u.id))) continue;
            l.add(ok("messageid", id, "date", m.get("date"), "message", m.getOrDefault("message", ""),
                    "htmltext", m.getOrDefault("htmltext", "")));
        }
        l.sort((a, c) -> Long.compare(((Number) ((Map<String, Object>) c).get("messageid")).longValue(),
                ((Number) ((Map<String, Object>) a).get("messageid")).longValue()));
        return l;
    }
}
