// Stand-in for the app's server (not available): reading a medicine record QR code.
package backend;

import static backend.Backend.ok;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend.Fail;
import backend.Backend.Request;
import backend.Store.User;

/**
 * Reads the text of a medicine record QR code (JAHIS layout: a "JAHISTC" header line, then one
 * comma separated record a line: 5 dispensing date, 11 pharmacy, 15 pharmacist, 51 medical
 * institution, 55 doctor and department, 201 medicine, 281 medicine note, 301 usage, 311 usage
 * note) into prescriptions with their medicines, kept with the user's own (qrflg 1). A
 * prescription is taken from its dispensing date for the longest number of days dispensed (301
 * records whose unit counts days); without one its end stays 0.
 */
final class Jahis {
    static final String UNREADABLE = "ERR46001";

    private Jahis() {
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> read(Store s, User u, Request r) {
        Object code = r.json instanceof Map ? ((Map<String, Object>) r.json).get("qrcode") : null;
        String text = code == null ? "" : String.valueOf(code);
        if (!text.startsWith("JAHISTC")) throw new Fail(UNREADABLE);
        List<Map<String, Object>> added = new ArrayList<>();
        List<Map<String, Object>> meds = new ArrayList<>();
        Map<String, Object> p = null;
        for (String line : text.split("\\r?\\n")) {
            String[] f = (line + ",,,,,,").split(",", -1);
            if (f[0].equals("5")) {
                String date = seconds(f[1]);
                p = ok("id", s.id(), "date", date, "hospital", "", "department", "", "doctor", "", "pharmacy", "",
                        "pharmacist", "", "datetakestart", date, "datetakeend", "0", "medicinefee", "0", "takecomment", "",
                        "qrflg", 1, "content", "");
                added.add(p);
                continue;
            }
            if (p == null) continue;
            switch (f[0]) {
                case "11": p.put("pharmacy", f[1]); break;
                case "15": p.put("pharmacist", f[1]); break;
                case "51": p.put("hospital", f[1]); break;
                case "55": p.put("doctor", f[1]); p.put("department", f[2]); break;
                case "201":
                    meds.add(ok("id", s.id(), "rp", num(f[1]), "qrflg", 1, "prescriptionid", String.valueOf(p.get("id")),
                            "medname", f[2], "dose", f[3], "doseunit", f[4], "usage", "", "usageinfo", "",
                            "medicinecomment", "", "dispense", "", "dispenseunit", "", "comment", "", "url", ""));
                    break;
                case "281": each(meds, p, f[1], "medicinecomment", f[2]); break;
                case "301":
                    // Dispensed in days: the JAHIS unit "\u65e5\u5206", or "days".
                    if (num(f[3]) > 0 && (f[4].contains("\u65e5") || f[4].toLowerCase().startsWith("day"))) {
                        long end = Long.parseLong(String.valueOf(p.get("date"))) + num(f[3]) * 86400L;
                        if (end > Long.parseLong(String.valueOf(p.get("datetakeend")))) p.put("datetakeend", String.valueOf(end));
                    }
                    each(meds, p, f[1], "usage", f[2]);
                    each(meds, p, f[1], "dispense", f[3]);
                    each(meds, p, f[1], "dispenseunit", f[4]);
                    break;
                case "311": each(meds, p, f[1], "usageinfo", f[2]); break;
                default: break;
            }
        }
        if (added.isEmpty()) throw new Fail(UNREADABLE);
        u.list("prescription").addAll(added);
        u.list("medicine").addAll(meds);
        return added;
    }

    /** Sets the value on the medicines of that RP number in the prescription. */
    private static void each(List<Map<String, Object>> meds, Map<String, Object> p, String rp, String key, String value) {
        for (Map<String, Object> m : meds) {
            if (m.get("prescriptionid").equals(String.valueOf(p.get("id"))) && m.get("rp").equals(num(rp))) m.put(key, value);
        }
    }

    private static int num(String s) {
        return s.trim().matches("\\d+") ? Integer.parseInt(s.trim()) : 0;
    }

    private static String seconds(String yyyymmdd) {
        try {
            return String.valueOf(new SimpleDateFormat("yyyyMMdd").parse(yyyymmdd.trim()).getTime() / 1000);
        } catch (ParseException e) {
            throw new Fail(UNREADABLE);
        }
    }
}
