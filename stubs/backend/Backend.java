/*
 * Stand-in for the app maker's backend and the union's members' pages, which cannot be had here.
 * Start: java stubs/backend/Backend.java [port]   (listens on 127.0.0.1, port 8668 by default)
 *
 * GET  /clients/ibew668/<name>  a plist from data/, with ${server} replaced by this server's address
 * GET  /pages/<name>            a page from data/pages/
 * POST /registerDevice          records the device registration in registrations.log and answers it
 * GET  /index.cfm?zone=Z&action=applogin&username=U&password=MD5&deviceID=D
 *                               checks U and the password's MD5 against data/users.txt ("name password"
 *                               lines): a page with "errortext" when wrong, else the zone's page
 *                               (zone=emergency: an h1 "Tel NUMBER" holding data/emergency.txt)
 * GET  /forgot.cfm              the forgotten-password page
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class Backend {

    private static final Path DIR = Path.of(System.getProperty("backend.dir", "stubs/backend"));
    private static String server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8668;
        server = "http://127.0.0.1:" + port;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/clients/ibew668/", exchange -> file(exchange, "data/", "/clients/ibew668/"));
        http.createContext("/pages/", exchange -> file(exchange, "data/pages/", "/pages/"));
        http.createContext("/registerDevice", Backend::registerDevice);
        http.createContext("/index.cfm", Backend::members);
        http.createContext("/forgot.cfm", exchange -> answer(exchange, 200,
                page("Forgotten password", "<p>Ask the union office to reset your password.</p>")));
        http.start();
        System.out.println("Backend listening on " + server);
    }

    private static void file(HttpExchange exchange, String folder, String prefix) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        Path path = DIR.resolve(folder + name).normalize();
        if (name.contains("..") || !Files.isRegularFile(path)) {
            answer(exchange, 404, "Not found");
            return;
        }
        answer(exchange, 200, Files.readString(path).replace("${server}", server));
    }

    private static void registerDevice(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod()) || form.get("regId") == null || form.get("deviceId") == null) {
            answer(exchange, 400, "regId and deviceId are required");
            return;
        }
        String line = String.join(" ", form.get("regId"), form.get("packageName"), form.get("version"), form.get("deviceId"));
        Files.writeString(DIR.resolve("registrations.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("Registered device: " + line);
        answer(exchange, 200, "registered");
    }

    private static void members(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String zone = query.getOrDefault("zone", "members");
        if (!"applogin".equals(query.get("action"))) {
            answer(exchange, 200, page("Members Only", "<p>Please log in through the app.</p>"));
        } else if (!validLogin(query.get("username"), query.get("password"))) {
            answer(exchange, 200, page("Login", "<p class=\"errortext\"><b>Incorrect username or password.</b></p>"));
        } else if (zone.equals("emergency")) {
            String number = Files.readString(DIR.resolve("data/emergency.txt")).trim();
            answer(exchange, 200, page("Tel " + number, "<p>Call this number in an emergency.</p>"));
        } else {
            answer(exchange, 200, page("Members Area", "<p>Welcome, " + query.get("username") + ".</p>"));
        }
    }

    private static boolean validLogin(String username, String passwordMd5) throws IOException {
        if (username == null || passwordMd5 == null) {
            return false;
        }
        for (String line : Files.readAllLines(DIR.resolve("data/users.txt"))) {
            String[] user = line.trim().split("\\s+", 2);
            if (user.length == 2 && user[0].equals(username) && md5(user[1]).equalsIgnoreCase(passwordMd5)) {
                return true;
            }
        }
        return false;
    }

    private static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String page(String heading, String body) {
        return "<html><body><h1>" + heading + "</h1>" + body + "</body></html>";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
