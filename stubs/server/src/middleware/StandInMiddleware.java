/*
 * Stand-in for the operator's IPTV middleware server that the app talks to over HTTP. It answers
 * the app's API (portal settings, login, child clients, categories, channels, categorized TV,
 * programme guide, programme URL, account status, registration, logout, viewing statistics and
 * the parental PIN) from the data file beside it, serves the images that the data names from the
 * images folder beside it, keeps sessions by authkey, and listens on 127.0.0.1 on the port it is
 * given:
 *
 *     java ... middleware.StandInMiddleware PORT [DATA_FILE]
 */
package middleware;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInMiddleware {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final HttpServer http;
    private final Map<String, Object> data;
    private final ZoneId zone;
    private final String base;
    /** The images that the data names, served under /images/. */
    private final File images;
    /** authkey: the session it opened. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** How far the server's clock is ahead of this machine's, in seconds. */
    public long clockOffsetSeconds;
    /** Each viewing statistic received: account, channel and session. */
    public final List<Map<String, String>> statistics = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static final class Session {
        final Map<String, Object> account;
        final String clientId;
        final String deviceUid;
        /** Set when the account logged in on another device since. */
        boolean replaced;

        Session(Map<String, Object> account, String clientId, String deviceUid) {
            this.account = account;
            this.clientId = clientId;
            this.deviceUid = deviceUid;
        }
    }

    public static void main(String[] args) throws IOException {
        File file = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        StandInMiddleware server = start(Integer.parseInt(args[0]), file);
        System.out.println("Middleware stand-in on " + server.base);
    }

    public static StandInMiddleware start(int port, File dataFile) throws IOException {
        return new StandInMiddleware(port, dataFile);
    }

    @SuppressWarnings("unchecked")
    private StandInMiddleware(int port, File dataFile) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(dataFile)) {
            parser.nextToken();
            data = (Map<String, Object>) read(parser);
        }
        zone = ZoneId.of(text(data, "time_zone"));
        images = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The account with this login, to read or change; null when there is none. */
    public Map<String, Object> account(String login) {
        for (Map<String, Object> account : list("accounts")) {
            if (login.equals(text(account, "login"))) return account;
        }
        return null;
    }

    // -- requests --

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer;
        if (path.equals("/tvmiddleware/api/portal/settings/list/")) {
            answer = portalSettings(q);
        } else if (path.equals("/tvmiddleware/api/login/")) {
            answer = login(q, exchange);
        } else if (path.equals("/tvmiddleware/api/portal/client/list/")) {
            answer = childClients(q);
        } else if (path.equals("/tvmiddleware/api/account/register/")) {
            answer = register(q);
        } else if (path.equals("/tvmiddleware/api/account/status/")) {
            answer = accountStatus(q);
        } else if (path.startsWith("/images/") && new File(images, path.substring(8)).isFile()) {
            reply(exchange, 200, Files.readAllBytes(new File(images, path.substring(8)).toPath()), "image/png");
            return;
        } else if (path.equals("/tvmiddleware/api/logout/")) {
            // Ends the session, also one that a login elsewhere has already replaced.
            sessions.remove(q.get("authkey"));
            answer = error(0);
        } else {
            Session session = sessions.get(q.get("authkey"));
            if (!path.startsWith("/tvmiddleware/api/") && !path.equals("/reports/api/stat/push/")) {
                answer = null;
            } else if (session == null || session.replaced || !text(data, "api_key").equals(q.get("api_key"))) {
                reply(exchange, 403, "{\"error\":403}");
                return;
            } else {
                answer = authorized(path, q, session);
            }
        }
        if (answer == null) {
            reply(exchange, 404, "{\"error\":404}");
        } else {
            reply(exchange, 200, write(answer));
        }
    }

    private Map<String, Object> authorized(String path, Map<String, String> q, Session session) {
        switch (path) {
            case "/tvmiddleware/api/categories/list/":
                List<Object> categories = new ArrayList<>();
                for (Map<String, Object> category : list("categories")) {
                    if (visible(session.clientId, number(category, "id"))) categories.add(category);
                }
                return answer("categories", categories);
            case "/tvmiddleware/api/channels/list/":
                List<Object> channels = new ArrayList<>();
                for (Map<String, Object> channel : list("channels")) {
                    if (visible(session.clientId, number(channel, "category_id"))) channels.add(channelItem(channel));
                }
                return answer("channels", channels);
            case "/tvmiddleware/api/program/category/list/":
                return answer("categories", data.get("program_categories"));
            case "/tvmiddleware/api/program/category/channel/list/":
                List<Object> programs = new ArrayList<>();
                for (Map<String, Object> channel : list("channels")) {
                    Map<String, Object> now = programmeAt(channel, now());
                    if (visible(session.clientId, number(channel, "category_id")) && now != null
                            && (q.get("category_id") == null || q.get("category_id").equals(String.valueOf(now.get("category"))))) {
                        programs.add(channelItem(channel));
                    }
                }
                return answer("programs", programs);
            case "/tvmiddleware/api/programs/list/":
                Map<String, Object> channel = channel(q.get("cid"));
                if (channel == null || q.get("date") == null) return error(1);
                return answer("programs", programmes(channel, LocalDate.parse(q.get("date"), DAY)));
            case "/tvmiddleware/api/program/url/":
                Map<String, Object> played = channel(q.get("cid"));
                if (played == null) return error(1);
                Map<String, Object> url = error(0);
                url.put("uri", base + text(played, "stream") + "?pid=" + q.get("pid") + "&time=" + q.get("time"));
                return url;
            case "/reports/api/stat/push/":
                Map<String, String> statistic = new LinkedHashMap<>();
                statistic.put("account", text(session.account, "login"));
                statistic.put("cid", q.get("cid"));
                statistic.put("session", q.get("session"));
                statistics.add(statistic);
                return error(0);
            case "/tvmiddleware/api/settings/save/":
                if (q.get("parent_code") != null) session.account.put("parent_code", q.get("parent_code"));
                return error(0);
            default:
                return null;
        }
    }

    private Map<String, Object> portalSettings(Map<String, String> q) {
        if (!"android".equals(q.get("device"))) return error(1);
        if (!text(data, "api_key").equals(q.get("api_key"))) return error(2);
        Map<String, Object> settings = error(0);
        settings.putAll(map(data, "portal"));
        settings.put("has_child_clients", children(q.get("client_id")).size());
        return settings;
    }

    private Map<String, Object> childClients(Map<String, String> q) {
        return answer("clients", children(q.get("client_id")));
    }

    private Map<String, Object> login(Map<String, String> q, HttpExchange exchange) {
        Map<String, Object> account = q.get("abonement") == null ? null : account(q.get("abonement"));
        if (!text(data, "api_key").equals(q.get("api_key"))) return error(4);
        if (account == null || !text(account, "password").equals(q.get("password"))
                || !allowed(account, q.get("client_id"))) {
            return error(1);
        }
        if (number(account, "status") == 2) return error(2);
        String deviceUid = q.get("device_uid");
        for (Session other : sessions.values()) {
            if (other.account == account && !String.valueOf(deviceUid).equals(other.deviceUid)) other.replaced = true;
        }
        String authkey = UUID.randomUUID().toString();
        sessions.put(authkey, new Session(account, q.get("client_id"), deviceUid));
        Map<String, Object> answer = error(0);
        answer.put("authkey", authkey);
        answer.put("account_id", account.get("account_id"));
        answer.put("firstname", account.get("firstname"));
        answer.put("lastname", account.get("lastname"));
        answer.put("ip_address", exchange.getRemoteAddress().getAddress().getHostAddress());
        answer.put("parent_code", account.get("parent_code"));
        answer.put("device_uid", deviceUid);
        answer.put("utc_time", now());
        answer.put("activation_days_left", account.get("activation_days_left"));
        answer.put("template", map(data, "portal").get("template"));
        return answer;
    }

    /** 0 active, 1 the authkey is outdated (logged out, or the account logged in elsewhere), 2 inactive. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> accountStatus(Map<String, String> q) {
        Session session = sessions.get(q.get("authkey"));
        Map<String, Object> answer = error(0);
        answer.put("utc_time", now());
        if (session == null || session.replaced) {
            answer.put("status", 1);
        } else {
            answer.put("status", number(session.account, "status"));
            List<Object> messages = (List<Object>) session.account.get("messages");
            if (messages != null && !messages.isEmpty()) answer.put("message", messages.remove(0));
        }
        return answer;
    }

    private Map<String, Object> register(Map<String, String> q) {
        String phone = q.get("phone");
        if (phone == null || !phone.matches("[0-9]{10,13}")) return error(2);
        if (account(phone) != null) return error(1);
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("login", phone);
        account.put("password", String.format("%04d", (int) (Math.random() * 10000)));
        account.put("parent_code", "0000");
        account.put("account_id", 100000 + list("accounts").size());
        account.put("firstname", "");
        account.put("lastname", "");
        account.put("activation_days_left", Integer.parseInt(q.getOrDefault("auto_activation_period", "0")));
        account.put("status", 0);
        account.put("clients", new ArrayList<Object>(Collections.singletonList(Long.parseLong(q.getOrDefault("client_id", "1")))));
        list("accounts").add(account);
        Map<String, Object> answer = error(0);
        answer.put("abonement", phone);
        answer.put("password", account.get("password"));
        return answer;
    }

    // -- the data --

    private List<Map<String, Object>> children(String clientId) {
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> client : list("clients")) {
            if (client.get("parent") != null && String.valueOf(client.get("parent")).equals(clientId)) {
                Map<String, Object> child = new LinkedHashMap<>();
                child.put("id", client.get("id"));
                child.put("name", client.get("name"));
                children.add(child);
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private static boolean allowed(Map<String, Object> account, String clientId) {
        for (Object id : (List<Object>) account.get("clients")) {
            if (String.valueOf(id).equals(clientId)) return true;
        }
        return false;
    }

    /** Whether a client sees a channel category: a client that names its categories sees only those. */
    @SuppressWarnings("unchecked")
    private boolean visible(String clientId, long categoryId) {
        for (Map<String, Object> client : list("clients")) {
            if (String.valueOf(client.get("id")).equals(clientId) && client.get("categories") != null) {
                return ((List<Object>) client.get("categories")).contains(categoryId);
            }
        }
        return true;
    }

    private Map<String, Object> channel(String id) {
        for (Map<String, Object> channel : list("channels")) {
            if (String.valueOf(channel.get("id")).equals(id)) return channel;
        }
        return null;
    }

    private Map<String, Object> channelItem(Map<String, Object> channel) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", channel.get("id"));
        item.put("category_id", channel.get("category_id"));
        item.put("name", channel.get("name"));
        item.put("icon", image(channel.get("icon")));
        item.put("url", base + text(channel, "stream"));
        item.put("is_parent_control", channel.get("is_parent_control"));
        item.put("has_record", channel.get("has_record"));
        item.put("is_favorited", channel.getOrDefault("is_favorited", 0L));
        item.put("is_hidden", channel.getOrDefault("is_hidden", 0L));
        // With nothing on now, the programme's fields are empty.
        Map<String, Object> now = programmeAt(channel, now());
        if (now == null) now = Map.of("name", "", "description", "", "category", "", "begin_time", 0L, "end_time", 0L, "preview", "");
        item.put("program_preview_url", now.get("preview"));
        item.put("program_name", now.get("name"));
        item.put("program_description", now.get("description"));
        item.put("program_category", categoryName(now.get("category")));
        item.put("program_begin_time", now.get("begin_time"));
        item.put("program_end_time", now.get("end_time"));
        return item;
    }

    private Object categoryName(Object id) {
        for (Map<String, Object> category : list("program_categories")) {
            if (category.get("id").equals(id)) return category.get("name");
        }
        return "";
    }

    private Map<String, Object> programmeAt(Map<String, Object> channel, long time) {
        LocalDate today = Instant.ofEpochSecond(time).atZone(zone).toLocalDate();
        for (Object item : programmes(channel, today)) {
            @SuppressWarnings("unchecked") Map<String, Object> programme = (Map<String, Object>) item;
            if ((long) programme.get("begin_time") <= time && time < (long) programme.get("end_time")) return programme;
        }
        return null;
    }

    /** The channel's schedule on one day, each programme ending where the next begins. */
    @SuppressWarnings("unchecked")
    private List<Object> programmes(Map<String, Object> channel, LocalDate day) {
        List<Object> programmes = new ArrayList<>();
        List<Object> schedule = (List<Object>) channel.get("schedule");
        long now = now();
        for (int i = 0; i < schedule.size(); i++) {
            Map<String, Object> slot = (Map<String, Object>) schedule.get(i);
            long begin = epoch(day, text(slot, "start"));
            long end = i + 1 < schedule.size()
                    ? epoch(day, text((Map<String, Object>) schedule.get(i + 1), "start"))
                    : epoch(day.plusDays(1), text((Map<String, Object>) schedule.get(0), "start"));
            // Unique for a channel's programmes within about three years, and within int range.
            int id = (int) (number(channel, "id") * 100000 + day.toEpochDay() % 1000 * 100 + i);
            boolean recorded = number(channel, "has_record") == 1 && begin <= now;
            Map<String, Object> programme = new LinkedHashMap<>();
            programme.put("id", id);
            programme.put("name", slot.get("name"));
            programme.put("short_name", slot.get("name"));
            programme.put("description", slot.get("description"));
            programme.put("category", slot.get("category"));
            programme.put("rating", 0);
            programme.put("preview", image(channel.get("preview")));
            programme.put("begin_time", begin);
            programme.put("end_time", end);
            programme.put("has_record", recorded ? 1 : 0);
            programme.put("url", recorded ? base + text(channel, "stream") + "?pid=" + id : "");
            programme.put("position", i);
            programmes.add(programme);
        }
        return programmes;
    }

    /** The address of an image that the data names, or "" for none. */
    private String image(Object path) {
        return path == null ? "" : base + path;
    }

    private long now() {
        return Instant.now().getEpochSecond() + clockOffsetSeconds;
    }

    private long epoch(LocalDate day, String hhmm) {
        return ZonedDateTime.of(day, LocalTime.parse(hhmm), zone).toEpochSecond();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) (List<?>) data.get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> from, String key) {
        return (Map<String, Object>) from.get(key);
    }

    private static String text(Map<String, Object> from, String key) {
        return String.valueOf(from.get(key));
    }

    private static long number(Map<String, Object> from, String key) {
        Object value = from.get(key);
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    private static Map<String, Object> error(int code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", code);
        return answer;
    }

    private static Map<String, Object> answer(String key, Object items) {
        Map<String, Object> answer = error(0);
        answer.put(key, items);
        return answer;
    }

    // -- HTTP and JSON --

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void reply(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object read(JsonParser parser) throws IOException {
        switch (parser.currentToken()) {
            case START_OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String name = parser.getCurrentName();
                    parser.nextToken();
                    map.put(name, read(parser));
                }
                return map;
            case START_ARRAY:
                List<Object> list = new ArrayList<>();
                while (parser.nextToken() != JsonToken.END_ARRAY) list.add(read(parser));
                return list;
            case VALUE_NUMBER_INT:
                return parser.getLongValue();
            case VALUE_STRING:
                return parser.getText();
            case VALUE_NULL:
                return null;
            default:
                return parser.getValueAsBoolean();
        }
    }

    @SuppressWarnings("unchecked")
    private static String write(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(write(entry.getKey())).append(':').append(write(entry.getValue()));
            }
            return out.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<Object>) value) {
                if (out.length() > 1) out.append(',');
                out.append(write(item));
            }
            return out.append(']').toString();
        } else if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        } else if (value == null) {
            return "null";
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
