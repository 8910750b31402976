/*
 * Checks HttpBanRepository against a fresh storage API stub for each test, covering identity
 * resolution, bans and access, linking and merging, dashboard counts, status publishing, and the
 * signed protocol's refusal of wrong secrets, forged answers and clock skew. @BeforeEach starts
 * the stub on a port it picks, registers the client and builds a repository for it; @AfterEach
 * closes the stub, so no data carries between tests. Java and Bedrock identities are built by the
 * helpers at the end, and a second stub or a plain HttpServer stands in where a test needs a
 * differently behaving API.
 */
package jp.pelderen.unifiedban.storage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

import jp.pelderen.unifiedban.model.AccessDecision;
import jp.pelderen.unifiedban.model.BanRecord;
import jp.pelderen.unifiedban.model.DashboardBanEntry;
import jp.pelderen.unifiedban.model.DashboardStats;
import jp.pelderen.unifiedban.model.IdentityKey;
import jp.pelderen.unifiedban.model.IdentitySnapshot;
import jp.pelderen.unifiedban.model.PersonInfo;
import jp.pelderen.unifiedban.model.ServerStatus;
import jp.pelderen.unifiedban.util.FloodgateUuid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.storage.StorageApiStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpBanRepositoryTest {
    private static final String SECRET = "unifiedban-test-secret-0123456789abcdef";
    /**
     * Holds what the API stub prints, so a test can look for the status it received.
     */
    private final ByteArrayOutputStream apiOutput = new ByteArrayOutputStream();
    private StorageApiStub api;
    private HttpBanRepository repository;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the stub choose its own port, read back through endpoint(); the minimum
        // reputation is 10.
        api = new StorageApiStub(0, 10, Clock.systemUTC(), new PrintStream(apiOutput, true, StandardCharsets.UTF_8));
        api.addClient("paper-1", SECRET);
        repository = repository(api.endpoint(), SECRET);
    }

    @AfterEach
    void stop() {
        api.close();
    }

    @Test
    void resolvesPeopleByIdUuidXuidAndName() throws SQLException {
        UUID steve = UUID.randomUUID();
        String id = repository.resolveOrCreate(java("Steve", steve));
        // The same UUID under a new name resolves to the same person.
        assertEquals(id, repository.resolveOrCreate(java("Steve_New", steve)));
        // Lookup by the new name matches despite different case.
        assertEquals(Optional.of(id), repository.resolveTarget("steve_new", false));
        assertEquals(Optional.of(id), repository.resolveTarget(steve.toString(), false));
        assertEquals(Optional.of(id), repository.resolveTarget(id, false));
        String pocket = repository.resolveOrCreate(bedrock("Pocket", "2535400000000001"));
        // A XUID written as 0x and hex digits still finds the Bedrock person.
        assertEquals(Optional.of(pocket), repository.resolveTarget("0x" + Long.toHexString(2535400000000001L), false));
        UUID stranger = UUID.randomUUID();
        // With false, an unknown UUID finds nothing and creates no one.
        assertEquals(Optional.empty(), repository.resolveTarget(stranger.toString(), false));
        // With true, a person is created whose only identity is that Java UUID.
        String registered = repository.resolveTarget(stranger.toString(), true).orElseThrow();
        assertEquals(List.of(new IdentityKey(IdentityKey.Kind.JAVA_UUID, stranger.toString())), repository.identities(registered));
    }

    @Test
    void bansDecideAccessUntilRevokedOrExpired() throws SQLException {
        UUID uuid = UUID.randomUUID();
        String id = repository.resolveOrCreate(java("Alex", uuid));
        long now = System.currentTimeMillis();
        // This ban expired a second before now, so it is not active.
        repository.createBan(id, "old", "Mod", now - 1000);
        assertTrue(repository.findActiveBan(id, now).isEmpty());
        // A null expiry gives a ban that is active at now.
        BanRecord ban = repository.createBan(id, "griefing", "Mod", null);
        assertEquals(Optional.of(ban), repository.findActiveBan(id, now));
        assertEquals(ban, repository.checkAccess(id, now).ban());
        // Only the banned UUID appears in the map; the unknown one is left out.
        assertEquals(Map.of(uuid, ban), repository.findActiveBansByAccountUuids(List.of(uuid, UUID.randomUUID()), now));
        assertTrue(repository.checkAccessByAccountUuids(List.of(uuid), now).get(uuid).denied());
        // History lists newest first, and the limit caps how many come back.
        assertEquals(List.of("griefing", "old"), repository.history(id, 5).stream().map(BanRecord::reason).toList());
        assertEquals(1, repository.history(id, 1).size());
        PersonInfo info = repository.findInfo(id, now).orElseThrow();
        assertEquals(List.of("Alex"), info.names());
        assertEquals(ban, info.activeBan());
        // The total counts the expired ban as well.
        assertEquals(2, info.totalBans());
        assertTrue(repository.revokeActiveBan(id, "Mod", "appeal"));
        // With nothing active left, a second revoke returns false.
        assertFalse(repository.revokeActiveBan(id, "Mod", "again"));
        // Two bans leave a reputation of 10, at the site's threshold of 10.
        AccessDecision decision = repository.checkAccess(id, now);
        assertNull(decision.ban());
        assertEquals(10, decision.reputation());
        // A reputation equal to the threshold is blocked.
        assertTrue(decision.reputationBlocked());
    }

    @Test
    void linkedAndMergedAccountsShareOnePerson() throws SQLException {
        String steve = repository.resolveOrCreate(java("Steve", UUID.randomUUID()));
        // Pre-registering returns the person the XUID now belongs to.
        assertEquals(steve, repository.preRegisterBedrock("2535400000000007", "Steve"));
        assertEquals(steve, repository.resolveOrCreate(bedrock("Pocket", "2535400000000007")));
        String alt = repository.resolveOrCreate(java("Alt", UUID.randomUUID()));
        // A XUID that already belongs to one person cannot be pre-registered to another.
        assertThrows(IllegalArgumentException.class, () -> repository.preRegisterBedrock("2535400000000007", "Alt"));
        repository.createBan(alt, "alt account", "Mod", null);
        // merge returns the id that remains, here Steve's.
        assertEquals(steve, repository.merge("Steve", "Alt", "Mod"));
        // Alt's ban now appears in Steve's history, and the name Alt resolves to Steve.
        assertEquals(List.of("alt account"), repository.history(steve, 10).stream().map(BanRecord::reason).toList());
        assertEquals(Optional.of(steve), repository.resolveTarget("Alt", false));
    }

    @Test
    void dashboardCountsPeopleAndRecentBansAndStatusIsPublished() throws SQLException {
        String steve = repository.resolveOrCreate(java("Steve", UUID.randomUUID()));
        repository.resolveOrCreate(bedrock("Pocket", "2535400000000008"));
        repository.createBan(steve, "first", "Mod", null);
        // An expiry 1 ms in the past makes this ban inactive but still counted.
        repository.createBan(steve, "second", "Mod", System.currentTimeMillis() - 1);
        DashboardStats stats = repository.dashboardStats(System.currentTimeMillis(), 1);
        // 2 people, 1 Java and 1 Bedrock; 1 active ban of 2 in total.
        assertEquals(List.of(2L, 1L, 1L, 1L, 2L), List.of(stats.totalPeople(), stats.javaPeople(), stats.bedrockPeople(),
            stats.activeBans(), stats.totalBans()));
        DashboardBanEntry recent = stats.recentBans().get(0);
        // The newest ban, "second", comes first and is not active.
        assertEquals(List.of("Steve", "second", false), List.of(recent.displayName(), recent.reason(), recent.active()));
        assertEquals(1, stats.recentBans().size());
        repository.publishServerStatus(new ServerStatus("2.4.2", 1L, true, false, 3, 1, 0));
        // The published status reaches the API stub as JSON with the online player count.
        assertTrue(apiOutput.toString(StandardCharsets.UTF_8).contains("\"onlinePlayers\":3"));
    }

    @Test
    void refusesWrongSecretsForgedAnswersAndRejectedCalls() throws Exception {
        // The stub answers a request signed with another secret with HTTP 401, which the
        // repository reports as an SQLException.
        SQLException unsigned = assertThrows(SQLException.class,
            () -> repository(api.endpoint(), "wrong-secret-0123456789abcdef0123456").ping());
        assertTrue(unsigned.getMessage().contains("HTTP 401"));
        // A call the API rejects, here an unknown person, comes back as an
        // IllegalArgumentException carrying the API's message.
        IllegalArgumentException rejected = assertThrows(IllegalArgumentException.class, () -> repository.checkAccess("nobody", 0L));
        assertTrue(rejected.getMessage().contains("人物が見つかりません"));
        // A plain HTTP server whose answer looks valid but carries a signature of 64 zeros.
        HttpServer forger = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        forger.createContext("/", exchange -> {
            byte[] body = "{\"ok\":true,\"data\":{\"serverTime\":0}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-UnifiedBan-Response-Signature", "0".repeat(64));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        forger.start();
        try {
            SQLException forged = assertThrows(SQLException.class,
                () -> repository("http://127.0.0.1:" + forger.getAddress().getPort() + "/unifiedban.php", SECRET).ping());
            assertTrue(forged.getMessage().contains("署名検証"));
        } finally {
            // Stops the server with no delay.
            forger.stop(0);
        }
    }

    @Test
    void pingFailsWhenTheApiClockIsTooFarOff() throws Exception {
        // This stub's clock runs 200 seconds ahead of the system clock.
        StorageApiStub skewed = new StorageApiStub(0, null, Clock.offset(Clock.systemUTC(), Duration.ofSeconds(200)),
            new PrintStream(OutputStream.nullOutputStream()));
        skewed.addClient("paper-1", SECRET);
        try {
            SQLException skew = assertThrows(SQLException.class, () -> repository(skewed.endpoint(), SECRET).ping());
            assertTrue(skew.getMessage().contains("時刻差"));
            // The usual stub still answers a ping, so the failure above comes only from the clock
            // offset.
            repository.ping();
        } finally {
            skewed.close();
        }
    }

    private static HttpBanRepository repository(String endpoint, String secret) {
        // Uses the same client id the stubs register, so only the endpoint and secret vary between
        // callers.
        return new HttpBanRepository(new ApiSettings(URI.create(endpoint), "paper-1", secret, 5000, 10000, 120, true));
    }

    private static IdentitySnapshot java(String name, UUID uuid) {
        // A Java identity is just the account UUID and name.
        return IdentitySnapshot.builder(uuid, name).build();
    }

    private static IdentitySnapshot bedrock(String name, String xuid) {
        // A Bedrock identity uses the Floodgate UUID from the XUID as its account UUID and carries
        // both the XUID and Floodgate keys.
        UUID floodgate = FloodgateUuid.fromXuid(xuid);
        return IdentitySnapshot.builder(floodgate, name).bedrock(true)
            .add(IdentityKey.Kind.BEDROCK_XUID, xuid).add(IdentityKey.Kind.FLOODGATE_UUID, floodgate).build();
    }
}
