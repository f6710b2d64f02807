// Stand-in for the app's server (not available): the My Karte record paths.
package backend;

import static backend.Backend.ok;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend.Fail;
import backend.Backend.Request;
import backend.Store.User;

/**
 * The My Karte records of a user, kept as lists of records (illnesses, medicines, prescriptions,
 * primary doctors, hospital visits, AGEs, pictures, checkup results) and given back as posted,
 * under the keys the app's readers take.
 */
final class Karte {
    private Karte() {
    }

    static void register(Backend b) {
        Store s = b.store;
        // set / get / del triples: {list, answer key, id field, delete field, "posted>kept" fields}
        b.api("illness", (r, d) -> ok("id", save(s, d.user, "illness", r, "illid", "illname>name", "illType>type").get("id")));
        b.api("get_illness", (r, d) -> ok("illness", d.user.list("illness")));
        b.api("del_illness", (r, d) -> {
            del(d.user, "illness", r.f("illid"));
            return ok("illness", d.user.list("illness"));
        });
        b.api("set_primarydoctor", (r, d) -> {
            Map<String, Object> rec = save(s, d.user, "primarydoctor", r, "id", "institute", "dept", "docname", "address", "tel", "docMsg");
            rec.putIfAbsent("date", String.valueOf(System.currentTimeMillis() / 1000));
            return ok("id", rec.get("id"));
        });
        b.api("get_primarydoctor", (r, d) -> ok("primarydoctor", d.user.list("primarydoctor")));
        b.api("del_primarydoctor", (r, d) -> del(d.user, "primarydoctor", r.f("id")));
        b.api("set_attend_hospital", (r, d) -> ok("id", save(s, d.user, "attendhospital", r, "id", "date", "hospital", "department").get("id")));
        b.api("get_attend_hospital", (r, d) -> ok("attendhospital", d.user.list("attendhospital")));
        b.api("del_attend_hospital", (r, d) -> del(d.user, "attendhospital", r.f("id")));

        b.api("medicine", (r, d) -> {
            Map<String, Object> rec = save(s, d.user, "medicine", r, "medId", "prescriptionid", "medname", "dose", "doseunit",
                    "usage", "usageinfo", "medicinecomment", "dispense", "dispenseunit", "comment");
            rec.putIfAbsent("rp", 0);
            rec.putIfAbsent("qrflg", 0);
            rec.putIfAbsent("url", "");
            byte[] image = r.files.get("image");
            if (image != null) rec.put("url", Pages.file(s, r, image));
            return ok("id", rec.get("id"));
        });
        b.api("get_medicine", (r, d) -> ok("medicine", d.user.list("medicine")));
        b.api("del_medicine", (r, d) -> del(d.user, "medicine", r.f("medid")));
        b.api("set_prescription", (r, d) -> {
            Map<String, Object> rec = save(s, d.user, "prescription", r, "id", "date", "hospital", "department", "doctor",
                    "pharmacy", "pharmacist", "datetakestart", "datetakeend", "medicinefee", "takecomment", "qrflg");
            rec.putIfAbsent("content", "");
            return ok("id", rec.get("id"));
        });
        b.api("get_prescription", (r, d) -> ok("prescription", prescriptions(d.user, d.user.list("prescription"))));
        b.api("del_prescription", (r, d) -> {
            del(d.user, "prescription", r.f("id"));
            d.user.list("medicine").removeIf(m -> String.valueOf(m.get("prescriptionid")).equals(r.f("id")));
            return ok();
        });
        b.api("medicine_qr", (r, d) -> ok("prescription", prescriptions(d.user, Jahis.read(s, d.user, r))));
        b.api("get_dept", (r, d) -> {
            Map<String, Object> h = s.ref("hospitals", r.f("hospid"));
            List<Object> depts = new ArrayList<>();
            if (h != null && h.get("dept") instanceof List) for (Object o : (List<?>) h.get("dept")) depts.add(ok("name", o));
            return ok("dept", depts);
        });

        b.api("set_ages", (r, d) -> {
            String date = Account.need(r, "date");
            Map<String, Object> old = null;
            for (Map<String, Object> rec : d.user.list("ages")) if (date.equals(rec.get("date"))) old = rec;
            // updateflg "1" replaces the day's value; a new value for a day already kept is refused.
            if (old != null && !"1".equals(r.f("updateflg"))) throw new Fail(Health.DAY_TAKEN);
            if (old == null) d.user.list("ages").add(old = ok("id", s.id(), "date", date));
            old.put("ages", r.f("ages"));
            old.put("level", r.f("level"));
            d.user.list("ages").sort((a, c) -> String.valueOf(a.get("date")).compareTo(String.valueOf(c.get("date"))));
            return ok();
        });
        b.api("get_ages", (r, d) -> ok("ages", d.user.list("ages"), "graph", Pages.graph("ages", d.user, r)));
        b.api("del_ages", (r, d) -> {
            if (!d.user.list("ages").removeIf(rec -> r.f("date").equals(rec.get("date")))) throw new Fail(Backend.BAD_INPUT);
            return ok();
        });

        b.api("set_picture", (r, d) -> setPicture(s, d.user, r));
        b.api("get_picture_list", (r, d) -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> p : d.user.list("picture")) {
                if (!r.f("type").equals(p.get("type"))) continue;
                if (r.fields.containsKey("year") && !r.f("year").equals(year(String.valueOf(p.get("date"))))) continue;
                l.add(ok("id", p.get("id"), "date", p.get("date"), "category", p.get("category"),
                        // "1": provided by a medical institution (read-only in the app); what the app posts is "0".
                        "hospitalFlg", p.getOrDefault("hospitalFlg", "0"),
                        "hospitalName", p.get("hospitalName"), "department", p.get("department")));
            }
            return ok("picture", l);
        });
        b.api("get_picture", (r, d) -> {
            // Each image with the address of its thumbnail (a PDF: of the file); get_picture_item gives the original.
            List<Object> items = new ArrayList<>();
            for (Object o : (List<?>) picture(d.user, r.f("id")).getOrDefault("items", new ArrayList<>())) {
                Map<?, ?> item = (Map<?, ?>) o;
                items.add(ok("id", String.valueOf(item.get("id")), "type", item.get("type"), "url", item.get("thumb"),
                        "size", item.get("size"), "comment", item.get("comment")));
            }
            return ok("items", items);
        });
        b.api("get_picture_item", (r, d) -> ok("url", item(d.user, r.f("id"), false).get("url")));
        b.api("del_picture", (r, d) -> del(d.user, "picture", r.f("id")));
        b.api("del_picture_item", (r, d) -> {
            item(d.user, r.f("id"), true);
            return ok();
        });

        b.api("medical_check_result", (r, d) -> {
            Map<String, Object> rec = d.user.list("medical_check").isEmpty() ? null : d.user.list("medical_check").get(0);
            if (rec == null) d.user.list("medical_check").add(rec = ok("id", s.id()));
            for (int i = 1; i <= 5; i++) {
                rec.put("comment" + i, r.f("comment" + i));
                rec.put("Picture" + i, r.f("Picture" + i));
            }
            return ok();
        });
        b.api("get_medical_check_result", (r, d) -> d.user.list("medical_check").isEmpty()
                ? ok() : new LinkedHashMap<>(d.user.list("medical_check").get(0)));
    }

    /**
     * Keeps the posted fields as a record of the user's list: the record the id field names when
     * it is a positive number (ERR60400 if there is none), else a new record with a new id.
     * Fields are "posted" or "posted>kept" names.
     */
    static Map<String, Object> save(Store s, User u, String list, Request r, String idField, String... fields) {
        String id = r.f(idField).trim();
        Map<String, Object> rec;
        if (id.matches("\\d+") && Long.parseLong(id) > 0) {
            rec = u.find(list, Long.parseLong(id));
            if (rec == null) throw new Fail(Backend.BAD_INPUT);
        } else {
            rec = ok("id", s.id());
            u.list(list).add(rec);
        }
        for (String f : fields) {
            String[] p = f.split(">");
            if (r.fields.containsKey(p[0])) rec.put(p[p.length - 1], r.f(p[0]));
            else rec.putIfAbsent(p[p.length - 1], "");
        }
        return rec;
    }

    /** Removes the record with that id; ERR60400 when there is none. */
    static Map<String, Object> del(User u, String list, String id) {
        if (!u.list(list).removeIf(rec -> String.valueOf(rec.get("id")).equals(id.trim()))) throw new Fail(Backend.BAD_INPUT);
        return ok();
    }

    /** Prescriptions with their medicines (those posted with the prescription's id). */
    private static List<Object> prescriptions(User u, List<Map<String, Object>> list) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : list) {
            Map<String, Object> m = new LinkedHashMap<>(p);
            List<Object> meds = new ArrayList<>();
            for (Map<String, Object> med : u.list("medicine")) {
                if (String.valueOf(med.get("prescriptionid")).equals(String.valueOf(p.get("id")))) meds.add(med);
            }
            m.put("medicine", meds);
            out.add(m);
        }
        return out;
    }

    /** The year of a date given as epoch seconds or milliseconds, or as text starting with it. */
    static String year(String date) {
        if (date.matches("\\d{9,}")) {
            long t = Long.parseLong(date);
            return new SimpleDateFormat("yyyy").format(new java.util.Date(t < 100_000_000_000L ? t * 1000 : t));
        }
        return date.length() >= 4 ? date.substring(0, 4) : date;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> setPicture(Store s, User u, Request r) {
        Map<String, Object> p = save(s, u, "picture", r, "id", "type", "date", "category", "hospitalName", "department");
        List<Object> items = (List<Object>) p.computeIfAbsent("items", k -> new ArrayList<>());
        Map<String, Object> out = ok("pictureid", String.valueOf(p.get("id")));
        for (int i = 1; i <= 5; i++) {
            out.put("item" + i + "_id", "0");
            if (!r.fields.containsKey("item" + i)) continue;
            Map<String, Object> meta;
            try {
                meta = (Map<String, Object>) Json.parse(r.f("item" + i));
            } catch (RuntimeException e) {
                throw new Fail(Backend.BAD_INPUT);
            }
            String id = String.valueOf(meta.getOrDefault("id", 0));
            Map<String, Object> item = null;
            for (Object o : items) if (String.valueOf(((Map<String, Object>) o).get("id")).equals(id)) item = (Map<String, Object>) o;
            byte[] file = r.files.get("image" + i);
            if (item == null) {
                if (file == null) throw new Fail(Backend.BAD_INPUT);
                items.add(item = ok("id", s.id()));
            }
            item.put("comment", String.valueOf(meta.getOrDefault("comment", "")));
            if (file != null) {
                boolean pdf = new String(file, 0, Math.min(4, file.length), StandardCharsets.ISO_8859_1).equals("%PDF");
                item.put("type", pdf ? "1" : "0");
                item.put("url", Pages.file(s, r, file));
                item.put("thumb", pdf ? item.get("url") : Pages.file(s, r, thumbnail(file)));
                item.put("size", String.valueOf(file.length));
            }
            out.put("item" + i + "_id", String.valueOf(item.get("id")));
        }
        return out;
    }

    /** A copy of an image at most 100 pixels wide and high; the image itself when it can't be read as one. */
    static byte[] thumbnail(byte[] image) {
        try {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(image));
            if (in == null) return image;
            double scale = Math.min(1, 100.0 / Math.max(in.getWidth(), in.getHeight()));
            int w = Math.max(1, (int) (in.getWidth() * scale)), h = Math.max(1, (int) (in.getHeight() * scale));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(in, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            return ImageIO.write(out, "jpg", bytes) ? bytes.toByteArray() : image;
        } catch (IOException | RuntimeException e) {
            return image;
        }
    }

    private static Map<String, Object> picture(User u, String id) {
        Map<String, Object> p = u.find("picture", id.trim());
        if (p == null) throw new Fail(Backend.BAD_INPUT);
        return p;
    }

    /** The picture item with that id (removed when asked); ERR60400 when there is none. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(User u, String id, boolean remove) {
        for (Map<String, Object> p : u.list("picture")) {
            for (Iterator<Object> it = ((List<Object>) p.getOrDefault("items", new ArrayList<>())).iterator(); it.hasNext(); ) {
                Map<String, Object> item = (Map<String, Object>) it.next();
                if (!String.valueOf(item.get("id")).equals(id.trim())) continue;
                if (remove) it.remove();
                return item;
            }
        }
        throw new Fail(Backend.BAD_INPUT);
    }
}
