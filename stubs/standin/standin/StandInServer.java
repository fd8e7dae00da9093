/*
 * Stand-in for the outside services the app calls (recognition service, GBIF species match,
 * catalogue/report host); not the real services.
 *
 * One HTTPS server on 127.0.0.1:443, routed by the Host header: scan.example (a colour-palette
 * "recogniser"), api.gbif.org (species match against data/checklist.json), catalogue.example
 * (catalogue files, app-update manifest signed with a key made at start - NOT the maker's key -
 * and report intake written to a JSON-lines file). Settings: system properties
 * treetell.standin.keystore, .data, .assets, .received (paths relative to the working directory).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {
    private static final char[] PASS = "treetell".toCharArray();
    private static final Set<String> ORGANS = Set.of("leaf", "auto", "flower", "fruit", "bark");
    private static final String JSON = "application/json; charset=utf-8";
    private static final String KEEPER = "treetell-standin-keeper"; // JVM-wide handle: Robolectric sandboxes load this class apart
    private static volatile File catalogue;
    private static volatile JSONArray taxa, palette;
    private static volatile Map<String, byte[]> made = Map.of(); // responses made at start, by path under /data/

    private record Reply(int code, String type, byte[] body) {}

    private StandInServer() {}

    public static synchronized void ensureRunning() {
        if (!listening()) start(null);
    }

    public static synchronized void restart(File catalogueDir) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(KEEPER)) {
                t.interrupt(); // the keeper stops the server it started
                try { t.join(10_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
        start(catalogueDir);
    }

    public static void main(String[] args) throws InterruptedException {
        synchronized (StandInServer.class) { start(null); }
        System.out.println("stand-in services listening on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static File setting(String key, String def) {
        return new File(System.getProperty("treetell.standin." + key, def));
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void start(File dir) {
        try {
            File data = setting("data", "stubs/standin/data");
            JSONObject list = new JSONObject(new String(read(new File(data, "checklist.json")), UTF_8));
            taxa = list.getJSONArray("taxa");
            palette = list.getJSONArray("recognition");
            catalogue = dir != null ? dir : new File(data, "catalogue");
            Map<String, byte[]> m = new HashMap<>();
            m.put("version.json", versionJson());
            appUpdate(setting("assets", "src/main/assets"), m);
            made = m;
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(setting("keystore", "target/host/standin.p12"))) {
                ks.load(in, PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StandInServer::handle);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "treetell-standin-http");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            Thread keeper = new Thread(() -> { // starts the server (its dispatcher inherits daemon), stops it on interrupt
                s.start();
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    s.stop(0);
                    pool.shutdownNow();
                }
            }, KEEPER);
            keeper.setDaemon(true);
            keeper.start();
            for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(50);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    private static byte[] versionJson() throws Exception {
        File c = new File(catalogue, "catalogue.json");
        JSONObject cat = new JSONObject(new String(read(c), UTF_8));
        return json(new JSONObject().put("format", 1).put("name", "DBGARDEN")
                .put("revision", cat.getJSONObject("metadata").getString("revision"))
                .put("records", cat.getJSONArray("records").length())
                .put("catalogue", fileEntry("catalogue.json", c))
                .put("nameIndex", fileEntry("scan-name-index.json", new File(catalogue, "scan-name-index.json"))));
    }

    private static JSONObject fileEntry(String path, File f) throws Exception {
        byte[] b = read(f);
        return new JSONObject().put("path", path).put("sha256", sha(b)).put("bytes", b.length);
    }

    private static void appUpdate(File assets, Map<String, byte[]> m) throws Exception {
        StringBuilder listing = new StringBuilder();
        JSONObject files = new JSONObject();
        for (String name : new String[] {"index.html", "treetell-theme.css", "treetell-base.css"}) {
            byte[] b = read(new File(assets, name));
            String h = sha(b);
            listing.append(name).append(':').append(h).append('\n');
            files.put(name, new JSONObject().put("sha256", h).put("bytes", b.length));
            m.put("app/files/" + h + name.substring(name.lastIndexOf('.')), b);
        }
        byte[] manifest = json(new JSONObject().put("format", 1).put("name", "TreeTell app").put("minApk", 1)
                .put("published", OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)
                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                .put("revision", sha(listing.toString().getBytes(UTF_8))).put("files", files));
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(g.generateKeyPair().getPrivate());
        sig.update(manifest);
        m.put("app/app-version.json", manifest);
        m.put("app/app-version.sig", Base64.getEncoder().encode(sig.sign()));
    }

    private static void handle(HttpExchange x) {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d*$", "").toLowerCase(Locale.ROOT);
            String path = x.getRequestURI().getRawPath(), method = x.getRequestMethod();
            byte[] body = x.getRequestBody().readAllBytes();
            Reply r = switch (host) {
                case "scan.example" -> method.equals("POST") && path.equals("/api/identify") ? identify(body) : null;
                case "api.gbif.org" -> method.equals("GET") && path.equals("/v2/species/match")
                        ? match(x.getRequestURI().getRawQuery()) : null;
                case "catalogue.example" -> catalogueHost(x, method, path, body);
                default -> null;
            };
            if (r == null) r = error(404, "not_found");
            x.getResponseHeaders().set("Content-Type", r.type());
            x.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            x.getResponseBody().write(r.body());
        } catch (Exception e) {
            try { x.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally {
            x.close();
        }
    }

    // ---- scan.example: picks the palette colour nearest each photo's mean colour
    private static Reply identify(byte[] body) throws Exception {
        JSONObject req;
        try {
            req = new JSONObject(new String(body, UTF_8));
        } catch (Exception e) {
            return error(400, "consent_required");
        }
        if (!Boolean.TRUE.equals(req.opt("consent"))) return error(400, "consent_required");
        JSONArray images = req.optJSONArray("images");
        if (images == null || images.length() < 2 || images.length() > 5) return error(400, "required_views");
        int[] votes = new int[palette.length()];
        for (int i = 0; i < images.length(); i++) {
            JSONObject img = images.optJSONObject(i);
            BufferedImage pic = null;
            try {
                byte[] jpeg = Base64.getDecoder().decode(img.getString("jpeg"));
                if (ORGANS.contains(img.getString("organ")) && jpeg.length > 2
                        && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8) {
                    pic = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
                }
            } catch (Exception e) {
                pic = null;
            }
            if (pic == null) return error(400, "invalid_photos");
            double[] mean = new double[3];
            for (int y = 0; y < pic.getHeight(); y++) {
                for (int xx = 0; xx < pic.getWidth(); xx++) {
                    int p = pic.getRGB(xx, y);
                    mean[0] += p >> 16 & 0xff;
                    mean[1] += p >> 8 & 0xff;
                    mean[2] += p & 0xff;
                }
            }
            int best = 0;
            double bestD = Double.MAX_VALUE, n = (double) pic.getWidth() * pic.getHeight();
            for (int k = 0; k < palette.length(); k++) {
                int c = Integer.parseInt(palette.getJSONObject(k).getString("colour").substring(1), 16);
                double dr = mean[0] / n - (c >> 16 & 0xff), dg = mean[1] / n - (c >> 8 & 0xff), db = mean[2] / n - (c & 0xff);
                double d = dr * dr + dg * dg + db * db;
                if (d < bestD) {
                    bestD = d;
                    best = k;
                }
            }
            votes[best]++;
        }
        List<Integer> picked = new ArrayList<>();
        for (int k = 0; k < votes.length; k++) if (votes[k] > 0) picked.add(k);
        picked.sort((a, b) -> votes[b] != votes[a] ? votes[b] - votes[a] : a - b);
        JSONArray results = new JSONArray();
        for (int k : picked) {
            JSONObject p = palette.getJSONObject(k);
            results.put(new JSONObject().put("score", Math.round(90.0 * votes[k] / images.length()) / 100.0)
                    .put("species", new JSONObject().put("scientificNameWithoutAuthor", p.getString("name"))
                            .put("scientificNameAuthorship", p.optString("authorship"))));
        }
        return ok(200, new JSONObject().put("results", results));
    }

    // ---- api.gbif.org: exact match on genus + epithet (+ hybrid sign, + infraspecific rank and epithet)
    private static Reply match(String query) throws Exception {
        String name = "";
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && URLDecoder.decode(kv.substring(0, eq), UTF_8).equals("scientificName")) {
                name = URLDecoder.decode(kv.substring(eq + 1), UTF_8);
            }
        }
        JSONObject t = taxon(reduce(name));
        if (t == null) {
            // Confidence is fixed here: 100 for NONE and 99 for EXACT. GBIF works out the
            // confidence for each query.
            return ok(200, new JSONObject().put("diagnostics",
                    new JSONObject().put("matchType", "NONE").put("confidence", 100)));
        }
        boolean synonym = "SYNONYM".equals(t.optString("status"));
        JSONObject acc = synonym ? taxon(t.getString("accepted")) : t;
        String accName = acc.getString("canonicalName");
        // Unlike GBIF, which returns the full ranked chain from kingdom down, the classification
        // here holds only three entries: kingdom, always Plantae; genus, taken as the first word
        // of the accepted name; and species.
        JSONObject res = new JSONObject()
                .put("usage", new JSONObject().put("key", t.get("key"))
                        .put("name", t.getString("canonicalName") + " " + t.getString("authorship"))
                        .put("canonicalName", t.getString("canonicalName")).put("authorship", t.getString("authorship"))
                        .put("rank", t.getString("rank")).put("code", "BOTANICAL")
                        .put("status", synonym ? "SYNONYM" : "ACCEPTED"))
                .put("classification", new JSONArray()
                        .put(new JSONObject().put("rank", "KINGDOM").put("name", "Plantae"))
                        .put(new JSONObject().put("rank", "GENUS").put("name", accName.split(" ")[0]))
                        .put(new JSONObject().put("rank", "SPECIES").put("name", accName)))
                .put("diagnostics", new JSONObject().put("matchType", "EXACT").put("confidence", 99));
        if (synonym) {
            res.put("acceptedUsage", new JSONObject().put("key", acc.get("key"))
                    .put("name", accName + " " + acc.getString("authorship"))
                    .put("canonicalName", accName).put("rank", acc.getString("rank")));
        }
        return ok(200, res);
    }

    private static String reduce(String name) {
        String[] w = name.trim().replaceAll("(^|\\s)×(?=\\p{L})", "$1× ").split("\\s+");
        if (w.length < 2) return name.trim();
        int i = 1;
        StringBuilder out = new StringBuilder(w[0]);
        if ((w[i].equals("×") || w[i].equalsIgnoreCase("x")) && w.length > 2) {
            out.append(" ×");
            i++;
        }
        out.append(' ').append(w[i]);
        for (int j = i + 1; j + 1 < w.length; j++) {
            if (Set.of("subsp.", "var.", "f.").contains(w[j].toLowerCase(Locale.ROOT))) {
                out.append(' ').append(w[j]).append(' ').append(w[j + 1]);
                break;
            }
        }
        return out.toString();
    }

    private static JSONObject taxon(String canonical) throws Exception {
        for (int i = 0; i < taxa.length(); i++) {
            JSONObject t = taxa.getJSONObject(i);
            if (t.getString("canonicalName").equalsIgnoreCase(canonical)) return t;
        }
        return null;
    }

    // ---- catalogue.example: catalogue files, app update, reports
    private static Reply catalogueHost(HttpExchange x, String method, String path, byte[] body) throws Exception {
        if (method.equals("POST") && path.matches("/api/(report|feedback|usage)")) {
            String raw = new String(body, UTF_8);
            try {
                if (!"1".equals(String.valueOf(x.getRequestHeaders().getFirst("X-TreeTell-Protocol")).trim())) {
                    throw new IllegalArgumentException("protocol");
                }
                new JSONObject(raw);
            } catch (Exception e) {
                return new Reply(400, JSON, "{}".getBytes(UTF_8));
            }
            File received = setting("received", "target/host/received.jsonl");
            synchronized (StandInServer.class) {
                if (received.getAbsoluteFile().getParentFile() != null) received.getAbsoluteFile().getParentFile().mkdirs();
                Files.write(received.toPath(), (new String(json(new JSONObject().put("path", path).put("body", raw)), UTF_8)
                        + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            return new Reply(202, JSON, "{}".getBytes(UTF_8));
        }
        if (!method.equals("GET") || !path.startsWith("/data/")) return null;
        String rest = path.substring("/data/".length());
        byte[] b = made.get(rest);
        if (b == null && rest.matches("catalogue\\.json|scan-name-index\\.json|(media|hd)/[A-Za-z0-9_-][A-Za-z0-9._-]*")
                && !rest.contains("..")) {
            File f = new File(catalogue, rest);
            if (f.isFile()) b = read(f);
        }
        if (b == null) return null;
        String type = rest.endsWith(".json") ? JSON : rest.endsWith(".webp") ? "image/webp"
                : rest.endsWith(".html") ? "text/html; charset=utf-8" : rest.endsWith(".css") ? "text/css; charset=utf-8"
                : "text/plain; charset=utf-8";
        return new Reply(200, type, b);
    }

    // ---- helpers
    private static Reply ok(int code, JSONObject o) {
        return new Reply(code, JSON, json(o));
    }

    private static Reply error(int code, String error) {
        return new Reply(code, JSON, ("{\"error\":\"" + error + "\"}").getBytes(UTF_8));
    }

    /** org.json (Android) writes "/" as "\/"; undo that so the text reads as plain JSON. */
    private static byte[] json(JSONObject o) {
        return o.toString().replace("\\/", "/").getBytes(UTF_8);
    }

    private static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", v));
        return s.toString();
    }
}
