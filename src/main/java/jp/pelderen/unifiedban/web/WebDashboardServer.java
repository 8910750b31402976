/*
 * Serves a small HTML dashboard from the JDK HttpServer: one handler dispatches by method and path
 * to login, logout, the dashboard page or a 404. Login checks a posted token against the current
 * settings and stores a random session ID in a shared set, which later requests must present as a
 * cookie. The dashboard is rendered per request from the snapshot supplier, HTML-escaped, and
 * reloads itself at the configured interval. Settings are volatile so updateSettings can swap them
 * while requests read them.
 */
package jp.pelderen.unifiedban.web;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jp.pelderen.unifiedban.listener.LoginListener;
import jp.pelderen.unifiedban.model.DashboardBanEntry;
import jp.pelderen.unifiedban.model.DashboardStats;

/**
 * The local dashboard: a login form for web.access-token, then one page of the current snapshot.
 * Sessions live in memory until logout, a token change or close.
 */
public final class WebDashboardServer {
    private static final String COOKIE = "UNIFIEDBAN_SESSION";
    /**
     * One SecureRandom generates every session ID.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Supplier<DashboardSnapshot> snapshots;
    private final Logger logger;
    /**
     * A concurrent set, since requests, updateSettings and close may run on different threads.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private volatile WebSettings settings;
    /**
     * Null until start; close checks for that.
     */
    private HttpServer server;

    public WebDashboardServer(WebSettings settings, Supplier<DashboardSnapshot> snapshots, Logger logger) {
        this.settings = settings;
        this.snapshots = snapshots;
        this.logger = logger;
    }

    public void start() throws IOException {
        // Backlog 0 leaves the connection queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(settings.bindAddress(), settings.port()), 0);
        // A single context on / receives every path; handle does its own routing.
        server.createContext("/", this::handle);
        server.start();
    }

    public void close() {
        if (server != null) {
            // Delay 0 stops at once without waiting for open exchanges to finish.
            server.stop(0);
        }
        sessions.clear();
    }

    public WebSettings settings() {
        return settings;
    }

    /** Takes new settings on the same listener; a changed token ends every session. */
    public void updateSettings(WebSettings replacement) {
        // An unchanged token keeps logged-in browsers; bind address and port in the replacement do
        // not rebind the running server.
        if (!replacement.accessToken().equals(settings.accessToken())) {
            sessions.clear();
        }
        settings = replacement;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // try-with-resources closes the exchange on every path, including a 303 with no body.
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            // Only POST reaches login or logout, so a GET to /login falls through to the 404
            // branch.
            if (post && path.equals("/login")) {
                login(exchange);
            } else if (post && path.equals("/logout")) {
                // Removing an empty or unknown ID changes nothing; the cookie is cleared either
                // way.
                sessions.remove(session(exchange));
                redirect(exchange, COOKIE + "=; Max-Age=0; HttpOnly; SameSite=Strict; Path=/");
            } else if (!path.equals("/")) {
                send(exchange, 404, page("<p>ページが見つかりません</p>", 0));
            } else if (sessions.contains(session(exchange))) {
                // The supplier is called per request, so each view shows current data.
                send(exchange, 200, dashboard(snapshots.get()));
            } else {
                send(exchange, 200, loginForm(""));
            }
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Webダッシュボードの要求を処理できませんでした", exception);
        }
    }

    /** The token is compared in constant time; success sets the session cookie and goes to the dashboard. */
    private void login(HttpExchange exchange) throws IOException {
        String token = "";
        // Reads at most 4096 bytes of the form body; fields split on &, and the last token= field
        // wins.
        for (String field : new String(exchange.getRequestBody().readNBytes(4096), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("token=")) {
                try {
                    // substring(6) drops the "token=" prefix; a malformed percent escape leaves
                    // the token empty, so login fails.
                    token = URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8).trim();
                } catch (IllegalArgumentException ignored) {
                    token = "";
                }
            }
        }
        // Read once so the token check and the Secure flag use the same settings even if they are
        // replaced meanwhile.
        WebSettings current = settings;
        // An empty submitted token is refused before any comparison.
        if (token.isEmpty() || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                current.accessToken().getBytes(StandardCharsets.UTF_8))) {
            send(exchange, 401, loginForm("<p class=\"error\">アクセストークンが正しくありません</p>"));
            return;
        }
        // 32 random bytes give a 43-character URL-safe ID without padding.
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        String session = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        sessions.add(session);
        // Secure is added only when configured, since browsers do not store Secure cookies set
        // over plain HTTP.
        redirect(exchange, COOKIE + "=" + session + "; HttpOnly; SameSite=Strict; Path=/" + (current.secureCookie() ? "; Secure" : ""));
    }

    private static String session(HttpExchange exchange) {
        // Only the first Cookie header is read; pairs split on semicolons, and the first with this
        // name wins.
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith(COOKIE + "=")) {
                    return cookie.trim().substring(COOKIE.length() + 1);
                }
            }
        }
        return "";
    }

    private static String loginForm(String error) {
        return page("<h1>UnifiedBan ダッシュボード</h1>" + error
            + "<form method=\"post\" action=\"/login\"><label>アクセストークン <input type=\"password\" name=\"token\" autofocus></label>"
            + " <button type=\"submit\">ログイン</button></form>", 0);
    }

    private String dashboard(DashboardSnapshot snapshot) {
        DashboardStats stats = snapshot.stats();
        StringBuilder rows = new StringBuilder();
        for (DashboardBanEntry ban : stats.recentBans()) {
            // A null display name falls back to the person ID; every stored string is escaped.
            rows.append("<tr><td>").append(escape(ban.displayName() == null ? ban.personId() : ban.displayName()))
                .append("</td><td>").append(escape(ban.reason()))
                .append("</td><td>").append(escape(ban.actor()))
                .append("</td><td>").append(time(ban.createdAt()))
                .append("</td><td>").append(ban.expiresAt() == null ? "無期限" : time(ban.expiresAt()))
                .append("</td><td>").append(ban.active() ? "有効" : "終了").append("</td></tr>");
        }
        return page("<h1>UnifiedBan ダッシュボード</h1>"
            + "<form method=\"post\" action=\"/logout\"><button type=\"submit\">ログアウト</button></form><table>"
            + row("生成日時", time(snapshot.generatedAt()))
            + row("起動日時", time(snapshot.startedAt()))
            + row("バージョン", escape(snapshot.pluginVersion()))
            + row("PHP API", (snapshot.databaseAvailable() ? "利用可能" : "利用不可") + "（最終更新: "
                + (snapshot.databaseUpdatedAt() > 0 ? time(snapshot.databaseUpdatedAt()) : "なし") + "）")
            + row("Floodgate / Geyser", (snapshot.floodgateAvailable() ? "有効" : "無効") + " / " + (snapshot.geyserAvailable() ? "有効" : "無効"))
            + row("オンライン", snapshot.onlinePlayers() + "人（統合版 " + snapshot.bedrockPlayers() + "人）")
            + row("保留中のID", Integer.toString(snapshot.pendingIdentities()))
            + row("登録人数", stats.totalPeople() + "人（Java版 " + stats.javaPeople() + "人 / 統合版 " + stats.bedrockPeople() + "人）")
            + row("BAN", "有効 " + stats.activeBans() + "件 / 累計 " + stats.totalBans() + "件")
            + "</table><h2>最近のBAN</h2><table><tr><th>名前</th><th>理由</th><th>実行者</th><th>日時</th><th>期限</th><th>状態</th></tr>"
            + rows + "</table>", settings.refreshSeconds());
    }

    private static String row(String label, String value) {
        return "<tr><th>" + label + "</th><td>" + value + "</td></tr>";
    }

    private static String time(long epochMillis) {
        // The formatted time is escaped like every other value placed in the page.
        return escape(LoginListener.DATE_FORMAT.format(Instant.ofEpochMilli(epochMillis)));
    }

    /** A refresh of 0 leaves out the reload. */
    private static String page(String body, int refreshSeconds) {
        return "<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"utf-8\">"
            + (refreshSeconds > 0 ? "<meta http-equiv=\"refresh\" content=\"" + refreshSeconds + "\">" : "")
            + "<title>UnifiedBan</title></head><body>" + body + "</body></html>";
    }

    private static String escape(String value) {
        // & is replaced first so the entities produced for the other characters are not escaped
        // again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void redirect(HttpExchange exchange, String cookie) throws IOException {
        exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.getResponseHeaders().set("Location", "/");
        // 303 makes the browser follow with a GET to /; -1 means no body.
        exchange.sendResponseHeaders(303, -1);
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // Length is the UTF-8 byte count, not the string length, because the pages hold Japanese
        // text.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
