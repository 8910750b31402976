/*
 * Holds the connection settings for the storage HTTP API, read from a Bukkit configuration section
 * by from() and checked in the compact constructor, so every instance has passed the same checks.
 * The endpoint must be an absolute URL with a host and a path, and with no user info, query or
 * fragment. Plain http is accepted only when allowHttp is true. Timeouts and the clock-skew window
 * must fall in fixed ranges, and any violation throws IllegalArgumentException naming the config
 * key.
 */
package jp.pelderen.unifiedban.storage;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;

public record ApiSettings(URI endpoint, String clientId, String sharedSecret, int connectTimeoutMs,
                          int requestTimeoutMs, int clockSkewSeconds, boolean allowHttp) {
    /**
     * Reassigns clientId and sharedSecret to their trimmed forms, so the record stores the
     * normalized values and the length checks count characters after trimming.
     */
    public ApiSettings {
        Objects.requireNonNull(endpoint, "endpoint");
        clientId = requireAscii(clientId, "storage.client-id", 1, 64);
        sharedSecret = Objects.requireNonNull(sharedSecret, "sharedSecret").trim();
        if (sharedSecret.length() < 32 || sharedSecret.length() > 512)
            throw new IllegalArgumentException("storage.shared-secret は32～512文字で指定してください");
        String scheme = endpoint.getScheme() == null ? "" : endpoint.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !(allowHttp && scheme.equals("http")) || endpoint.getHost() == null
                || endpoint.getRawUserInfo() != null || endpoint.getRawQuery() != null || endpoint.getRawFragment() != null)
            throw new IllegalArgumentException("storage.api-url はクエリ・認証情報を含まないHTTPS URLで指定してください");
        if (endpoint.getRawPath() == null || endpoint.getRawPath().isBlank())
            throw new IllegalArgumentException("storage.api-url にはPHPファイルのパスが必要です");
        if (connectTimeoutMs < 500 || connectTimeoutMs > 60000) throw new IllegalArgumentException("storage.connect-timeout-ms は500～60000で指定してください");
        if (requestTimeoutMs < 1000 || requestTimeoutMs > 120000) throw new IllegalArgumentException("storage.request-timeout-ms は1000～120000で指定してください");
        if (clockSkewSeconds < 30 || clockSkewSeconds > 600) throw new IllegalArgumentException("storage.clock-skew-seconds は30～600で指定してください");
    }
    public static ApiSettings from(ConfigurationSection root) {
        URI endpoint;
        String rawUrl = Objects.requireNonNullElse(root.getString("storage.api-url"), "https://example.com/unifiedban/unifiedban.php");
        try { endpoint = new URI(rawUrl.trim()); }
        catch (URISyntaxException exception) { throw new IllegalArgumentException("storage.api-url の形式が不正です", exception); }
        // Absent keys fall back to defaults. An absent shared secret becomes empty and so fails
        // the 32-character minimum in the constructor.
        return new ApiSettings(endpoint, Objects.requireNonNullElse(root.getString("storage.client-id"), "paper-1"),
                Objects.requireNonNullElse(root.getString("storage.shared-secret"), ""), root.getInt("storage.connect-timeout-ms", 5000),
                root.getInt("storage.request-timeout-ms", 10000), root.getInt("storage.clock-skew-seconds", 120), root.getBoolean("storage.allow-http", false));
    }
    /**
     * Rebuilds the URL from the scheme, authority and raw path only. exchange() uses it in its
     * connection error message.
     */
    public String redactedEndpoint() { return endpoint.getScheme() + "://" + endpoint.getAuthority() + endpoint.getRawPath(); }
    private static String requireAscii(String value, String path, int minimum, int maximum) {
        String normalized = Objects.requireNonNull(value, path).trim();
        // For example, " paper-1 " is trimmed to "paper-1", which is 7 allowed characters and
        // passes. An empty value, a 65-character value, or one with an inner space is rejected.
        if (normalized.length() < minimum || normalized.length() > maximum || !StandardCharsets.US_ASCII.newEncoder().canEncode(normalized)
                || !normalized.matches("[A-Za-z0-9._-]+"))
            throw new IllegalArgumentException(path + " は英数字・ピリオド・_・-を使い" + minimum + "～" + maximum + "文字で指定してください");
        return normalized;
    }
}
