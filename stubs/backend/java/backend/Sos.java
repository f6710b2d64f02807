// Stand-in for the app's server (not available): the SOS, rescuer, map, facility and
// call paths.
package backend;

import static backend.Backend.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend.Fail;
import backend.Backend.Request;
import backend.Store.Device;

/**
 * SOS requests (emergency_call) sent on as pushes to the group's rescuers, their answers and
 * status, rescuer positions, the SOS map and its marker images, nearby facilities (AED, hospital,
 * pharmacy) from the reference data, the call rooms of group and one-to-one calls (pushes of type 4, 5 and 6 to
 * the other side) and the group chat page (pushes of type 9).
 */
final class Sos {
    private static final String MESH = "0", SFU = "1";

    private Sos() {
    }

    static void register(Backend b) {
        Store s = b.store;
        b.api("emergency_call", (r, d) -> {
            double lat = coord(r, "latitude"), lon = coord(r, "longitude");
            long now = System.currentTimeMillis() / 1000;
            Map<String, Object> e = ok("emergencycallid", s.id(), "ecode", Store.random(8), "device", d.appId,
                    "group", d.user.group, "name", d.user.name(), "latitude", lat, "longitude", lon,
                    "address", r.f("address"), "userStatus", r.f("userStatus"), "principal", r.f("principal"),
                    "dateregistered_ut", now, "estatus", 0, "notdisplay", 0, "accepted", new ArrayList<>());
            s.emergencies.add(e);
            int sent = 0;
            for (Device to : members(s, d.user.group, d)) {
                if (!to.rescuer) continue;
                s.push(to, ok("type", "2", "ecode", e.get("ecode"), "emergencycallid", String.valueOf(e.get("emergencycallid")),
                        "latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "distance", String.valueOf(s.sosDistance),
                        "message", e.get("name"), "dateregistered_ut", String.valueOf(now), "manualcall", "0", "location", r.f("address"),
                        "appId", d.appId));
                sent++;
            }
            return ok("recipients", sent, "emergencycallid", e.get("emergencycallid"), "ecode", e.get("ecode"));
        });
        b.api("get_emergencycall_status", (r, d) -> {
            Map<String, Object> e = emergency(s, "emergencycallid", r.f("emergencycallid"));
            return ok("estatus", e.get("estatus"), "notdisplay", e.get("notdisplay"));
        });
        b.api("set_emergencycall_status", (r, d) -> {
            Map<String, Object> e = emergency(s, "emergencycallid", r.f("emergencycallid"));
            if (!r.f("estatus").matches("\\d+")) throw new Fail(Backend.BAD_INPUT);
            e.put("estatus", Integer.parseInt(r.f("estatus")));
            return ok();
        });
        b.api("rescue_call", (r, d) -> {
            Map<String, Object> e = emergency(s, "ecode", r.f("eCode"));
            double lat = (Double) e.get("latitude"), lon = (Double) e.get("longitude");
            return ok("name", e.get("name"), "userStatus", e.get("userStatus"), "principal", e.get("principal"),
                    "dateregistered_ut", e.get("dateregistered_ut"), "address", e.get("address"),
                    "gFac", facilities(s, d.user.group, true, null, box(lat, lon, s.sosDistance)),
                    "fac", facilities(s, d.user.group, false, null, box(lat, lon, s.sosDistance)));
        });
        b.api("rescue_accept", (r, d) -> {
            Map<String, Object> e = emergency(s, "ecode", r.f("eCode"));
            boolean accept = "0".equals(r.f("denial"));
            @SuppressWarnings("unchecked") List<Object> accepted = (List<Object>) e.get("accepted");
            if (accept && !accepted.contains(d.appId)) {
                accepted.add(d.appId);
                Device sender = s.device(String.valueOf(e.get("device")));
                if (sender != null) {
                    s.push(sender, ok("type", "3", "ecode", e.get("ecode"), "message", d.user.name(), "from", String.valueOf(d.id),
                            "emergencycallid", String.valueOf(e.get("emergencycallid"))));
                }
            }
            return ok();
        });
        b.api("rescuer_geo_point", (r, d) -> {
            d.latitude = coord(r, "latitude");
            d.longitude = coord(r, "longitude");
            d.locatedAt = System.currentTimeMillis();
            return ok();
        });
        b.api("aed_view", (r, d) -> view(s, d, r, "aed"));
        b.api("hosp_view", (r, d) -> view(s, d, r, "hosp"));
        b.api("pharmacy_view", (r, d) -> view(s, d, r, "pharmacy"));
        b.api("get_rescuer_type", (r, d) -> ok("rescuer_type", s.refList("rescuer_types")));
        // The map's marker images (sos_marker_uri, type_marker_uri): PNGs of the reference data "images".
        b.page("/images/", (r, x) -> {
            Map<String, Object> images = s.refs.get("images");
            Object png = images == null ? null : images.get(r.name);
            if (png == null) return null;
            Backend.send(x, r, 200, "image/png", java.util.Base64.getDecoder().decode(String.valueOf(png)));
            return null;
        });
        b.api("get_sos_map", (r, d) -> {
            String group = d.user.group;
            List<Object> rescuers = new ArrayList<>();
            double sumLat = 0, sumLon = 0;
            for (Device m : members(s, group, null)) {
                if (!m.rescuer || m.latitude == null) continue;
                rescuers.add(ok("name", m.user.name(), "type", firstType(s),
                        "date", String.valueOf(m.locatedAt / 1000), "latitude", String.valueOf(m.latitude), "longitude", String.valueOf(m.longitude)));
                sumLat += m.latitude;
                sumLon += m.longitude;
            }
            List<Object> calls = new ArrayList<>();
            for (Map<String, Object> e : s.emergencies) {
                if (group.isEmpty() || !group.equals(e.get("group"))) continue;
                calls.add(ok("no", String.valueOf(e.get("emergencycallid")), "status", String.valueOf(e.get("estatus")),
                        "date", String.valueOf(e.get("dateregistered_ut")), "location", e.get("address"),
                        "latitude", String.valueOf(e.get("latitude")), "longitude", String.valueOf(e.get("longitude"))));
            }
            Map<String, Object> g = group.isEmpty() ? null : s.ref("groups", group);
            Object glat = g != null && g.get("latitude") != null ? g.get("latitude") : rescuers.isEmpty() ? "" : sumLat / rescuers.size();
            Object glon = g != null && g.get("longitude") != null ? g.get("longitude") : rescuers.isEmpty() ? "" : sumLon / rescuers.size();
            return ok("rescuer", rescuers, "emergency_call", calls, "grouplatitude", String.valueOf(glat), "grouplongitude", String.valueOf(glon));
        });
        // The group chat page the app opens in a WebView (chat_base_uri?uid=m_1@u_<user id>[&room_id=<group code>]):
        // the messages of the user's group; a message posted to it goes, as a push of type 9, to the other members.
        b.page("/chat/", (r, x) -> {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|@)u_(\\d+)").matcher(r.f("uid"));
            Store.User u = null;
            if (m.find()) for (Store.User c : s.users) if (String.valueOf(c.id).equals(m.group(1))) u = c;
            String group = r.f("room_id").isEmpty() && u != null ? u.group : r.f("room_id");
            Map<String, Object> g = group.isEmpty() ? null : s.ref("groups", group);
            if (u == null || g == null || !group.equals(u.group)) return null;
            @SuppressWarnings("unchecked") List<Object> chat = (List<Object>) g.computeIfAbsent("chat", k -> new ArrayList<>());
            if (r.method.equals("POST") && !r.f("text").trim().isEmpty()) {
                chat.add(ok("name", u.name().isEmpty() ? "ID " + u.id : u.name(), "text", r.f("text").trim()));
                for (Device to : members(s, group, null)) {
                    if (to.user != u) s.push(to, ok("type", "9", "key", group, "message", r.f("text").trim()));
                }
            }
            StringBuilder t = new StringBuilder("<ul>");
            for (Object o : chat) {
                Map<?, ?> c = (Map<?, ?>) o;
                t.append("<li><b>").append(Pages.esc(String.valueOf(c.get("name")))).append("</b> ").append(Pages.esc(String.valueOf(c.get("text")))).append("</li>");
            }
            t.append("</ul><form method=\"post\"><input name=\"text\"><input type=\"submit\"></form>");
            return Pages.page(String.valueOf(g.get("name")), t.toString());
        });
        b.api("get_group_user_list", (r, d) -> {
            List<Object> l = new ArrayList<>();
            for (Device m : members(s, r.f("groupcode"), d)) l.add(ok("userdeviceid", m.id, "name", m.user.name()));
            return ok("user", l);
        });

        // ---- calls ----
        b.api("call_start", (r, d) -> {
            String ecode = r.f("ecode"), group = r.f("group");
            for (Map<String, Object> room : s.rooms) {
                if (live(room) && !ecode.isEmpty() && ecode.equals(room.get("ecode"))) return ok("room_name", room.get("room_name"), "in_call", "1");
            }
            Map<String, Object> room = room(s, d, SFU, ecode.isEmpty() ? "0" : "1");
            room.put("ecode", ecode);
            List<Device> to = members(s, group.isEmpty() ? d.user.group : group, d);
            if (to.isEmpty()) throw new Fail(Backend.BAD_INPUT);
            for (Device m : to) invite(s, room, d, m);
            return ok("room_name", room.get("room_name"), "in_call", "0", "peer_id", peer(room, d));
        });
        b.api("call_start_userid", (r, d) -> {
            Device to = r.f("to").matches("\\d+") ? s.deviceById(Long.parseLong(r.f("to"))) : null;
            if (to == null || to == d) throw new Fail(Backend.BAD_INPUT);
            Map<String, Object> room = room(s, d, MESH, "0");
            invite(s, room, d, to);
            return ok("room_name", room.get("room_name"), "in_call", "0", "peer_id", peer(room, d));
        });
        b.api("call_response", (r, d) -> {
            Map<String, Object> room = room(s, r);
            boolean ended = !live(room);
            if (!ended) member(room, d).put("state", "joined");
            return ok("peer_id", peer(room, d), "on_hook", ended ? 1 : 0);
        });
        b.api("call_cancel", (r, d) -> {
            Map<String, Object> room = room(s, r);
            room.put("ended", true);
            for (Device m : others(s, room, d)) s.push(m, ok("type", "6", "room_name", room.get("room_name")));
            return ok();
        });
        b.api("call_decline", (r, d) -> {
            Map<String, Object> room = room(s, r);
            member(room, d).put("state", "declined");
            Device caller = s.device(String.valueOf(room.get("caller")));
            if (caller != null && caller != d) s.push(caller, ok("type", "5", "room_name", room.get("room_name"), "message", d.user.name()));
            if (others(s, room, null).stream().noneMatch(m -> m != caller && !"declined".equals(member(room, m).get("state")))) room.put("ended", true);
            return ok();
        });
        b.api("call_end", (r, d) -> {
            Map<String, Object> room = room(s, r);
            member(room, d).put("state", "left");
            if (others(s, room, null).stream().noneMatch(m -> "joined".equals(member(room, m).get("state")))) room.put("ended", true);
            return ok();
        });
        b.api("call_keep_alive", (r, d) -> {
            Map<String, Object> room = room(s, r);
            room.put("alive", System.currentTimeMillis());
            return ok("on_hook", live(room) ? 0 : 1);
        });
    }

    private static double coord(Request r, String key) {
        String v = r.f(key).trim();
        if (!v.matches("-?\\d+(\\.\\d+)?([eE]-?\\d+)?")) throw new Fail(Backend.BAD_INPUT);
        return Double.parseDouble(v);
    }

    /** Devices of the group's users, but the one left out; none for the empty group. */
    static List<Device> members(Store s, String group, Device but) {
        List<Device> l = new ArrayList<>();
        if (group == null || group.isEmpty()) return l;
        for (Device m : s.devices) if (m != but && group.equals(m.user.group)) l.add(m);
        return l;
    }

    private static Map<String, Object> emergency(Store s, String key, String value) {
        for (Map<String, Object> e : s.emergencies) if (String.valueOf(e.get(key)).equals(value.trim())) return e;
        throw new Fail(Backend.BAD_INPUT);
    }

    private static String firstType(Store s) {
        List<Object> types = s.refList("rescuer_types");
        return types.isEmpty() ? "" : String.valueOf(((Map<?, ?>) types.get(0)).get("type"));
    }

    /** A box {south, north, west, east} around a point, metres wide each way. */
    private static double[] box(double lat, double lon, double metres) {
        double dLat = metres / 111_320.0, dLon = metres / (111_320.0 * Math.max(0.01, Math.cos(Math.toRadians(lat))));
        return new double[] {lat - dLat, lat + dLat, lon - dLon, lon + dLon};
    }

    private static Map<String, Object> view(Store s, Device d, Request r, String kind) {
        double[] box = {coord(r, "latisouth"), coord(r, "latinorth"), coord(r, "longwest"), coord(r, "longeast")};
        return ok("gFac", facilities(s, d.user.group, true, kind, box), "fac", facilities(s, d.user.group, false, kind, box));
    }

    /**
     * Reference facilities inside the box: those of the group (ofGroup) or the public ones; of one
     * kind ("aed", "hosp", "pharmacy") or, for null, AEDs and hospitals. Keys as the app's Facility.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> facilities(Store s, String group, boolean ofGroup, String kind, double[] box) {
        List<Object> l = new ArrayList<>();
        for (Object o : s.refList("facilities")) {
            Map<String, Object> f = (Map<String, Object>) o;
            String k = String.valueOf(f.get("kind"));
            if (kind != null ? !kind.equals(k) : !(k.equals("aed") || k.equals("hosp"))) continue;
            boolean mine = f.get("group") != null && String.valueOf(f.get("group")).equals(group) && !group.isEmpty();
            if (ofGroup != mine || (!ofGroup && f.get("group") != null)) continue;
            double lat = ((Number) f.get("lat")).doubleValue(), lon = ((Number) f.get("lon")).doubleValue();
            if (lat < box[0] || lat > box[1] || lon < box[2] || lon > box[3]) continue;
            Map<String, Object> out = new java.util.LinkedHashMap<>(f);
            out.remove("kind");
            out.remove("group");
            out.remove("id");
            out.putIfAbsent("no", String.valueOf(f.get("id")));
            l.add(out);
        }
        return l;
    }

    private static Map<String, Object> room(Store s, Device caller, String option, String anon) {
        Map<String, Object> room = ok("room_name", "room_" + Store.random(6), "room_option", option, "room_anon", anon,
                "caller", caller.appId, "ended", false, "alive", System.currentTimeMillis(), "members", new java.util.LinkedHashMap<>());
        member(room, caller).put("state", "joined");
        s.rooms.add(room);
        return room;
    }

    private static Map<String, Object> room(Store s, Request r) {
        for (Map<String, Object> room : s.rooms) if (room.get("room_name").equals(r.f("room_name").trim())) return room;
        throw new Fail(Backend.BAD_INPUT);
    }

    private static boolean live(Map<String, Object> room) {
        return !Boolean.TRUE.equals(room.get("ended"));
    }

    /** The room's entry for a device: {peer_id, state: invited|joined|declined|left}. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> member(Map<String, Object> room, Device d) {
        Map<String, Object> members = (Map<String, Object>) room.get("members");
        return (Map<String, Object>) members.computeIfAbsent(d.appId, k -> ok("peer_id", "peer_" + d.id + "_" + Store.random(4), "state", "invited"));
    }

    private static String peer(Map<String, Object> room, Device d) {
        return String.valueOf(member(room, d).get("peer_id"));
    }

    private static List<Device> others(Store s, Map<String, Object> room, Device but) {
        List<Device> l = new ArrayList<>();
        for (Object app : ((Map<?, ?>) room.get("members")).keySet()) {
            Device m = s.device(String.valueOf(app));
            if (m != null && m != but) l.add(m);
        }
        return l;
    }

    private static void invite(Store s, Map<String, Object> room, Device from, Device to) {
        member(room, to);
        s.push(to, ok("type", "4", "message", from.user.name(), "room_name", room.get("room_name"),
                "room_option", room.get("room_option"), "room_anon", room.get("room_anon"), "peer_id", peer(room, to)));
    }
}
