// Stand-in for Phono's server (app-server.example, rewards-server.example), used by tests and runs:
// in-memory sign-up, sync of ad impressions and credits, campaign downloads and recharges.
package phonostub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonoServer {
    private static class User {
        int id;
        String account;
        String token;
        double balance;
        JSONObject details;
        int order;
        JSONArray extraCredit = new JSONArray();
        Map<Long, Double> credited = new HashMap<>();
        Map<Integer, Integer> ratings = new HashMap<>();
        JSONArray logs = new JSONArray();
    }

    private static class Impression {
        long id;
        int userId;
        JSONObject campaign;
        long start;
        long expiry;
        boolean reported;
    }

    private final HttpServer http;
    private final File dataDir;
    private final JSONObject settings;
    private final Map<Integer, JSONObject> campaigns = new LinkedHashMap<>(); // each with "end_time" added
    private final List<User> users = new ArrayList<>(); // user id n is at index n - 1
    private final Map<String, User> usersByAccount = new HashMap<>();
    private final Map<Long, Impression> impressions = new HashMap<>();
    private long nextImpressionId = 1;

    private PhonoServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        String text = new String(Files.readAllBytes(new File(dataDir, "server.json").toPath()), StandardCharsets.UTF_8);
        try {
            settings = new JSONObject(text);
            JSONArray list = settings.getJSONArray("campaigns");
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                c.put("end_time", now() + c.getLong("days") * 86400);
                campaigns.put(c.getInt("id"), c);
            }
        } catch (JSONException e) {
            throw new IOException("Bad server.json: " + e.getMessage(), e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static PhonoServer start(int port, File dataDir) throws IOException {
        return new PhonoServer(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        PhonoServer server = start(port, dir);
        System.out.println("Phono stub server at http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/download/")) {
                download(ex, path.substring("/api/download/".length()));
                return;
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            boolean recharge = path.equals("/api/reward/recharge");
            if (!recharge && !path.equals("/api/auth") && !path.equals("/api/sync")) {
                send(ex, 404, null, new byte[0]);
                return;
            }
            JSONObject reply;
            try {
                JSONObject req = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                synchronized (this) {
                    reply = recharge ? recharge(req) : path.equals("/api/auth") ? auth(req) : sync(req);
                }
            } catch (JSONException e) {
                reply = recharge ? status("error").put("msg", "Bad request.") : new JSONObject().put("error", "Bad request.");
            }
            send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private JSONObject auth(JSONObject req) throws JSONException {
        String token = req.optString("token");
        String account = req.optString("account");
        if (token.isEmpty() || account.isEmpty()) {
            return new JSONObject().put("error", token.isEmpty() ? "Missing token." : "Missing account.");
        }
        User u = usersByAccount.get(account);
        boolean isNew = u == null;
        if (isNew) {
            User referrer = userById(req.optString("referrer"));
            u = new User();
            u.id = users.size() + 1;
            u.account = account;
            u.balance = settings.getDouble("signup_credit");
            users.add(u);
            usersByAccount.put(account, u);
            if (referrer != null) {
                double amount = settings.getDouble("referral_credit");
                referrer.balance = round(referrer.balance + amount);
                referrer.extraCredit.put(new JSONObject().put("amount", amount).put("first", "Referral bonus.")
                        .put("second", "A friend joined Phono.").put("time", now()));
            }
        }
        u.details = req;
        u.token = u.id + "_" + UUID.randomUUID().toString().replace("-", "");
        return new JSONObject().put("token", u.token).put("new", isNew).put("amount", u.balance);
    }

    private JSONObject sync(JSONObject req) throws JSONException {
        User u = loggedIn(req);
        if (u == null) {
            return new JSONObject().put("error", "login");
        }
        if (req.optInt("version", 0) < settings.getInt("min_version")) {
            return new JSONObject().put("error", "update");
        }
        long now = now();

        JSONArray success = new JSONArray();
        JSONArray failure = new JSONArray();
        JSONArray played = array(req, "impression");
        for (int i = 0; i < played.length(); i++) {
            JSONObject p = played.getJSONObject(i);
            long id = p.optLong("id");
            long time = p.optLong("time");
            Impression imp = impressions.get(id);
            String reason = null;
            if (imp == null || imp.userId != u.id) {
                reason = "Unknown impression.";
            } else if (imp.reported) {
                reason = "Already reported.";
            } else if (time < imp.start || time > imp.expiry) {
                reason = "Played outside its time.";
            }
            if (imp != null && imp.userId == u.id) {
                imp.reported = true;
            }
            if (reason == null) {
                double pay = imp.campaign.getDouble("pay");
                u.balance = round(u.balance + pay);
                u.credited.put(id, pay);
                success.put(id);
            } else {
                failure.put(new JSONObject().put("id", id).put("reason", reason));
            }
        }

        JSONArray payments = new JSONArray();
        JSONArray pending = array(req, "pending_payments");
        for (int i = 0; i < pending.length(); i++) {
            long id = pending.optLong(i);
            if (u.credited.containsKey(id)) {
                payments.put(new JSONObject().put("id", id).put("amount", u.credited.get(id)));
            }
        }

        JSONArray ratings = array(req, "ratings");
        for (int i = 0; i < ratings.length(); i++) {
            JSONObject r = ratings.getJSONObject(i);
            u.ratings.put(r.optInt("id"), r.optInt("rating"));
        }
        JSONArray logs = array(req, "logs");
        for (int i = 0; i < logs.length(); i++) {
            u.logs.put(logs.get(i));
        }

        List<JSONObject> live = new ArrayList<>();
        JSONArray campaignList = new JSONArray();
        for (JSONObject c : campaigns.values()) {
            if (c.getLong("end_time") > now) {
                live.add(c);
                JSONObject out = new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                        .put("end_time", c.getLong("end_time")).put("is_banner", c.has("banner"));
                if (c.has("banner")) {
                    out.put("banner", c.getJSONObject("banner"));
                }
                campaignList.put(out);
            }
        }
        JSONArray fresh = new JSONArray();
        int wanted = settings.getInt("live_impressions") - req.optInt("live_impression_left", 0);
        for (int i = 0; i < wanted && !live.isEmpty(); i++) {
            Impression imp = new Impression();
            imp.id = nextImpressionId++;
            imp.userId = u.id;
            imp.campaign = live.get(u.order % live.size());
            imp.start = now - 60;
            imp.expiry = Math.min(now + settings.getLong("impression_hours") * 3600, imp.campaign.getLong("end_time"));
            impressions.put(imp.id, imp);
            u.order++;
            fresh.put(new JSONObject().put("id", imp.id).put("camp_id", imp.campaign.getInt("id"))
                    .put("order", u.order).put("start_time", imp.start).put("expiry_time", imp.expiry));
        }

        JSONObject reply = new JSONObject()
                .put("impression", new JSONObject().put("success", success).put("failure", failure))
                .put("payment_details", payments);
        JSONArray extra = u.extraCredit;
        u.extraCredit = new JSONArray();
        return new JSONObject().put("reply", reply).put("extra_credit", extra).put("balance", u.balance)
                .put("referral", settings.getBoolean("referral")).put("campaigns", campaignList)
                .put("impressions", fresh);
    }

    private JSONObject recharge(JSONObject req) throws JSONException {
        User u = loggedIn(req);
        if (u == null) {
            return status("auth_error");
        }
        if (req.optInt("version", 0) < settings.getInt("min_version")) {
            return status("current_version");
        }
        JSONObject details = req.optJSONObject("recharge_details");
        double amount = details == null ? 0 : details.optDouble("amount", 0);
        String number = details == null ? "" : details.optString("number");
        if (!(amount > 0)) {
            return status("error").put("msg", "Invalid amount.");
        }
        if (number.isEmpty()) {
            return status("error").put("msg", "Missing number.");
        }
        if (amount > u.balance) {
            return status("error").put("msg", "Insufficient balance. Your balance is \u20b9" + money(u.balance) + ".");
        }
        u.balance = round(u.balance - amount);
        return status("done").put("balance", u.balance)
                .put("msg", "Recharge of \u20b9" + money(amount) + " for " + number + " is being processed.");
    }

    private void download(HttpExchange ex, String name) throws IOException {
        boolean banner = name.startsWith("b_");
        JSONObject c = null;
        try {
            c = campaigns.get(Integer.parseInt(banner ? name.substring(2) : name));
        } catch (NumberFormatException e) {
            // not a campaign id: 404
        }
        String file = c == null ? "" : c.optString(banner ? "banner_image" : "audio");
        if (file.isEmpty()) {
            send(ex, 404, null, new byte[0]);
            return;
        }
        // The data files are kept in base64 text; the reply carries their bytes.
        byte[] bytes = Base64.getMimeDecoder().decode(Files.readAllBytes(new File(dataDir, file).toPath()));
        send(ex, 200, banner ? "image/png" : "audio/wav", bytes);
    }

    /** The user whose token and account name the request carries, or null. */
    private User loggedIn(JSONObject req) {
        String token = req.optString("token");
        int cut = token.indexOf('_');
        User u = cut < 0 ? null : userById(token.substring(0, cut));
        return u != null && token.equals(u.token) && u.account.equals(req.optString("account_name")) ? u : null;
    }

    private User userById(String text) {
        try {
            int id = Integer.parseInt(text);
            return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONArray array(JSONObject req, String key) {
        JSONArray a = req.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
