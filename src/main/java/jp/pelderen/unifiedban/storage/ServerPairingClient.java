/*
 * Pairs this server with the web API by trading a one-time pairing code for a server id, name,
 * client id and shared secret. pair() checks the code format and sends a pairServer action through
 * exchange(). exchange() signs the JSON body with HMAC-SHA256, posts it, caps and verifies the
 * signed response, and maps failures to exceptions. During pairing the code itself is the signing
 * key and the client id is the fixed string pairing. exchange() and httpClient() are static and
 * package-visible, and they take the client id and key as parameters.
 */
package jp.pelderen.unifiedban.storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.pelderen.unifiedban.lib.gson.Gson;
import jp.pelderen.unifiedban.lib.gson.JsonObject;
import jp.pelderen.unifiedban.lib.gson.JsonParser;

public final class ServerPairingClient {
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_RESPONSE_BYTES = 64*1024;
    private final ApiSettings settings;
    private final HttpClient client;

    public ServerPairingClient(ApiSettings settings) {
        this.settings = settings;
        client = httpClient(settings);
    }

    /**
     * Redirects are never followed, so a 3xx answer comes back as-is and must pass the same
     * signature check as any other response. The per-request timeout is set separately on each
     * request.
     */
    static HttpClient httpClient(ApiSettings settings) {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(settings.connectTimeoutMs()))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public PairingResult pair(String rawCode, UUID instanceId) throws SQLException {
        // A null code becomes empty and fails the pattern. The pattern requires UB2- followed by
        // 32 to 64 letters, digits, underscores or hyphens.
        String code = rawCode == null ? "" : rawCode.trim();
        if (!code.matches("UB2-[A-Za-z0-9_-]{32,64}")) throw new IllegalArgumentException("連携コードの形式が不正です");
        JsonObject data = new JsonObject(); data.addProperty("pairingCode", code); data.addProperty("instanceId", instanceId.toString());
        // An IllegalArgumentException for a rejected request is thrown here, outside the try
        // below, so it reaches the caller unchanged.
        JsonObject root = exchange(client, settings, "pairing", code, "UnifiedBan/2.4.2 Pairing", "pairServer", data, "サーバーを連携できませんでした");
        try {
            JsonObject result = root.getAsJsonObject("data");
            // Missing fields, wrong JSON types, a malformed serverId or a failed validate() all
            // raise RuntimeException, which is rewrapped as SQLException.
            PairingResult pairing = new PairingResult(UUID.fromString(result.get("serverId").getAsString()), result.get("serverName").getAsString(), result.get("clientId").getAsString(), result.get("sharedSecret").getAsString());
            pairing.validate();
            return pairing;
        } catch (RuntimeException exception) { throw new SQLException("連携APIの認証情報応答が不正です", exception); }
    }

    /**
     * Sends one signed action and returns the verified answer. Transport, signature and
     * malformed-response failures throw SQLException; a non-2xx status or a false "ok" throws
     * IllegalArgumentException with the API's own message, or fallbackMessage without one.
     */
    static JsonObject exchange(HttpClient client, ApiSettings settings, String clientId, String key, String userAgent,
                               String action, JsonObject data, String fallbackMessage) throws SQLException {
        // The body hash in the signature is taken over exactly these bytes, which are also the
        // bytes sent.
        JsonObject envelope = new JsonObject(); envelope.addProperty("action", action); envelope.add("data", data);
        byte[] body = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        String timestamp = Long.toString(Instant.now().getEpochSecond());
        // 18 random bytes encode to 24 URL-safe characters (18 × 8 / 6 = 24). The nonce ties the
        // response signature to this request.
        byte[] nonceBytes = new byte[18]; RANDOM.nextBytes(nonceBytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
        // The request is signed with the key: the pairing code when pairing, else the shared secret
        String canonical = "POST\n" + settings.endpoint().getRawPath() + "\n" + timestamp + "\n" + nonce + "\n" + sha256(body);
        // The signature header is the hex HMAC of the canonical string, which joins method, raw
        // path, timestamp, nonce and body hash with newlines.
        HttpRequest request = HttpRequest.newBuilder(settings.endpoint())
                .timeout(Duration.ofMillis(settings.requestTimeoutMs()))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .header("X-UnifiedBan-Client", clientId)
                .header("X-UnifiedBan-Timestamp", timestamp)
                .header("X-UnifiedBan-Nonce", nonce)
                .header("X-UnifiedBan-Signature", hmac(canonical, key))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        HttpResponse<InputStream> response;
        byte[] responseBody;
        try {
            // Buffers at most MAX_RESPONSE_BYTES (64 × 1024 = 65536 bytes) of the response; a longer
            // body fails like a broken connection.
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // Reading one byte past the cap lets the next line tell a body of exactly 65536 bytes,
            // which is accepted, from one of 65537 bytes or more, which is rejected.
            try (InputStream in = response.body()) { responseBody = in.readNBytes(MAX_RESPONSE_BYTES + 1); }
            if (responseBody.length > MAX_RESPONSE_BYTES) throw new IOException("response body exceeds " + MAX_RESPONSE_BYTES + " bytes");
        } catch (IOException exception) { throw new SQLException("連携APIへ接続できません: " + settings.redactedEndpoint(), exception); }
        catch (InterruptedException exception) { Thread.currentThread().interrupt(); throw new SQLException("サーバー連携が中断されました", exception); }
        String responseSignature = response.headers().firstValue("X-UnifiedBan-Response-Signature").orElse(null);
        // 64 hex digits are the 32 bytes of an HMAC-SHA256. The check runs before any parsing, so
        // an unsigned answer fails here with its status and content type in the message.
        if (responseSignature == null || !responseSignature.matches("[0-9a-fA-F]{64}")) {
            String contentType = response.headers().firstValue("Content-Type").orElse("不明");
            throw new SQLException("連携API応答の署名がありません（HTTP " + response.statusCode() + " / " + contentType + "）。storage.api-urlとWebサーバーの公開設定を確認してください");
        }
        // The response signature binds the status code and body to this request's nonce
        String responseCanonical = response.statusCode() + "\n" + nonce + "\n" + sha256(responseBody);
        // Comparing decoded bytes with MessageDigest.isEqual makes upper- and lower-case hex both
        // match. Because this runs before the status check, error answers must be signed too.
        if (!MessageDigest.isEqual(HexFormat.of().parseHex(hmac(responseCanonical, key)), HexFormat.of().parseHex(responseSignature))) throw new SQLException("連携API応答の署名検証に失敗しました");
        JsonObject root;
        try { root = JsonParser.parseString(new String(responseBody, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (RuntimeException exception) { throw new SQLException("連携APIのJSON応答が不正です", exception); }
        // Fails when the status is outside 200–299 or ok is absent or false. For example, a signed
        // 403 carrying ok false becomes an IllegalArgumentException.
        if (response.statusCode() < 200 || response.statusCode() >= 300 || !root.has("ok") || !root.get("ok").getAsBoolean()) {
            String message = fallbackMessage;
            if (root.has("error") && root.get("error").isJsonObject() && root.getAsJsonObject("error").has("message"))
                message = root.getAsJsonObject("error").get("message").getAsString();
            throw new IllegalArgumentException(message);
        }
        return root;
    }

    /**
     * Uses the UTF-8 bytes of secret as the key and returns lowercase hex.
     */
    private static String hmac(String value, String secret) throws SQLException {
        try { Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256")); return HexFormat.of().formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8))); }
        catch (GeneralSecurityException exception) { throw new SQLException("HMAC-SHA256を初期化できません", exception); }
    }

    private static String sha256(byte[] value) throws SQLException {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value)); }
        catch (GeneralSecurityException exception) { throw new SQLException("SHA-256を初期化できません", exception); }
    }

    public record PairingResult(UUID serverId, String serverName, String clientId, String sharedSecret) {
        /**
         * Applies the same client-id pattern and 32–512 secret length that ApiSettings checks, and
         * limits the server name to 1–100 characters, not all blank.
         */
        private void validate() {
            if (serverName == null || serverName.isBlank() || serverName.length() > 100) throw new IllegalArgumentException("invalid server name");
            if (clientId == null || !clientId.matches("[A-Za-z0-9._-]{1,64}")) throw new IllegalArgumentException("invalid client id");
            if (sharedSecret == null || sharedSecret.length() < 32 || sharedSecret.length() > 512) throw new IllegalArgumentException("invalid shared secret");
        }
    }
}
