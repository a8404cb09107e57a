// Server stand-in (replaces the app's gone PHP server): the api/*.php endpoints of /work/shared/api.md
// §3 and §6. Each answer is computed from what the store (Db) holds; every scalar goes out as a string.
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static stub.server.Db.find;
import static stub.server.Db.list;
import static stub.server.Db.obj;
import static stub.server.Db.s;
import static stub.server.Db.time;

class Api {
    static final String FAIL = "{\"status\":\"0\"}", OK = "{\"status\":\"1\"}";

    /** Answers api/{name}; p holds the merged query and form (or multipart) fields. Called under the Db lock. */
    static String call(String name, Map<String, String> p, Map<String, StubServer.Part> files) throws Exception {
        Db db = StubServer.db;
        switch (name) {
            case "Get_post.php": return getPost(db, p);
            case "Get_post_info.php": return postInfo(db, p);
            case "Get_post_smallinfo.php": return smallInfo(db, p);
            case "Add_Bookmark.php": return bookmark(db, p);
            case "Get_Post_List_any.php": return listAny(db, p);
            case "uploader.php": {
                StubServer.Part f = files.get("file");
                if (f == null) return "";
                String url = StubServer.save(f);
                db.uploads.add(obj("url", url, "file", f.filename, "created", Db.now(), "used", "0"));
                return url;
            }
            case "Add_New_Advertis.php": return newAd(db, p);
            case "Image_Add_New_Advertis.php": {
                JSONObject ad = db.ad(v(p, "id"));
                StubServer.Part f = files.get("file");
                if (ad == null || f == null || !v(p, "type").equals("2")) return FAIL;
                ad.put("video", StubServer.save(f)).put("video_poster", db.firstPic(ad));
                return OK;
            }
            case "Get_post_info_Edit.php": return postEdit(db, p);
            case "Add_Edit_Advertis.php": return editAd(db, p);
            case "Get_Cate.php": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject c : list(db.categories))
                    if (s(c, "parentrowid").equals(v(p, "parentrowid")) && s(c, "state").equals("1")) l.add(c);
                Collections.sort(l, (a, b) -> Integer.compare(num(s(a, "orderitem")), num(s(b, "orderitem"))));
                JSONArray out = new JSONArray();
                for (JSONObject c : l) out.put(db.categoryRow(c));
                return out.toString();
            }
            case "Get_DaynamicFilde_Alert.php": case "Get_DaynamicFilde.php": case "Get_DaynamicFilde_Fillter.php": {
                JSONArray out = new JSONArray();
                for (JSONObject f : list(db.fields)) {
                    if (!f.getJSONArray("cats").toString().contains("\"" + v(p, "cat") + "\"")) continue;
                    JSONObject o = new JSONObject(f.toString());
                    o.remove("cats");
                    out.put(o);
                }
                return new JSONObject().put("Fildes", out).toString();
            }
            case "Add_New_Alert.php": {
                JSONObject a = json(v(p, "data"));
                if (a == null) return FAIL;
                db.alerts.add(a.put("created", Db.now()));
                return OK;
            }
            case "Add_New_Warning.php": {
                if (v(p, "a").isEmpty() || v(p, "description").isEmpty()) return FAIL;
                db.reports.add(obj("a", v(p, "a"), "u", uid(p, "u"), "typereport", v(p, "typereport"), "description", v(p, "description"), "date", Db.now()));
                return OK;
            }
            case "Get_Billboard.php": {
                JSONArray out = new JSONArray();
                List<JSONObject> items = list(db.billboard);
                for (int i = items.size() - 1; i >= 0; i--) {
                    JSONObject b = items.get(i);
                    if (s(b, "place").equals("1") || s(b, "place").equals(v(p, "rowid"))) out.put(obj("img", StubServer.abs("files/" + s(b, "img")), "link", StubServer.abs(s(b, "link"))));
                }
                return out.toString();
            }
            case "Set_lock.php": {
                String me = v(p, "fromuser"), other = v(p, "touser");
                if (me.isEmpty() || other.isEmpty()) return FAIL;
                for (JSONObject b : db.blocks) if (s(b, "user").equals(me) && s(b, "blocked").equals(other)) { db.blocks.remove(b); return FAIL; }
                db.blocks.add(obj("user", me, "blocked", other));
                return OK;
            }
            case "Delete_Chat.php": {
                String me = v(p, "fromuser"), other = v(p, "touser"), ad = v(p, "adrowid");
                if (me.isEmpty()) return FAIL;
                long upto = 0;
                for (JSONObject m : db.chats) if (db.between(m, me, other, ad)) upto = Math.max(upto, time(m, "id"));
                JSONObject c = null;
                for (JSONObject x : db.clears) if (s(x, "user").equals(me) && s(x, "partner").equals(other) && s(x, "ad").equals(ad)) c = x;
                if (c == null) db.clears.add(c = obj("user", me, "partner", other, "ad", ad));
                c.put("upto", String.valueOf(upto));
                return OK;
            }
            case "Get_Message_User.php": {
                JSONArray out = new JSONArray();
                for (int i = db.notices.size() - 1; i >= 0; i--) {
                    JSONObject n = db.notices.get(i);
                    if (!s(n, "user").equals(v(p, "rowid")) || s(n, "deleted").equals("1")) continue;
                    JSONObject ad = find(db.ads, "rowid", s(n, "ad"));
                    out.put(obj("rowid", s(n, "rowid"), "title", s(n, "title"), "description", s(n, "description"), "status", s(n, "status"),
                            "datesend", s(n, "datesend"), "timesend", s(n, "timesend"), "statusad", ad == null ? "0" : s(ad, "status"),
                            "picture", ad == null ? "" : db.firstPic(ad), "adrowid", s(n, "ad")));
                }
                return posts(out);
            }
            case "Delete_Message.php": {
                JSONObject n = find(db.notices, "rowid", v(p, "rowid"));
                if (n == null || !s(n, "user").equals(v(p, "u"))) return FAIL;
                n.put("deleted", "1");
                return OK;
            }
            case "Add_Ticket.php": return addTicket(db, p);
            case "Get_Ticket.php": {
                JSONObject t = ticket(db, p, "ticket_rowid");
                if (t == null) return "[]";
                boolean all = v(p, "typeload").equals("0");
                if (!all && s(t, "mark").isEmpty()) return "[]";
                return deliver(db, t, all ? 0 : time(t, "mark"));
            }
            case "Get_Ticket_List.php": {
                JSONArray out = new JSONArray();
                for (int i = db.tickets.size() - 1; i >= 0; i--) {
                    JSONObject t = db.tickets.get(i), last = null;
                    if (!s(t, "user").equals(v(p, "u")) || s(t, "deleted").equals("1")) continue;
                    for (JSONObject m : db.ticketMessages) if (s(m, "ticket").equals(s(t, "rowid"))) last = m;
                    out.put(obj("rowid", s(t, "rowid"), "title", s(t, "title"), "description", s(last, "description"), "isread", s(t, "isread"),
                            "datasend", s(last, "dateentry"), "timesend", s(last, "timeentry"), "status", s(t, "status")));
                }
                return posts(out);
            }
            case "Delete_Ticket.php": {
                // Idempotent (api.md 6.4): deleting an already deleted ticket of the user succeeds again.
                JSONObject t = find(db.tickets, "rowid", v(p, "rowid"));
                if (t == null || !s(t, "user").equals(v(p, "u"))) return FAIL;
                t.put("deleted", "1");
                return OK;
            }
            case "Get_user_info.php": {
                JSONObject u = db.user(v(p, "userid"));
                if (u == null) return FAIL;
                JSONObject o = obj("placeandcity", db.placeText(s(u, "cityrowid"), s(u, "placerowid"), " , "), "moblie", s(u, "mobile"));
                for (String k : new String[]{"rowid", "namefamily", "firstname", "lastname", "email", "telephone", "address", "title", "cityrowid",
                        "placerowid", "map_Lat", "map_Lng", "show_mobile", "gcode", "avatar", "profile_header"}) o.put(k, s(u, k));
                return new JSONObject().put("user", o).toString();
            }
            case "Add_Edit_profile.php": {
                JSONObject d = json(v(p, "data"));
                JSONObject u = d == null ? null : db.user(s(d, "rowid"));
                if (u == null) return FAIL;
                for (String k : new String[]{"title", "firstname", "lastname", "email", "telephone", "address", "cityrowid", "placerowid", "show_mobile"}) u.put(k, s(d, k));
                String[] ll = latLng(s(d, "map_location"));
                u.put("map_Lat", ll[0]).put("map_Lng", ll[1]);
                String full = (s(d, "firstname") + " " + s(d, "lastname")).trim();
                if (!full.isEmpty()) u.put("namefamily", full);
                u.put("updated", Db.now());
                return OK;
            }
            case "Image_Profile.php": {
                JSONObject u = db.user(v(p, "id"));
                StubServer.Part f = files.get("file");
                if (u == null || f == null) return FAIL;
                u.put(v(p, "type").equals("1") ? "profile_header" : "avatar", StubServer.save(f));
                return OK;
            }
            case "Get_Finance_List.php": {
                JSONArray out = new JSONArray();
                for (int i = db.finance.size() - 1; i >= 0; i--) {
                    JSONObject f = db.finance.get(i);
                    if (s(f, "user").equals(v(p, "rowid")))
                        out.put(obj("decription", s(f, "decription"), "price", s(f, "price"), "dateentry", s(f, "dateentry"), "timeentry", s(f, "timeentry"), "typepay", s(f, "typepay")));
                }
                return out.toString();
            }
            case "Get_Invate_Firend.php": {
                JSONArray out = new JSONArray();
                for (JSONObject u : db.users)
                    if (!v(p, "rowid").isEmpty() && s(u, "inviter").equals(v(p, "rowid")))
                        out.put(obj("rowid", s(u, "rowid"), "namefamily", s(u, "namefamily"), "moblie", s(u, "mobile"), "gcode", s(u, "gcode"), "dateentry", Db.date(time(u, "created"))));
                return out.toString();
            }
            case "Check_Version.php": return new JSONObject().put("version", db.version).toString();
            case "Login_Register.php": return login(db, p);
            case "Get_Place.php": {
                JSONArray out = new JSONArray();
                for (JSONObject pl : list(db.places)) {
                    if (!s(pl, "parentrowid").equals(v(p, "parentrowid"))) continue;
                    int n = 0;
                    for (JSONObject c : list(db.places)) if (s(c, "parentrowid").equals(s(pl, "rowid"))) n++;
                    out.put(obj("rowid", s(pl, "rowid"), "parentrowid", s(pl, "parentrowid"), "title", s(pl, "title"), "titleparent", db.placeTitle(s(pl, "parentrowid")),
                            "Lat", s(pl, "Lat"), "Lng", s(pl, "Lng"), "issub", String.valueOf(n)));
                }
                return out.toString();
            }
            case "Get_Auction_List.php": {
                JSONObject ad = db.ad(v(p, "rowid"));
                return posts(ad == null ? new JSONArray() : db.chatList(s(ad, "userrowid"), s(ad, "rowid")));
            }
            case "Delete_Advertis.php": {
                JSONObject ad = find(db.ads, "rowid", v(p, "rowid"));
                if (ad == null || !s(ad, "userrowid").equals(uid(p, "userid")) || s(ad, "is_give").equals("1")) return FAIL;
                ad.put("deleted", "1");
                return OK;
            }
            default: return null;
        }
    }

    // ---- helpers ----
    static String v(Map<String, String> p, String k) { String x = p.get(k); return x == null ? "" : x; }
    /** A user id parameter; "" counts as the guest "0". */
    static String uid(Map<String, String> p, String k) { return v(p, k).isEmpty() ? "0" : v(p, k); }
    static int num(String x) { try { return Integer.parseInt(x.trim()); } catch (NumberFormatException e) { return 0; } }
    static JSONObject json(String x) { try { return new JSONObject(x); } catch (JSONException e) { return null; } }
    /** {"post":[rows]} or {"post":""} when there are none (only "" shows the app's empty notice). */
    static String posts(JSONArray rows) throws JSONException { return new JSONObject().put("post", rows.length() == 0 ? "" : rows).toString(); }

    /** "lat,lng" to two decimal strings, or two "" when it is not a point ("," / "null,null"). */
    static String[] latLng(String loc) {
        String[] x = loc.split(",", -1);
        try {
            if (x.length == 2) { Double.parseDouble(x[0].trim()); Double.parseDouble(x[1].trim()); return new String[]{x[0].trim(), x[1].trim()}; }
        } catch (NumberFormatException ignored) { }
        return new String[]{"", ""};
    }

    /** A post object with every key: "0" for the int keys, "" for the rest (unknown ad). */
    static JSONObject blank(String ints, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, ("," + ints + ",").contains("," + k + ",") ? "0" : "");
        return o;
    }

    // ---- 3.1 ----
    static String getPost(Db db, Map<String, String> p) throws JSONException {
        JSONObject f = json(v(p, "filter"));
        if (f == null) f = new JSONObject();
        String place = v(p, "place"), fplace = s(f, "place"), q = v(p, "query").toLowerCase(), cat = s(f, "cat");
        long cursor = v(p, "istype").equals("1") && v(p, "timestart").contains("#") ? num(v(p, "timestart").substring(v(p, "timestart").indexOf('#') + 1)) : Long.MAX_VALUE;
        List<String> types = new ArrayList<>(), cats = cat.isEmpty() || cat.equals("0") ? null : db.subtree(cat);
        if (f.has("gifts") || f.has("auction")) types.add("1");
        if (f.has("requests") || f.has("offer")) types.add("2");
        if (f.has("helps") || f.has("quickly")) types.add("3");
        boolean shops = f.has("tpost");
        JSONArray rows = new JSONArray();
        long lastTime = 0, lastId = 0;
        List<JSONObject> src = shops ? db.users : db.ads;
        for (int i = src.size() - 1; i >= 0 && rows.length() < db.pageSize; i--) {
            JSONObject o = src.get(i);
            long id = num(s(o, "rowid"));
            if (id >= cursor || !inPlace(o, place) || !inPlace(o, fplace)) continue;
            if (shops) {
                if (s(o, "title").isEmpty() || !(s(o, "title") + " " + s(o, "namefamily")).toLowerCase().contains(q)) continue;
                rows.put(db.shopRow(o));
                lastTime = time(o, "created");
            } else {
                if (!s(o, "status").equals("1") || s(o, "deleted").equals("1") || !(s(o, "title") + "\n" + s(o, "description")).toLowerCase().contains(q)) continue;
                if ((cats != null && !cats.contains(s(o, "categorirowid"))) || (!types.isEmpty() && !types.contains(s(o, "type_ad")))) continue;
                if ((f.has("image") && db.firstPic(o).isEmpty()) || (f.has("ischat") && !s(o, "ischat").equals("1"))) continue;
                if (!fieldsMatch(o, f.optJSONArray("FildeDynamic"))) continue;
                rows.put(db.postRow(o));
                lastTime = time(o, "created");
            }
            lastId = id;
        }
        if (rows.length() == 0) return new JSONObject().put("post", "").toString();
        return new JSONObject().put("post", rows).put("additional", obj("date", Db.date(lastTime), "time", Db.fmt("HH:mm:ss", lastTime) + "#" + lastId)).toString();
    }

    /** FildeDynamic [{rowid, from, to}] ("-1" = unset): the ad's "property" [{idattri, valattr}] must hold each set "from"
     *  (the seed has no range fields). */
    static boolean fieldsMatch(JSONObject ad, JSONArray fd) throws JSONException {
        for (JSONObject e : list(fd)) {
            if (s(e, "from").equals("-1")) continue;
            boolean hit = false;
            for (JSONObject x : list(ad.optJSONArray("property"))) hit |= s(x, "idattri").equals(s(e, "rowid")) && s(x, "valattr").equals(s(e, "from"));
            if (!hit) return false;
        }
        return true;
    }

    /** Place P: "", "0", "1" = everywhere; otherwise the city or the neighbourhood must be P. */
    static boolean inPlace(JSONObject o, String pl) {
        return pl.isEmpty() || pl.equals("0") || pl.equals("1") || s(o, "cityrowid").equals(pl) || s(o, "placerowid").equals(pl);
    }

    // ---- 3.2 / 3.3 ----
    static final String INFO_KEYS = "video,video_poster,rowid,link,title,datediff,categorytitle,is_give,type_ad,isbookmark,userrowid,placerowid,cityrowid,city,place,description,map_Lat,map_Lng,count_give,status";

    static String postInfo(Db db, Map<String, String> p) throws JSONException {
        JSONObject ad = db.ad(v(p, "rowid"));
        String viewer = uid(p, "userid");
        if (ad == null) return new JSONObject().put("post", blank("rowid,is_give,type_ad,isbookmark,userrowid,placerowid,cityrowid,count_give,status", INFO_KEYS.split(","))).toString();
        String day = Db.date(System.currentTimeMillis());
        JSONObject visit = null;
        for (JSONObject x : db.visits) if (s(x, "ad").equals(s(ad, "rowid")) && s(x, "day").equals(day)) visit = x;
        if (visit == null) db.visits.add(visit = obj("ad", s(ad, "rowid"), "day", day, "count", "0"));
        visit.put("count", String.valueOf(num(s(visit, "count")) + 1));
        JSONObject post = new JSONObject();
        for (String k : INFO_KEYS.split(",")) post.put(k, s(ad, k));
        post.put("link", s(ad, "title") + "\n" + db.link(ad)).put("datediff", Db.ago(time(ad, "created")))
                .put("categorytitle", s(db.category(s(ad, "categorirowid")), "title")).put("isbookmark", db.bookmark(viewer, "1", s(ad, "rowid")) != null ? "1" : "0")
                .put("city", db.placeTitle(s(ad, "cityrowid"))).put("place", db.placeTitle(s(ad, "placerowid"))).put("count_give", db.countGive(ad, viewer));
        JSONArray pic = new JSONArray();
        for (JSONObject x : list(ad.optJSONArray("pics"))) pic.put(obj("img", s(x, "img")));
        JSONObject out = new JSONObject().put("post", post).put("pic", pic);
        if (!viewer.equals("0")) out.put("chat", db.chatInfo(ad, viewer));
        return out.toString();
    }

    static String smallInfo(Db db, Map<String, String> p) throws JSONException {
        JSONObject ad = db.ad(v(p, "rowid"));
        String viewer = uid(p, "userid");
        JSONObject post = blank("type_ad,isbookmark,count_give,status", "showmobile", "type_ad", "mobile", "isbookmark", "count_give", "datediff", "title", "is_give", "status");
        JSONArray stat = new JSONArray();
        long day = 86400000L, now = System.currentTimeMillis();
        for (int i = db.statisticDays - 1; i >= 0; i--) {
            int n = 0;
            for (JSONObject x : db.visits) if (ad != null && s(x, "ad").equals(s(ad, "rowid")) && s(x, "day").equals(Db.date(now - i * day))) n = num(s(x, "count"));
            stat.put(obj("val", String.valueOf(n), "date", Db.fmt("MM/dd", now - i * day)));
        }
        post.put("statistic", stat);
        if (ad == null) return new JSONObject().put("post", post.put("showmobile", "1").put("is_give", "0")).toString();
        post.put("showmobile", s(ad, "ischat")).put("type_ad", s(ad, "type_ad")).put("mobile", s(ad, "mobile"))
                .put("isbookmark", db.bookmark(viewer, "1", s(ad, "rowid")) != null ? "1" : "0").put("count_give", db.countGive(ad, viewer))
                .put("datediff", Db.ago(time(ad, "created"))).put("title", s(ad, "title")).put("is_give", s(ad, "is_give")).put("status", s(ad, "status"));
        JSONObject out = new JSONObject().put("post", post);
        if (!viewer.equals("0")) out.put("chat", db.chatInfo(ad, viewer));
        return out.toString();
    }

    // ---- 3.4 / 6.5 / 6.7 ----
    static String bookmark(Db db, Map<String, String> p) throws JSONException {
        String user = uid(p, "userid"), kind = v(p, "type").equals("2") ? "2" : "1", target = v(p, "rowid");
        String state = "0";
        if (!user.equals("0") && !target.isEmpty()) {
            JSONObject b = db.bookmark(user, kind, target);
            if (b != null) db.bookmarks.remove(b);
            else if (!v(p, "action").equals("delete")) { db.bookmarks.add(obj("user", user, "kind", kind, "target", target)); state = "1"; }
        }
        return new JSONObject().put("post", obj("status", state)).toString();
    }

    // ---- 3.5 / 6.5 / 6.6 ----
    static String listAny(Db db, Map<String, String> p) throws JSONException {
        JSONArray rows = new JSONArray();
        String list = v(p, "list"), user = uid(p, "userid");
        if (list.equals("my")) {
            for (int i = db.ads.size() - 1; i >= 0; i--)
                if (!user.equals("0") && s(db.ads.get(i), "userrowid").equals(user) && db.ad(s(db.ads.get(i), "rowid")) != null) rows.put(db.postRow(db.ads.get(i)));
        } else if (list.startsWith("bookmark_")) {
            boolean users = list.equals("bookmark_user");
            for (int i = db.bookmarks.size() - 1; i >= 0; i--) {
                JSONObject b = db.bookmarks.get(i);
                if (!s(b, "user").equals(user) || !s(b, "kind").equals(users ? "2" : "1")) continue;
                JSONObject t = users ? db.user(s(b, "target")) : db.ad(s(b, "target"));
                if (t != null) rows.put(users ? db.shopRow(t) : db.postRow(t));
            }
        } else {
            JSONArray ids = new JSONArray();
            try { ids = new JSONArray(v(p, "rowid")); } catch (JSONException ignored) { }
            List<String> done = new ArrayList<>();
            for (int i = ids.length() - 1; i >= 0; i--) {
                JSONObject ad = db.ad(ids.optString(i));
                if (ad != null && !done.contains(s(ad, "rowid"))) { done.add(s(ad, "rowid")); rows.put(db.postRow(ad)); }
            }
        }
        return posts(rows);
    }

    // ---- 3.7 / 3.9 / 3.10 ----
    static String newAd(Db db, Map<String, String> p) throws JSONException {
        JSONObject d = json(v(p, "data"));
        if (d == null) return FAIL;
        String owner = s(d, "user_rowid").isEmpty() ? "0" : s(d, "user_rowid");
        JSONObject ad = obj("rowid", String.valueOf(db.nextAd++), "userrowid", owner, "type_ad", s(d, "typeadvertis"), "status", "1",
                "is_give", "0", "given_to", "", "video", "", "video_poster", "", "map_Lat", "", "map_Lng", "", "created", Db.now(), "deleted", "0");
        for (String k : new String[]{"categorirowid", "cityrowid", "placerowid", "title", "description", "mobile", "user_mobile", "ischat"}) ad.put(k, s(d, k));
        if (s(ad, "ischat").isEmpty()) ad.put("ischat", "0");
        if (s(d, "is_map").equals("1")) { String[] ll = latLng(s(d, "map_location")); ad.put("map_Lat", ll[0]).put("map_Lng", ll[1]); }
        ad.put("pics", new JSONArray()).put("property", d.optJSONArray("property") == null ? new JSONArray() : d.getJSONArray("property"));
        attach(db, ad, d.optJSONArray("adimage"));
        db.ads.add(ad);
        if (!owner.equals("0")) {
            long t = System.currentTimeMillis();
            db.notices.add(obj("rowid", String.valueOf(db.nextId++), "user", owner, "title", "ثبت آگهی", "description", "آگهی «" + s(ad, "title") + "» ثبت و منتشر شد.",
                    "ad", s(ad, "rowid"), "datesend", Db.date(t), "timesend", Db.clock(t), "status", "0", "deleted", "0", "notified", "0"));
            Sockets.push(owner, false, true, false, false);
        }
        return obj("status", "1", "rowid", s(ad, "rowid")).toString();
    }

    /** Attaches pending uploads named in adimage[].img (others, e.g. device paths, are ignored); at most 3 images. */
    static void attach(Db db, JSONObject ad, JSONArray adimage) throws JSONException {
        JSONArray pics = ad.getJSONArray("pics");
        for (JSONObject x : list(adimage)) {
            JSONObject up = find(db.uploads, "url", s(x, "img"));
            if (up == null || s(up, "used").equals("1") || pics.length() >= 3) continue;
            up.put("used", "1");
            pics.put(obj("rowid", String.valueOf(db.nextId++), "img", s(up, "url")));
        }
    }

    static String postEdit(Db db, Map<String, String> p) throws JSONException {
        JSONObject ad = db.ad(v(p, "rowid"));
        String[] keys = {"category", "categorirowid", "type_ad", "type_ad_title", "plcetitle", "citytitle", "placerowid", "cityrowid", "map_Lat", "map_Lng", "title", "mobile", "showmobile", "description", "video"};
        JSONObject post = blank("type_ad", keys);
        JSONArray pic = new JSONArray();
        if (ad != null) {
            for (String k : keys) if (ad.has(k)) post.put(k, s(ad, k));
            int t = num(s(ad, "type_ad"));
            post.put("category", s(db.category(s(ad, "categorirowid")), "title")).put("type_ad_title", t >= 1 && t < db.adTypes.length() ? db.adTypes.getString(t) : "")
                    .put("plcetitle", db.placeTitle(s(ad, "cityrowid"))).put("citytitle", db.placeTitle(s(ad, "placerowid"))).put("showmobile", s(ad, "ischat"));
            for (JSONObject x : list(ad.optJSONArray("pics"))) pic.put(obj("img", s(x, "img"), "rowid", s(x, "rowid")));
        }
        return new JSONObject().put("post", post).put("pic", pic).toString();
    }

    static String editAd(Db db, Map<String, String> p) throws JSONException {
        JSONObject d = json(v(p, "data"));
        JSONObject ad = d == null ? null : db.ad(s(d, "rowid"));
        if (ad == null || !s(ad, "userrowid").equals(s(d, "user_rowid").isEmpty() ? "0" : s(d, "user_rowid"))) return FAIL;
        for (String k : new String[]{"categorirowid", "cityrowid", "placerowid", "title", "description", "mobile", "user_mobile", "ischat"}) if (d.has(k)) ad.put(k, s(d, k));
        if (d.has("typeadvertis")) ad.put("type_ad", s(d, "typeadvertis"));
        if (s(d, "is_map").equals("1")) { String[] ll = latLng(s(d, "map_location")); ad.put("map_Lat", ll[0]).put("map_Lng", ll[1]); }
        List<String> keep = new ArrayList<>();
        for (JSONObject x : list(d.optJSONArray("oldimg"))) keep.add(s(x, "id"));
        JSONArray pics = new JSONArray();
        for (JSONObject x : list(ad.optJSONArray("pics"))) if (keep.contains(s(x, "rowid"))) pics.put(x);
        ad.put("pics", pics);
        attach(db, ad, d.optJSONArray("adimage"));
        if (s(d, "video_change").equals("7")) ad.put("video", "").put("video_poster", "");
        return obj("status", "1", "rowid", s(ad, "rowid")).toString();
    }

    // ---- 3.20 / 3.21 / 6.4 ----
    static JSONObject ticket(Db db, Map<String, String> p, String key) {
        JSONObject t = find(db.tickets, "rowid", v(p, key));
        return t == null || !s(t, "user").equals(v(p, "u")) || s(t, "deleted").equals("1") ? null : t;
    }

    /** {"chat":[messages after `after`]} (or "[]"); the delivery mark moves to the last one and the ticket counts as read. */
    static String deliver(Db db, JSONObject t, long after) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject m : db.ticketMessages)
            if (s(m, "ticket").equals(s(t, "rowid")) && num(s(m, "rowid")) > after) { out.put(Db.ticketMsg(m)); t.put("mark", s(m, "rowid")); }
        if (out.length() == 0) return "[]";
        t.put("isread", "1");
        return new JSONObject().put("chat", out).toString();
    }

    static String addTicket(Db db, Map<String, String> p) throws JSONException {
        String u = uid(p, "u");
        JSONObject t;
        if (v(p, "ticket_rowid").equals("0")) {
            if (u.equals("0") || db.user(u) == null) return "[]";
            db.tickets.add(t = obj("rowid", String.valueOf(db.nextId++), "user", u, "title", v(p, "title"), "status", "1", "isread", "1",
                    "mark", "", "notified", "0", "deleted", "0", "created", Db.now()));
        } else {
            if ((t = ticket(db, p, "ticket_rowid")) == null) return "[]";
            if (!s(t, "status").equals("0")) t.put("status", "2");
        }
        long after = time(t, "mark");
        db.addTicketMessage(t, "1", v(p, "message"));
        String out = deliver(db, t, after);
        return v(p, "ticket_rowid").equals("0") ? new JSONObject(out).put("ticket_rowid", s(t, "rowid")).toString() : out;
    }

    // ---- 6.2 ----
    static String login(Db db, Map<String, String> p) throws JSONException {
        String mobile = v(p, "mobile").trim(), pass = v(p, "password");
        if (mobile.isEmpty() || pass.isEmpty()) return obj("status", "0", "message", "شماره موبایل و رمز عبور را وارد کنید.").toString();
        JSONObject u = find(db.users, "mobile", mobile);
        if (u == null) {
            int id = db.nextUser++;
            JSONObject inviter = v(p, "p").isEmpty() ? null : find(db.users, "gcode", v(p, "p"));
            String name = v(p, "namefamily").trim();
            u = obj("rowid", String.valueOf(id), "mobile", mobile, "password", pass, "namefamily", name, "firstname", "", "lastname", "",
                    "email", "", "telephone", "", "address", "", "title", "", "cityrowid", "1", "placerowid", "1", "map_Lat", "", "map_Lng", "",
                    "show_mobile", "0", "avatar", "", "profile_header", "", "gcode", String.valueOf(70000 + id), "inviter", s(inviter, "rowid"),
                    "created", Db.now(), "updated", Db.now());
            db.users.add(u);
        } else if (!s(u, "password").equals(pass)) {
            return obj("status", "0", "message", "رمز عبور اشتباه است.").toString();
        }
        return new JSONObject().put("status", "1").put("user", obj("rowid", s(u, "rowid"), "username", s(u, "mobile"), "namefamily", s(u, "namefamily"),
                "email", s(u, "email"), "moblie", s(u, "mobile"), "gcode", s(u, "gcode"))).toString();
    }
}
