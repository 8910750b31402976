/*
 * Exercises the plug-in's login check, post-join recheck, outage handling and dashboard refresh in
 * a fresh stub server per test. Each test builds a TestServer in a temporary folder inside
 * try-with-resources, so both servers stop even when an assertion fails. Several tests start the
 * API stub late, or make changes through a second repository, to show the plug-in reconnecting,
 * catching up with queued work, or reacting to bans made elsewhere. Waits poll the captured output
 * or the API until a deadline.
 */
package jp.pelderen.unifiedban;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.UUID;

import jp.pelderen.unifiedban.storage.HttpBanRepository;
import jp.pelderen.unifiedban.util.FloodgateUuid;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Login, join, online recheck and dashboard refresh, from their start in the stand-in server. */
class UnifiedBanPluginTest {
    @TempDir
    Path folder;

    @Test
    void enableSavesGeneratedCredentialsAndConnectsOnceTheApiIsUp() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // "auto" makes the plug-in create both values itself; no API is running, so enable
            // ends waiting to reconnect.
            server.start("storage.shared-secret", "auto", "storage.instance-id", "auto");
            server.expect("UnifiedBanを有効化しました: 署名付きPHP API / UUID・FUID・XUID照合 / API再接続待ち");
            YamlConfiguration saved = server.savedConfig();
            String secret = saved.getString("storage.shared-secret");
            // The generated secret is saved back with a fixed length of 43 characters.
            assertEquals(43, secret.length());
            // UUID.fromString throws unless the saved instance id is a UUID, which is the check
            // here.
            UUID.fromString(saved.getString("storage.instance-id"));
            // The API starts on the port the plug-in already uses and accepts the secret the
            // plug-in generated.
            server.withApi(null).api.addClient(TestServer.CLIENT_ID, secret);
            // The plug-in connects on its own retry, every 5 seconds as set in TestServer.start.
            server.expect("UnifiedBan PHP APIへ再接続しました");
        }
    }

    @Test
    void preLoginShowsTheBanScreenThenTheReputationScreen() throws Exception {
        // The API stub is started with a minimum reputation of 10.
        try (TestServer server = new TestServer(folder).withApi(10).start()) {
            server.console("join Hank");
            server.console("quit Hank");
            server.console("ub tempban Hank 1h first");
            server.expect("Hank をBANしました（ID: ");
            // Takes the text after the last "（ID: ", five characters long, up to the next space,
            // which is the id of the ban just made.
            String banId = server.output().substring(server.output().lastIndexOf("（ID: ") + 5).split(" ")[0];
            server.console("join Hank");
            server.expect("Hank was refused: BANNED reason=first expires=2");
            // The refusal screen carries the same ban id.
            server.expect(" id=" + banId);
            server.console("ub unban Hank");
            server.expect("Hank のBANを解除しました");
            // A second ban, also lifted, leaves no active ban but brings Hank's reputation to 10.
            server.console("ub ban Hank second");
            server.expect("Hank をBANしました");
            server.console("ub unban Hank");
            server.expect("Hank のBANを解除しました");
            server.console("join Hank");
            // With no ban left, the reputation screen from TestServer.start shows 10 against the
            // threshold of 10.
            server.expect("Hank was refused: LOW 10/10");
        }
    }

    @Test
    void anApiOutageRefusesWhenFailClosedAndOtherwiseQueuesTheIdentity(@TempDir Path other) throws Exception {
        // withApi is never called, so nothing listens on the API port.
        try (TestServer closed = new TestServer(other).start("fail-closed", true)) {
            closed.console("join Ivy");
            closed.expect("Ivy was refused: BANデータベースを確認できませんでした");
        }
        // Without the fail-closed override, Jack is let in even though the API is down.
        try (TestServer server = new TestServer(folder).start()) {
            server.console("join Jack");
            server.expect("Jack joined the game (");
            // 22 is the length of "Jack joined the game (" and 36 the length of a UUID string, so
            // this reads the UUID printed in the join line.
            UUID jack = UUID.fromString(server.output().substring(server.output().lastIndexOf("Jack joined the game (") + 22).substring(0, 36));
            // The API comes up on the port the plug-in has been retrying.
            server.withApi(null);
            server.expect("UnifiedBan PHP APIへ再接続しました");
            HttpBanRepository repository = server.repository();
            // Polls every 200 ms for up to 15 seconds; with false, resolveTarget only finds people
            // and creates none, so success means the plug-in sent Jack's queued identity after
            // reconnecting.
            for (long deadline = System.currentTimeMillis() + 15_000; repository.resolveTarget(jack.toString(), false).isEmpty(); Thread.sleep(200)) {
                assertTrue(System.currentTimeMillis() < deadline, "queued identity never reached the API");
            }
        }
    }

    @Test
    void bedrockPlayersAreMatchedByXuidAndRecheckedAfterJoining() throws Exception {
        try (TestServer server = new TestServer(folder).withApi(null).start()) {
            UUID linked = UUID.randomUUID();
            // The "name - xuid uuid" form joins a Bedrock player with a linked Java UUID; the join
            // line shows the Floodgate UUID derived from the XUID.
            server.console("join Kim - 2535400000000021 " + linked);
            server.expect("Kim joined the game (" + FloodgateUuid.fromXuid("2535400000000021") + ")");
            server.console("ub ids Kim");
            server.expect("BEDROCK_XUID: 2535400000000021");
            server.expect("FLOODGATE_UUID: " + FloodgateUuid.fromXuid("2535400000000021"));
            server.expect("JAVA_UUID: " + linked);
            server.console("quit Kim");
            // The XUID alone names the person to ban.
            server.console("ub ban 2535400000000021 cheat");
            server.expect("をBANしました");
            // A new name with the same XUID is refused at login.
            server.console("join Kim2 - 2535400000000021");
            server.expect("Kim2 was refused: BANNED reason=cheat");
            // Geyser alone, with no Floodgate: the XUID is only known once the player has joined.
            server.console("ub ban 2535400000000022 alt");
            // This join form gives a Java-style UUID with the XUID after it and no dash.
            server.console("join Lee " + UUID.randomUUID() + " 2535400000000022");
            server.expect("Lee joined the game");
            // The ban is only found after joining, so the player gets in and is then kicked.
            server.expect("Lee was kicked: BANNED reason=alt");
        }
    }

    @Test
    void playersBannedElsewhereAreKickedUnlessRechecksAreOff() throws Exception {
        try (TestServer server = new TestServer(folder).withApi(null).start()) {
            // A second repository with the same credentials changes the API the way another server
            // would.
            HttpBanRepository elsewhere = server.repository();
            server.console("join Mia");
            server.expect("Mia joined the game");
            // A null expiry makes the ban permanent.
            elsewhere.createBan(elsewhere.resolveTarget("Mia", false).orElseThrow(), "elsewhere", "Lobby", null);
            // The recheck, every 5 seconds from TestServer.start, finds the new ban and kicks Mia.
            server.expect("Mia was kicked: BANNED reason=elsewhere");
            // 0 turns the online recheck off once the reload picks it up.
            server.configure("online-recheck-seconds", 0);
            server.console("ub reload");
            server.expect("設定を再読み込みし");
            server.console("join Nia");
            server.expect("Nia joined the game");
            elsewhere.createBan(elsewhere.resolveTarget("Nia", false).orElseThrow(), "elsewhere", "Lobby", null);
            // 7 seconds is longer than the former 5-second interval, so a recheck would have
            // kicked Nia by then.
            server.expectAbsent("Nia was kicked", 7_000);
        }
    }

    @Test
    void dashboardRefreshPublishesStatusAndFillsTheLocalDashboard() throws Exception {
        // The dashboard needs a free port of its own, separate from the API.
        int port = TestServer.freePort();
        String token = "dashboard-token-0123456789abcdef0123456789";
        try (TestServer server = new TestServer(folder).withApi(null).start("web.enabled", true, "web.port", port,
                "web.access-token", token, "web.refresh-seconds", 5)) {
            server.console("join Olga");
            server.console("ub ban Olga spam");
            server.expect("Olga was kicked");
            // The API stub prints each status the plug-in publishes, beginning with the plug-in
            // version.
            server.expect("[status] paper-1: {\"pluginVersion\":\"2.4.2\"");
            server.console("ub status");
            server.expect("Webダッシュボード: http://127.0.0.1:" + port + "/");
            // The cookie manager keeps the login session, and redirects are followed so the POST
            // ends on the dashboard page.
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
            URI login = URI.create("http://127.0.0.1:" + port + "/login");
            String page = "";
            // Logs in again every half second until the dashboard, refreshed every 5 seconds,
            // counts the ban, failing after 15 seconds with the last page.
            for (long deadline = System.currentTimeMillis() + 15_000; !page.contains("有効 1件 / 累計 1件"); Thread.sleep(500)) {
                assertTrue(System.currentTimeMillis() < deadline, page);
                page = browser.send(HttpRequest.newBuilder(login).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("token=" + token)).build(), HttpResponse.BodyHandlers.ofString()).body();
            }
            assertTrue(page.contains("<td>Olga</td><td>spam</td><td>CONSOLE</td>"), page);
            // Only Olga has joined this fresh API, so one Java person and no Bedrock ones.
            assertTrue(page.contains("1人（Java版 1人 / 統合版 0人）"), page);
        }
    }
}
