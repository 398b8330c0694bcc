// Stand-in for the app's server (test/dev only): feeder.php, stats.php, the MP3 library, lyrics and APKs.
// Run: java -cp <test-classes>:<jlayer-1.0.1.jar> StandInServer stubs/library target/net/server.p12 changeit
// HTTP on 127.0.0.1:80 for every host, HTTPS on 127.0.0.1:443 (stats.example, www.updates.example); ports can be moved with
// -Dstandin.httpPort / -Dstandin.httpsPort. Prints "StandInServer ready" when both listen.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;

public class StandInServer {
    static Path lib, music, apps;
    static final String MEDIA = "http://www.music.example/theoutskirtsmp3s/";
    static final String APP_BASE = "https://www.updates.example/player/";
    // every path prefix under which the app fetches library files (feeder urls, three indexes, APKs)
    static final String[] BASES = {"/theoutskirtsmp3s/", "/musicmp3s/", "/mp3s/", "/player/"};

    public static void main(String[] a) throws Exception {
        if (a.length < 3) { System.err.println("usage: StandInServer <libraryDir> <keystore.p12> <password>"); System.exit(2); }
        lib = Paths.get(a[0]).toAbsolutePath().normalize();
        music = lib.resolve("theoutskirtsmp3s");
        apps = lib.resolve("App");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.httpPort", 80)), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.httpsPort", 443)), 50);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(a[1]))) { ks.load(in, a[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, a[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("StandInServer ready");
        System.out.flush();
    }

    static void handle(HttpExchange ex) {
        int code = 500;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/stats/feeder.php")) code = json(ex, Feeder.handle(q));
            else if (path.endsWith("/stats/stats.php")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                code = json(ex, Stats.handle(q, body));
            } else code = serveStatic(ex, path);
        } catch (Throwable t) {
            t.printStackTrace();
            try { send(ex, 500, "text/plain", "stand-in error".getBytes()); } catch (IOException ignored) {}
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + code);
            ex.close();
        }
    }

    // ---- library ----

    /** Library file or folder for a virtual path: "App/..." lives in lib/App, everything else in the music root. */
    static Path resolve(String rel) {
        List<String> segs = new ArrayList<>();
        for (String s : rel.split("/")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (s.equals("..") || s.contains("\\") || s.contains("\0")) return null;
            segs.add(s);
        }
        Path base = !segs.isEmpty() && segs.get(0).equals("App") ? apps : music;
        Path p = base;
        for (String s : segs.subList(base == apps ? 1 : 0, segs.size())) p = p.resolve(s);
        return p;
    }

    static boolean hidden(Path p) {
        String n = p.getFileName().toString();
        return n.startsWith(".") || n.equals("stats") || n.equals("App");
    }

    static boolean isMp3(Path p) { return p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mp3") && Files.isRegularFile(p); }

    /** Every MP3 in the music root, read from disk on each call (a file copied in shows up at once). */
    static List<Path> songs() {
        try (Stream<Path> s = Files.walk(music)) {
            return s.filter(p -> isMp3(p) && StreamSupport.stream(music.relativize(p).spliterator(), false).noneMatch(StandInServer::hidden))
                    .sorted().collect(Collectors.toList());
        } catch (IOException e) { return new ArrayList<>(); }
    }

    static String rel(Path p) { return music.relativize(p).toString().replace('\\', '/'); }
    static String name(String rel) { return rel.substring(rel.lastIndexOf('/') + 1); }
    static String folder(String rel) { return rel.contains("/") ? rel.substring(0, rel.indexOf('/')) : "Rod-mappe"; }
    static String url(String rel) { return MEDIA + enc(rel); }
    static long mtime(Path p) { try { return Files.getLastModifiedTime(p).toMillis() / 1000; } catch (IOException e) { return 0; } }
    static long size(Path p) { try { return Files.size(p); } catch (IOException e) { return 0; } }

    /** Library-relative path of the MP3 a URL points at (any host, any of the bases), or null. */
    static String relOfUrl(String url) {
        if (url == null) return null;
        int i = url.indexOf("://");
        String path = i < 0 ? url : url.substring(Math.max(url.indexOf('/', i + 3), i + 3));
        if (i >= 0 && url.indexOf('/', i + 3) < 0) return null;
        int qm = path.indexOf('?');
        if (qm >= 0) path = path.substring(0, qm);
        path = path.replaceAll("/{2,}", "/");
        for (String b : BASES) {
            if (!path.startsWith(b)) continue;
            Path f = resolve(dec(path.substring(b.length())));
            if (f != null && f.startsWith(music) && isMp3(f)) return rel(f);
        }
        return null;
    }

    /** Percent-encodes each path segment (space, &, +, #, ? ... all escaped). */
    static String enc(String rel) {
        return Arrays.stream(rel.split("/", -1)).map(s -> URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"))
                .collect(Collectors.joining("/"));
    }

    /** Percent-decoding of a path (a '+' stays a '+'). */
    static String dec(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length) {
                try { out.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.US_ASCII), 16)); i += 2; continue; }
                catch (NumberFormatException ignored) {}
            }
            out.write(b[i]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            m.put(form(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : form(kv.substring(e + 1)));
        }
        return m;
    }

    static String form(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static String ts(long ms) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    // ---- static files and Apache-style indexes ----

    static int serveStatic(HttpExchange ex, String rawPath) throws IOException {
        String base = null;
        for (String b : BASES) if (rawPath.startsWith(b) || rawPath.equals(b.substring(0, b.length() - 1))) { base = b; break; }
        Path f = base == null ? null : resolve(dec(rawPath.length() < base.length() ? "" : rawPath.substring(base.length())));
        if (f != null && Files.isDirectory(f)) {
            if (!rawPath.endsWith("/")) {
                ex.getResponseHeaders().set("Location", rawPath + "/");
                return send(ex, 301, "text/html; charset=utf-8", "<a href=\"./\">moved</a>".getBytes());
            }
            return send(ex, 200, "text/html; charset=utf-8", index(base, dec(rawPath.substring(base.length())), f).getBytes(StandardCharsets.UTF_8));
        }
        if (f == null || !Files.isRegularFile(f) || f.getFileName().toString().startsWith("."))
            return send(ex, 404, "text/html; charset=utf-8", "<h1>Not Found</h1>".getBytes());
        byte[] all = Files.readAllBytes(f);
        String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".srt") ? "application/x-subrip; charset=utf-8"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : n.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        h.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Files.getLastModifiedTime(f).toInstant().atZone(ZoneOffset.UTC)));
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        // Only a single bytes=start-end range is honoured here: a multi-range header such as
        // bytes=0-1,5-6 fails the pattern and gets the whole file with 200, whereas Apache answers
        // it with a 206 multipart/byteranges body.
        if (m == null || !m.matches() || ex.getRequestMethod().equals("HEAD") || m.group(1).isEmpty() && m.group(2).isEmpty())
            return send(ex, 200, type, all);
        long len = all.length, s, e;
        if (m.group(1).isEmpty()) { s = Math.max(0, len - Long.parseLong(m.group(2))); e = len - 1; }
        else { s = Long.parseLong(m.group(1)); e = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1); }
        if (s >= len || s > e) {
            h.set("Content-Range", "bytes */" + len);
            return send(ex, 416, "text/plain", new byte[0]);
        }
        h.set("Content-Range", "bytes " + s + "-" + e + "/" + len);
        return send(ex, 206, type, Arrays.copyOfRange(all, (int) s, (int) e + 1));
    }

    /** One page that suits Jsoup (a[href$=.mp3], folder hrefs ending in "/") and the legacy regex (<tr>, icons). */
    static String index(String base, String rel, Path dir) throws IOException {
        String title = ("Index of " + base + rel).replaceAll("/+$", "");
        StringBuilder sb = new StringBuilder("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">\n<html><head><title>")
                .append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>\n<table>\n")
                .append("<tr><th valign=\"top\"><img src=\"/icons/blank.gif\" alt=\"[ICO]\"></th><th><a href=\"?C=N;O=D\">Name</a></th>")
                .append("<th><a href=\"?C=M;O=A\">Last modified</a></th><th><a href=\"?C=S;O=A\">Size</a></th></tr>\n");
        String r = rel.replaceAll("^/+|/+$", "");
        if (!r.isEmpty()) {
            String parent = r.contains("/") ? r.substring(0, r.lastIndexOf('/')) + "/" : "";
            row(sb, "back.gif", "[PARENTDIR]", base + enc(parent), "Parent Directory", null);
        }
        List<Path> kids;
        try (Stream<Path> s = Files.list(dir)) { kids = s.filter(p -> !p.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList()); }
        if (dir.equals(music) && base.equals("/mp3s/") && Files.isDirectory(apps)) kids.add(0, apps);   // APKs for the legacy browser
        for (Path p : kids) {
            String n = p.getFileName().toString();
            if (Files.isDirectory(p)) { if (!n.equals("stats") && (p.equals(apps) || !n.equals("App"))) row(sb, "folder.gif", "[DIR]", enc(n) + "/", n + "/", p); }
            else if (n.toLowerCase(Locale.ROOT).endsWith(".mp3")) row(sb, "sound2.gif", "[SND]", enc(n), n, p);
            else row(sb, "unknown.gif", "[   ]", enc(n), n, p);
        }
        return sb.append("</table></body></html>\n").toString();
    }

    static void row(StringBuilder sb, String icon, String alt, String href, String text, Path p) throws IOException {
        String date = p == null ? "&nbsp;" : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .format(Files.getLastModifiedTime(p).toInstant().atZone(ZoneId.systemDefault())) + "  ";
        String size = p == null || Files.isDirectory(p) ? "  - " : Files.size(p) >= 1024 ? Math.round(Files.size(p) / 1024.0) + "K" : Files.size(p) + "";
        sb.append("<tr><td valign=\"top\"><img src=\"/icons/").append(icon).append("\" alt=\"").append(alt).append("\"></td><td><a href=\"")
                .append(href).append("\">").append(esc(text)).append("</a></td><td align=\"right\">").append(date)
                .append("</td><td align=\"right\">").append(size).append("</td></tr>\n");
    }

    /** Minimal escaping: '&' stays raw unless it could start an entity, so the regex browser shows names as they are. */
    static String esc(String s) { return s.replaceAll("&(?=[A-Za-z0-9#])", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static int json(HttpExchange ex, Object o) throws IOException {
        return send(ex, 200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        }
        return code;
    }
}

/** Compact JSON (no spaces, so bodies carry the literal "success":true) and a small parser. */
class Json {
    static String write(Object o) { StringBuilder sb = new StringBuilder(); w(sb, o); return sb.toString(); }

    static void w(StringBuilder sb, Object o) {
        if (o == null || o instanceof Double && !Double.isFinite((Double) o)) sb.append("null");
        else if (o instanceof String) str(sb, (String) o);
        else if (o instanceof Number || o instanceof Boolean) sb.append(o);
        else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                str(sb, String.valueOf(e.getKey()));
                sb.append(':');
                w(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object x : (Collection<?>) o) { if (!first) sb.append(','); first = false; w(sb, x); }
            sb.append(']');
        } else str(sb, o.toString());
    }

    static void str(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    /** Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static Object parse(String s) {
        int[] i = {0};
        Object v = val(s, i);
        ws(s, i);
        if (i[0] != s.length()) throw new IllegalArgumentException("trailing data");
        return v;
    }

    static void ws(String s, int[] i) { while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++; }

    static Object val(String s, int[] i) {
        ws(s, i);
        if (i[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        char c = s.charAt(i[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i[0]++; ws(s, i);
            if (s.charAt(i[0]) == '}') { i[0]++; return m; }
            while (true) {
                ws(s, i);
                String k = (String) val(s, i);
                ws(s, i);
                if (s.charAt(i[0]++) != ':') throw new IllegalArgumentException("':' expected");
                m.put(k, val(s, i));
                ws(s, i);
                char d = s.charAt(i[0]++);
                if (d == '}') return m;
                if (d != ',') throw new IllegalArgumentException("',' expected");
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i[0]++; ws(s, i);
            if (s.charAt(i[0]) == ']') { i[0]++; return l; }
            while (true) {
                l.add(val(s, i));
                ws(s, i);
                char d = s.charAt(i[0]++);
                if (d == ']') return l;
                if (d != ',') throw new IllegalArgumentException("',' expected");
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            i[0]++;
            while (true) {
                char d = s.charAt(i[0]++);
                if (d == '"') return sb.toString();
                if (d != '\\') { sb.append(d); continue; }
                char e = s.charAt(i[0]++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; break;
                    default: sb.append(e);
                }
            }
        }
        for (String lit : new String[]{"true", "false", "null"})
            if (s.startsWith(lit, i[0])) { i[0] += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
        int st = i[0];
        while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String n = s.substring(st, i[0]);
        if (n.isEmpty()) throw new IllegalArgumentException("bad value at " + st);
        return n.matches("-?\\d+") && n.length() < 19 ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }
}
