/*
 * Unit tests for the rules beneath the plugin: duration parsing, XUID normalization and Floodgate
 * UUID mapping, identity snapshot building and merging, access decisions, and validation of API,
 * web and reload settings. Each test pairs accepted examples with a list of inputs that must throw
 * IllegalArgumentException, so a new bad case goes into that list. Nothing touches a server,
 * network or database; settings are built directly or from an in-memory YamlConfiguration.
 */
package jp.pelderen.unifiedban;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import jp.pelderen.unifiedban.model.AccessDecision;
import jp.pelderen.unifiedban.model.BanRecord;
import jp.pelderen.unifiedban.model.IdentityKey;
import jp.pelderen.unifiedban.model.IdentitySnapshot;
import jp.pelderen.unifiedban.model.IdentitySnapshots;
import jp.pelderen.unifiedban.storage.ApiSettings;
import jp.pelderen.unifiedban.util.DurationParser;
import jp.pelderen.unifiedban.util.FloodgateUuid;
import jp.pelderen.unifiedban.web.WebSettings;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that login, commands and the dashboard rest on. */
class RulesTest {
    /**
     * 32 characters, long enough to pass the secret and token length checks that reject the short
     * values below.
     */
    private static final String SECRET = "s".repeat(32);

    @Test
    void durationsSumTheirPartsAndRefuseAnythingElse() {
        // Parts add up: 1w3d is 7 + 3 = 10 days; surrounding spaces and upper-case units are
        // accepted, as 1H30m gives 90 minutes.
        assertEquals(Duration.ofDays(10), DurationParser.parse("1w3d"));
        assertEquals(Duration.ofMinutes(90), DurationParser.parse(" 1H30m "));
        // Rejected: empty, a zero length, an unknown unit, trailing junk, a unit before its
        // number, and counts too large for a long or for a Duration.
        for (String bad : List.of("", "0m", "5x", "1h x", "h1", "99999999999999999999w", "9223372036854775807w")) {
            assertThrows(IllegalArgumentException.class, () -> DurationParser.parse(bad), bad);
        }
        // "perm" is refused as a duration, and its message must contain "ban".
        assertTrue(assertThrows(IllegalArgumentException.class, () -> DurationParser.parse("perm")).getMessage().contains("ban"));
    }

    @Test
    void xuidsNormalizeToDecimalAndMapToFloodgateUuids() {
        // Hex with or without 0x normalizes to decimal, so 0xFF and ff both give 255, while
        // digit-only input stays decimal, so 10 stays 10.
        assertEquals("255", FloodgateUuid.normalizeXuid("0xFF"));
        assertEquals("255", FloodgateUuid.normalizeXuid("ff"));
        assertEquals("10", FloodgateUuid.normalizeXuid("10"));
        // XUID 255 maps to a UUID whose high bits are zero and whose last byte is ff.
        assertEquals(UUID.fromString("00000000-0000-0000-0000-0000000000ff"), FloodgateUuid.fromXuid("255"));
        // The largest unsigned 64-bit value round-trips; one more than it is rejected below along
        // with 0, a bare 0x, a non-hex digit and a negative.
        assertEquals("18446744073709551615", FloodgateUuid.toXuid(FloodgateUuid.fromXuid("18446744073709551615")));
        for (String bad : List.of("0", "18446744073709551616", "0x", "12g", "-1")) {
            assertThrows(IllegalArgumentException.class, () -> FloodgateUuid.normalizeXuid(bad), bad);
        }
        // A random UUID does not have the Floodgate form and cannot be turned back into an XUID.
        assertThrows(IllegalArgumentException.class, () -> FloodgateUuid.toXuid(UUID.randomUUID()));
    }

    @Test
    void snapshotsKeepAccountKeysAndMergeKeepsOnlyLinkedJavaUuids() {
        UUID javaAccount = UUID.randomUUID();
        IdentitySnapshot java = IdentitySnapshot.builder(javaAccount, "Steve").build();
        // A Java player yields both an ACCOUNT_UUID and a JAVA_UUID key for the same UUID, in that
        // order.
        assertEquals(List.of(key(IdentityKey.Kind.ACCOUNT_UUID, javaAccount), key(IdentityKey.Kind.JAVA_UUID, javaAccount)), java.keys());
        UUID floodgate = FloodgateUuid.fromXuid("2535400000000001");
        UUID linked = UUID.randomUUID();
        IdentitySnapshot bedrock = IdentitySnapshot.builder(floodgate, "Pocket").bedrock(true)
            .add(IdentityKey.Kind.BEDROCK_XUID, "2535400000000001").add(IdentityKey.Kind.JAVA_UUID, linked).add(IdentityKey.Kind.JAVA_UUID, " ").build();
        // Merging takes the second snapshot's name and Bedrock flag, keeps both account UUIDs and
        // the XUID, and of the JAVA_UUID keys keeps only the linked one, not the Java account's
        // own.
        IdentitySnapshot merged = IdentitySnapshots.merge(java, bedrock);
        assertEquals("Pocket", merged.currentName());
        assertTrue(merged.bedrock());
        assertEquals(List.of(key(IdentityKey.Kind.ACCOUNT_UUID, javaAccount), key(IdentityKey.Kind.ACCOUNT_UUID, floodgate),
            new IdentityKey(IdentityKey.Kind.BEDROCK_XUID, "2535400000000001"), key(IdentityKey.Kind.JAVA_UUID, linked)), merged.keys());
        // Merging a snapshot with itself yields an equal snapshot.
        assertEquals(java, IdentitySnapshots.merge(java, java));
        // A blank name and an empty key list are both rejected.
        assertThrows(IllegalArgumentException.class, () -> IdentitySnapshot.builder(javaAccount, " ").build());
        assertThrows(IllegalArgumentException.class, () -> new IdentitySnapshot("Steve", false, List.of()));
    }

    @Test
    void accessIsDeniedByABanOrAReputationAtTheThreshold() {
        BanRecord ban = new BanRecord("b1", "p1", "griefing", "Mod", 1L, null, true);
        // An active ban denies access even at reputation 20.
        assertTrue(new AccessDecision(ban, 20, null, false).denied());
        // With no ban, reputation 5 at threshold 5 denies and 6 does not; with a null threshold,
        // even reputation 0 does not deny.
        assertTrue(new AccessDecision(null, 5, 5, true).denied());
        assertFalse(new AccessDecision(null, 6, 5, false).denied());
        assertFalse(new AccessDecision(null, 0, null, false).denied());
        // The constructor rejects a denied flag that disagrees with reputation and threshold, and
        // reputation 21, above the 20 maximum.
        for (Executable bad : List.<Executable>of(() -> new AccessDecision(null, 5, 5, false), () -> new AccessDecision(null, 6, 5, true),
                () -> new AccessDecision(null, 21, null, false), () -> new AccessDecision(null, 10, 20, false))) {
            assertThrows(IllegalArgumentException.class, bad);
        }
    }

    @Test
    void apiSettingsRefuseUnsafeOrOutOfRangeValues() {
        YamlConfiguration config = new YamlConfiguration();
        // The secret is padded with spaces to check that it is trimmed; every other key takes its
        // default.
        config.set("storage.shared-secret", "  " + SECRET + "  ");
        ApiSettings defaults = ApiSettings.from(config);
        assertEquals(SECRET, defaults.sharedSecret());
        assertEquals("https://example.com/unifiedban/unifiedban.php", defaults.redactedEndpoint());
        // Defaults: client ID paper-1, 5000 ms connect and 10000 ms request timeouts, 120 s clock
        // skew, HTTP not allowed.
        assertEquals(List.of("paper-1", 5000, 10000, 120, false), List.of(defaults.clientId(), defaults.connectTimeoutMs(),
            defaults.requestTimeoutMs(), defaults.clockSkewSeconds(), defaults.allowHttp()));
        // Plain HTTP is accepted only with allowHttp true.
        api("http://127.0.0.1/api.php", "paper-1", SECRET, 120, true);
        // Rejected: HTTP without the flag, a query string, user info, no path, a client ID with a
        // space, a short secret, and clock skew 29.
        for (Executable bad : List.<Executable>of(() -> api("http://127.0.0.1/api.php", "paper-1", SECRET, 120, false),
                () -> api("https://example.com/api.php?key=1", "paper-1", SECRET, 120, false),
                () -> api("https://user@example.com/api.php", "paper-1", SECRET, 120, false),
                () -> api("https://example.com", "paper-1", SECRET, 120, false),
                () -> api("https://example.com/api.php", "paper 1", SECRET, 120, false),
                () -> api("https://example.com/api.php", "paper-1", " short ", 120, false),
                () -> api("https://example.com/api.php", "paper-1", SECRET, 29, false))) {
            assertThrows(IllegalArgumentException.class, bad);
        }
    }

    @Test
    void webSettingsCheckTheTokenOnlyWhenEnabled() {
        // A disabled dashboard may have an empty token; an IPv6 bind address is bracketed in the
        // display address.
        WebSettings disabled = new WebSettings(false, "", "::1", 8765, "", false, 10, 20);
        assertEquals("http://[::1]:8765/", disabled.displayAddress());
        // A public URL gains a trailing slash.
        assertEquals("https://ban.example/", new WebSettings(false, "https://ban.example", "127.0.0.1", 8765, "", false, 10, 20).publicUrl());
        // toString must not reveal the access token.
        assertFalse(new WebSettings(true, "::1", 8765, SECRET, false, 10, 20).toString().contains(SECRET));
        // Same address and port count as the same listener even though enabled and token differ.
        assertTrue(disabled.sameListener(new WebSettings(true, "::1", 8765, SECRET, false, 10, 20)));
        // Rejected: a short token when enabled, a non-HTTP public URL, a blank bind address, port
        // 0, and 4 or 101 in the last two numeric fields.
        for (Executable bad : List.<Executable>of(() -> new WebSettings(true, "127.0.0.1", 8765, "short", false, 10, 20),
                () -> new WebSettings(false, "ftp://ban.example", "127.0.0.1", 8765, "", false, 10, 20),
                () -> new WebSettings(false, " ", 8765, "", false, 10, 20),
                () -> new WebSettings(false, "127.0.0.1", 0, "", false, 10, 20),
                () -> new WebSettings(false, "127.0.0.1", 8765, "", false, 4, 20),
                () -> new WebSettings(false, "127.0.0.1", 8765, "", false, 10, 101))) {
            assertThrows(IllegalArgumentException.class, bad);
        }
    }

    @Test
    void reloadSettingsKeepIntervalsAndMessagesInRange() {
        // Both intervals accept 5 to 3600 and the second also accepts 0; 4 and 3601 fail for
        // either.
        reload(5, 0, "無期限");
        reload(3600, 3600, "無期限");
        // The permanent label must be non-blank and at most 128 characters.
        for (Executable bad : List.<Executable>of(() -> reload(4, 30, "無期限"), () -> reload(3601, 30, "無期限"),
                () -> reload(30, 4, "無期限"), () -> reload(30, 3601, "無期限"), () -> reload(30, 30, " "),
                () -> reload(30, 30, "x".repeat(129)))) {
            assertThrows(IllegalArgumentException.class, bad);
        }
    }

    private static IdentityKey key(IdentityKey.Kind kind, UUID value) {
        return new IdentityKey(kind, value.toString());
    }

    private static ApiSettings api(String url, String clientId, String secret, int clockSkew, boolean allowHttp) {
        return new ApiSettings(URI.create(url), clientId, secret, 5000, 10000, clockSkew, allowHttp);
    }

    /**
     * Fixes the API and web settings so only the two intervals and the permanent label vary.
     */
    private static UnifiedBanPlugin.ReloadSettings reload(long reconnect, long recheck, String permanent) {
        return new UnifiedBanPlugin.ReloadSettings(api("https://example.com/api.php", "paper-1", SECRET, 120, false),
            UUID.randomUUID(), false, reconnect, recheck, new WebSettings(false, "127.0.0.1", 8765, "", false, 10, 20), "",
            "reason", "screen", "reputation", permanent, "error");
    }
}
