/*
 * Holds validated, immutable settings for the web dashboard: the listener address and port, an
 * optional public URL, the access token, the cookie flag, the refresh interval and the recent-ban
 * count. Each constructor argument is trimmed or range-checked. A bad value throws
 * IllegalArgumentException naming its config key, so a built instance holds only in-range values.
 * The shorter constructor delegates to the full one with an empty public URL. toString hides the
 * token so an instance can be printed.
 */
package jp.pelderen.unifiedban.web;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

public final class WebSettings {
    /**
     * A single shared generator is used for every token produced by generateAccessToken.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final boolean enabled;
    private final String publicUrl;
    private final String bindAddress;
    private final int port;
    private final String accessToken;
    private final boolean secureCookie;
    private final int refreshSeconds;
    private final int recentBanLimit;

    public WebSettings(boolean enabled,
                       String bindAddress,
                       int port,
                       String accessToken,
                       boolean secureCookie,
                       int refreshSeconds,
                       int recentBanLimit) {
        this(enabled, "", bindAddress, port, accessToken, secureCookie, refreshSeconds, recentBanLimit);
    }

    public WebSettings(boolean enabled,
                       String publicUrl,
                       String bindAddress,
                       int port,
                       String accessToken,
                       boolean secureCookie,
                       int refreshSeconds,
                       int recentBanLimit) {
        this.enabled = enabled;
        // An empty string means no public URL is set; any other value comes back validated and
        // ending in a slash.
        this.publicUrl = validatePublicUrl(publicUrl);
        this.bindAddress = requireText(bindAddress, "web.bind-address", 255);
        if (port < 1 || port > 65_535) {
            throw new IllegalArgumentException("web.port は1～65535で指定してください");
        }
        this.port = port;
        // A null token throws NullPointerException rather than IllegalArgumentException. The
        // length check below counts only the trimmed text.
        this.accessToken = Objects.requireNonNull(accessToken, "accessToken").trim();
        // The token length is enforced only when the dashboard is enabled, so a disabled config
        // may carry an empty token.
        if (enabled && (this.accessToken.length() < 32 || this.accessToken.length() > 256)) {
            throw new IllegalArgumentException("web.access-token は32～256文字で指定してください");
        }
        this.secureCookie = secureCookie;
        if (refreshSeconds < 5 || refreshSeconds > 3_600) {
            throw new IllegalArgumentException("web.refresh-seconds は5～3600で指定してください");
        }
        this.refreshSeconds = refreshSeconds;
        if (recentBanLimit < 1 || recentBanLimit > 100) {
            throw new IllegalArgumentException("web.recent-ban-limit は1～100で指定してください");
        }
        this.recentBanLimit = recentBanLimit;
    }

    public boolean enabled() {
        return enabled;
    }

    public String publicUrl() {
        return publicUrl;
    }
    public String bindAddress() {
        return bindAddress;
    }

    public int port() {
        return port;
    }

    public String accessToken() {
        return accessToken;
    }

    public boolean secureCookie() {
        return secureCookie;
    }

    public int refreshSeconds() {
        return refreshSeconds;
    }

    public int recentBanLimit() {
        return recentBanLimit;
    }

    /**
     * Only the bind address, ignoring case, and the port are compared; all other settings may
     * differ and still count as the same listener.
     */
    public boolean sameListener(WebSettings other) {
        return bindAddress.equalsIgnoreCase(other.bindAddress) && port == other.port;
    }

    public String displayAddress() {
        // Bare IPv6 addresses need brackets in a URL
        String host = bindAddress.contains(":") && !bindAddress.startsWith("[")
                ? "[" + bindAddress + "]"
                : bindAddress;
        return "http://" + host + ":" + port + "/";
    }

    public static String generateAccessToken() {
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding, which passes
        // the 32 to 256 length check in the constructor.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String requireText(String value, String path, int maximumLength) {
        String trimmed = Objects.requireNonNull(value, path).trim();
        // Length is measured after trimming, so text that is only whitespace counts as empty.
        if (trimmed.isEmpty() || trimmed.length() > maximumLength) {
            throw new IllegalArgumentException(path + " は1～" + maximumLength + "文字で指定してください");
        }
        return trimmed;
    }

    private static String validatePublicUrl(String value) {
        String trimmed = Objects.requireNonNull(value, "web.public-url").trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (trimmed.length() > 2_048) {
            throw new IllegalArgumentException("web.public-url は2048文字以内で指定してください");
        }
        try {
            URI uri = new URI(trimmed);
            // Only http or https with a host is accepted, and any user info, query or fragment is
            // refused; a path and a port are allowed. getHost is null for relative URLs and for
            // authorities it cannot parse as a host.
            if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null) {
                throw new IllegalArgumentException("web.public-url はhttp(s)のURLで指定してください");
            }
            // A trailing slash is added when missing and an existing one is kept, so a non-empty
            // result always ends in /.
            return trimmed.endsWith("/") ? trimmed : trimmed + "/";
        } catch (URISyntaxException exception) {
            // The parse error is kept as the cause.
            throw new IllegalArgumentException("web.public-url のURLが不正です", exception);
        }
    }

    @Override
    public String toString() {
        return "WebSettings[enabled=" + enabled + ", publicUrl=" + publicUrl
                + ", bindAddress=" + bindAddress + ", port=" + port
                + ", accessToken=<redacted>, secureCookie=" + secureCookie
                + ", refreshSeconds=" + refreshSeconds + ", recentBanLimit=" + recentBanLimit + "]";
    }
}
