// Server stand-in: replaces the app's gone PHP/WebSocket server (contract: /work/shared/api.md).
// HTTP on the port of system property ghab.path (default http://127.0.0.1:8765/), WebSocket on 888 and 900,
// all bound to 127.0.0.1. Start alone from the repo root: java -cp <classes+jars> stub.server.StubServer
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static stub.server.Db.s;

public class StubServer {
    /** The store; tests read it directly (e.g. StubServer.db.ads, .reports). Lock on it to read a consistent state. */
    public static volatile Db db;
    /** Billing stand-in: Finance_Payment.php answers unpaid unless test code sets this. Nothing else sets it. */
    public static volatile boolean paid = false;
    /** Where stored and generated files live (served under files/). */
    public static File dir;
    private static String base;

    /** A multipart file part. */
    static class Part {
        final String filename;
        final byte[] data;
        Part(String filename, byte[] data) { this.filename = filename; this.data = data; }
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("Ghab server stand-in on " + base + " and ws://" + host() + ":888/, ws://" + host() + ":900/");
        Thread.currentThread().join();
    }

    /** Starts HTTP and both WebSocket servers once; returns when they listen. */
    public static synchronized void startOnce() {
        if (db != null) return;
        try {
            String b = System.getProperty("ghab.path", "http://127.0.0.1:8765/");
            base = b.endsWith("/") ? b : b + "/";
            int port = new URI(base).getPort();
            dir = Files.createTempDirectory("ghab-stub").toFile();
            Db d = new Db(new File(System.getProperty("ghab.data", "stubs/server/data.json")));
            // The APK served at /App/: an empty zip archive.
            Files.write(new File(dir, "ghabmehr.apk").toPath(), Arrays.copyOf(new byte[]{'P', 'K', 5, 6}, 22));
            // Billboard images: plain single-colour pictures.
            for (JSONObject item : Db.list(d.billboard)) {
                BufferedImage img = new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new Color(0x4CAF50));
                g.fillRect(0, 0, 640, 320);
                ImageIO.write(img, "png", new File(dir, s(item, "img")));
            }
            db = d;
            HttpServer http = HttpServer.create(new InetSocketAddress(host(), port == -1 ? 80 : port), 50);
            http.createContext("/", StubServer::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            Sockets.startAll();
        } catch (Exception e) {
            db = null;
            throw new IllegalStateException("server stand-in failed to start", e);
        }
    }

    public static String base() { return base; }

    /** The places uid's :888 connections are registered with (set by "config" and "chnagecity"). */
    public static List<String> cities(String uid) {
        List<String> out = new ArrayList<>();
        for (WebSocket c : Sockets.notify.getConnections()) {
            JSONObject a = Sockets.att(c);
            if (a != null && a.optString("uid").equals(uid)) out.add(a.optString("C"));
        }
        return out;
    }

    /** The loopback address the app is pointed at (system property ghab.ip). */
    static String host() { return System.getProperty("ghab.ip", "127.0.0.1"); }


    /** Absolute URL for a server-relative path; "" and absolute URLs stay as they are. */
    static String abs(String path) { return path.isEmpty() || path.startsWith("http") ? path : base + path; }

    /** Stores an uploaded file and returns its absolute URL. */
    static String save(Part f) throws Exception {
        String ext = f.filename.contains(".") ? f.filename.substring(f.filename.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
        File out = File.createTempFile("upload", ext, dir);
        Files.write(out.toPath(), f.data);
        return base + "files/" + out.getName();
    }

    static void handle(HttpExchange ex) {
        try {
            // From the raw request target: URI parsing would take "//App/" for a host name.
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
            Map<String, String> p = new HashMap<>();
            Map<String, Part> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = read(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) multipart(body, ct, p, files);
            else form(new String(body, StandardCharsets.UTF_8), p);

            if (path.equals("/api/Finance_Payment.php")) {
                send(ex, 200, "text/html; charset=utf-8", payment(Api.v(p, "mony-pay"), Api.v(p, "userid")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                String out;
                try {
                    synchronized (db) { out = Api.call(path.substring(5), p, files); }
                } catch (Exception e) {
                    e.printStackTrace();
                    out = Api.FAIL;
                }
                if (out == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, path.endsWith("uploader.php") ? "text/plain; charset=utf-8" : "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/App/") || path.equals("/App")) {
                file(ex, new File(dir, "ghabmehr.apk"), "application/vnd.android.package-archive");
            } else if (path.equals("/AppPages/index.php")) {
                send(ex, 200, "text/html; charset=utf-8", media(Api.v(p, "C")).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/files/[^/]+") && !path.contains("..")) {
                file(ex, new File(dir, path.substring(7)), null);
            } else if (path.matches("/icons/[0-9]+\\.svg") && db.category(path.replaceAll("\\D", "")) != null) {
                send(ex, 200, "image/svg+xml", ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
                        + "<circle cx=\"24\" cy=\"24\" r=\"20\" fill=\"#000000\"/></svg>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    // ---- pages ----
    /** 3.27: billing stand-in. Unpaid unless `paid` was set by test code; paid records the credit. */
    static String payment(String amount, String user) {
        boolean ok = paid && amount.matches("[0-9]+") && db.user(user) != null;
        if (ok) synchronized (db) {
            long t = System.currentTimeMillis();
            db.finance.add(Db.obj("rowid", String.valueOf(db.nextId++), "user", user, "decription", "افزایش اعتبار", "price", amount,
                    "typepay", "1", "dateentry", Db.date(t), "timeentry", Db.clock(t)));
        }
        String msg = ok ? "پرداخت با موفقیت انجام شد." : "پرداخت انجام نشد.";
        return "<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\"><title>پرداخت</title></head><body>"
                + "<p>مبلغ: " + html(amount) + " ریال</p><p>" + msg + "</p>"
                + "<script>if(window.Helper){Helper." + (ok ? "succ" : "alertmessage") + "('" + msg + "');}</script></body></html>";
    }

    /** 3.30: the media tab page for city C, built from the billboard items and ads held. */
    static String media(String c) {
        int items = 0, ads = 0;
        synchronized (db) {
            for (JSONObject b : Db.list(db.billboard)) if (s(b, "place").equals("1") || s(b, "place").equals(c)) items++;
            for (JSONObject a : db.ads) if (db.ad(s(a, "rowid")) != null && s(a, "status").equals("1") && Api.inPlace(a, c)) ads++;
        }
        String city = db.placeTitle(c).isEmpty() ? db.placeTitle("1") : db.placeTitle(c);
        return "<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>قاب مهربانی</title></head><body><h3>قاب مهربانی - " + html(city) + "</h3><p>" + ads + " آگهی منتشر شده</p>"
                + "<p><button onclick=\"JSReceiver.showAlert()\">اطلاعیه ها (" + items + ")</button></p>"
                + "<p><button onclick=\"JSReceiver.showInvateFirend()\">دعوت از دوستان</button></p>"
                + "<p><button onclick=\"JSReceiver.showShare('قاب مهربانی: " + base + "App/')\">معرفی برنامه</button></p>"
                + "<p><button onclick=\"JSReceiver.showActivityByTitle('" + base + "AppPages/index.php?C=" + html(c) + "', 'قاب مهربانی - " + html(city) + "')\">نمایش در مرورگر</button></p>"
                + "<p><a href=\"" + base + "AppPages/index.php?C=" + html(c) + "\">تازه سازی</a></p></body></html>";
    }

    static String html(String x) { return x.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); }

    // ---- HTTP plumbing ----
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** Static file with single-range support (videos are played from their URL). */
    static void file(HttpExchange ex, File f, String type) throws Exception {
        if (!f.isFile()) { send(ex, 404, "text/plain", new byte[0]); return; }
        if (type == null) {
            String n = f.getName().toLowerCase();
            type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".gif") ? "image/gif"
                    : n.endsWith(".webp") ? "image/webp" : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".3gp") ? "video/3gpp" : "application/octet-stream";
        }
        long len = f.length(), from = 0, to = len - 1;
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        boolean range = m.matches() && len > 0;
        if (range) {
            if (m.group(1).isEmpty()) from = Math.max(0, len - Long.parseLong(m.group(2)));
            else { from = Long.parseLong(m.group(1)); if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2))); }
            if (from > to) { ex.getResponseHeaders().set("Content-Range", "bytes */" + len); send(ex, 416, "text/plain", new byte[0]); return; }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] data = new byte[(int) (to - from + 1)];
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) { r.seek(from); r.readFully(data); }
        if (range) { ex.getResponseHeaders().set("Content-Type", type); ex.sendResponseHeaders(206, data.length); try (OutputStream o = ex.getResponseBody()) { o.write(data); } }
        else send(ex, 200, type, data);
    }

    /** application/x-www-form-urlencoded (whatever the header says); later values win. */
    static void form(String q, Map<String, String> p) throws Exception {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            try {
                p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (IllegalArgumentException badEscape) { /* skipped */ }
        }
    }

    static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, Part> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int pos = indexOf(body, delim, 0); pos >= 0; ) {
            int start = pos + delim.length + 2, next = indexOf(body, delim, start), hdr = indexOf(body, crlf2, start);
            if (next < 0 || hdr < 0 || hdr > next) break;
            String headers = new String(body, start, hdr - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, hdr + 4, Math.max(hdr + 4, next - 2));
            Matcher name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers), fn = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (fn.find()) files.put(name.group(1), new Part(fn.group(1), data));
                else p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
