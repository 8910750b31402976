/*
 * Starts a real dashboard server on a free loopback port before each test, fed by a fixed snapshot
 * supplier, and closes it after each test. The tests talk to it over HTTP with the JDK client. The
 * login helper posts the token as a form field, and the session is read from the Set-Cookie
 * header. The page helper sends that session back as a Cookie header on a GET of the root address.
 * Each check looks for Japanese text that tells the logged-in page (its logout label) apart from
 * the login form (its token input).
 */
package jp.pelderen.unifiedban.web;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.logging.Logger;

import jp.pelderen.unifiedban.model.DashboardBanEntry;
import jp.pelderen.unifiedban.model.DashboardStats;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebDashboardServerTest {
    private static final String TOKEN = "dashboard-token-0123456789abcdef0123456789";
    private WebDashboardServer dashboard;
    private WebSettings settings;
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws IOException {
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed again so the
        // dashboard can bind that number itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        settings = new WebSettings(true, "127.0.0.1", port, TOKEN, true, 15, 20);
        DashboardStats stats = new DashboardStats(7, 5, 2, 1, 3, List.of(
            new DashboardBanEntry("b1", "p1", "<Steve>", "griefing & <b>xray</b>", "Mod", 1_000L, null, true)));
        dashboard = new WebDashboardServer(settings,
            () -> new DashboardSnapshot(2_000L, 1_000L, "2.4.2", true, 2_000L, true, false, 4, 1, 2, stats),
            Logger.getAnonymousLogger());
        dashboard.start();
    }

    @AfterEach
    void stop() {
        dashboard.close();
    }

    @Test
    void theRightTokenOpensASessionThatAChangedTokenEnds() throws Exception {
        HttpResponse<String> login = login(TOKEN);
        assertEquals(303, login.statusCode());
        // orElseThrow fails the test outright when the response sets no cookie.
        String cookie = login.headers().firstValue("Set-Cookie").orElseThrow();
        assertTrue(cookie.contains("HttpOnly") && cookie.contains("SameSite=Strict") && cookie.contains("Path=/") && cookie.contains("Secure"));
        // Keeps only the name=value pair before the first attribute, which is the form a Cookie
        // request header expects.
        String session = cookie.substring(0, cookie.indexOf(';'));
        assertTrue(page(session).contains("ログアウト"));
        // Only the token changes here, so the same session falling back to the login form shows
        // that a new token alone ends existing sessions.
        dashboard.updateSettings(new WebSettings(true, "127.0.0.1", settings.port(), TOKEN + "-new", true, 15, 20));
        assertTrue(page(session).contains("name=\"token\""));
    }

    @Test
    void aWrongOrEmptyTokenGetsTheFormAgain() throws Exception {
        for (String token : List.of("wrong", "")) {
            HttpResponse<String> refused = login(token);
            assertEquals(401, refused.statusCode());
            assertTrue(refused.body().contains("アクセストークンが正しくありません"));
            assertFalse(refused.headers().firstValue("Set-Cookie").isPresent());
        }
        // A session value the server never issued must not reach the logged-in page.
        assertFalse(page("UNIFIEDBAN_SESSION=guess").contains("ログアウト"));
    }

    @Test
    void thePageShowsTheSnapshotEscaped() throws Exception {
        String cookie = login(TOKEN).headers().firstValue("Set-Cookie").orElseThrow();
        String page = page(cookie.substring(0, cookie.indexOf(';')));
        for (String expected : List.of("content=\"15\"", "2.4.2", "利用可能", "有効 / 無効", "4人（統合版 1人）", "<td>2</td>",
                "7人（Java版 5人 / 統合版 2人）", "有効 1件 / 累計 3件", "&lt;Steve&gt;", "griefing &amp; &lt;b&gt;xray&lt;/b&gt;",
                "<td>Mod</td>", "無期限", "<td>有効</td>")) {
            // The expected fragment is passed as the failure message, so a failing run names the
            // text that was missing.
            assertTrue(page.contains(expected), expected);
        }
    }

    private HttpResponse<String> login(String token) throws Exception {
        // The URL is displayAddress() with "login" appended directly, so that address has to end
        // in a slash.
        return client.send(HttpRequest.newBuilder(URI.create(settings.displayAddress() + "login"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("token=" + token)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private String page(String cookie) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(settings.displayAddress())).header("Cookie", cookie).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }
}
