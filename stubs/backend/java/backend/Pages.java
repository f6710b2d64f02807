// Stand-in for the app's server (not available): the WebView pages and uploaded files.
package backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import backend.Backend.Request;
import backend.Store.Device;
import backend.Store.User;

/**
 * The pages the app opens in a WebView (health graphs, the step dashboard and ranking, the OMRON
 * connect sign-in, the medicine search, the DICOM viewer, the password reset link, pages an
 * operator put in the reference data "pages") and the uploaded files, all made from what the
 * server holds.
 */
final class Pages {
    private Pages() {
    }

    static void register(Backend b) {
        Store s = b.store;
        b.page("/files/", (r, x) -> {
            String id = r.path.substring("/files/".length());
            byte[] f = s.files.get(id);
            if (f == null) return null;
            Long t = s.fileTimes.get(id);
            if (t != null) x.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(java.time.Instant.ofEpochMilli(t).atZone(java.time.ZoneOffset.UTC)));
            String head = new String(f, 0, Math.min(4, f.length), StandardCharsets.ISO_8859_1);
            Backend.send(x, r, 200, head.equals("%PDF") ? "application/pdf" : head.startsWith("\u0089PNG") ? "image/png" : "image/jpeg", f);
            return null;
        });
        b.page("/graph/dashboard/", (r, x) -> page("Today", "<p>" + esc(r.f("step")) + " / " + esc(r.f("goalstep")) + " steps</p><p>"
                + esc(r.f("calorie")) + " / " + esc(r.f("goalcalorie")) + " kcal</p><p>" + esc(r.f("steps")) + "</p>"));
        b.page("/graph/", (r, x) -> {
            User u = user(s, r.f("user"));
            if (u == null) return null;
            String kind = r.name.replace(".aspx", "");
            String[] keys = kind.equals("step") ? new String[] {"step"} : kind.equals("calorie") ? new String[] {"calorie"}
                    : kind.equals("weight") ? new String[] {"bw", "bf"} : kind.equals("bp") ? new String[] {"high", "low", "hr"}
                    : kind.equals("bt") ? new String[] {"temperature", "symptom"} : new String[] {"ages", "level"};
            String list = kind.equals("step") || kind.equals("calorie") ? "steps" : kind;
            String from = r.f("from").replace('/', '-'), to = r.f("to").replace('/', '-'), year = r.f("year");
            StringBuilder t = new StringBuilder("<table><tr><th>date</th>");
            for (String k : keys) t.append("<th>").append(k).append("</th>");
            for (Map<String, Object> rec : u.list(list)) {
                String date = String.valueOf(rec.get("date")).replace('/', '-');
                if (!from.isEmpty() && date.compareTo(from) < 0 || !to.isEmpty() && date.substring(0, Math.min(10, date.length())).compareTo(to) > 0
                        || !year.isEmpty() && !date.startsWith(year)) continue;
                t.append("<tr><td>").append(esc(date)).append("</td>");
                for (String k : keys) t.append("<td>").append(esc(String.valueOf(rec.getOrDefault(k, "")))).append("</td>");
                t.append("</tr>");
            }
            return page(kind, t.append("</table>").toString());
        });
        b.page("/mind/ranking/", (r, x) -> {
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            List<Object[]> rows = new ArrayList<>();
            for (User u : s.users) {
                if (u.tenant.isEmpty() || !u.tenant.equals(r.f("tenantcode"))) continue;
                long steps = 0;
                for (Map<String, Object> d : u.list("steps")) if (today.equals(d.get("date"))) steps = Long.parseLong(Health.text(d.get("step")));
                rows.add(new Object[] {u.name().isEmpty() ? "ID " + u.id : u.name(), steps});
            }
            rows.sort((a, c) -> Long.compare((Long) c[1], (Long) a[1]));
            StringBuilder t = new StringBuilder("<ol>");
            for (Object[] row : rows) t.append("<li>").append(esc(String.valueOf(row[0]))).append(": ").append(row[1]).append("</li>");
            return page("Ranking " + today, t.append("</ol>").toString());
        });
        b.page("/omron/login.aspx", (r, x) -> {
            Device d = s.device(r.f("appid"));
            if (d == null) return null;
            d.user.omronCode = Store.random(8);
            String back = r.base() + "omron/callback?code=" + d.user.omronCode + "&state=" + d.appId;
            return page("OMRON connect", "<a id=\"signin\" href=\"" + esc(back) + "\">Sign in</a>");
        });
        b.page("/omron/callback", (r, x) -> page("OMRON connect", "<p>Signed in.</p>"));
        b.page("/password/reset.aspx", (r, x) -> {
            User u = null;
            for (User c : s.users) if (!c.resetKey.isEmpty() && c.resetKey.equals(r.f("key"))) u = c;
            if (u == null) return page("Password reset", "<p>This link is no longer valid.</p>");
            if (r.method.equals("POST") && !r.f("pw").isEmpty()) {
                u.password = r.f("pw");
                u.resetKey = "";
                u.failedLogins = 0;
                return page("Password reset", "<p>The password was changed.</p>");
            }
            return page("Password reset", "<form method=\"post\"><input type=\"password\" name=\"pw\"><input type=\"submit\"></form>");
        });
        b.page("/medicine/search.aspx", (r, x) -> {
            StringBuilder t = new StringBuilder("<input id=\"Search\" value=\"" + esc(r.f("medname")) + "\"><ul>");
            for (Object o : s.refList("medicines")) {
                String name = o instanceof Map ? String.valueOf(((Map<?, ?>) o).get("name")) : String.valueOf(o);
                if (!name.toLowerCase().contains(r.f("medname").toLowerCase())) continue;
                t.append("<li onclick=\"document.getElementById('Search').value=this.textContent\">").append(esc(name)).append("</li>");
            }
            return page("Medicine", t.append("</ul>").toString());
        });
        b.page("/dicom/view.aspx", (r, x) -> {
            Map<String, Object> keys = s.refs.get("dicom_keys");
            Object st = keys == null ? null : keys.get(r.f("key"));
            if (!(st instanceof Map)) return null;
            StringBuilder t = new StringBuilder("<dl>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) st).entrySet()) t.append("<dt>").append(esc(String.valueOf(e.getKey()))).append("</dt><dd>")
                    .append(esc(String.valueOf(e.getValue()))).append("</dd>");
            return page("DICOM", t.append("</dl>").toString());
        });
        b.page("/", (r, x) -> {
            // Pages an operator keeps: {"pages": {"/privacy/en/": "<html>..."}}
            Map<String, Object> pages = s.refs.get("pages");
            Object p = pages == null ? null : pages.get(r.path);
            return p == null ? null : String.valueOf(p);
        });
    }

    /** Keeps an uploaded file; returns its URL. */
    static String file(Store s, Request r, byte[] bytes) {
        String id = String.valueOf(s.id());
        s.files.put(id, bytes);
        s.fileTimes.put(id, System.currentTimeMillis());
        return r.base() + "files/" + id;
    }

    /** The path (under base_uri, with a leading slash as the app expects) of a user's graph page. */
    static String graph(String kind, User u, Request r) {
        StringBuilder p = new StringBuilder("/graph/" + kind + ".aspx?user=" + u.id);
        for (String k : new String[] {"from", "to", "year"}) {
            if (r != null && !r.f(k).isEmpty()) p.append('&').append(k).append('=').append(java.net.URLEncoder.encode(r.f(k), StandardCharsets.UTF_8));
        }
        return p.toString();
    }

    private static User user(Store s, String id) {
        for (User u : s.users) if (String.valueOf(u.id).equals(id)) return u;
        return null;
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
