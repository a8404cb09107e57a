// Server stand-in (replaces the app's gone PHP/WebSocket server): the in-memory store and the JSON
// shapes of /work/shared/api.md built from what it holds. Reference data comes from stubs/server/data.json.
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** Everything the server holds. Entities are JSONObjects whose values are strings (times: millis as text). */
public class Db {
    // Reference data (api.md §7), read from data.json.
    public JSONArray categories, fields, places, billboard;
    public int version, pageSize, receiveLimit, statisticDays;
    public final JSONArray adTypes;                                          // type_ad -> title

    // Data that comes only from requests.
    public final List<JSONObject> users = new CopyOnWriteArrayList<>();      // rowid mobile password namefamily firstname lastname email telephone address title cityrowid placerowid map_Lat map_Lng show_mobile avatar profile_header gcode inviter created updated
    public final List<JSONObject> ads = new CopyOnWriteArrayList<>();        // rowid userrowid categorirowid type_ad cityrowid placerowid title description mobile user_mobile ischat map_Lat map_Lng video video_poster status is_give given_to created deleted pics[{rowid,img}]
    public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();    // url file created used
    public final List<JSONObject> visits = new CopyOnWriteArrayList<>();     // ad day count
    public final List<JSONObject> bookmarks = new CopyOnWriteArrayList<>();  // user kind("1" ad, "2" user) target
    public final List<JSONObject> chats = new CopyOnWriteArrayList<>();      // id from to ad message sent ock recd pushed notified
    public final List<JSONObject> clears = new CopyOnWriteArrayList<>();     // user partner ad upto
    public final List<JSONObject> blocks = new CopyOnWriteArrayList<>();     // user blocked
    public final List<JSONObject> tickets = new CopyOnWriteArrayList<>();    // rowid user title status isread mark notified deleted created
    public final List<JSONObject> ticketMessages = new CopyOnWriteArrayList<>(); // rowid ticket orin description dateentry timeentry namefamily avatar
    public final List<JSONObject> notices = new CopyOnWriteArrayList<>();    // rowid user title description ad datesend timesend status deleted notified
    public final List<JSONObject> alerts = new CopyOnWriteArrayList<>();     // the Add_New_Alert JSON as sent, plus created
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();    // a u typereport description date
    public final List<JSONObject> finance = new CopyOnWriteArrayList<>();    // rowid user decription price typepay dateentry timeentry
    public final JSONObject alertMarks = new JSONObject();                   // uid -> highest billboard rowid announced

    int nextUser = 1, nextAd = 100001, nextId = 1;
    long nextMsg = 1000000;

    Db(File data) throws Exception {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        version = d.getInt("version");
        adTypes = d.getJSONArray("adTypes");
        JSONObject r = d.getJSONObject("rules");
        pageSize = r.getInt("pageSize");
        receiveLimit = r.getInt("receiveLimit");
        statisticDays = r.getInt("statisticDays");
        categories = d.getJSONArray("categories");
        JSONObject defaults = d.getJSONObject("categoryDefaults");
        for (int i = 0; i < categories.length(); i++)
            for (String k : keys(defaults))
                if (!categories.getJSONObject(i).has(k)) categories.getJSONObject(i).put(k, defaults.getString(k));
        fields = d.getJSONArray("fields");
        places = d.getJSONArray("places");
        billboard = d.getJSONArray("billboard");
    }

    // ---- small helpers ----
    static String s(JSONObject o, String k) { return o == null ? "" : o.optString(k, ""); }

    static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) l.add(it.next());
        return l;
    }

    static JSONObject obj(String... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]); } catch (JSONException e) { throw new RuntimeException(e); }
        return o;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) l.add(o); }
        return l;
    }

    static JSONObject find(Iterable<JSONObject> l, String k, String v) {
        for (JSONObject o : l) if (s(o, k).equals(v)) return o;
        return null;
    }

    static String fmt(String pattern, long t) { return new SimpleDateFormat(pattern, Locale.US).format(new Date(t)); }
    static long time(JSONObject o, String k) { try { return Long.parseLong(s(o, k)); } catch (NumberFormatException e) { return 0; } }
    static String now() { return String.valueOf(System.currentTimeMillis()); }
    static String date(long t) { return fmt("yyyy/MM/dd", t); }
    static String clock(long t) { return fmt("HH:mm", t); }

    static String ago(long t) {
        long m = Math.max(0, (System.currentTimeMillis() - t) / 60000);
        if (m < 1) return "لحظاتی پیش";
        if (m < 60) return m + " دقیقه پیش";
        if (m < 1440) return (m / 60) + " ساعت پیش";
        return (m / 1440) + " روز پیش";
    }

    // ---- lookups ----
    JSONObject user(String id) { return find(users, "rowid", id); }
    JSONObject ad(String id) { JSONObject a = find(ads, "rowid", id); return a == null || s(a, "deleted").equals("1") ? null : a; }
    JSONObject place(String id) { return find(list(places), "rowid", id); }
    JSONObject category(String id) { return find(list(categories), "rowid", id); }
    String placeTitle(String id) { return s(place(id), "title"); }

    /** "city، place", or only the place when place is the root or the city itself (show_post's rule). */
    String placeText(String city, String place, String sep) {
        if (place.equals("1") || place.equals(city) || placeTitle(city).isEmpty()) return placeTitle(place);
        return placeTitle(city) + sep + placeTitle(place);
    }

    String firstPic(JSONObject ad) { JSONArray p = ad.optJSONArray("pics"); return p == null || p.length() == 0 ? "" : s(p.optJSONObject(0), "img"); }
    int given(String uid) { int n = 0; for (JSONObject a : ads) if (s(a, "given_to").equals(uid)) n++; return n; }
    boolean blocked(String user, String other) { for (JSONObject b : blocks) if (s(b, "user").equals(user) && s(b, "blocked").equals(other)) return true; return false; }
    JSONObject bookmark(String user, String kind, String target) {
        for (JSONObject b : bookmarks) if (s(b, "user").equals(user) && s(b, "kind").equals(kind) && s(b, "target").equals(target)) return b;
        return null;
    }

    /** Gifts (type 1) the viewer may still receive; RECEIVE_LIMIT otherwise and for guests. */
    String countGive(JSONObject ad, String viewer) {
        if (!s(ad, "type_ad").equals("1") || viewer.equals("0")) return String.valueOf(receiveLimit);
        return String.valueOf(Math.max(0, receiveLimit - given(viewer)));
    }

    /** Category rowid and all its descendants. */
    List<String> subtree(String cat) {
        List<String> out = new ArrayList<>();
        out.add(cat);
        for (int i = 0; i < out.size(); i++)
            for (JSONObject c : list(categories)) if (s(c, "parentrowid").equals(out.get(i))) out.add(s(c, "rowid"));
        return out;
    }

    // ---- shapes ----
    /** api.md §2.5, all 20 keys. */
    JSONObject categoryRow(JSONObject c) throws JSONException {
        JSONObject o = new JSONObject(c.toString());
        o.put("img", StubServer.base() + "icons/" + s(c, "rowid") + ".svg");
        int n = 0;
        for (JSONObject x : list(categories)) if (s(x, "parentrowid").equals(s(c, "rowid"))) n++;
        o.put("issub", String.valueOf(n));
        String path = s(c, "rowid");
        for (JSONObject p = category(s(c, "parentrowid")); p != null; p = category(s(p, "parentrowid"))) path = s(p, "rowid") + "/" + path;
        o.put("catPath", path);
        return o;
    }

    /** api.md §2.1, ad row. */
    JSONObject postRow(JSONObject ad) {
        long t = time(ad, "created");
        JSONObject owner = user(s(ad, "userrowid"));
        return obj("rowid", s(ad, "rowid"), "linkt", link(ad), "title", s(ad, "title"), "type_ad", s(ad, "type_ad"),
                "city", placeTitle(s(ad, "cityrowid")), "showcity", placeText(s(ad, "cityrowid"), s(ad, "placerowid"), "، "),
                "datediff", ago(t), "dateentry", date(t), "picture", firstPic(ad), "titleshop", s(owner, "title"),
                "isvideo", s(ad, "video").isEmpty() ? "0" : "1", "tpost", "0", "isgive", s(ad, "is_give"), "status", s(ad, "status"));
    }

    /** api.md §2.1, shop row (a user). */
    JSONObject shopRow(JSONObject u) {
        String name = s(u, "namefamily");
        return obj("rowid", s(u, "rowid"), "linkt", "", "title", name, "type_ad", "0", "city", placeTitle(s(u, "cityrowid")),
                "showcity", placeText(s(u, "cityrowid"), s(u, "placerowid"), " , "), "datediff", ago(time(u, "updated")),
                "dateentry", date(time(u, "created")), "picture", s(u, "avatar"), "titleshop", s(u, "title").isEmpty() ? name : s(u, "title"),
                "isvideo", "0", "tpost", "1", "isgive", "0", "status", "1");
    }

    String link(JSONObject ad) { return StubServer.base() + "AppPages/index.php?ad=" + s(ad, "rowid"); }

    /** api.md §2.2: the viewer's conversation with the ad owner. */
    JSONObject chatInfo(JSONObject ad, String viewer) {
        String owner = s(ad, "userrowid");
        JSONObject u = user(owner);
        return obj("to", owner, "title", s(ad, "title"), "isblock", blocked(viewer, owner) ? "1" : "0", "namefamily", s(u, "namefamily"),
                "myad", owner.equals(viewer) ? "1" : "0", "rowid", s(ad, "rowid"), "avatar", s(u, "avatar"), "adpic", firstPic(ad),
                "is_give", s(ad, "is_give"), "count_recipt", String.valueOf(given(owner)));
    }

    /** Highest message id of (user, partner, ad) that the user has cleared. */
    long clearMark(String user, String partner, String ad) {
        for (JSONObject c : clears) if (s(c, "user").equals(user) && s(c, "partner").equals(partner) && s(c, "ad").equals(ad)) return time(c, "upto");
        return 0;
    }

    boolean between(JSONObject m, String me, String partner, String ad) {
        return s(m, "ad").equals(ad) && ((s(m, "from").equals(me) && s(m, "to").equals(partner)) || (s(m, "from").equals(partner) && s(m, "to").equals(me)));
    }

    /** The conversation as `me` sees it, chronological (api.md §2.3). */
    List<JSONObject> conversation(String me, String partner, String ad) {
        List<JSONObject> out = new ArrayList<>();
        long mark = clearMark(me, partner, ad);
        for (JSONObject m : chats) if (between(m, me, partner, ad) && time(m, "id") > mark) out.add(m);
        return out;
    }

    static JSONObject chatMsg(JSONObject m, String viewer) {
        return obj("id", s(m, "id"), "from", s(m, "from"), "to", s(m, "to"), "recd", s(m, "recd"), "message", s(m, "message"),
                "sent", s(m, "sent"), "ock", s(m, "ock"), "orin", s(m, "from").equals(viewer) ? "1" : "2");
    }

    /** api.md §2.4 rows for `me`, latest first. With onlyAd set: that ad's conversations, clear marks ignored (§6.8). */
    JSONArray chatList(String me, String onlyAd) {
        List<String> seen = new ArrayList<>();
        JSONArray out = new JSONArray();
        for (int i = chats.size() - 1; i >= 0; i--) {
            JSONObject m = chats.get(i);
            String ad = s(m, "ad"), partner = s(m, "from").equals(me) ? s(m, "to") : s(m, "from");
            if (!(s(m, "from").equals(me) || s(m, "to").equals(me)) || (onlyAd != null && !onlyAd.equals(ad)) || seen.contains(partner + "|" + ad)) continue;
            List<JSONObject> conv = onlyAd != null ? new ArrayList<JSONObject>() : conversation(me, partner, ad);
            if (onlyAd != null) for (JSONObject x : chats) if (between(x, me, partner, ad)) conv.add(x);
            if (conv.isEmpty()) continue;
            seen.add(partner + "|" + ad);
            int newm = 0;
            for (JSONObject x : conv) if (s(x, "from").equals(partner) && s(x, "recd").equals("2")) newm++;
            JSONObject last = conv.get(conv.size() - 1), u = user(partner), a = find(ads, "rowid", ad);
            out.put(obj("fromuser", me, "touser", partner, "avatar", s(u, "avatar"), "gcode", s(u, "gcode"), "namefamily", s(u, "namefamily"),
                    "newm", String.valueOf(newm), "count_recipt", String.valueOf(given(partner)), "lastmsg", s(last, "message"), "ock", s(last, "ock"),
                    "title", s(a, "title"), "myad", a != null && s(a, "userrowid").equals(me) ? "1" : "0", "is_give", a == null ? "0" : s(a, "is_give"),
                    "isblock", blocked(me, partner) ? "1" : "0", "adrowid", ad, "adpic", a == null ? "" : firstPic(a)));
        }
        return out;
    }

    /** Ticket message (Tikect_Filde, 7 keys). */
    static JSONObject ticketMsg(JSONObject m) {
        return obj("rowid", s(m, "rowid"), "description", s(m, "description"), "dateentry", s(m, "dateentry"), "timeentry", s(m, "timeentry"),
                "namefamily", s(m, "namefamily"), "orin", s(m, "orin"), "avatar", s(m, "avatar"));
    }

    JSONObject addTicketMessage(JSONObject ticket, String orin, String text) {
        long t = System.currentTimeMillis();
        JSONObject u = user(s(ticket, "user"));
        JSONObject m = obj("rowid", String.valueOf(nextId++), "ticket", s(ticket, "rowid"), "orin", orin, "description", text,
                "dateentry", date(t), "timeentry", clock(t), "namefamily", orin.equals("1") ? s(u, "namefamily") : "پشتیبانی",
                "avatar", orin.equals("1") ? s(u, "avatar") : "");
        ticketMessages.add(m);
        return m;
    }

    /**
     * Support answering a ticket (happens outside the app; for tests): adds a support message, sets the
     * status (e.g. "3" answered), marks the ticket unread and pushes the :888 ticket notice.
     */
    public JSONObject supportReply(String ticketRowid, String text, String status) throws JSONException {
        JSONObject m;
        String uid;
        synchronized (this) {
            JSONObject t = find(tickets, "rowid", ticketRowid);
            m = addTicketMessage(t, "2", text);
            t.put("status", status).put("isread", "0");
            uid = s(t, "user");
        }
        Sockets.push(uid, true, false, false, false);
        return m;
    }
}
