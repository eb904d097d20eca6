/*
 * Stand-in for the account, support and diagnostics servers that the app talks to, which cannot be
 * had here. It keeps users and their passwords, access and refresh tokens, devices, subscriptions
 * (each served as a feed at /feed/{id} with its usage in subscription-userinfo) and support tickets with messages, channels and attachments
 * in memory and answers from them; it also records what the diagnostics endpoints saw per session.
 * Errors come back as {"error": "..."} with a fitting status.
 *
 * Start: AccountServer [port [email password link]]; the optional user gets one subscription whose
 * feed serves the link. MobileAccountClient reaches it through -Dalrerio.account.url.
 */
package com.alrerio.vpn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer {
    public static final String LEGAL_REVISION = "2026-01";
    private static final long ACCESS_LIFETIME_MS = 15 * 60_000L;
    private static final long GIGABYTE = 1L << 30;

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(100);
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> accessTokens = new LinkedHashMap<>();
    private final Map<String, String> refreshTokens = new LinkedHashMap<>();
    private final Map<String, String> feeds = new LinkedHashMap<>();
    private final Map<Long, JSONObject> tickets = new LinkedHashMap<>();
    private final Map<String, JSONObject> diagnostics = new LinkedHashMap<>();

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 3) {
            server.addUser(args[1], args[2], "VpnClient");
            server.addSubscription(args[1], "Standard", args[3]);
        }
        System.out.println("Account stand-in listening on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String email, String password, String nickname) throws JSONException {
        users.put(email.toLowerCase(), new JSONObject().put("email", email).put("password", password)
            .put("nickname", nickname).put("accountId", "GH" + ids.incrementAndGet()).put("status", "active")
            .put("devices", new JSONArray()).put("subscriptions", new JSONArray()));
    }

    /** Adds a subscription whose feed serves the given links; returns the feed URL. */
    public synchronized String addSubscription(String email, String plan, String links) throws JSONException {
        String id = UUID.randomUUID().toString();
        feeds.put(id, links);
        String feed = url() + "/feed/" + id;
        users.get(email.toLowerCase()).getJSONArray("subscriptions").put(new JSONObject().put("plan", plan)
            .put("url", feed).put("tokenStatus", "active").put("expires", "2027-01-01").put("deviceUsed", 0).put("deviceLimit", 3)
            .put("trafficUsed", 0L).put("trafficLimit", 100 * GIGABYTE));
        return feed;
    }

    /** Ages every access token past its lifetime, as time would. */
    public synchronized void expireAccessTokens() throws JSONException {
        for (JSONObject token : accessTokens.values()) token.put("expiresAt", 0L);
    }

    /** A ticket a guest writes before signing in, kept under the guest's token until claimed. */
    private JSONObject guestTicket(JSONObject body) throws JSONException {
        String guest = body.optString("guestToken");
        if (guest.isBlank() || body.optString("subject").isBlank() || body.optString("body").isBlank()) {
            throw new Failure(400, "Guest token, subject and message are required");
        }
        JSONObject ticket = newTicket(body.getString("subject").trim(), body.getString("body").trim(), "");
        ticket.put("guestToken", guest);
        tickets.put(ticket.getLong("id"), ticket);
        return new JSONObject().put("ticket", ticket);
    }

    public synchronized JSONArray tickets() throws JSONException {
        return new JSONArray(tickets.values());
    }

    public synchronized JSONObject diagnosticsSession(String id) throws JSONException {
        return diagnostics.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            Object result;
            synchronized (this) {
                result = route(exchange);
            }
            if (result instanceof byte[]) {
                reply = (byte[]) result;
                type = "application/octet-stream";
            } else if (result instanceof String) {
                reply = ((String) result).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else {
                reply = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage());
        } catch (RuntimeException | JSONException error) {
            status = 400;
            reply = error("Bad request");
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (var out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private Object route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String[] parts = path.substring(1).split("/");
        if (path.startsWith("/feed/")) {
            String links = feeds.get(parts[1]);
            if (links == null) throw new Failure(404, "Feed not found");
            JSONObject plan = subscription(url() + path);
            exchange.getResponseHeaders().add("subscription-userinfo", "upload=0; download=" + plan.getLong("trafficUsed")
                + "; total=" + plan.getLong("trafficLimit") + "; expire=" + LocalDate.parse(plan.getString("expires")).atStartOfDay(ZoneOffset.UTC).toEpochSecond());
            return Base64.getEncoder().encodeToString(links.getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/api/diagnostics/") || path.startsWith("/diagnostics/")) return diagnostics(method, path, exchange, raw);
        JSONObject body = raw.length == 0 || path.endsWith("/attachments") ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        switch (method + " " + path) {
            case "GET /api/mobile-auth/legal":
                return new JSONObject().put("revision", LEGAL_REVISION);
            case "POST /api/auth/register":
                return register(body);
            case "POST /api/mobile-auth/login":
                return login(body);
            case "POST /api/mobile-auth/refresh":
                return refresh(exchange.getRequestHeaders().getFirst("X-AlreRio-Refresh"));
            case "POST /api/mobile-auth/logout":
                return logout(exchange);
            case "POST /api/mobile-auth/guest-tickets":
                return guestTicket(body);
            default:
                break;
        }
        JSONObject user = authorized(exchange);
        if (path.equals("/api/mobile-auth/me")) return me(user);
        if (path.equals("/api/mobile-auth/subscriptions")) return new JSONObject().put("subscriptions", user.getJSONArray("subscriptions"));
        if (path.equals("/api/mobile-auth/claim-guest")) return claim(user, body);
        if (path.startsWith("/api/user/devices/") && parts.length == 5) return device(user, parts[3], parts[4]);
        if (path.startsWith("/api/user/support/tickets")) return support(user, method, parts, body, raw, exchange);
        throw new Failure(404, "Not found");
    }

    private JSONObject subscription(String feed) throws JSONException {
        for (JSONObject user : users.values()) {
            JSONArray subscriptions = user.getJSONArray("subscriptions");
            for (int i = 0; i < subscriptions.length(); i++) {
                if (subscriptions.getJSONObject(i).getString("url").equals(feed)) return subscriptions.getJSONObject(i);
            }
        }
        throw new Failure(404, "Feed not found");
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String email = body.optString("email").trim();
        if (body.optString("nickname").isBlank() || !email.contains("@") || body.optString("password").length() < 8) {
            throw new Failure(400, "Nickname, email and a password of 8 characters are required");
        }
        JSONObject consent = body.optJSONObject("legalAcceptance");
        JSONObject versions = consent == null ? null : consent.optJSONObject("versions");
        if (versions == null || !LEGAL_REVISION.equals(versions.optString("terms")) || !consent.optBoolean("termsAccepted")) {
            throw new Failure(400, "The current legal documents must be accepted");
        }
        if (users.containsKey(email.toLowerCase())) throw new Failure(409, "Email already registered");
        addUser(email, body.getString("password"), body.getString("nickname").trim());
        return new JSONObject().put("ok", true);
    }

    private JSONObject login(JSONObject body) throws JSONException {
        JSONObject user = users.get(body.optString("email").trim().toLowerCase());
        if (user == null || !user.getString("password").equals(body.optString("password"))) {
            throw new Failure(401, "Invalid email or password");
        }
        String deviceId = "dev-" + ids.incrementAndGet();
        user.getJSONArray("devices").put(new JSONObject().put("deviceId", deviceId)
            .put("name", "Android " + deviceId).put("platform", body.optString("platform", "unknown")).put("status", "active"));
        return issue(user.getString("email").toLowerCase(), deviceId);
    }

    private JSONObject issue(String email, String deviceId) throws JSONException {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new JSONObject().put("email", email).put("deviceId", deviceId)
            .put("expiresAt", System.currentTimeMillis() + ACCESS_LIFETIME_MS));
        refreshTokens.put(refresh, email + "\n" + deviceId);
        return new JSONObject().put("accessToken", access).put("refreshToken", refresh).put("expiresIn", ACCESS_LIFETIME_MS / 1000);
    }

    private JSONObject refresh(String token) throws JSONException {
        String owner = token == null ? null : refreshTokens.remove(token);
        if (owner == null) throw new Failure(401, "Session expired");
        String[] split = owner.split("\n");
        return issue(split[0], split[1]);
    }

    private JSONObject logout(HttpExchange exchange) throws JSONException {
        authorized(exchange);
        accessTokens.remove(bearer(exchange));
        refreshTokens.remove(exchange.getRequestHeaders().getFirst("X-AlreRio-Refresh"));
        return new JSONObject().put("ok", true);
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null ? "" : header.replaceFirst("^Bearer ", "");
    }

    private JSONObject authorized(HttpExchange exchange) throws JSONException {
        JSONObject token = accessTokens.get(bearer(exchange));
        if (token == null || token.getLong("expiresAt") < System.currentTimeMillis()) throw new Failure(401, "Access token expired");
        return users.get(token.getString("email"));
    }

    private JSONObject me(JSONObject user) throws JSONException {
        JSONArray devices = user.getJSONArray("devices");
        JSONArray subscriptions = user.getJSONArray("subscriptions");
        int active = 0;
        for (int i = 0; i < devices.length(); i++) if (!devices.getJSONObject(i).optBoolean("disabled")) active++;
        JSONObject first = subscriptions.optJSONObject(0);
        return new JSONObject()
            .put("user", new JSONObject().put("nickname", user.getString("nickname")).put("email", user.getString("email"))
                .put("accountId", user.getString("accountId")).put("status", user.getString("status")))
            .put("subscription", first == null ? new JSONObject() : new JSONObject().put("plan", first.getString("plan"))
                .put("expires", first.getString("expires")).put("accessStatus", first.getString("tokenStatus")))
            .put("traffic", new JSONObject().put("used", (first == null ? 0 : first.getLong("trafficUsed") / GIGABYTE) + " GB")
                .put("limit", (first == null ? 0 : first.getLong("trafficLimit") / GIGABYTE) + " GB"))
            .put("devices", new JSONObject().put("used", active).put("limit", first == null ? JSONObject.NULL : (Object) 3).put("items", devices))
            .put("subscriptions", subscriptions);
    }

    private JSONObject device(JSONObject user, String deviceId, String action) throws JSONException {
        JSONArray devices = user.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (!device.getString("deviceId").equals(deviceId)) continue;
            boolean disable = action.equals("disable");
            if (!disable && !action.equals("restore")) break;
            device.put("disabled", disable).put("status", disable ? "disabled" : "active");
            return new JSONObject().put("device", device);
        }
        throw new Failure(404, "Device not found");
    }

    private JSONObject claim(JSONObject user, JSONObject body) throws JSONException {
        String guest = body.optString("guestToken");
        if (guest.isBlank() || !body.optBoolean("confirm")) throw new Failure(400, "Guest token and confirmation are required");
        int claimed = 0;
        for (JSONObject ticket : tickets.values()) {
            if (guest.equals(ticket.optString("guestToken"))) {
                ticket.remove("guestToken");
                ticket.put("owner", user.getString("email").toLowerCase());
                claimed++;
            }
        }
        return new JSONObject().put("claimed", claimed);
    }

    private JSONObject newTicket(String subject, String body, String reference) throws JSONException {
        long id = ids.incrementAndGet();
        return new JSONObject().put("id", id).put("subject", subject).put("reference", reference).put("status", "open")
            .put("channel", "app").put("createdAt", Instant.now().toString())
            .put("messages", new JSONArray().put(message(body, "user"))).put("attachments", new JSONArray());
    }

    private JSONObject message(String body, String author) throws JSONException {
        return new JSONObject().put("id", ids.incrementAndGet()).put("author", author).put("body", body).put("createdAt", Instant.now().toString());
    }

    private Object support(JSONObject user, String method, String[] parts, JSONObject body, byte[] raw, HttpExchange exchange) throws JSONException {
        String owner = user.getString("email").toLowerCase();
        if (parts.length == 4) {
            if (method.equals("POST")) {
                if (body.optString("subject").isBlank() || body.optString("body").isBlank()) throw new Failure(400, "Subject and message are required");
                JSONObject ticket = newTicket(body.getString("subject").trim(), body.getString("body").trim(), body.optString("reference"));
                ticket.put("owner", owner);
                tickets.put(ticket.getLong("id"), ticket);
                return new JSONObject().put("ticket", ticket);
            }
            JSONArray list = new JSONArray();
            for (JSONObject ticket : tickets.values()) if (owner.equals(ticket.optString("owner"))) list.put(ticket);
            return new JSONObject().put("tickets", list);
        }
        JSONObject ticket = tickets.get(Long.parseLong(parts[4]));
        if (ticket == null || !owner.equals(ticket.optString("owner"))) throw new Failure(404, "Ticket not found");
        if (parts.length == 5) return new JSONObject().put("ticket", ticket);
        switch (method + " " + parts[5]) {
            case "POST messages":
                if (body.optString("body").isBlank()) throw new Failure(400, "Message is required");
                ticket.getJSONArray("messages").put(message(body.getString("body").trim(), "user"));
                return new JSONObject().put("ticket", ticket);
            case "POST channel":
                String channel = body.optString("channel");
                if (!List.of("app", "portal", "telegram").contains(channel)) throw new Failure(400, "Unknown channel");
                ticket.put("channel", channel);
                JSONObject reply = new JSONObject().put("ticket", ticket);
                if (channel.equals("telegram")) reply.put("url", "https://t.me/alrerio_support_bot?start=ticket-" + ticket.getLong("id"));
                return reply;
            case "POST attachments":
                return new JSONObject().put("attachment", attach(ticket, raw, exchange.getRequestHeaders().getFirst("Content-Type")));
            case "GET attachments":
                JSONArray files = ticket.getJSONArray("attachments");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    if (parts.length > 6 && file.getLong("id") == Long.parseLong(parts[6])) return Base64.getDecoder().decode(file.getString("data"));
                }
                throw new Failure(404, "Attachment not found");
            default:
                throw new Failure(404, "Not found");
        }
    }

    /** Reads the one file part of a multipart/form-data body. */
    private JSONObject attach(JSONObject ticket, byte[] raw, String contentType) throws JSONException {
        if (contentType == null || !contentType.contains("boundary=")) throw new Failure(400, "Multipart body required");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        int end = text.indexOf("\r\n" + boundary + "--");
        if (!text.startsWith(boundary) || headerEnd < 0 || end < headerEnd) throw new Failure(400, "Malformed multipart body");
        String headers = text.substring(0, headerEnd);
        String name = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
        byte[] data = text.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        JSONObject file = new JSONObject().put("id", ids.incrementAndGet()).put("name", name).put("size", data.length)
            .put("data", Base64.getEncoder().encodeToString(data));
        ticket.getJSONArray("attachments").put(file);
        return new JSONObject().put("id", file.getLong("id")).put("name", name).put("size", data.length);
    }

    private Object diagnostics(String method, String path, HttpExchange exchange, byte[] raw) throws JSONException {
        if (path.endsWith("/ping")) return new JSONObject().put("ok", true).put("server_time_utc", Instant.now().toString());
        if (path.equals("/api/diagnostics/download")) {
            String query = exchange.getRequestURI().getQuery();
            int bytes = Integer.parseInt(query == null ? "0" : query.replaceAll(".*bytes=(\\d+).*", "$1"));
            if (bytes < 0 || bytes > 16 * 1024 * 1024) throw new Failure(400, "bytes must be 0 to 16 MiB");
            return new byte[bytes];
        }
        if (method.equals("GET") && path.startsWith("/diagnostics/session/")) {
            JSONObject session = diagnostics.get(path.substring("/diagnostics/session/".length()));
            if (session == null) throw new Failure(404, "Session not found");
            return new JSONObject(session.toString()).put("available", true);
        }
        if (!method.equals("POST")) throw new Failure(404, "Not found");
        JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String id = body.optString("session_id", exchange.getRequestHeaders().getFirst("X-AlreRio-Research-Session"));
        if (id == null || id.isBlank()) throw new Failure(400, "session_id is required");
        JSONObject session = diagnostics.get(id);
        if (session == null) {
            session = new JSONObject().put("session_id", id).put("events", new JSONArray());
            diagnostics.put(id, session);
        }
        String event = path.substring(path.lastIndexOf('/') + 1);
        session.getJSONArray("events").put(new JSONObject().put("event", event).put("server_time_utc", Instant.now().toString())
            .put("phase", body.opt("phase")));
        if (event.equals("upload-report")) session.put("report", body);
        return new JSONObject().put("ok", true).put("session_id", id).put("server_time_utc", Instant.now().toString());
    }
}
