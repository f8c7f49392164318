/*
 * Stand-in for the merchant app's server, which cannot be had here: a small working replacement
 * that serves the app's API from an in-memory seed (one merchant account, three outlets, a dozen
 * members, entries over eight days, rewards with codes) and computes every answer from it.
 *
 * Run it with:  java stubs/server/stubserver/MerchantServer.java [port]   (default 8089, the port
 * of the app's server_url setting). Tests start it in their own JVM with new MerchantServer(port).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MerchantServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String EMAIL = "staff@merchant.test";
    static final int PAGE_SIZE = 10;
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    record Member(int id, String username, String pic) {}

    record Entry(int id, String datetime, int pts, Member user, Integer place, String type, String reward) {}

    static final class Reward {
        final int id;
        final String code, type, name, img;
        final int pts;
        final Member owner;
        boolean spent;

        Reward(int id, String code, String name, int pts, Member owner, boolean spent) {
            this.id = id;
            this.code = code;
            this.type = "reward";
            this.name = name;
            this.img = "";
            this.pts = pts;
            this.owner = owner;
            this.spent = spent;
        }
    }

    /** Thrown by a handler to answer with a status and a message. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> outlets = new LinkedHashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final List<Reward> rewards = new ArrayList<>();
    /** The form of every accepted redeem, in order. */
    public final List<Map<String, String>> redemptions = new CopyOnWriteArrayList<>();
    private String password = "secret123";
    private int nextRef = 5001;

    public MerchantServer(int port) throws IOException {
        seed();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new MerchantServer(port);
        System.out.println("merchant server stand-in on http://127.0.0.1:" + port + " (log in as " + EMAIL + ")");
    }

    private void seed() {
        outlets.put(1, "Main Street");
        outlets.put(2, "Harbour Mall");
        outlets.put(3, "Station Kiosk");
        String[] names = {"amelia", "benjamin", "chloe", "daniel", "emma", "felix",
                "grace", "henry", "isla", "jack", "kate", "liam"};
        for (int i = 0; i < names.length; i++) {
            members.add(new Member(101 + i, names[i], ""));
        }
        String[] rewardNames = {"Free Coffee", "Free Muffin", "Free Latte"};
        // 48 entries, six a day from 2026-12-01 to 2026-12-08; every third is amelia's, every
        // fourth is a reward, every fifth has no outlet.
        for (int i = 0; i < 48; i++) {
            String datetime = String.format("2026-12-%02d %02d:%02d:00", 1 + i / 6, 9 + (i % 6) * 2, (i * 13) % 60);
            boolean reward = i % 4 == 3;
            entries.add(new Entry(i + 1, datetime, reward ? 8 + i % 3 : 1 + (i * 7) % 5,
                    members.get(i % 3 == 0 ? 0 : (i * 5) % members.size()), i % 5 == 4 ? null : 1 + i % 3,
                    reward ? "reward" : "stamp", reward ? rewardNames[i % 3] : null));
        }
        rewards.add(new Reward(1, "RW-1001", "Free Coffee", 8, members.get(0), false));
        rewards.add(new Reward(2, "RW-1002", "Free Muffin", 9, members.get(1), false));
        rewards.add(new Reward(3, "RW-1003", "Free Latte", 10, members.get(2), false));
        rewards.add(new Reward(4, "RW-1004", "Free Coffee", 8, members.get(3), true));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Map<String, String> body = method.equals("POST")
                    ? form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
            if (method.equals("POST") && path.equals("/accounts/login")) {
                login(exchange, body);
                return;
            }
            if (!sessions.contains(session(exchange))) {
                throw new Refusal(401, "Your session has expired. Please log in again.");
            }
            Matcher m;
            if (method.equals("GET") && path.equals("/accounts/me")) {
                send(exchange, 200, "OK", Map.of("email", EMAIL, "first_name", "Mei", "last_name", "Tan",
                        "mobile", "+65 8123 4567", "pic", ""));
            } else if (method.equals("POST") && path.equals("/accounts/password")) {
                changePassword(exchange, body);
            } else if (method.equals("GET") && path.equals("/feeds")) {
                send(exchange, 200, "OK", page(feeds(query), query));
            } else if (method.equals("GET") && (m = match("/feeds/(\\d+)", path)) != null) {
                int id = Integer.parseInt(m.group(1));
                Entry entry = entries.stream().filter(e -> e.id() == id).findFirst()
                        .orElseThrow(() -> new Refusal(404, "Entry not found."));
                send(exchange, 200, "OK", json(entry));
            } else if (method.equals("GET") && path.equals("/places/me")) {
                List<Object> places = new ArrayList<>();
                outlets.forEach((id, name) -> places.add(Map.of("id", id, "name", name)));
                send(exchange, 200, "OK", places);
            } else if (method.equals("GET") && (m = match("/members/(\\d+)/history", path)) != null) {
                int uid = Integer.parseInt(m.group(1));
                List<Entry> history = entries.stream().filter(e -> e.user().id() == uid)
                        .sorted(order("latest")).toList();
                send(exchange, 200, "OK", page(history, query));
            } else if (method.equals("GET") && path.equals("/rewards")) {
                Reward reward = unspent(query.get("code"), null);
                send(exchange, 200, "OK", Map.of("id", reward.id, "type", reward.type, "name", reward.name,
                        "pts", reward.pts, "img", reward.img));
            } else if (method.equals("POST") && (m = match("/rewards/(\\d+)/redeem", path)) != null) {
                redeem(exchange, Integer.parseInt(m.group(1)), body);
            } else {
                throw new Refusal(404, "Not found.");
            }
        } catch (Refusal refusal) {
            send(exchange, refusal.status, refusal.getMessage(), null);
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "Bad request: " + e.getMessage(), null);
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!EMAIL.equals(form.get("email")) || !password.equals(form.get("password"))) {
            throw new Refusal(401, "Email and password does not match.");
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
        send(exchange, 200, "Logged in.", Map.of("email", EMAIL));
    }

    private void changePassword(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!password.equals(form.get("password"))) {
            throw new Refusal(400, "The current password is wrong.");
        }
        String newPassword = form.getOrDefault("new_password", "");
        if (newPassword.isEmpty()) {
            throw new Refusal(400, "The new password is empty.");
        }
        password = newPassword;
        send(exchange, 200, "Password changed.", Map.of());
    }

    private void redeem(HttpExchange exchange, int id, Map<String, String> form) throws IOException {
        Reward reward = unspent(form.get("code"), id);
        reward.spent = true;
        redemptions.add(form);
        String ref = "R" + nextRef++;
        entries.add(new Entry(entries.size() + 1, LocalDateTime.now().format(DATETIME), reward.pts, reward.owner,
                null, "reward", reward.name));
        send(exchange, 200, "Reward redeemed.", Map.of("ref", ref, "img", reward.img));
    }

    /** The unspent reward with this code (and id, when given); a redeem of anything else is a 400. */
    private Reward unspent(String code, Integer id) {
        for (Reward reward : rewards) {
            if (reward.code.equals(code) && !reward.spent && (id == null || reward.id == id)) {
                return reward;
            }
        }
        throw new Refusal(id == null ? 404 : 400, "This reward code is not valid.");
    }

    private List<Entry> feeds(Map<String, String> query) {
        String date = query.get("date"), place = query.get("place"), keyword = query.get("keyword");
        return entries.stream()
                .filter(e -> date == null || e.datetime().startsWith(date + " "))
                .filter(e -> place == null || (e.place() != null && e.place() == Integer.parseInt(place)))
                .filter(e -> keyword == null || contains(e.user().username(), keyword) || contains(e.reward(), keyword))
                .sorted(order(query.getOrDefault("sort", "latest")))
                .toList();
    }

    private static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase().contains(keyword.toLowerCase());
    }

    private static Comparator<Entry> order(String sort) {
        Comparator<Entry> oldest = Comparator.comparing(Entry::datetime).thenComparing(Entry::id);
        return switch (sort) {
            case "latest" -> oldest.reversed();
            case "oldest" -> oldest;
            case "most" -> Comparator.comparing(Entry::pts).reversed().thenComparing(oldest.reversed());
            case "least" -> Comparator.comparing(Entry::pts).thenComparing(oldest.reversed());
            default -> throw new IllegalArgumentException("sort " + sort);
        };
    }

    private List<Object> page(List<Entry> list, Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        if (page < 1) {
            throw new IllegalArgumentException("page " + page);
        }
        List<Object> result = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            result.add(json(list.get(i)));
        }
        return result;
    }

    private Map<String, Object> json(Entry entry) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", entry.id());
        json.put("datetime", entry.datetime());
        json.put("pts", entry.pts());
        Member user = entry.user();
        json.put("user", Map.of("id", user.id(), "username", user.username(), "pic", user.pic()));
        if (entry.place() != null) {
            json.put("place", Map.of("id", entry.place(), "name", outlets.get(entry.place())));
        }
        json.put("action", entry.reward() == null ? Map.of("type", entry.type())
                : Map.of("type", entry.type(), "name", entry.reward()));
        return json;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("PHPSESSID")) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String message, Object result) throws IOException {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("status", status);
        meta.put("msg", Map.of("body", message));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("meta", meta);
        answer.put("result", result);
        byte[] bytes = toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        StringBuilder json = new StringBuilder();
        if (value instanceof Map<?, ?> map) {
            json.append('{');
            map.forEach((k, v) -> json.append(json.length() > 1 ? "," : "").append(toJson(k.toString())).append(':').append(toJson(v)));
            return json.append('}').toString();
        }
        if (value instanceof List<?> list) {
            json.append('[');
            list.forEach(v -> json.append(json.length() > 1 ? "," : "").append(toJson(v)));
            return json.append(']').toString();
        }
        json.append('"');
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
