// Stands in for every outside HTTPS server the app talks to (source manifest, JSON VOD APIs, M3U playlist,
// HLS streams, YouTube catalogue, Douban, IMDb ratings dump, poster/logo images), all computed per request
// from stubs/data.txt. Run from the repo root: `java stubs/StubServer.java` (or stubs/start.sh / stubs/stop.sh).
// Listens on 127.0.0.1:443 (env STUB_PORT); answers by Host header. At start it makes stubs/target/stub.jks
// (password changeit) with keytool when absent or when its SAN lacks a host of stubs/hosts.
// Data change for sync tests: POST /_stub/change adds the '+' titles, drops the 'del' ones and renames the '~'
// ones, stamping them with the change time (so `h` windows see them); POST /_stub/reset undoes it;
// GET /_stub/state shows it. Env STUB_STATE=changed starts in the changed state.
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.*;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StubServer {
    static final Path DIR = Paths.get(System.getenv().getOrDefault("STUB_DIR", "stubs"));
    static final int LIMIT = 20;
    static final List<String[]> S = new ArrayList<>(), C = new ArrayList<>(), T = new ArrayList<>(), L = new ArrayList<>(), Y = new ArrayList<>();
    static final long BASE = System.currentTimeMillis();
    static volatile long changedAt = 0; // 0 = base data

    record Resp(int code, String type, byte[] body) {
        Resp(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (String line : Files.readAllLines(DIR.resolve("data.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Map.of("S", S, "C", C, "T", T, "L", L, "Y", Y).get(f[0]).add(f);
        }
        if ("changed".equals(System.getenv("STUB_STATE"))) changedAt = BASE;
        Path jks = DIR.resolve("target/stub.jks");
        List<String> hosts = hosts();
        if (!covers(jks, hosts)) makeKeyStore(jks, hosts);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(jks)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The key manager serves the self-signed certificate that keytool makes at start. Clients
        // reach these hosts only if they trust that certificate, unlike the real servers, whose
        // certificates chain to public authorities.
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.parseInt(System.getenv().getOrDefault("STUB_PORT", "443"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        log("listening on https://127.0.0.1:" + port + " for " + String.join(" ", hosts));
    }

    static void log(String s) { System.out.println(Instant.now() + " " + s); System.out.flush(); }

    static List<String> hosts() throws IOException {
        return Files.readAllLines(DIR.resolve("hosts")).stream().map(l -> l.replaceAll("#.*", "").trim())
            .filter(l -> !l.isEmpty()).flatMap(l -> Arrays.stream(l.split("\\s+")).skip(1)).distinct().toList();
    }

    static boolean covers(Path jks, List<String> hosts) {
        try (InputStream in = Files.newInputStream(jks)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            X509Certificate cert = (X509Certificate) ks.getCertificate("stub");
            Set<String> names = cert.getSubjectAlternativeNames().stream().map(n -> String.valueOf(n.get(1))).collect(Collectors.toSet());
            return names.containsAll(hosts) && names.contains("127.0.0.1");
        } catch (Exception e) { return false; }
    }

    static void makeKeyStore(Path jks, List<String> hosts) throws Exception {
        Files.createDirectories(jks.getParent());
        Files.deleteIfExists(jks);
        String san = hosts.stream().map(h -> "dns:" + h).collect(Collectors.joining(",")) + ",ip:127.0.0.1";
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=obnedor-stub", "-ext", "SAN=" + san, "-keystore", jks.toString(), "-storetype", "PKCS12",
            "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        log("made " + jks + " with SAN " + san);
    }

    static void handle(HttpExchange x) throws IOException {
        String host = Optional.ofNullable(x.getRequestHeaders().getFirst("Host")).orElse("").replaceAll(":\\d+$", "").toLowerCase();
        URI uri = x.getRequestURI();
        Map<String, String> q = new LinkedHashMap<>();
        for (String kv : Optional.ofNullable(uri.getRawQuery()).orElse("").split("&"))
            if (!kv.isEmpty()) q.put(dec(kv.replaceAll("=.*", "")), dec(kv.contains("=") ? kv.substring(kv.indexOf('=') + 1) : ""));
        Resp r;
        try { r = route(x, host, uri.getRawPath(), q); }
        catch (Exception e) { r = new Resp(500, "text/plain; charset=utf-8", e.toString()); }
        if (r == null) r = new Resp(404, "text/plain; charset=utf-8", "not found");
        log(x.getRequestMethod() + " " + host + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " -> " + r.code());
        x.getResponseHeaders().set("Content-Type", r.type());
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(r.code(), head ? -1 : r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = x.getResponseBody()) { if (!head) out.write(r.body()); }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static Resp route(HttpExchange x, String host, String path, Map<String, String> q) throws Exception {
        // Every host answers the /_stub/ control paths, which no real service has; they switch the
        // data between the base and changed states.
        if (path.startsWith("/_stub/")) return admin(path.substring(7), x.getRequestMethod());
        for (String[] s : S) if (s[5].equals(host)) {
            if (s[7].equals("broken")) return html(200, "<!DOCTYPE html><html><head><title>维护中</title></head><body><h1>站点维护中</h1></body></html>");
            if (s[4].equals("json-vod") && path.equals(s[6])) return json(vod(s, q));
            if (s[4].equals("m3u") && path.equals(s[6])) return new Resp(200, "audio/x-mpegurl; charset=utf-8", m3u(s));
            if (path.startsWith("/hls/")) return hls(x, s, path.substring(5).split("/"));
        }
        // A host without a matching source route answers any .png, .jpg, .jpeg or .webp path with
        // a generated image, even where a real server would return 404. A .webp path gets PNG
        // bytes typed image/png.
        if (path.matches(".*\\.(png|jpe?g|webp)")) return image(host, path);
        switch (host) {
            case "raw.example":
                if (path.endsWith("/sources.json")) return json(manifest());
                if (path.endsWith("/youtube.json")) return json(m("schemaVersion", 1, "updatedAt", iso(BASE), "videos", videos()));
                return null;
            case "movie.douban.com":
                if (path.equals("/j/subject_suggest")) return json(suggest(q.getOrDefault("q", "")));
                if (path.matches("/subject/\\d+/?")) return subject(path.replaceAll("\\D", ""));
                return null;
            case "datasets.imdbws.com":
                return path.equals("/title.ratings.tsv.gz") ? new Resp(200, "application/gzip", ratings()) : null;
        }
        return null;
    }

    static Resp admin(String op, String method) {
        if (!op.equals("state") && !method.equals("POST")) return new Resp(405, "text/plain", "POST only");
        if (op.equals("change")) changedAt = System.currentTimeMillis();
        else if (op.equals("reset")) changedAt = 0;
        else if (!op.equals("state")) return null;
        return json(m("state", changedAt == 0 ? "base" : "changed", "base", BASE, "changedAt", changedAt));
    }

    // ---- JSON VOD API (MacCMS style) ----

    static List<String[]> titles(String[] source) {
        return T.stream().filter(t -> t[2].contains(source[1]))
            .filter(t -> changedAt == 0 ? !t[3].equals("+") : !t[3].equals("del")).toList();
    }
    static String name(String[] t) { return changedAt != 0 && t[3].startsWith("~") ? t[3].substring(1) : t[5]; }
    static long time(String[] t) {
        return changedAt != 0 && (t[3].equals("+") || t[3].startsWith("~")) ? changedAt : BASE - Long.parseLong(t[13]) * 3_600_000L;
    }
    static long vodId(String[] s, String[] t) { return Long.parseLong(s[9]) + T.indexOf(t) + 1; }
    static String typeName(String id) { return C.stream().filter(c -> c[1].equals(id)).findFirst().map(c -> c[2]).orElse(""); }
    static String parent(String id) { return C.stream().filter(c -> c[1].equals(id)).findFirst().map(c -> c[3]).orElse("0"); }

    static Map<String, Object> vod(String[] s, Map<String, String> q) {
        String wd = q.getOrDefault("wd", "").toLowerCase(), tid = q.getOrDefault("t", "");
        Set<String> ids = Arrays.stream(q.getOrDefault("ids", "").split(",")).map(String::trim).filter(v -> !v.isEmpty()).collect(Collectors.toSet());
        long since = q.getOrDefault("h", "").matches("\\d+") ? System.currentTimeMillis() - Long.parseLong(q.get("h")) * 3_600_000L : Long.MIN_VALUE;
        List<String[]> rows = titles(s).stream()
            .filter(t -> wd.isEmpty() || name(t).toLowerCase().contains(wd) || t[19].toLowerCase().contains(wd))
            .filter(t -> tid.isEmpty() || t[4].equals(tid) || parent(t[4]).equals(tid))
            .filter(t -> ids.isEmpty() || ids.contains(String.valueOf(vodId(s, t))))
            .filter(t -> time(t) >= since)
            .sorted(Comparator.comparingLong((String[] t) -> time(t)).thenComparingLong(t -> vodId(s, t)).reversed()).toList();
        String page = q.getOrDefault("pg", "1");
        int pg = Math.max(1, page.matches("\\d{1,6}") ? Integer.parseInt(page) : 1);
        int pages = (rows.size() + LIMIT - 1) / LIMIT;
        boolean brief = "list".equals(q.get("ac"));
        List<Object> list = rows.stream().skip((long) (pg - 1) * LIMIT).limit(LIMIT).map(t -> row(s, t, brief)).collect(Collectors.toList());
        Map<String, Object> out = m("code", 1, "msg", "数据列表", "page", pg, "pagecount", pages, "limit", String.valueOf(LIMIT), "total", rows.size(), "list", list);
        if (brief) out.put("class", C.stream().map(c -> m("type_id", Integer.parseInt(c[1]), "type_pid", Integer.parseInt(c[3]), "type_name", c[2])).toList());
        return out;
    }

    static Map<String, Object> row(String[] s, String[] t, boolean brief) {
        boolean series = !t[14].equals("1"), b = s[1].equals("b");
        String remarks = t[20].contains("T") ? "HDTC" : t[4].equals("20") ? "预告片" : series ? (Long.parseLong(t[13]) < 24 ? "更新至第" + t[14] + "集" : "全" + t[14] + "集") : b ? "高清" : "HD";
        List<String> from = new ArrayList<>(), urls = new ArrayList<>();
        String[] lines = s[7].split(",");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].split("=")[0];
            String dir = i == 0 && t[20].contains("x") ? "broken/" + t[1] : line + "/" + t[1];
            List<String> eps = new ArrayList<>();
            for (int e = 1; e <= Integer.parseInt(t[14]); e++)
                eps.add((series ? "第" + e + "集" : t[4].equals("20") ? "预告片" : "正片") + "$https://" + s[5] + "/hls/" + dir + (series ? "-" + e : "") + "/index.m3u8");
            from.add(line);
            urls.add(String.join("#", eps));
        }
        Map<String, Object> r = m("vod_id", vodId(s, t), "type_id", Integer.parseInt(t[4]), "type_name", typeName(t[4]), "vod_name", name(t),
            "vod_en", t[19].equals("-") ? "" : t[19], "vod_time", LocalDateTime.ofInstant(Instant.ofEpochMilli(time(t)), ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
            "vod_remarks", remarks, "vod_play_from", String.join("$$$", from));
        if (brief) return r;
        double score = Math.max(0, Double.parseDouble(t[10]) - (b ? 0.2 : 0));
        r.putAll(m("vod_pic", "https://" + s[5] + "/upload/vod/" + t[1] + ".jpg", "vod_year", t[6], "vod_area", t[7], "vod_lang", t[8], "vod_class", t[9],
            "vod_score", String.format(Locale.ROOT, "%.1f", score), "vod_hits", Long.parseLong(t[11]) / (b ? 2 : 1), "vod_pubdate", t[12],
            "vod_douban_id", s[8].equals("y") && !t[15].equals("-") ? Long.parseLong(t[15]) : 0, "vod_director", t[21], "vod_actor", t[22],
            "vod_content", "<p>" + esc(t[23]) + "</p>", "vod_play_url", String.join("$$$", urls)));
        return r;
    }

    static Map<String, Object> manifest() {
        return m("schemaVersion", 1, "updatedAt", iso(Math.max(BASE, changedAt)), "sources", S.stream()
            .map(s -> m("id", s[2], "name", s[3], "kind", s[4], "url", "https://" + s[5] + s[6])).toList());
    }

    // ---- M3U and HLS ----

    static String m3u(String[] s) {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (String[] l : L) {
            b.append("#EXTINF:-1").append(l[2].equals("-") ? "" : " tvg-id=\"" + l[2] + "\"").append(" tvg-name=\"").append(l[3]).append('"')
                .append(l[5].equals("-") ? "" : " tvg-logo=\"" + l[5] + "\"").append(" group-title=\"").append(l[4]).append("\",").append(l[3]).append('\n');
            if (!l[7].equals("-")) for (String o : l[7].split(";")) b.append("#EXTVLCOPT:").append(o).append('\n');
            b.append("https://").append(s[5]).append("/hls/").append(l[6].equals("broken") ? "broken/" + l[1] : l[1]).append("/index.m3u8\n");
        }
        return b.toString();
    }

    // VOD: /hls/<line>/<key>[-<episode>]/index.m3u8 (master), .../<height>/index.m3u8 (media), .../<height>/seg<N>.ts
    // Live: /hls/<slug>/index.m3u8 (master, or media when max height is 0), /hls/<slug>/[<height>/]seg<N>.ts
    static Resp hls(HttpExchange x, String[] s, String[] p) {
        if (p[0].equals("broken")) return html(200, "<!DOCTYPE html><html><body><h1>403 播放地址已失效</h1></body></html>");
        int max; boolean live = s[4].equals("m3u");
        List<String> rest;
        if (live) {
            String[] l = L.stream().filter(c -> c[1].equals(p[0])).findFirst().orElse(null);
            if (l == null || l[6].equals("broken")) return null;
            for (String o : l[7].split(";")) if (o.startsWith("http-referrer=") && !o.substring(14).equals(x.getRequestHeaders().getFirst("Referer")))
                return new Resp(403, "text/plain", "referer required");
            max = Integer.parseInt(l[6]);
            rest = Arrays.asList(p).subList(1, p.length);
        } else {
            if (p.length < 3) return null;
            String line = Arrays.stream(s[7].split(",")).filter(v -> v.startsWith(p[0] + "=")).findFirst().orElse(null);
            String key = p[1].replaceAll("-\\d+$", "");
            int ep = p[1].equals(key) ? 1 : Integer.parseInt(p[1].substring(key.length() + 1));
            boolean found = titles(s).stream().anyMatch(t -> t[1].equals(key) && ep >= 1 && ep <= Integer.parseInt(t[14]) && (t[14].equals("1") == p[1].equals(key)));
            if (line == null || !found) return null;
            max = Integer.parseInt(line.split("=")[1]);
            rest = Arrays.asList(p).subList(2, p.length);
        }
        List<Integer> heights = Stream.of(1080, 720, 480).filter(h -> h <= max).toList();
        String m3u8 = "application/vnd.apple.mpegurl";
        if (rest.equals(List.of("index.m3u8")) && max > 0) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            for (int h : heights) b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(h * 2800).append(",RESOLUTION=").append((h * 16 / 9 + 1) / 2 * 2).append('x').append(h)
                .append("\n").append(h).append("/index.m3u8\n");
            return new Resp(200, m3u8, b.toString());
        }
        if (max > 0 ? rest.size() != 2 || !heights.contains(Integer.valueOf(rest.get(0).matches("\\d{1,4}") ? rest.get(0) : "0")) : rest.size() != 1) return null;
        String file = rest.get(rest.size() - 1);
        if (file.equals("index.m3u8")) {
            long first = live ? System.currentTimeMillis() / 6000 : 0;
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            if (!live) b.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (long i = first; i < first + (live ? 3 : 10); i++) b.append("#EXTINF:6.000,\nseg").append(i).append(".ts\n");
            if (!live) b.append("#EXT-X-ENDLIST\n");
            return new Resp(200, m3u8, b.toString());
        }
        return file.matches("seg\\d+\\.ts") ? new Resp(200, "video/mp2t", ts()) : null;
    }

    // A small MPEG-TS segment: PAT, PMT (one H.264 stream on PID 0x101) and null packets, 188 bytes each.
    static byte[] ts() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet(out, 0, new int[]{0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xE1, 0x00});
        packet(out, 0x100, new int[]{0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x01, 0xF0, 0x00, 0x1B, 0xE1, 0x01, 0xF0, 0x00});
        // Beyond the two tables, the segment holds only null packets, so unlike a real stream it
        // has no picture for a player to decode.
        for (int i = 0; i < 30; i++) { byte[] p = new byte[188]; Arrays.fill(p, (byte) 0xFF); p[0] = 0x47; p[1] = 0x1F; p[3] = 0x10; out.writeBytes(p); }
        return out.toByteArray();
    }
    static void packet(ByteArrayOutputStream out, int pid, int[] section) {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47; p[1] = (byte) (0x40 | pid >> 8); p[2] = (byte) pid; p[3] = 0x10; p[4] = 0;
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < section.length; i++) {
            p[5 + i] = (byte) section[i];
            crc ^= section[i] << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int k = 0; k < 4; k++) p[5 + section.length + k] = (byte) (crc >>> 24 - 8 * k);
        out.writeBytes(p);
    }

    // ---- YouTube catalogue ----

    static List<Map<String, Object>> videos() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String[] y : Y) for (int e = 1; e <= Integer.parseInt(y[5]); e++) {
            String ep = y[4].equals("电影") ? "正片" : "第" + e + "集";
            // Ids are the first 11 characters of a URL-safe Base64 SHA-256 of channel, programme
            // and episode, so they have the length and alphabet of YouTube video ids but name no
            // real video.
            out.add(m("id", Base64.getUrlEncoder().encodeToString(sha(y[1] + "|" + y[3] + "|" + ep)).substring(0, 11),
                "title", y[3] + " " + ep + "【官方高清】", "programme", y[3], "episode", ep, "category", y[4], "channelId", y[1], "channelName", y[2]));
        }
        return out;
    }

    // ---- Douban and IMDb ----

    static String norm(String s) { return s.toLowerCase(Locale.ROOT).codePoints().filter(Character::isLetterOrDigit).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString(); }

    static List<Object> suggest(String query) {
        String q = norm(query);
        if (q.isEmpty()) return List.of();
        return T.stream().filter(t -> !t[15].equals("-") && (norm(t[5]).contains(q) || !t[19].equals("-") && norm(t[19]).contains(q))).limit(10)
            .map(t -> (Object) m("episode", t[14].equals("1") ? "" : t[14], "img", "https://img2.doubanio.com/view/photo/s_ratio_poster/public/p" + t[15] + ".jpg",
                "title", t[5], "url", "https://movie.douban.com/subject/" + t[15] + "/?suggest=" + URLEncoder.encode(query, StandardCharsets.UTF_8),
                "type", "movie", "year", t[6], "sub_title", t[19].equals("-") ? "" : t[19], "id", t[15])).toList();
    }

    static Resp subject(String id) {
        String[] t = T.stream().filter(r -> r[15].equals(id)).findFirst().orElse(null);
        if (t == null) return html(404, "<html><body>条目不存在</body></html>");
        String url = "https://movie.douban.com/subject/" + id + "/";
        // A real Douban subject page carries far more markup. This one has only the heading,
        // poster link, director, cast, episode count, IMDb id, rating and summary.
        return html(200, "<!DOCTYPE html><html><head><title>" + esc(t[5]) + " (豆瓣)</title><link rel=\"canonical\" href=\"" + url + "\"></head><body><div id=\"content\">"
            + "<h1><span property=\"v:itemreviewed\">" + esc(t[5]) + (t[19].equals("-") ? "" : " " + esc(t[19])) + "</span> <span class=\"year\">(" + t[6] + ")</span></h1>"
            + "<div id=\"mainpic\"><a class=\"nbgnbg\" href=\"" + url + "photos\"><img src=\"https://img1.doubanio.com/view/photo/s_ratio_poster/public/p" + id + ".jpg\" alt=\"" + esc(t[5]) + "\"></a></div>"
            + "<div id=\"info\"><span class=\"pl\">导演</span>: " + esc(t[21]) + "<br><span class=\"pl\">主演</span>: " + esc(t[22].replace(",", " / ")) + "<br>"
            + (t[14].equals("1") ? "" : "<span class=\"pl\">集数:</span> " + t[14] + "<br>") + (t[16].equals("-") ? "" : "<span class=\"pl\">IMDb:</span> " + t[16] + "<br>") + "</div>"
            + "<div id=\"interest_sectl\"><strong class=\"ll rating_num\" property=\"v:average\">" + t[10] + "</strong></div>"
            + "<div id=\"link-report\"><span property=\"v:summary\">" + esc(t[23]) + "</span></div></div></body></html>");
    }

    static byte[] ratings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(bytes), StandardCharsets.UTF_8)) {
            w.write("tconst\taverageRating\tnumVotes\n");
            // The real IMDb ratings dump covers every rated title. This one has only the data rows
            // that carry an IMDb id, sorted by that id, under the same three-column header.
            for (String[] t : T.stream().filter(t -> !t[16].equals("-")).sorted(Comparator.comparing(t -> t[16])).toList())
                w.write(t[16] + "\t" + t[17] + "\t" + t[18] + "\n");
        }
        return bytes.toByteArray();
    }

    // ---- images: a solid colour derived from the path; 128x128 under /logo/, else a 200x300 poster ----

    static Resp image(String host, String path) throws IOException {
        boolean logo = path.contains("/logo/"), jpeg = path.matches(".*\\.jpe?g");
        byte[] h = sha(host + path);
        BufferedImage img = new BufferedImage(logo ? 128 : 200, logo ? 128 : 300, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(new Color(h[0] & 0xFF, h[1] & 0xFF, h[2] & 0xFF));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, jpeg ? "jpg" : "png", out);
        return new Resp(200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    // ---- helpers ----

    static byte[] sha(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    static String iso(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString(); }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static Resp html(int code, String body) { return new Resp(code, "text/html; charset=utf-8", body); }
    static Resp json(Object v) { return new Resp(200, "application/json; charset=utf-8", j(v)); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    static String j(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> map) return map.entrySet().stream().map(e -> j(e.getKey()) + ":" + j(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (v instanceof Collection<?> c) return c.stream().map(StubServer::j).collect(Collectors.joining(",", "[", "]"));
        StringBuilder b = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch == '/') b.append("\\/");
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
