/*
 * Stand-in for the barrier-control server that the app talks to. The real server commands the
 * barriers and can't be had here; this one keeps a few users and their sites' barriers in memory.
 *
 * Start: java stubs/RampeServer.java [port]   (8765 by default, the port of the app's url string)
 *
 * It takes what RpcTask posts, a form body data=<URL-encoded JSON object> with "action",
 * "username", "password" and "id_obj", plus "device_id" or "param", and answers a JSON object
 * computed from that state. err is 0 on success; 1 wrong credentials, 2 unknown barrier,
 * 3 barrier out of order, 9 unknown action or malformed request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RampeServer {
    static final int CLOSED = 10, OPEN = 11, OPEN_PERMANENTLY = 12, OUT_OF_ORDER = 0;

    static class User {
        String password;
        final int idObj, roleId;

        User(String password, int idObj, int roleId) {
            this.password = password;
            this.idObj = idObj;
            this.roleId = roleId;
        }
    }

    /** One barrier; type 27 and below is an entry, above 27 an exit. */
    static class Barrier {
        final int id, idObj, type;
        final String name;
        int status;

        Barrier(int id, int idObj, String name, int type, int status) {
            this.id = id;
            this.idObj = idObj;
            this.name = name;
            this.type = type;
            this.status = status;
        }
    }

    static final Map<String, User> users = new HashMap<>();
    static final List<Barrier> barriers = new ArrayList<>();

    static {
        users.put("petar", new User("rampa123", 1, 1));
        users.put("milica", new User("lozinka", 2, 10));
        barriers.add(new Barrier(1, 1, "Glavni ulaz", 20, CLOSED));
        barriers.add(new Barrier(2, 1, "Glavni izlaz", 30, CLOSED));
        barriers.add(new Barrier(3, 1, "Teretni ulaz", 21, OUT_OF_ORDER));
        barriers.add(new Barrier(4, 2, "Ulaz garaza", 25, CLOSED));
        barriers.add(new Barrier(5, 2, "Izlaz garaza", 28, CLOSED));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RampeServer::handle);
        server.start();
        System.out.println("Barrier stand-in listening on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        synchronized (RampeServer.class) {
            reply = answer(body.startsWith("data=") ? parse(URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8)) : new HashMap<>());
        }
        System.out.println(body + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(Map<String, String> request) {
        String action = request.getOrDefault("action", "");
        User user = users.get(request.getOrDefault("username", ""));
        if (!action.matches("0|1|4|5|6|18")) return error(9, action);
        if (user == null || !user.password.equals(request.get("password"))) return error(1, action);

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("err", 0);
        reply.put("action", Integer.parseInt(action));
        List<Barrier> site = new ArrayList<>();
        for (Barrier barrier : barriers) if (barrier.idObj == user.idObj) site.add(barrier);
        switch (action) {
            case "0":
                reply.put("id_obj", user.idObj);
                reply.put("role_id", user.roleId);
                reply.put("devices_id", join(site, b -> String.valueOf(b.id)));
                reply.put("devices_name", join(site, b -> b.name));
                reply.put("devices_type", join(site, b -> String.valueOf(b.type)));
                break;
            case "1":
                reply.put("statuses", join(site, b -> String.valueOf(b.status)));
                break;
            case "18":
                String newPassword = request.get("param");
                if (newPassword == null || newPassword.isEmpty()) return error(9, action);
                user.password = newPassword;
                break;
            default:
                Barrier barrier = null;
                for (Barrier b : site) if (String.valueOf(b.id).equals(request.get("device_id"))) barrier = b;
                if (barrier == null) return error(2, action);
                if (barrier.status < CLOSED || barrier.status > OPEN_PERMANENTLY) return error(3, action);
                barrier.status = action.equals("4") ? OPEN : action.equals("5") ? OPEN_PERMANENTLY : CLOSED;
        }
        return toJson(reply);
    }

    static String error(int err, String action) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("err", err);
        reply.put("action", action.matches("\\d+") ? Integer.parseInt(action) : -1);
        return toJson(reply);
    }

    static String join(List<Barrier> site, java.util.function.Function<Barrier, String> field) {
        List<String> values = new ArrayList<>();
        for (Barrier barrier : site) values.add(field.apply(barrier));
        return String.join(",", values);
    }

    static final Pattern MEMBER = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.+]+))");

    /** Reads the flat JSON object that RpcTask builds: string and number members only. */
    static Map<String, String> parse(String json) {
        Map<String, String> members = new HashMap<>();
        Matcher m = MEMBER.matcher(json);
        while (m.find()) members.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        return members;
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    static String toJson(Map<String, Object> members) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> member : members.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append('"').append(member.getKey()).append("\":");
            Object value = member.getValue();
            if (value instanceof String) {
                out.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else {
                out.append(value);
            }
        }
        return out.append('}').toString();
    }
}
