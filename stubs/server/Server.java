// A small working replacement for the app's server, which can't be had (for tests and the README start).
// It keeps its users, photos and votes in memory and answers the API of ../shared/SERVER.md on 127.0.0.1:80.
// Run: java stubs/server/Server.java (from the project's root), or call Server.start() from a test.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class Server {

    /** One user with the couple of photos it uploaded and their scores. */
    static final class User {
        long id;
        String email, password, fbId, gender, birthDate;
        String gender1, gender2;
        byte[] photo1, photo2;
        int approved = -1;
        long total1, total2, match, votes;
        /** Ids of the users who voted this couple since it was uploaded. */
        final Set<Long> voters = new HashSet<>();
    }

    private static final Map<Long, User> users = new TreeMap<>();
    private static long nextId = 1;
    private static HttpServer server;

    /** Starts the server once per JVM on daemon threads; returns at once. */
    public static synchronized void start() {
        if (server != null)
            return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            s.createContext("/", Server::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon state from the thread that starts the server.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Cannot listen on 127.0.0.1:80", e);
        }
    }

    /** Stops listening, so that requests fail until start() is called again (tests only). */
    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Server listening on 127.0.0.1:80");
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            int p = path == null ? -1 : path.indexOf("/photos/");
            if (p >= 0 && !q.containsKey("r")) {
                byte[] img = photo(path.substring(p + "/photos/".length()));
                if (img == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                    ex.sendResponseHeaders(200, img.length);
                    ex.getResponseBody().write(img);
                }
                return;
            }
            Map<String, String> form = Collections.emptyMap();
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
                form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = json(answer(q, form)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.getResponseHeaders().set("Cache-Control", "max-age=60");
            ex.sendResponseHeaders(200, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
        } finally {
            ex.close();
        }
    }

    /** Parses a query or form; '+' is a space in both, as a web server reads them. */
    static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty())
            return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(name), decode(value));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The stored JPEG for "U_1" or "U_2", or null. */
    static synchronized byte[] photo(String name) {
        int us = name.lastIndexOf('_');
        if (us < 0)
            return null;
        User u = users.get(toLong(name.substring(0, us), -1));
        if (u == null)
            return null;
        String n = name.substring(us + 1);
        return n.equals("1") ? u.photo1 : n.equals("2") ? u.photo2 : null;
    }

    /** The JSON answer (as maps and lists) to one request. */
    static synchronized Map<String, Object> answer(Map<String, String> q, Map<String, String> form) {
        String r = q.getOrDefault("r", "");
        switch (r.toLowerCase()) {
            case "index/getuser": return getUser(q);
            case "index/user": return signUp(q);
            case "index/getrandomcouple": return randomCouple(q);
            case "index/vote": return vote(q);
            case "index/getrankingbyhot": return rankingByHot(q);
            case "index/getrankingbygender": return rankingByGender(q);
            case "index/savephoto": return savePhoto(q, form);
            case "index/deletephoto": return deletePhoto(q);
            case "index/approvephoto": return approvePhoto(q);
            default: return fail("Unknown request: " + r);
        }
    }

    static Map<String, Object> getUser(Map<String, String> q) {
        String fb = q.getOrDefault("user[user_fb_id]", "");
        if (!fb.isEmpty()) {
            User u = byFbId(fb);
            return u == null ? fail("No user with that Facebook id") : ok(userJson(u));
        }
        String email = q.getOrDefault("user[user_email]", "");
        String password = q.getOrDefault("user[user_password]", "");
        for (User u : users.values())
            if (!password.isEmpty() && u.email.equalsIgnoreCase(email) && u.password.equals(password))
                return ok(userJson(u));
        return fail("Wrong e-mail or password");
    }

    static Map<String, Object> signUp(Map<String, String> q) {
        String fb = q.getOrDefault("user[user_fb_id]", "");
        String email = q.getOrDefault("user[user_email]", "");
        if (!fb.isEmpty()) {
            User u = byFbId(fb);
            if (u == null) {
                u = newUser(email, "", q);
                u.fbId = fb;
            }
            return ok(userJson(u));
        }
        String password = q.getOrDefault("user[user_password]", "");
        if (email.isEmpty() || password.isEmpty())
            return fail("E-mail and password are required");
        if (byEmail(email) != null)
            return fail("E-mail already registered");
        return ok(userJson(newUser(email, password, q)));
    }

    static Map<String, Object> randomCouple(Map<String, String> q) {
        long asker = toLong(q.get("user_id"), -1);
        String g1 = q.getOrDefault("user_gender1", ""), g2 = q.getOrDefault("user_gender2", "");
        List<User> left = new ArrayList<>();
        for (User u : users.values())
            if (u.approved == 1 && u.id != asker && !u.voters.contains(asker) && genders(u, g1, g2))
                left.add(u);
        if (left.isEmpty())
            return fail("No more to vote on");
        User u = left.get(ThreadLocalRandom.current().nextInt(left.size()));
        return ok(Collections.singletonList(obj("user_id", u.id, "user_gender1", u.gender1, "user_gender2", u.gender2)));
    }

    static Map<String, Object> vote(Map<String, String> q) {
        User u = users.get(toLong(q.get("vote[vote_user_id_voted]"), -1));
        if (u == null)
            return fail("No such voted user");
        long a = toLong(q.get("vote[vote_photo1_hot]"), Long.MIN_VALUE);
        long b = toLong(q.get("vote[vote_photo2_hot]"), Long.MIN_VALUE);
        long m = toLong(q.get("vote[vote_match]"), Long.MIN_VALUE);
        if (a == Long.MIN_VALUE || b == Long.MIN_VALUE || m == Long.MIN_VALUE)
            return fail("Vote values must be numbers");
        u.total1 += a;
        u.total2 += b;
        u.match += m;
        u.votes++;
        u.voters.add(toLong(q.get("vote[vote_user_id_voter]"), -1));
        return ok(obj("user_voted", obj("user_photo1_total", u.total1, "user_photo2_total", u.total2,
                "user_match_total", u.match, "user_votes", u.votes)));
    }

    static Map<String, Object> rankingByHot(Map<String, String> q) {
        String g = q.getOrDefault("user_gender", "");
        List<long[]> rows = new ArrayList<>();  // {user id, photo, total, votes}
        for (User u : users.values()) {
            if (u.approved != 1)
                continue;
            if (g.isEmpty() || g.equalsIgnoreCase(u.gender1))
                rows.add(new long[] {u.id, 1, u.total1, u.votes});
            if (g.isEmpty() || g.equalsIgnoreCase(u.gender2))
                rows.add(new long[] {u.id, 2, u.total2, u.votes});
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (long[] row : page(rows, q))
            data.add(obj("user_id", row[0], "user_photo", row[1], "user_photo_total", row[2], "user_votes", row[3]));
        return ok(data);
    }

    static Map<String, Object> rankingByGender(Map<String, String> q) {
        String g1 = q.getOrDefault("user_gender1", ""), g2 = q.getOrDefault("user_gender2", "");
        List<long[]> rows = new ArrayList<>();  // {user id, 0, match total, votes}
        for (User u : users.values())
            if (u.approved == 1 && genders(u, g1, g2))
                rows.add(new long[] {u.id, 0, u.match, u.votes});
        List<Map<String, Object>> data = new ArrayList<>();
        for (long[] row : page(rows, q))
            data.add(obj("user_id", row[0], "user_match_total", row[2], "user_votes", row[3]));
        return ok(data);
    }

    /** Sorts rows by average (total / votes, 0 without votes) in the asked order, ties by id and photo; then limit/from. */
    static List<long[]> page(List<long[]> rows, Map<String, String> q) {
        Comparator<long[]> byAverage = Comparator.comparingDouble(r -> r[3] == 0 ? 0.0 : (double) r[2] / r[3]);
        if (!"ASC".equalsIgnoreCase(q.getOrDefault("order", "DESC")))
            byAverage = byAverage.reversed();
        rows.sort(byAverage.thenComparingLong(r -> r[0]).thenComparingLong(r -> r[1]));
        int from = (int) Math.max(0, toLong(q.get("from"), 0));
        int limit = (int) Math.max(0, toLong(q.get("limit"), Integer.MAX_VALUE));
        int to = (int) Math.min(rows.size(), (long) from + limit);
        return from >= to ? new ArrayList<>() : rows.subList(from, to);
    }

    static Map<String, Object> savePhoto(Map<String, String> q, Map<String, String> form) {
        User u = users.get(toLong(q.get("user[user_id]"), -1));
        if (u == null)
            return fail("No such user");
        byte[] p1 = image(form.get("img[1]")), p2 = image(form.get("img[2]"));
        if (p1 == null || p2 == null)
            return fail("Both photos, img[1] and img[2], are required");
        u.photo1 = p1;
        u.photo2 = p2;
        u.gender1 = emptyToNull(q.get("user[user_gender1]"));
        u.gender2 = emptyToNull(q.get("user[user_gender2]"));
        u.approved = -1;
        u.total1 = u.total2 = u.match = u.votes = 0;
        u.voters.clear();
        return ok(userJson(u));
    }

    static Map<String, Object> deletePhoto(Map<String, String> q) {
        User u = users.get(toLong(q.get("user[user_id]"), -1));
        if (u == null)
            return fail("No such user");
        u.photo1 = u.photo2 = null;
        u.gender1 = u.gender2 = null;
        u.approved = -1;
        return ok(userJson(u));
    }

    static Map<String, Object> approvePhoto(Map<String, String> q) {
        User u = users.get(toLong(q.get("user[user_id]"), -1));
        if (u == null)
            return fail("No such user");
        if (u.photo1 == null)
            return fail("The user has no photos");
        long a = toLong(q.get("user[user_photoaproved]"), -1);
        if (a != 0 && a != 1)
            return fail("user_photoaproved must be 1 or 0");
        u.approved = (int) a;
        return ok(userJson(u));
    }

    /** Whether u's couple has the genders g1, g2 in either order, any case; an empty one matches any. */
    static boolean genders(User u, String g1, String g2) {
        return (same(g1, u.gender1) && same(g2, u.gender2)) || (same(g1, u.gender2) && same(g2, u.gender1));
    }

    static boolean same(String wanted, String have) {
        return wanted.isEmpty() || wanted.equalsIgnoreCase(have);
    }

    /** Base64 (form-decoded; a '+' that became a space is put back) to bytes, or null when missing or empty. */
    static byte[] image(String b64) {
        if (b64 == null)
            return null;
        try {
            byte[] b = Base64.getMimeDecoder().decode(b64.replace(' ', '+'));
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static User newUser(String email, String password, Map<String, String> q) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.password = password;
        u.gender = q.get("user[user_gender]");
        u.birthDate = q.get("user[user_birth_date]");
        users.put(u.id, u);
        return u;
    }

    static User byEmail(String email) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    static User byFbId(String fb) {
        for (User u : users.values())
            if (fb.equals(u.fbId))
                return u;
        return null;
    }

    static Map<String, Object> userJson(User u) {
        return obj("user_id", u.id, "user_email", u.email, "user_password", u.password, "user_fb_id", u.fbId,
                "user_gender1", u.gender1, "user_gender2", u.gender2, "user_photoaproved", u.approved,
                "user_photo1_total", u.total1, "user_photo2_total", u.total2, "user_match_total", u.match,
                "user_votes", u.votes);
    }

    static Map<String, Object> ok(Object data) {
        return obj("responseCode", 1, "responseTxt", "OK", "data", data);
    }

    static Map<String, Object> fail(String why) {
        return obj("responseCode", 0, "responseTxt", why, "data", null);
    }

    /** A JSON object from name, value, name, value, … in that order. */
    static Map<String, Object> obj(Object... nameValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2)
            m.put((String) nameValues[i], nameValues[i + 1]);
        return m;
    }

    static long toLong(String s, long otherwise) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** Writes maps, lists, strings, numbers, booleans and null as JSON. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object item : (List<?>) o) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        }
    }
}
