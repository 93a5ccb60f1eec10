// Stand-in for the resort's web API (a server that can't be had): a small HTTP server on 127.0.0.1
// doing the real work on its own data (stubs/api/data.sql, loaded into an H2 database):
// getdagcustomerid, getuseraccesstoken (sign-in is a plain stand-in: the logins of its data file),
// gift card check, dql and inserteventaccess. Every call but the two oauth ones needs a valid token.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
//        -Dexec.mainClass=com.daldalin.dagcheckpoint.host.ApiServer [-Dapi.port=8089]
package com.daldalin.dagcheckpoint.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer {
    private final HttpServer server;
    private final Connection db;
    private final Set<String> tokens = new HashSet<>();

    public ApiServer(int port) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:api" + port + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        db.createStatement().execute("DROP ALL OBJECTS");
        db.createStatement().execute("RUNSCRIPT FROM '" + System.getProperty("api.data", "stubs/api/data.sql") + "' CHARSET 'UTF-8'");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static int port() {
        return Integer.getInteger("api.port", 8089);
    }

    public static void main(String[] args) throws Exception {
        new ApiServer(port());
        System.out.println("API on http://127.0.0.1:" + port() + "/oauth and /api");
    }

    private static Map<String, String> params(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        String query = exchange.getRequestURI().getRawQuery();
        String text = (query == null ? "" : query + "&") + body.toString("UTF-8");
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            params.put(key, URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private void handle(HttpExchange exchange) {
        JSONObject res;
        try {
            Map<String, String> p = params(exchange);
            if (p.containsKey("getdagcustomerid")) res = new JSONObject().put("customerid", "1");
            else if (p.containsKey("getuseraccesstoken")) res = token(p);
            else if (!tokens.contains(p.get("useraccesstoken"))) res = error("401", "auth", "invalid access token");
            else if (p.containsKey("dql")) res = dql(p.get("dql"));
            else if ("check".equals(p.get("action"))) res = giftCard(p);
            else if (p.containsKey("inserteventaccess")) res = insertEvent(p);
            else res = error("103", "parameter", "missing parameter");
        } catch (Exception e) {
            res = error("500", "server", String.valueOf(e.getMessage()));
        }
        try {
            byte[] out = res.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject error(String code, String type, String message) {
        try {
            return new JSONObject().put("api_error", new JSONObject().put("code", code).put("type", type).put("message", message));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject token(Map<String, String> p) throws Exception {
        PreparedStatement st = db.prepareStatement("SELECT COUNT(*) FROM users WHERE login = ? AND password = ?");
        st.setString(1, p.get("login"));
        st.setString(2, p.get("password"));
        ResultSet rs = st.executeQuery();
        rs.next();
        if (rs.getInt(1) == 0) return error("401", "auth", "login ou mot de passe incorrect");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return new JSONObject().put("access_token", token);
    }

    // the query comes URL-encoded once more by the app
    private JSONObject dql(String encoded) throws Exception {
        String sql = URLDecoder.decode(encoded, "UTF-8");
        JSONArray data = new JSONArray();
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int c = 1; c <= meta.getColumnCount(); c++)
                    row.put(meta.getColumnLabel(c), encode(rs.getString(c) == null ? "" : rs.getString(c)));
                data.put(row);
            }
        }
        return new JSONObject().put("data", data);
    }

    // values URL-encoded, with the punctuation the app shows as it is left plain
    private static String encode(String value) throws Exception {
        String res = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        for (String c : new String[]{"/", ":", ",", "(", ")", "'", "."}) res = res.replace(URLEncoder.encode(c, "UTF-8"), c);
        return res;
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    private JSONObject giftCard(Map<String, String> p) throws Exception {
        String[] credential = new String(Base64.getMimeDecoder().decode(p.get("credential")), StandardCharsets.UTF_8).split(",");
        if (credential.length != 3 || !md5(credential[0] + "," + credential[1]).equals(credential[2]))
            return error("401", "credential", "credential invalide");
        PreparedStatement st = db.prepareStatement("SELECT idgiftcard, balance, status FROM giftcard WHERE cardvalue = ?");
        st.setString(1, p.get("cardcashlessvalue").toUpperCase());
        ResultSet rs = st.executeQuery();
        if (!rs.next()) return error("404", "giftcard", "carte cadeau inconnue");
        String value = String.valueOf(rs.getInt("balance"));
        return new JSONObject().put("Hash", md5(credential[0] + "," + value + "," + credential[1])).put("serial", credential[1])
                .put("status", rs.getString("status")).put("value", value).put("idgiftcard", String.valueOf(rs.getInt("idgiftcard")))
                .put("currencysymbol", "€");
    }

    // stores the frame; a sale paid by gift card (mode 11) debits the card once, from the frame of
    // the order's line 1 (CO>1>, as the POS journal counts orders): each line repeats the payments
    private JSONObject insertEvent(Map<String, String> p) throws Exception {
        String frame = URLDecoder.decode(p.get("inserteventaccess"), "UTF-8");
        PreparedStatement st = db.prepareStatement("INSERT INTO eventaccess (trame, type, iddetectionpoint) VALUES (?, ?, ?)");
        st.setString(1, frame);
        st.setString(2, p.get("type"));
        st.setString(3, p.get("iddetectionpoint"));
        st.executeUpdate();
        System.out.println("  api: stored " + p.get("type") + " " + frame);
        String[] fields = frame.split(">");
        if (fields[0].equals("CO") && fields.length > 13 && fields[1].equals("1"))
            for (String payment : fields[13].split(";")) {
                String[] mode = payment.split(",");
                if (mode.length == 3 && mode[0].equals("11")) {
                    PreparedStatement debit = db.prepareStatement("UPDATE giftcard SET balance = balance - ? WHERE idgiftcard = ?");
                    debit.setInt(1, Integer.parseInt(mode[1]));
                    debit.setInt(2, Integer.parseInt(mode[2]));
                    debit.executeUpdate();
                }
            }
        return new JSONObject().put("result", "success");
    }

    // the tokens given so far stop being valid, as when they expire
    public void expireTokens() {
        tokens.clear();
    }

    // rows stored by inserteventaccess (for the host's checks)
    public int events(String type) throws Exception {
        PreparedStatement st = db.prepareStatement("SELECT COUNT(*) FROM eventaccess WHERE type = ?");
        st.setString(1, type);
        ResultSet rs = st.executeQuery();
        rs.next();
        return rs.getInt(1);
    }
}
