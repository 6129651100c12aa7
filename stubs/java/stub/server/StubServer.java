/*
 * Stand-in for the operator's servers (not rebuilt; this replaces them for the app in Robolectric):
 * the dialer API (HTTPS on 127.0.0.1:42089 for api.dialer.example, api.example,
 * dialer.service.example and legal.example: /v13, /v14/simnotifytoken, the branding images, the
 * terms page), the crash-report receiver (HTTPS on 127.0.0.1:5000) and, through Pbx, the PBX (UDP
 * 4569). The host names reach it through stubs/hosts and stubs/truststore.p12 (see the README).
 * State is kept in memory, seeded from stubs/server-data.properties (or -Dstub.dir=DIR), and every
 * answer is computed from the request and that state. SMS and "call me" codes are not sent: they
 * go to a log (smsCodes). Admin requests for tests and users:
 *   POST /admin/sim (imsi, countrycode, number)   a verified SIM, as after the SMS code check
 *   POST /admin/queuedcall (number, fromName, fromNumber, toName, toNumber)   answers {"id":..}
 *   POST /admin/channel (number, name, businessnumber, prefix)
 *   GET /admin/smscodes[?number=N], /admin/crashreports, /admin/calls, /admin/channelactions
 *   POST /admin/reset
 * Run on its own: java -cp target/classes stub.server.StubServer
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final int HTTPS_PORT = 42089, HTTP_PORT = 5000, PBX_PORT = 4569;

    /** A verified SIM and its account. */
    public static class Account {
        public final String imsi, countryCode, number;
        public BigDecimal credit;
        public String extension, password, vmPassword, token;
        public final List<CallerId> callerIds = new CopyOnWriteArrayList<>();

        Account(String imsi, String countryCode, String number, BigDecimal credit) {
            this.imsi = imsi;
            this.countryCode = countryCode;
            this.number = number;
            this.credit = credit;
        }

        /** Country code + number, the form the client sends as "number". */
        public String full() {
            return countryCode + number;
        }
    }

    public static class CallerId {
        public final int id;
        public final String number;
        public String name;
        public boolean isDefault;

        CallerId(int id, String name, String number) {
            this.id = id;
            this.name = name;
            this.number = number;
        }
    }

    /** A call (POST /calls) or callback (POST /callbacks); the first minute is charged at once. */
    public static class Call {
        public final int id;
        public final String kind, number, destination, date, duration;
        public final BigDecimal cost;
        public volatile int callerId;

        Call(int id, String kind, String number, String destination, int callerId, BigDecimal cost) {
            this.id = id;
            this.kind = kind;
            this.number = number;
            this.destination = destination;
            this.callerId = callerId;
            this.cost = cost;
            this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            this.duration = "00:01:00";
        }
    }

    public static class QueuedCall {
        public final String id, number, fromName, fromNumber, toName, toNumber;
        public final long timestamp = System.currentTimeMillis();
        public volatile boolean reserved;

        QueuedCall(String id, String number, String fromName, String fromNumber, String toName, String toNumber) {
            this.id = id;
            this.number = number;
            this.fromName = fromName;
            this.fromNumber = fromNumber;
            this.toName = toName;
            this.toNumber = toNumber;
        }
    }

    /** A business line: calls to number are shown with name, from businessNumber. */
    public static class Channel {
        public final String number, name, businessNumber, prefix;

        Channel(String number, String name, String businessNumber, String prefix) {
            this.number = number;
            this.name = name;
            this.businessNumber = businessNumber;
            this.prefix = prefix;
        }
    }

    /** A POST /channel received: TRANSFER (data = target) or DTMF (data = digits). */
    public static class ChannelAction {
        public final String number, direction, action, data;

        ChannelAction(String number, String direction, String action, String data) {
            this.number = number;
            this.direction = direction;
            this.action = action;
            this.data = data;
        }
    }

    private static final String STOP_HOOK = "stub.server.stop";
    private static StubServer running;
    private final Runnable stopHook = this::stop;
    private HttpsServer https;
    private HttpsServer http;

    public final Pbx pbx = new Pbx(PBX_PORT);
    public final List<String> crashReports = new CopyOnWriteArrayList<>();
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    public final List<QueuedCall> queuedCalls = new CopyOnWriteArrayList<>();
    public final List<ChannelAction> channelActions = new CopyOnWriteArrayList<>();

    private final Properties seed = new Properties();
    private final String dir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, List<String>> smsCodes = new LinkedHashMap<>();
    /** imsi -> {country code, number, code} of the SIM check in progress. */
    private final Map<String, String[]> pendingSim = new HashMap<>();
    /** imsi + " " + caller-ID number -> code. */
    private final Map<String, String> pendingCid = new HashMap<>();
    private final List<Channel> channels = new ArrayList<>();
    private final Map<String, Boolean> dnd = new HashMap<>();
    private int nextId;
    private int nextRoom;

    private StubServer() {
        dir = System.getProperty("stub.dir", "stubs");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dir + "/server-data.properties"), StandardCharsets.UTF_8)) {
            seed.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        reset();
    }

    /**
     * Starts the server once per JVM. Robolectric loads this class again in each sandbox (another
     * SDK, graphics or looper mode): the instance of the class loader that started last gives up
     * its ports (through a stop hook in the system properties) and this one starts afresh.
     */
    public static synchronized StubServer start() {
        if (running == null || System.getProperties().get(STOP_HOOK) != running.stopHook) {
            Object previous = System.getProperties().get(STOP_HOOK);
            if (previous instanceof Runnable) ((Runnable) previous).run();
            StubServer s = new StubServer();
            try {
                s.listen();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
            s.pbx.start();
            System.getProperties().put(STOP_HOOK, s.stopHook);
            running = s;
        }
        return running;
    }

    private void stop() {
        https.stop(0);
        http.stop(0);
        pbx.stop();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server: https 127.0.0.1:" + HTTPS_PORT + " and " + HTTP_PORT + ", pbx udp " + PBX_PORT);
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/keystore.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::api);
        https.setExecutor(Executors.newFixedThreadPool(4, daemon("stub https")));
        https.start();
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::crashReport);
        http.setExecutor(Executors.newSingleThreadExecutor(daemon("stub http")));
        http.start();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** Back to the seed state: no accounts, codes, calls, queue, channels or reports. */
    public synchronized void reset() {
        accounts.clear();
        smsCodes.clear();
        pendingSim.clear();
        pendingCid.clear();
        channels.clear();
        dnd.clear();
        crashReports.clear();
        calls.clear();
        queuedCalls.clear();
        channelActions.clear();
        pbx.reset();
        nextId = 1;
        nextRoom = Integer.parseInt(seed.getProperty("pbx.firstroom"));
    }

    // ---- the state that tests read and the admin requests ----

    /** The codes sent to a number (country code + number), oldest first. */
    public synchronized List<String> smsCodes(String number) {
        List<String> l = smsCodes.get(number);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /** The account of a verified SIM, or null. */
    public synchronized Account account(String imsi) {
        return accounts.get(imsi);
    }

    /** Makes the SIM verified for the number, as a right SMS code would. */
    public synchronized Account verifySim(String imsi, String countryCode, String number) {
        Account a = accounts.get(imsi);
        if (a == null || !a.full().equals(countryCode + strip0(number))) {
            a = new Account(imsi, countryCode, strip0(number), new BigDecimal(seed.getProperty("account.credit")));
            accounts.put(imsi, a);
        }
        return a;
    }

    /** Puts a call in the queue of the account with that number; returns its id. */
    public synchronized String addQueuedCall(String number, String fromName, String fromNumber, String toName, String toNumber) {
        QueuedCall c = new QueuedCall(String.valueOf(nextId++), number, fromName, fromNumber, toName, toNumber);
        queuedCalls.add(c);
        return c.id;
    }

    public synchronized void addChannel(String number, String name, String businessNumber, String prefix) {
        channels.add(new Channel(digits(number), name, businessNumber, prefix));
    }

    // ---- HTTP ----

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply status(int status) {
        return new Reply(status, null, null);
    }

    private static Reply json(String body) {
        return new Reply(200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        if (r.body == null) {
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    private void crashReport(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("POST")) {
            // The app posts a StringEntity, which is ISO-8859-1 unless told otherwise.
            crashReports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            send(ex, json("{}"));
        } else {
            send(ex, status(405));
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            synchronized (this) {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), p);
            }
        } catch (NumberFormatException e) {
            r = status(400);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = status(500);
        }
        send(ex, r);
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private Reply route(String method, String path, Map<String, String> p) {
        if (method.equals("POST") && path.startsWith("/v13/callrequests/")) {
            return updateCall(path.substring("/v13/callrequests/".length()), p);
        }
        switch (method + " " + path) {
            case "GET /v13/countries": return countries();
            case "POST /v13/verifysim": return verifySim(p);
            case "POST /v13/simcoderequest": return simCodeRequest(p);
            case "POST /v13/simcodecall": return simCodeCall(p);
            case "POST /v13/verifysimcode": return verifySimCode(p);
            // The promo-code (trial) check: no code is valid, so no user id is ever handed out
            // and POST /sims has nothing to accept.
            case "GET /v13/checkcode": return json("{\"valid\":\"false\",\"id\":\"0\"}");
            case "POST /v13/sims": return status(400);
            case "GET /v13/sims": return sims(p);
            case "POST /v14/simnotifytoken": return token(p);
            case "GET /v13/credit": return credit(p);
            case "GET /v13/pbxdata": return pbxData(p);
            case "GET /v13/pbxextension": return pbxExtension(p);
            case "GET /v13/customconfig": return customConfig(p);
            case "GET /v13/customappname": return customAppName(p);
            case "GET /v13/customappicon": return image(p, 96, 96, true);
            case "GET /v13/customappbackground": return image(p, 180, 320, true);
            case "GET /v13/customverticallogo": return image(p, 240, 80, true);
            case "GET /v13/customeventimage": return image(p, 320, 100, false);
            case "GET /v13/calllist": return callList(p);
            case "GET /v13/callerids": return callerIds(p);
            case "POST /v13/callerids": return renameCallerId(p);
            case "DELETE /v13/callerids": return deleteCallerId(p);
            case "POST /v13/setdefaultcid": return defaultCallerId(p);
            case "POST /v13/cidcoderequest": return cidCodeRequest(p);
            case "POST /v13/verifycidcode": return verifyCidCode(p);
            case "POST /v13/calls": return call(p, "call");
            case "POST /v13/callbacks": return call(p, "callback");
            case "GET /v13/callqueue": return callQueue(p);
            case "POST /v13/callqueuereserved": return queuedCallUpdate(p, "reserved");
            case "POST /v13/callqueuehandled": return queuedCallUpdate(p, "handled");
            case "GET /v13/channel": return channel(p);
            case "POST /v13/channel": return channelAction(p);
            case "GET /v13/extensionexists": return extensionExists(p);
            case "GET /v13/extensionstatus": return extensionStatus(p);
            case "POST /v13/extensionstatus": return postExtensionStatus(p);
            case "GET /v14/legal/index.php": return terms(p);
            case "GET /v13/topup": return page(p, "Top up");
            case "GET /v13/rates": return page(p, "Rates");
            case "GET /v13/event": return page(p, "Event");
            case "POST /admin/sim": verifySim(p.get("imsi"), p.get("countrycode"), p.get("number")); return json("{}");
            case "POST /admin/queuedcall":
                return json("{\"id\":" + q(addQueuedCall(p.get("number"), p.get("fromName"), p.get("fromNumber"), p.get("toName"), p.get("toNumber"))) + "}");
            case "POST /admin/channel": addChannel(p.get("number"), p.get("name"), p.get("businessnumber"), p.get("prefix")); return json("{}");
            case "GET /admin/smscodes": return smsCodeLog(p);
            case "GET /admin/crashreports": return json(array(crashReports));
            case "GET /admin/calls": return adminCalls();
            case "GET /admin/channelactions": return adminChannelActions();
            case "POST /admin/reset": reset(); return json("{}");
            default: return status(404);
        }
    }

    // ---- countries and numbers ----

    /** {prefix, country_id, country_name, active, access number, rate}, in seed order. */
    private List<String[]> countryList() {
        List<String[]> l = new ArrayList<>();
        for (int i = 1; seed.getProperty("country." + i) != null; i++) {
            l.add(seed.getProperty("country." + i).split("\\|", -1));
        }
        return l;
    }

    private String[] country(String prefix) {
        for (String[] c : countryList()) {
            if (c[0].equals(prefix)) return c;
        }
        return null;
    }

    private static boolean hasAccessNumber(String[] c) {
        return c != null && c[3].equals("1") && !c[4].isEmpty();
    }

    /** The rate per minute to a destination: its country's (longest prefix), or the default. */
    private BigDecimal rate(String destination) {
        String[] best = null;
        for (String[] c : countryList()) {
            if (destination.startsWith(c[0]) && (best == null || c[0].length() > best[0].length())) best = c;
        }
        return new BigDecimal(best != null ? best[5] : seed.getProperty("rate.default"));
    }

    /** Drops one leading zero, as the app does with the typed number. */
    private static String strip0(String n) {
        if (n == null) return "";
        return n.startsWith("0") ? n.substring(1) : n;
    }

    private static String digits(String n) {
        return n == null ? "" : n.replaceAll("\\D", "");
    }

    private static boolean validNumber(String n) {
        return n != null && n.matches("\\d{4,15}");
    }

    private Account byNumber(String full) {
        for (Account a : accounts.values()) {
            if (a.full().equals(full)) return a;
        }
        return null;
    }

    private String newCode(String number) {
        String code = String.valueOf(10000 + random.nextInt(90000));
        logCode(number, code);
        return code;
    }

    private void logCode(String number, String code) {
        smsCodes.computeIfAbsent(number, k -> new ArrayList<>()).add(code);
    }

    // ---- setup wizard ----

    private Reply countries() {
        List<String> items = new ArrayList<>();
        for (String[] c : countryList()) {
            items.add(obj("prefix", c[0], "country_id", c[1], "country_name", c[2], "active", c[3]));
        }
        return json("[" + String.join(",", items) + "]");
    }

    private Reply verifySim(Map<String, String> p) {
        String[] c = country(p.get("countrycode"));
        String number = strip0(p.get("number"));
        if (!hasAccessNumber(c)) return json(obj("have_access_number", "false", "verified", "false"));
        if (!validNumber(number)) return status(400);
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        return json(obj("have_access_number", "true", "verified", String.valueOf(a.full().equals(c[0] + number))));
    }

    private Reply simCodeRequest(Map<String, String> p) {
        String cc = p.get("countrycode");
        String number = strip0(p.get("number"));
        String imsi = p.get("imsi");
        if (!hasAccessNumber(country(cc)) || !validNumber(number) || imsi == null || imsi.isEmpty()) return status(400);
        pendingSim.put(imsi, new String[]{cc, number, newCode(cc + number)});
        return json("{}");
    }

    /** "Call me with the code": the pending code for that number is told again. */
    private Reply simCodeCall(Map<String, String> p) {
        String full = p.get("countrycode") + strip0(p.get("number"));
        for (String[] s : pendingSim.values()) {
            if ((s[0] + s[1]).equals(full)) {
                logCode(full, s[2]);
                return json("{}");
            }
        }
        return status(400);
    }

    private Reply verifySimCode(Map<String, String> p) {
        String imsi = p.get("imsi");
        String[] s = pendingSim.get(imsi);
        if (s == null) return status(401);
        if (!(s[0] + s[1]).equals(p.get("countrycode") + strip0(p.get("number"))) || !s[2].equals(p.get("code"))) return status(400);
        pendingSim.remove(imsi);
        verifySim(imsi, s[0], s[1]);
        return json("{}");
    }

    private Reply sims(Map<String, String> p) {
        return json(obj("exists", String.valueOf(byNumber(digits(p.get("number"))) != null)));
    }

    /** The account of the imsi, if the number (when sent) is its own. */
    private Account account(Map<String, String> p, String numberParam) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null || (numberParam != null && !a.full().equals(p.get(numberParam)))) return null;
        return a;
    }

    private Reply token(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null || !a.full().equals(p.get("countrycode") + strip0(p.get("number")))) return status(401);
        String token = p.get("notifytoken");
        if (token == null || token.isEmpty()) return status(400);
        a.token = token;
        return json("{}");
    }

    // ---- credit, calls, callbacks ----

    private Reply credit(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        if (!a.full().equals(p.get("number"))) return status(400);
        return json(obj("credit", seed.getProperty("currency") + " " + a.credit.setScale(2),
                "topupurl", String.format(seed.getProperty("topup.url"), a.full()),
                "canCall", String.valueOf(a.credit.signum() > 0),
                "ratesurl", String.format(seed.getProperty("rates.url"), a.full()),
                "package", "null", "secsLeft", "null"));
    }

    /**
     * 401: SIM not verified for the source number; 400: not accepted (bad destination or caller
     * ID, not enough credit); 503: the country has no access number (the client offers a callback).
     * A callback that cannot be placed is answered 200 with accepted "false".
     */
    private Reply call(Map<String, String> p, String kind) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null || !a.full().equals(p.get("countrycode") + strip0(p.get("sourcenumber")))) return status(401);
        String destination = p.get("destination");
        int cid = p.containsKey("idcallerid") ? Integer.parseInt(p.get("idcallerid")) : 0;
        boolean ok = destination != null && destination.matches("\\*?\\d{3,}") && (cid <= 0 || callerId(a, cid) != null);
        if (ok && kind.equals("call") && !hasAccessNumber(country(p.get("countrycode")))) return status(503);
        BigDecimal cost = ok ? rate(digits(destination)) : null;
        if (!ok || a.credit.compareTo(cost) < 0) {
            return kind.equals("call") ? status(400) : json(obj("id", "null", "accepted", "false", "verified", "true", "accessnumber", "null"));
        }
        Call c = new Call(nextId++, kind, a.full(), destination, cid, cost);
        calls.add(c);
        a.credit = a.credit.subtract(cost);
        if (kind.equals("callback")) {
            return json(obj("id", String.valueOf(c.id), "accepted", "true", "verified", "true", "accessnumber", "null"));
        }
        return json(obj("id", String.valueOf(c.id), "accepted", "true", "verified", "true",
                "accessnumber", country(p.get("countrycode"))[4],
                "ripext", a.extension == null ? "null" : a.extension));
    }

    private Reply updateCall(String id, Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        int cid = Integer.parseInt(p.get("idcallerid"));
        for (Call c : calls) {
            if (String.valueOf(c.id).equals(id) && c.number.equals(a.full())) {
                if (cid > 0 && callerId(a, cid) == null) return status(400);
                c.callerId = cid;
                return json("{}");
            }
        }
        return status(404);
    }

    private Reply callList(Map<String, String> p) {
        Account a = byNumber(p.get("number"));
        if (a == null) return status(401);
        if (p.get("limit") == null || !p.get("limit").matches("\\d+")) return status(400);
        int limit = Integer.parseInt(p.get("limit"));
        List<String> items = new ArrayList<>();
        for (int i = calls.size() - 1; i >= 0 && items.size() < limit; i--) {
            Call c = calls.get(i);
            if (c.number.equals(a.full())) {
                items.add(obj("date", c.date, "destination", c.destination, "cost", c.cost.setScale(4).toString(), "duration", c.duration));
            }
        }
        return json("[" + String.join(",", items) + "]");
    }

    // ---- caller IDs ----

    private static CallerId callerId(Account a, int id) {
        for (CallerId c : a.callerIds) {
            if (c.id == id) return c;
        }
        return null;
    }

    private Reply callerIds(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        List<String> items = new ArrayList<>();
        for (CallerId c : a.callerIds) {
            items.add("{\"id\":" + c.id + ",\"name\":" + q(c.name) + ",\"number\":" + q(c.number) + ",\"cid_default\":" + (c.isDefault ? 1 : 0) + "}");
        }
        return json("[" + String.join(",", items) + "]");
    }

    private Reply renameCallerId(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        String name = p.get("name");
        if (name == null || name.trim().isEmpty()) return status(400);
        CallerId c = callerId(a, Integer.parseInt(p.get("id")));
        if (c == null) return status(404);
        c.name = name;
        return json("{}");
    }

    private Reply deleteCallerId(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        CallerId c = callerId(a, Integer.parseInt(p.get("id")));
        if (c == null) return status(404);
        a.callerIds.remove(c);
        return json("{}");
    }

    /** cid_number "none" clears the default. */
    private Reply defaultCallerId(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        String number = p.get("cid_number");
        CallerId chosen = null;
        for (CallerId c : a.callerIds) {
            if (c.number.equals(number)) chosen = c;
        }
        if (chosen == null && !"none".equals(number)) return status(404);
        for (CallerId c : a.callerIds) {
            c.isDefault = c == chosen;
        }
        return json("{}");
    }

    /** The caller-ID number (country code + number) of a code request or check, or null. */
    private static String cidNumber(Map<String, String> p) {
        String n = digits(p.get("calleridcountrycode")) + strip0(digits(p.get("calleridnumber")));
        return digits(p.get("calleridnumber")).length() < 2 || digits(p.get("calleridcountrycode")).isEmpty() ? null : n;
    }

    private Reply cidCodeRequest(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null || !a.full().equals(p.get("sourcecountrycode") + strip0(p.get("sourcenumber")))) return status(401);
        String n = cidNumber(p);
        if (n == null) return status(400);
        for (CallerId c : a.callerIds) {
            if (c.number.equals(n)) return status(400);
        }
        // The code is told by a call to the caller-ID number; it goes to the same log.
        pendingCid.put(a.imsi + " " + n, newCode(n));
        return json("{}");
    }

    private Reply verifyCidCode(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null || !a.full().equals(p.get("sourcecountrycode") + strip0(p.get("sourcenumber")))) return status(401);
        String n = cidNumber(p);
        String code = n == null ? null : pendingCid.get(a.imsi + " " + n);
        if (code == null || !code.equals(p.get("code"))) return status(400);
        pendingCid.remove(a.imsi + " " + n);
        a.callerIds.add(new CallerId(nextId++, "+" + n, n));
        return json("{}");
    }

    // ---- queued calls ----

    private QueuedCall queuedCall(Account a, String id) {
        for (QueuedCall c : queuedCalls) {
            if (c.id.equals(id) && c.number.equals(a.full())) return c;
        }
        return null;
    }

    private Reply callQueue(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        if (!a.full().equals(p.get("number"))) return status(400);
        List<String> items = new ArrayList<>();
        for (QueuedCall c : queuedCalls) {
            if (c.number.equals(a.full())) {
                items.add("{\"id\":" + q(c.id) + ",\"fromName\":" + q(c.fromName) + ",\"fromNumber\":" + q(c.fromNumber)
                        + ",\"toName\":" + q(c.toName) + ",\"toNumber\":" + q(c.toNumber)
                        + ",\"reserved\":" + c.reserved + ",\"timestamp\":" + c.timestamp + "}");
            }
        }
        return json("[" + String.join(",", items) + "]");
    }

    /** field "reserved" sets the flag; "handled" = "true" takes the call out of the queue. */
    private Reply queuedCallUpdate(Map<String, String> p, String field) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        if (!a.full().equals(p.get("number"))) return status(400);
        String value = p.get(field);
        if (!"true".equals(value) && !"false".equals(value)) return status(400);
        QueuedCall c = queuedCall(a, p.get("callid"));
        if (c == null) return status(404);
        if (field.equals("reserved")) {
            c.reserved = Boolean.parseBoolean(value);
        } else if (value.equals("true")) {
            queuedCalls.remove(c);
        }
        return json("{\"success\":true}");
    }

    // ---- PBX: extensions, channels ----

    private String profile(Account a, String key) {
        return seed.getProperty("profile." + a.full() + "." + key, seed.getProperty("profile.default." + key, ""));
    }

    private Reply pbxData(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        if (!a.full().equals(p.get("number"))) return status(400);
        if (a.extension == null) {
            String room = String.valueOf(nextRoom++);
            int check = 0;
            for (char ch : room.toCharArray()) check += ch - '0';
            a.extension = profile(a, "userid") + room + (check % 10);
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 8; i++) password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
            a.password = password.toString();
            a.vmPassword = String.valueOf(1000 + random.nextInt(9000));
            pbx.addAccount(a.extension, a.password);
        }
        return json(obj("host", seed.getProperty("pbx.host"), "port", seed.getProperty("pbx.port"),
                "extension", a.extension, "password", a.password, "vmpassword", a.vmPassword));
    }

    private boolean extensionExists(String ext) {
        for (String e : seed.getProperty("pbx.extensions").split(",")) {
            if (e.equals(ext)) return true;
        }
        for (Account a : accounts.values()) {
            if (ext.equals(a.extension)) return true;
        }
        return false;
    }

    private Reply pbxExtension(Map<String, String> p) {
        if (accounts.get(p.get("imsi")) == null) return status(401);
        Account to = byNumber(digits(p.get("dest_number")));
        if (to == null || to.extension == null) return status(404);
        return json(obj("extension", to.extension, "registered", String.valueOf(pbx.isRegistered(to.extension)),
                "busy", String.valueOf(pbx.isBusy(to.extension))));
    }

    private Reply extensionExists(Map<String, String> p) {
        boolean exists = seed.getProperty("pbx.host").equals(p.get("host")) && p.get("ext") != null && extensionExists(p.get("ext"));
        return json(obj("exists", String.valueOf(exists)));
    }

    private Reply extensionStatus(Map<String, String> p) {
        boolean host = seed.getProperty("pbx.host").equals(p.get("host"));
        List<String> items = new ArrayList<>();
        String list = p.get("extensions");
        for (String ext : list == null || list.isEmpty() ? new String[0] : list.split(",")) {
            items.add(obj("ext", ext, "registered", String.valueOf(host && pbx.isRegistered(ext)),
                    "busy", String.valueOf(host && pbx.isBusy(ext)),
                    "dnd", String.valueOf(host && dnd.getOrDefault(ext, false)),
                    "unread", "false"));
        }
        return json("[" + String.join(",", items) + "]");
    }

    private Reply postExtensionStatus(Map<String, String> p) {
        Account a = accounts.get(p.get("imsi"));
        if (a == null) return status(401);
        String value = p.get("dnd");
        if (a.extension == null || !a.extension.equals(p.get("ext")) || !seed.getProperty("pbx.host").equals(p.get("host"))
                || (!"true".equals(value) && !"false".equals(value))) return status(400);
        dnd.put(a.extension, Boolean.parseBoolean(value));
        return json("{}");
    }

    /** The channel of a number: the same digits, or one number ending with the other. */
    private Channel findChannel(String number) {
        String n = digits(number);
        if (n.isEmpty()) return null;
        for (Channel c : channels) {
            if (c.number.endsWith(n) || n.endsWith(c.number)) return c;
        }
        return null;
    }

    private Reply channel(Map<String, String> p) {
        Channel c = findChannel(p.get("number"));
        if (c == null) return status(404);
        return json(obj("name", c.name, "number", c.businessNumber, "calleridprefix", c.prefix));
    }

    private Reply channelAction(Map<String, String> p) {
        if (findChannel(p.get("number")) == null) return status(404);
        String action = p.get("action");
        String direction = p.get("direction");
        if (!("TRANSFER".equals(action) || "DTMF".equals(action)) || !("INBOUND".equals(direction) || "OUTBOUND".equals(direction))) {
            return status(400);
        }
        channelActions.add(new ChannelAction(p.get("number"), direction, action, p.get("data")));
        return json("{}");
    }

    // ---- branding ----

    private Reply customConfig(Map<String, String> p) {
        Account a = account(p, "number");
        if (a == null) return accounts.get(p.get("imsi")) == null ? status(401) : status(400);
        StringBuilder b = new StringBuilder(obj("userId", profile(a, "userid"), "note", profile(a, "note"),
                "isMivmo", profile(a, "ismivmo"), "template", profile(a, "template"),
                "eventImage", "customeventimage?imsi=" + a.imsi + "&number=" + a.full(),
                "eventLink", String.format(profile(a, "eventlink"), a.full())));
        b.setLength(b.length() - 1);
        String heading = profile(a, "heading");
        if (!heading.isEmpty()) b.append(",\"heading\":").append(q(heading));
        for (String key : new String[]{"button11", "button12", "button13", "button14", "button21", "button22", "button23", "button24",
                "button31", "button32", "button33", "button34", "button41", "button42", "button51"}) {
            String button = profile(a, key);
            if (!button.isEmpty()) b.append(",").append(q(key)).append(":").append(q(button));
        }
        return json(b.append("}").toString());
    }

    private Reply customAppName(Map<String, String> p) {
        Account a = account(p, "number");
        if (a == null) return accounts.get(p.get("imsi")) == null ? status(401) : status(400);
        return json(obj("custom_app_name", profile(a, "appname")));
    }

    /** A PNG in the profile's colour; branding images only when the profile has branding. */
    private Reply image(Map<String, String> p, int w, int h, boolean branding) {
        Account a = account(p, "number");
        if (a == null) return accounts.get(p.get("imsi")) == null ? status(401) : status(400);
        if (branding && profile(a, "appname").equals("none")) return status(404);
        return new Reply(200, "image/png", png(w, h, Integer.parseInt(profile(a, "color"), 16)));
    }

    /** An RGB PNG: the colour with a white band across the middle third. */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    int c = y >= h / 3 && y < 2 * h / 3 ? 0xffffff : rgb;
                    for (int x = 0; x < w; x++) {
                        z.write(c >> 16);
                        z.write(c >> 8);
                        z.write(c);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- pages ----

    private Reply terms(Map<String, String> p) {
        if (!"eula".equals(p.get("t"))) return status(404);
        return html("Terms of use", "<p>Language: " + esc(p.get("l")) + ", app: " + esc(p.get("v")) + "</p>"
                + "<p>Calls are placed through the operator's access numbers and charged to the account's credit."
                + " Your number is verified by a code before the service can be used.</p>");
    }

    private Reply page(Map<String, String> p, String title) {
        Account a = byNumber(p.get("number"));
        if (a == null) return status(404);
        return html(title, "<p>Number: " + esc(a.full()) + "</p><p>Credit: " + seed.getProperty("currency") + " " + a.credit.setScale(2) + "</p>");
    }

    // ---- admin ----

    private Reply smsCodeLog(Map<String, String> p) {
        if (p.containsKey("number")) return json(array(smsCodes(p.get("number"))));
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : smsCodes.entrySet()) {
            items.add(q(e.getKey()) + ":" + array(e.getValue()));
        }
        return json("{" + String.join(",", items) + "}");
    }

    private Reply adminCalls() {
        List<String> items = new ArrayList<>();
        for (Call c : calls) {
            items.add("{\"id\":" + c.id + ",\"kind\":" + q(c.kind) + ",\"number\":" + q(c.number) + ",\"destination\":" + q(c.destination)
                    + ",\"callerId\":" + c.callerId + ",\"cost\":" + q(c.cost.toString()) + ",\"date\":" + q(c.date) + "}");
        }
        return json("[" + String.join(",", items) + "]");
    }

    private Reply adminChannelActions() {
        List<String> items = new ArrayList<>();
        for (ChannelAction c : channelActions) {
            items.add(obj("number", c.number, "direction", c.direction, "action", c.action, "data", c.data));
        }
        return json("[" + String.join(",", items) + "]");
    }

    // ---- JSON and HTML text ----

    private static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** An object of string values from key, value pairs. */
    private static String obj(String... kv) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) {
            items.add(q(kv[i]) + ":" + q(kv[i + 1]));
        }
        return "{" + String.join(",", items) + "}";
    }

    private static String array(List<String> strings) {
        List<String> items = new ArrayList<>();
        for (String s : strings) items.add(q(s));
        return "[" + String.join(",", items) + "]";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
