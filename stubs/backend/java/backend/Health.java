// Stand-in for the app's server (not available): the health data paths.
package backend;

import static backend.Backend.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend.Fail;
import backend.Backend.Request;
import backend.Store.User;

/**
 * Health data. Steps and calories by day, weight, blood pressure and body temperature records
 * (sent by the app's sync as JSON, or entered by hand), their lists by period, their monthly
 * totals (steps, calories) or averages (the rest) by year, the latest values, the data source
 * settings, the OMRON connect link and the health score page.
 */
final class Health {
    static final String DAY_TAKEN = "ERR44006";
    static final String OMRON = "2";
    private static final String[] KINDS = {"weight", "bp", "bt"};

    private Health() {
    }

    static void register(Backend b) {
        Store s = b.store;
        b.api("set_step", (r, d) -> {
            for (Map<String, Object> it : items(r, "steps")) {
                Map<String, Object> day = byDate(d.user.list("steps"), day(String.valueOf(it.get("date"))));
                if (day == null) d.user.list("steps").add(day = ok("date", day(String.valueOf(it.get("date")))));
                day.put("step", text(it.get("step")));
                day.put("calorie", text(it.getOrDefault("calorie", day.getOrDefault("calorie", "0"))));
                day.put("at", System.currentTimeMillis());
            }
            d.user.list("steps").sort((x, y) -> String.valueOf(x.get("date")).compareTo(String.valueOf(y.get("date"))));
            return ok();
        });
        b.api("get_step", (r, d) -> ok("steps", days(d.user, r, "step"), "graph", Pages.graph("step", d.user, r)));
        b.api("get_calorie", (r, d) -> ok("calories", days(d.user, r, "calorie"), "graph", Pages.graph("calorie", d.user, r)));
        b.api("get_step_year", (r, d) -> ok("steps", totals(d.user.list("steps"), r.f("year"), "step"),
                "graph", Pages.graph("step", d.user, r), "avg_step", avg(d.user.list("steps"), r.f("year"), "step")));
        b.api("get_calorie_year", (r, d) -> ok("calories", totals(d.user.list("steps"), r.f("year"), "calorie"),
                "graph", Pages.graph("calorie", d.user, r), "avg_calorie", avg(d.user.list("steps"), r.f("year"), "calorie")));

        b.api("set_weight", (r, d) -> {
            for (Map<String, Object> it : items(r, "weight")) measure(s, d.user, "weight", stamp(text(it.get("date"))), "0", "bw", text(it.get("weight")), "bf", "");
            return ok();
        });
        b.api("set_weight_man", (r, d) -> ok("id", manual(s, d.user, "weight", r, "weight>bw", "bodyfat>bf").get("id")));
        b.api("set_bp_measure", (r, d) -> {
            for (Map<String, Object> it : items(r, "bp")) {
                measure(s, d.user, "bp", stamp(text(it.get("date"))), "0", "high", text(it.get("high")), "low", text(it.get("low")),
                        "hr", text(it.getOrDefault("hr", "")));
            }
            return ok();
        });
        b.api("set_bp_measure_man", (r, d) -> ok("id", manual(s, d.user, "bp", r, "high", "low", "hr").get("id")));
        b.api("set_body_temp_man", (r, d) -> {
            Map<String, Object> rec = manual(s, d.user, "bt", r, "temperature", "symptom");
            // Symptom "0" is the list's "none" row.
            rec.put("symptom_flg", Arrays.asList(String.valueOf(rec.get("symptom")).split(",")).stream()
                    .anyMatch(k -> !k.isEmpty() && !k.equals("0")) ? "1" : "0");
            return ok("id", rec.get("id"));
        });
        b.api("get_weight", (r, d) -> ok("weight", period(d.user.list("weight"), r), "graph", Pages.graph("weight", d.user, r)));
        b.api("get_bp_measure", (r, d) -> ok("bp", period(d.user.list("bp"), r), "graph", Pages.graph("bp", d.user, r)));
        b.api("get_bodytemperature", (r, d) -> ok("bt", period(d.user.list("bt"), r), "graph", Pages.graph("bt", d.user, r)));
        b.api("get_weight_year", (r, d) -> ok("weight", months(d.user.list("weight"), r.f("year"), "bw", "bf"), "graph", Pages.graph("weight", d.user, r)));
        b.api("get_bp_measure_year", (r, d) -> ok("bp", months(d.user.list("bp"), r.f("year"), "high", "low", "hr"), "graph", Pages.graph("bp", d.user, r)));
        b.api("get_bodytemperature_year", (r, d) -> {
            List<Object> l = months(d.user.list("bt"), r.f("year"), "temperature", "symptom_flg");
            for (Object o : l) {
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
                m.put("bt", m.remove("temperature"));
            }
            return ok("temperature", l, "graph", Pages.graph("bt", d.user, r));
        });
        b.api("del_weight", (r, d) -> Karte.del(d.user, "weight", r.f("id")));
        b.api("del_bp_measure", (r, d) -> Karte.del(d.user, "bp", r.f("id")));
        b.api("del_bodytemperature", (r, d) -> Karte.del(d.user, "bt", r.f("id")));

        b.api("set_healthdata_setting", (r, d) -> {
            for (String k : new String[] {"bp", "weight", "step"}) if (r.fields.containsKey(k)) d.user.healthSetting.put(k, r.f(k));
            return ok();
        });
        b.api("get_healthdata_setting", (r, d) -> {
            Map<String, Object> m = new LinkedHashMap<>(d.user.healthSetting);
            m.put("omron_signin_url", signin(r, d));
            return m;
        });
        b.api("get_healthdata", (r, d) -> {
            User u = d.user;
            Map<String, Object> today = byDate(u.list("steps"), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            Map<String, Object> bp = last(u, "bp"), bt = last(u, "bt"), bw = last(u, "weight");
            return ok("signin_url", signin(r, d),
                    "step", ok("step", today == null ? "" : today.get("step"), "graph", Pages.graph("step", u, r)),
                    "bp", ok("low", bp.get("low"), "high", bp.get("high"), "hr", bp.get("hr"), "date", bp.get("date")),
                    "bt", ok("id", text(bt.get("id")), "temperature", bt.get("temperature"), "date", bt.get("date"), "symptom", bt.get("symptom")),
                    "bw", ok("weight", bw.get("bw"), "bodyfat", bw.get("bf"), "date", bw.get("date")));
        });
        b.api("get_physical_activity", (r, d) -> {
            Map<String, Object> today = byDate(d.user.list("steps"), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            // Steps come by day; the day's count shows at the hour it was last sent.
            int at = today == null ? -1 : Integer.parseInt(new SimpleDateFormat("H").format(new Date((Long) today.get("at"))));
            List<Object> hours = new ArrayList<>();
            for (int h = 0; h < 24; h++) hours.add(ok("step", h == at ? today.get("step") : "0"));
            return ok("steps", today == null ? "0" : today.get("step"), "hours", hours, "signin_url", signin(r, d));
        });
        b.api("set_omron_login", (r, d) -> {
            String code = Account.need(r, "code");
            if (d.user.omronCode.isEmpty() || !code.equals(d.user.omronCode)) throw new Fail(Backend.BAD_INPUT);
            d.user.omronCode = "";
            d.user.omronLinked = true;
            return ok();
        });
        b.page("/healthscore/", (r, x) -> {
            // The page of the device named by X-AppId: the latest value of each kind of health data.
            Store.Device d = s.device(r.headers.getOrDefault("x-appid", ""));
            if (d == null) return null;
            User u = d.user;
            List<Map<String, Object>> steps = u.list("steps");
            Map<String, Object> day = steps.isEmpty() ? ok() : steps.get(steps.size() - 1), bp = last(u, "bp"), bw = last(u, "weight"), bt = last(u, "bt");
            String[][] rows = {{"Steps", text(day.get("date")), text(day.get("step"))}, {"Calories", text(day.get("date")), text(day.get("calorie"))},
                    {"Blood pressure", text(bp.get("date")), text(bp.get("high")) + "/" + text(bp.get("low"))}, {"Heart rate", text(bp.get("date")), text(bp.get("hr"))},
                    {"Weight", text(bw.get("date")), text(bw.get("bw"))}, {"Body fat", text(bw.get("date")), text(bw.get("bf"))},
                    {"Body temperature", text(bt.get("date")), text(bt.get("temperature"))}};
            StringBuilder t = new StringBuilder("<table>");
            for (String[] row : rows) {
                t.append("<tr><th>").append(row[0]).append("</th><td>").append(Pages.esc(row[1])).append("</td><td>").append(Pages.esc(row[2])).append("</td></tr>");
            }
            return Pages.page("Health score", t.append("</table>").toString());
        });
        b.api("get_dialysis", (r, d) -> ok("dialysis", d.user.list("dialysis")));
    }

    /** The OMRON connect sign-in page while a setting names OMRON and the link is not made, else "". */
    private static String signin(Request r, Store.Device d) {
        Map<String, String> h = d.user.healthSetting;
        boolean wanted = OMRON.equals(h.get("bp")) || OMRON.equals(h.get("weight")) || OMRON.equals(h.get("step"));
        return wanted && !d.user.omronLinked ? r.base() + "omron/login.aspx?appid=" + d.appId : "";
    }

    /** What login2 gives as "healthdata": the settings and the dates of the latest data. */
    static Map<String, Object> latest(User u) {
        Map<String, Object> steps = u.list("steps").isEmpty() ? ok() : u.list("steps").get(u.list("steps").size() - 1);
        return ok("bp", u.healthSetting.get("bp"), "step", u.healthSetting.get("step"), "weight", u.healthSetting.get("weight"),
                "lateststepdate", steps.getOrDefault("date", ""), "latestbpdate", last(u, "bp").get("date"),
                "latestweightdate", last(u, "weight").get("date"));
    }

    /** The newest record of a kind, or one with empty values. */
    private static Map<String, Object> last(User u, String kind) {
        Map<String, Object> best = null;
        for (Map<String, Object> m : u.list(kind)) if (best == null || text(m.get("date")).compareTo(text(best.get("date"))) >= 0) best = m;
        if (best != null) return best;
        return ok("id", "", "date", "", "high", "", "low", "", "hr", "", "bw", "", "bf", "", "temperature", "", "symptom", "");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Request r, String key) {
        Object l = r.json instanceof Map ? ((Map<String, Object>) r.json).get(key) : null;
        if (!(l instanceof List)) throw new Fail(Backend.BAD_INPUT);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : (List<Object>) l) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    /** Keeps a measurement; one sent again for the same time replaces the earlier one. */
    private static Map<String, Object> measure(Store s, User u, String kind, String date, String manual, String... kv) {
        Map<String, Object> rec = null;
        for (Map<String, Object> m : u.list(kind)) if (date.equals(m.get("date")) && manual.equals(m.get("manual_flg"))) rec = m;
        if (rec == null) u.list(kind).add(rec = ok("id", String.valueOf(s.id()), "date", date, "manual_flg", manual));
        for (int i = 0; i + 1 < kv.length; i += 2) rec.put(kv[i], kv[i + 1]);
        return rec;
    }

    /** A measurement entered by hand: the record the id names (when a positive number) or a new one. */
    private static Map<String, Object> manual(Store s, User u, String kind, Request r, String... fields) {
        String id = r.f("id").trim();
        Map<String, Object> rec;
        if (id.matches("\\d+") && Long.parseLong(id) > 0) {
            rec = u.find(kind, id);
            if (rec == null) throw new Fail(Backend.BAD_INPUT);
        } else {
            u.list(kind).add(rec = ok("id", String.valueOf(s.id())));
        }
        rec.put("date", stamp(Account.need(r, "date")));
        rec.put("manual_flg", r.fields.containsKey("manual_flg") ? r.f("manual_flg") : "1");
        for (String f : fields) {
            String[] p = f.split(">");
            rec.put(p[p.length - 1], r.f(p[0]));
        }
        return rec;
    }

    private static Map<String, Object> byDate(List<Map<String, Object>> l, String date) {
        for (Map<String, Object> m : l) if (date.equals(m.get("date"))) return m;
        return null;
    }

    /** Records of the period [from, to] (yyyy/MM/dd, both optional), newest first. */
    private static List<Object> period(List<Map<String, Object>> l, Request r) {
        String from = r.f("from").replace('/', '-'), to = r.f("to").replace('/', '-');
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : l) {
            String day = day(text(m.get("date")));
            if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) out.add(m);
        }
        out.sort((a, c) -> text(((Map<?, ?>) c).get("date")).compareTo(text(((Map<?, ?>) a).get("date"))));
        return out;
    }

    /** Steps or calories by day of the period: {date, key}. */
    private static List<Object> days(User u, Request r, String key) {
        List<Object> out = new ArrayList<>();
        for (Object o : period(u.list("steps"), r)) out.add(ok("date", ((Map<?, ?>) o).get("date"), key, ((Map<?, ?>) o).get(key)));
        return out;
    }

    /** Monthly averages of the year: {month "1".."12", key...}, only months with data. */
    private static List<Object> months(List<Map<String, Object>> l, String year, String... keys) {
        List<Object> out = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            String prefix = year + String.format("-%02d", month);
            Map<String, Object> m = ok("month", String.valueOf(month));
            boolean any = false;
            for (String k : keys) {
                double sum = 0;
                int n = 0;
                for (Map<String, Object> rec : l) {
                    String v = text(rec.get(k));
                    if (text(rec.get("date")).startsWith(prefix) && v.matches("-?\\d+(\\.\\d+)?")) {
                        sum += Double.parseDouble(v);
                        n++;
                    }
                }
                any |= n > 0;
                m.put(k, n == 0 ? "" : number(sum / n, k));
            }
            if (any) out.add(m);
        }
        return out;
    }

    /** Totals by month of the year: {month "1".."12", key}, only months with data. */
    private static List<Object> totals(List<Map<String, Object>> l, String year, String key) {
        List<Object> out = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            String prefix = year + String.format("-%02d", month);
            long sum = 0;
            boolean any = false;
            for (Map<String, Object> rec : l) {
                if (text(rec.get("date")).startsWith(prefix) && text(rec.get(key)).matches("\\d+")) {
                    sum += Long.parseLong(text(rec.get(key)));
                    any = true;
                }
            }
            if (any) out.add(ok("month", String.valueOf(month), key, String.valueOf(sum)));
        }
        return out;
    }

    /** The average over the days of the year with a value above zero. */
    private static String avg(List<Map<String, Object>> l, String year, String key) {
        double sum = 0;
        int n = 0;
        for (Map<String, Object> rec : l) {
            if (text(rec.get("date")).startsWith(year + "-") && text(rec.get(key)).matches("\\d+(\\.\\d+)?") && Double.parseDouble(text(rec.get(key))) > 0) {
                sum += Double.parseDouble(text(rec.get(key)));
                n++;
            }
        }
        return n == 0 ? "0" : String.valueOf(Math.round(sum / n));
    }

    private static String number(double v, String key) {
        if (key.equals("symptom_flg")) return v > 0 ? "1" : "0";
        return key.equals("bw") || key.equals("bf") || key.equals("temperature") ? String.format("%.1f", v) : String.valueOf(Math.round(v));
    }

    static String text(Object o) {
        if (o == null) return "";
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return String.valueOf(o);
    }

    /** The day (yyyy-MM-dd) of a date in any of the forms the app sends. */
    static String day(String date) {
        return stamp(date).substring(0, 10);
    }

    /** A date as "yyyy-MM-dd HH:mm": from epoch seconds or milliseconds, or from text. */
    static String stamp(String date) {
        String d = date.trim();
        if (d.matches("\\d{9,}")) {
            long t = Long.parseLong(d);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t < 100_000_000_000L ? t * 1000 : t));
        }
        d = d.replace('/', '-');
        if (d.matches("\\d{4}-\\d{2}-\\d{2}")) return d + " 00:00";
        if (d.matches("\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{2}.*")) {
            String[] p = d.split("[ :]");
            return String.format("%s %02d:%s", p[0], Integer.parseInt(p[1]), p[2]);
        }
        throw new Fail(Backend.BAD_INPUT);
    }
}
