// Server stand-in (replaces the app's gone WebSocket servers): ws://127.0.0.1:888/ notifications (api.md §4)
// and ws://127.0.0.1:900/ chat (api.md §5, §6.1). Frames are computed from the store (Db).
package stub.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static stub.server.Db.find;
import static stub.server.Db.list;
import static stub.server.Db.obj;
import static stub.server.Db.s;
import static stub.server.Db.time;

class Sockets extends WebSocketServer {
    static Sockets notify, chat;

    final int port;
    final CountDownLatch up = new CountDownLatch(1);
    volatile Exception failed;

    Sockets(int port) {
        super(new InetSocketAddress(StubServer.host(), port));
        this.port = port;
        setReuseAddr(true);
    }

    static void startAll() throws Exception {
        notify = new Sockets(888);
        chat = new Sockets(900);
        for (Sockets w : new Sockets[]{notify, chat}) {
            w.start();
            if (!w.up.await(10, TimeUnit.SECONDS) || w.failed != null) throw new IllegalStateException("ws port " + w.port + " not listening", w.failed);
        }
    }

    @Override public void onStart() { up.countDown(); }
    @Override public void onError(WebSocket c, Exception e) { if (c == null) { failed = e; up.countDown(); } }
    @Override public void onOpen(WebSocket c, ClientHandshake h) { }
    @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { }

    @Override
    public void onMessage(WebSocket c, String text) {
        try {
            JSONObject m = new JSONObject(text);
            synchronized (StubServer.db) {
                if (port == 888) onNotify(c, m);
                else onChat(c, m);
            }
        } catch (JSONException e) {
            // Not a JSON object: ignored, like unknown types.
        }
    }

    static void send(WebSocket c, String text) {
        try { c.send(text); } catch (RuntimeException ignored) { /* closed meanwhile */ }
    }

    static JSONObject att(WebSocket c) { Object a = c.getAttachment(); return a instanceof JSONObject ? (JSONObject) a : null; }

    // ---------------- :888 ----------------
    void onNotify(WebSocket c, JSONObject m) throws JSONException {
        Db db = StubServer.db;
        String uid = s(m, "uid");
        switch (s(m, "type")) {
            case "config":
                // A guest's alert mark lives on the connection; a repeated config keeps it.
                c.setAttachment(obj("uid", uid.isEmpty() ? "0" : uid, "model", s(m, "model"), "C", s(m, "C"), "mark", att(c) == null ? "0" : s(att(c), "mark")));
                JSONObject f = frame(c, true, true, true, true);
                send(c, f.length() == 0 ? "[]" : f.toString());
                break;
            case "seenticket":
                for (JSONObject t : db.tickets)
                    if (s(t, "user").equals(uid)) for (JSONObject x : db.ticketMessages)
                        if (s(x, "ticket").equals(s(t, "rowid")) && s(x, "orin").equals("2")) t.put("notified", s(x, "rowid"));
                break;
            case "seenmassege":
                for (JSONObject n : db.notices) if (s(n, "user").equals(uid)) n.put("notified", "1");
                break;
            case "chat_rec":
                for (JSONObject x : db.chats) if (s(x, "to").equals(uid) && s(x, "pushed").equals("1")) x.put("notified", "1");
                break;
            case "chat":
                push(uid, false, false, false, true);
                break;
            case "chnagecity":
                if (att(c) == null) c.setAttachment(obj("C", s(m, "C")));
                for (WebSocket o : notify.getConnections()) if (o == c || (att(o) != null && s(att(o), "uid").equals(uid))) att(o).put("C", s(m, "C"));
                break;
            default:
        }
    }

    /** The pending push for the connection's uid (api.md §4), only the kinds asked for; {} when nothing is pending. */
    static JSONObject frame(WebSocket c, boolean ticket, boolean message, boolean alert, boolean chats) throws JSONException {
        Db db = StubServer.db;
        JSONObject a = att(c), out = new JSONObject();
        String uid = s(a, "uid"), place = s(a, "C");
        boolean user = !uid.equals("0") && !uid.isEmpty();
        if (ticket && user) {
            for (int i = db.tickets.size() - 1; i >= 0 && !out.has("ticket"); i--) {
                JSONObject t = db.tickets.get(i);
                if (!s(t, "user").equals(uid) || s(t, "deleted").equals("1")) continue;
                for (JSONObject x : db.ticketMessages)
                    if (s(x, "ticket").equals(s(t, "rowid")) && s(x, "orin").equals("2") && time(x, "rowid") > time(t, "notified"))
                        out.put("ticket", obj("title", s(t, "title"), "status", s(t, "status")));
            }
        }
        if (message && user) {
            for (int i = db.notices.size() - 1; i >= 0 && !out.has("message"); i--) {
                JSONObject n = db.notices.get(i);
                if (s(n, "user").equals(uid) && s(n, "deleted").equals("0") && s(n, "notified").equals("0"))
                    out.put("message", obj("title", s(n, "title"), "description", s(n, "description")));
            }
        }
        if (alert) {
            long mark = user ? db.alertMarks.optLong(uid, 0) : time(a, "mark"), top = mark;
            int count = 0;
            for (JSONObject b : list(db.billboard))
                if ((s(b, "place").equals("1") || s(b, "place").equals(place)) && time(b, "rowid") > mark) { count++; top = Math.max(top, time(b, "rowid")); }
            if (count > 0) {
                out.put("alert", obj("count", String.valueOf(count)));
                if (user) db.alertMarks.put(uid, top);
                else a.put("mark", String.valueOf(top));
            }
        }
        if (chats && user) {
            List<String> ads = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            for (JSONObject x : db.chats) {
                if (!s(x, "to").equals(uid) || !s(x, "recd").equals("2") || !s(x, "notified").equals("0")) continue;
                x.put("pushed", "1");
                int i = ads.indexOf(s(x, "ad"));
                if (i < 0) { ads.add(s(x, "ad")); counts.add(1); } else counts.set(i, counts.get(i) + 1);
            }
            JSONArray arr = new JSONArray();
            for (int i = 0; i < ads.size(); i++) arr.put(obj("count", String.valueOf(counts.get(i)), "adrowid", ads.get(i)));
            if (arr.length() > 0) out.put("chat", arr);
        }
        return out;
    }

    /** Sends uid's pending kinds to each of its :888 connections. */
    static void push(String uid, boolean ticket, boolean message, boolean alert, boolean chats) {
        if (notify == null) return;
        synchronized (StubServer.db) {
            for (WebSocket c : notify.getConnections()) {
                if (att(c) == null || !s(att(c), "uid").equals(uid)) continue;
                try {
                    JSONObject f = frame(c, ticket, message, alert, chats);
                    if (f.length() > 0) send(c, f.toString());
                } catch (JSONException ignored) { }
            }
        }
    }

    // ---------------- :900 ----------------
    /** Chat screens bound to (me, partner, ad). */
    static List<WebSocket> bound(String me, String partner, String ad) {
        List<WebSocket> out = new ArrayList<>();
        for (WebSocket c : chat.getConnections()) {
            JSONObject a = att(c);
            if (a != null && s(a, "me").equals(me) && s(a, "partner").equals(partner) && s(a, "ad").equals(ad)) out.add(c);
        }
        return out;
    }

    static String chatList(String uid) throws JSONException { return new JSONObject().put("chatlist", StubServer.db.chatList(uid, null)).toString(); }

    void onChat(WebSocket c, JSONObject m) throws JSONException {
        Db db = StubServer.db;
        String me = s(m, "fromuser"), partner = s(m, "touser"), ad = s(m, "adrowid");
        switch (s(m, "type")) {
            case "config": {
                c.setAttachment(obj("me", me, "partner", partner, "ad", ad));
                JSONArray history = new JSONArray(), seen = new JSONArray();
                for (JSONObject x : db.conversation(me, partner, ad)) {
                    history.put(Db.chatMsg(x, me));
                    if (s(x, "to").equals(me) && s(x, "recd").equals("2")) { x.put("recd", "3"); seen.put(obj("id", s(x, "id"))); }
                }
                send(c, new JSONObject().put("chats", history).toString());
                if (seen.length() > 0) for (WebSocket o : bound(partner, me, ad)) send(o, new JSONObject().put("seen", seen).toString());
                break;
            }
            case "send": {
                if (db.blocked(me, partner) || db.blocked(partner, me)) break;
                long t = System.currentTimeMillis();
                JSONObject x = obj("id", String.valueOf(db.nextMsg++), "from", me, "to", partner, "ad", ad, "message", s(m, "message"),
                        "sent", Db.fmt("yyyy-MM-dd HH:mm:ss", t), "ock", Db.clock(t), "recd", "2", "pushed", "0", "notified", "0");
                db.chats.add(x);
                JSONObject a = db.ad(ad);
                if (s(m, "message").equals("/give/") && a != null && s(a, "userrowid").equals(me) && !s(a, "is_give").equals("1"))
                    a.put("is_give", "1").put("given_to", partner);
                send(c, new JSONObject().put("chat_send", obj("adrowid", ad, "tmp_id", m.optString("tmp_id", ""), "id", s(x, "id"))).toString());
                for (WebSocket o : bound(partner, me, ad)) send(o, new JSONObject().put("chat", Db.chatMsg(x, partner).put("adrowid", ad)).toString());
                push(partner, false, false, false, true);
                break;
            }
            case "seen": {
                JSONObject x = find(db.chats, "id", s(m, "id"));
                if (x == null || !s(x, "to").equals(s(m, "to"))) break;
                x.put("recd", "3");
                for (WebSocket o : bound(s(x, "from"), s(x, "to"), s(x, "ad"))) send(o, new JSONObject().put("seen", new JSONArray().put(obj("id", s(x, "id")))).toString());
                break;
            }
            case "getlist":
                if (m.has("uid")) {
                    c.setAttachment(obj("list", s(m, "uid")));
                    send(c, chatList(s(m, "uid")));
                } else {
                    for (WebSocket o : chat.getConnections())
                        if (att(o) != null && s(att(o), "list").equals(s(m, "tid"))) send(o, chatList(s(m, "tid")));
                }
                break;
            default:
        }
    }
}
