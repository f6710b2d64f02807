// Stand-in for the app's server (not available): the QR-joined outside services,
// clinics, DICOM studies and checkup paths.
package backend;

import static backend.Backend.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend.Fail;
import backend.Backend.Request;
import backend.Store.User;

/**
 * The outside services a user joins by QR code (clinics, specific health guidance and health care
 * worker offices, from the reference data "clinics" and "offices"), their consent texts, the
 * clinic's checkup courses and DICOM studies, and the checkups the user enters by hand.
 */
final class Services {
    static final String NOT_PATIENT = "ERR80003";
    static final String NO_IMAGE = "ERR81004";
    static final String ALREADY_COPIED = "ERR82004";

    private Services() {
    }

    static void register(Backend b) {
        Store s = b.store;
        b.api("qrcheck", (r, d) -> {
            String code = Account.need(r, "checkcode");
            for (String kind : new String[] {"clinics", "offices"}) {
                for (Object o : s.refs.getOrDefault(kind, new LinkedHashMap<>()).values()) {
                    if (o instanceof Map && code.equals(String.valueOf(((Map<?, ?>) o).get("checkcode")))) return ok();
                }
            }
            throw new Fail(Jahis.UNREADABLE);
        });
        b.api("agreetextcheck", (r, d) -> {
            Map<String, Object> ref = s.ref("0".equals(r.f("type")) ? "clinics" : "offices", r.f("code"));
            return ok("agree_text", ref == null ? "" : ref.getOrDefault("agree_text", ""));
        });
        b.api("clinic_register", (r, d) -> {
            Map<String, Object> c = s.ref("clinics", r.f("clinicid"));
            if (c == null || (c.get("keycd") != null && !String.valueOf(c.get("keycd")).equals(r.f("keycd")))) throw new Fail(Backend.BAD_INPUT);
            if (c.get("patients") instanceof List && !((List<?>) c.get("patients")).contains(r.f("patientid"))) {
                Map<String, Object> st = Backend.status(NOT_PATIENT);
                st.put("status", 0); // answered as a cancel, not as a failure
                return ok("status", st);
            }
            d.user.list("clinics").removeIf(m -> r.f("clinicid").equals(m.get("clinicid")));
            d.user.list("clinics").add(ok("id", s.id(), "clinicid", r.f("clinicid"), "patientid", r.f("patientid"),
                    "agreeflg", r.f("agreeflg"), "date", String.valueOf(System.currentTimeMillis() / 1000)));
            return ok("clinicinfo", ok("name", c.getOrDefault("name", ""), "address", c.getOrDefault("address", ""),
                    "tel", c.getOrDefault("tel", ""), "primaryFlg", String.valueOf(c.getOrDefault("primaryFlg", "0")),
                    "dialysisFlg", String.valueOf(c.getOrDefault("dialysisFlg", "0"))));
        });
        b.api("shg_joint", (r, d) -> joint(s, d.user, r, "1"));
        b.api("hcw_joint", (r, d) -> joint(s, d.user, r, "2"));
        b.api("hcw_joint_team", (r, d) -> {
            // Joining a team the user is not signed in to needs the QR code's mobile number checked by SMS first.
            boolean ownTeam = !d.user.teamId.isEmpty() && d.user.teamId.equals(r.f("teamid"));
            if (!ownTeam && !(d.user.mobileChecked && d.user.mobile.equals(r.f("mobile").replaceAll("[\\s-]", "")))) {
                throw new Fail(Backend.BAD_INPUT);
            }
            // The user joins the team the QR code names: its id becomes the user's Team ID.
            if (!r.f("teamid").isEmpty()) d.user.teamId = r.f("teamid");
            return joint(s, d.user, r, "2");
        });
        b.api("get_connectservice", (r, d) -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : d.user.list("clinics")) {
                Map<String, Object> ref = s.ref("clinics", String.valueOf(c.get("clinicid")));
                l.add(ok("id", String.valueOf(c.get("clinicid")), "date", c.get("date"), "type", "0",
                        "name", ref == null ? "" : ref.get("name"), "agreeText", ref == null ? "" : ref.getOrDefault("agree_text", "")));
            }
            for (Map<String, Object> o : d.user.list("outservice")) {
                Map<String, Object> ref = s.ref("offices", String.valueOf(o.get("officecode")));
                l.add(ok("id", o.get("mysosoutid"), "date", o.get("date"), "type", o.get("servicetype"), "name", o.get("servicename"),
                        "agreeText", ref == null ? "" : ref.getOrDefault("agree_text", "")));
            }
            return ok("family", List.of(ok("connectservice", l)));
        });

        b.api("get_dicom_list", (r, d) -> ok("study", studies(s, d.user, r.f("clinicid"), "")));
        b.api("get_dicom_list2", (r, d) -> ok("study", studies(s, d.user, "", r.f("studydate"))));
        b.api("get_dicom_key", (r, d) -> {
            for (Object o : studies(s, d.user, r.f("clinicid"), "")) {
                Map<?, ?> st = (Map<?, ?>) o;
                if (st.get("studyInstanceUID").equals(r.f("studyinstanceuid"))) {
                    String key = Store.random(12);
                    s.refs.computeIfAbsent("dicom_keys", k -> new LinkedHashMap<>()).put(key, st);
                    return ok("url", r.base() + "dicom/view.aspx?key=" + key);
                }
            }
            throw new Fail(NOT_PATIENT);
        });
        b.api("add_patient_accept_dicom", (r, d) -> {
            Map<String, Object> study = null;
            for (Object o : s.refs.getOrDefault("clinics", new LinkedHashMap<>()).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                for (Map<String, Object> st : list(e.getValue(), "studies")) {
                    if (!r.f("token").isEmpty() && r.f("token").equals(st.get("token"))) study = study(e.getKey(), (Map<?, ?>) e.getValue(), st);
                }
            }
            if (study == null) throw new Fail(NOT_PATIENT);
            if (Boolean.FALSE.equals(study.get("images"))) throw new Fail(NO_IMAGE);
            for (Map<String, Object> m : d.user.list("studies")) {
                if (m.get("studyInstanceUID").equals(study.get("studyInstanceUID"))) throw new Fail(ALREADY_COPIED);
            }
            study.remove("images");
            d.user.list("studies").add(study);
            return ok("clinicid", study.get("clinicid"), "studyinstanceuid", study.get("studyInstanceUID"));
        });

        b.api("set_examination_forme", (r, d) -> {
            String code = r.f("coursecode");
            Map<String, Object> c = null;
            for (Map<String, Object> m : d.user.list("examination")) if (m.get("code").equals(code)) c = m;
            if (c == null) {
                if (!code.isEmpty()) throw new Fail(Backend.BAD_INPUT);
                d.user.list("examination").add(c = ok("clinicid", "0", "clinicname", "", "code", "M" + s.id()));
                // The date is set once: the edit screen shows it without letting it change.
                c.put("date", Account.need(r, "examinationdate"));
            }
            List<Object> items = new ArrayList<>();
            for (Map.Entry<String, String> f : r.fields.entrySet()) {
                if (!f.getKey().matches("C\\d{6}") || f.getValue().isEmpty()) continue;
                Map<String, Object> ref = s.ref("exam_items", f.getKey());
                items.add(ok("code", f.getKey(), "displayname", ref == null ? f.getKey() : ref.getOrDefault("name", f.getKey()),
                        "unit", ref == null ? "" : ref.getOrDefault("unit", ""), "description", "", "graph", "", "alignment", "",
                        "value", f.getValue(), "reference", "", "level", "", "namebyclinic", "", "sortnum", String.valueOf(items.size() + 1)));
            }
            c.put("name", r.f("course"));
            c.put("age", r.f("age"));
            c.put("manualflg", "1");
            c.put("totalgrade", ok("grade", "", "abnormality", ""));
            c.put("lastupdate", String.valueOf(System.currentTimeMillis() / 1000));
            c.put("group", List.of(ok("code", "0", "name", r.f("course"), "namebyclinic", "", "sortnum", "1", "item", items)));
            return ok("coursecode", c.get("code"));
        });
        b.api("del_examination_forme", (r, d) -> {
            if (!d.user.list("examination").removeIf(m -> m.get("code").equals(r.f("coursecode")))) throw new Fail(Backend.BAD_INPUT);
            return ok();
        });
        b.api("get_examination2_forme", (r, d) -> {
            long since = r.f("lastupdate").matches("\\d+") ? Long.parseLong(r.f("lastupdate")) : 0;
            // The app replaces its whole copy with the courses sent: all of them when any changed
            // since lastupdate, none (only the count, to check its copy against) otherwise.
            List<Map<String, Object>> all = courses(s, d.user);
            boolean changed = false;
            for (Map<String, Object> c : all) {
                String at = String.valueOf(c.getOrDefault("lastupdate", "0"));
                changed |= !at.matches("\\d+") || Long.parseLong(at) >= since; // the app saves its own clock in seconds
            }
            return ok("course", changed ? all : new ArrayList<>(), "count", all.size());
        });
        b.api("get_grading", (r, d) -> {
            for (Map<String, Object> c : courses(s, d.user)) {
                if (!String.valueOf(c.get("code")).equals(r.f("coursecode")) || !String.valueOf(c.get("clinicid")).equals(r.f("clinicid"))) continue;
                Object grade = c.get("totalgrade") instanceof Map ? ((Map<?, ?>) c.get("totalgrade")).get("grade") : "";
                return ok("totalgrade", grade, "comment", c.getOrDefault("comment", ""),
                        "grading", c.getOrDefault("grading", new ArrayList<>()), "legend", c.getOrDefault("legend", new ArrayList<>()));
            }
            throw new Fail(Backend.BAD_INPUT);
        });
    }

    /** Joins the office of the QR code: a new "outservice" entry of the user, answered whole. */
    private static Map<String, Object> joint(Store s, User u, Request r, String type) {
        Map<String, Object> office = s.ref("offices", r.f("officecode"));
        if (office == null || (office.get("pass") != null && !String.valueOf(office.get("pass")).equals(r.f("pass")))) {
            throw new Fail(Backend.BAD_INPUT);
        }
        u.list("outservice").removeIf(m -> r.f("officecode").equals(m.get("officecode")));
        Map<String, Object> e = ok("servicetype", String.valueOf(office.getOrDefault("servicetype", type)),
                "servicename", office.getOrDefault("name", ""), "officecode", r.f("officecode"),
                "mysosoutid", String.valueOf(s.id()), "outservicestaffid", String.valueOf(office.getOrDefault("staffid", "")),
                "user_id", String.valueOf(u.id), "picture_flg", String.valueOf(office.getOrDefault("picture_flg", "0")),
                "agreeflg", r.f("agreeflg"), "date", String.valueOf(System.currentTimeMillis() / 1000));
        u.list("outservice").add(e);
        return new LinkedHashMap<>(e);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object owner, String key) {
        Object l = owner instanceof Map ? ((Map<String, Object>) owner).get(key) : null;
        List<Map<String, Object>> out = new ArrayList<>();
        if (l instanceof List) for (Object o : (List<Object>) l) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    private static Map<String, Object> study(Object clinicId, Map<?, ?> clinic, Map<String, Object> st) {
        return ok("studyDate", st.getOrDefault("studyDate", ""), "modality", st.getOrDefault("modality", ""),
                "clinicid", String.valueOf(clinicId), "clinicname", clinic.get("name"),
                "studyInstanceUID", st.getOrDefault("studyInstanceUID", ""), "images", st.get("images"));
    }

    /**
     * The studies of the clinics the user registered with (as their patient), and those copied by QR;
     * of one clinic and of one day (yyyy/MM/dd, the date part of studyDate) when they are given.
     */
    private static List<Object> studies(Store s, User u, String clinicId, String date) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> reg : u.list("clinics")) {
            Map<String, Object> c = s.ref("clinics", String.valueOf(reg.get("clinicid")));
            for (Map<String, Object> st : list(c, "studies")) {
                if (!String.valueOf(st.get("patientid")).equals(reg.get("patientid"))) continue;
                Map<String, Object> m = study(reg.get("clinicid"), c, st);
                m.remove("images");
                out.add(m);
            }
        }
        out.addAll(u.list("studies"));
        out.removeIf(o -> !clinicId.isEmpty() && !clinicId.equals(((Map<?, ?>) o).get("clinicid"))
                || !date.isEmpty() && !String.valueOf(((Map<?, ?>) o).get("studyDate")).split(" ")[0].equals(date));
        return out;
    }

    /** The checkup courses of the user: the clinics' (for the user's patient id) and those entered by hand. */
    private static List<Map<String, Object>> courses(Store s, User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> reg : u.list("clinics")) {
            Map<String, Object> c = s.ref("clinics", String.valueOf(reg.get("clinicid")));
            for (Map<String, Object> course : list(c, "courses")) {
                if (!String.valueOf(course.get("patientid")).equals(reg.get("patientid"))) continue;
                Map<String, Object> m = new LinkedHashMap<>(course);
                m.remove("patientid");
                m.put("clinicid", String.valueOf(reg.get("clinicid")));
                m.put("clinicname", c.get("name"));
                m.putIfAbsent("manualflg", "0");
                m.putIfAbsent("totalgrade", ok("grade", "", "abnormality", ""));
                m.putIfAbsent("lastupdate", reg.get("date")); // seen by the user since the registration
                out.add(m);
            }
        }
        out.addAll(u.list("examination"));
        return out;
    }
}
