/*
 * Implements each BanRepository method by packing its arguments into a name-value map, sending it
 * through the shared call helper and converting the reply's data element with Gson. Methods whose
 * result may be absent use read and wrap it in Optional, while those that must return something
 * use required, which turns a missing result into an SQLException. JSON conversion errors are also
 * rethrown as SQLException, so callers face one checked failure type. The HttpClient is built once
 * per instance and reused for every call.
 */
package jp.pelderen.unifiedban.storage;

import java.lang.reflect.Type;
import java.net.http.HttpClient;
import java.sql.SQLException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import jp.pelderen.unifiedban.lib.gson.Gson;
import jp.pelderen.unifiedban.lib.gson.JsonElement;
import jp.pelderen.unifiedban.lib.gson.reflect.TypeToken;
import jp.pelderen.unifiedban.model.AccessDecision;
import jp.pelderen.unifiedban.model.BanRecord;
import jp.pelderen.unifiedban.model.DashboardStats;
import jp.pelderen.unifiedban.model.IdentityKey;
import jp.pelderen.unifiedban.model.IdentitySnapshot;
import jp.pelderen.unifiedban.model.PersonInfo;
import jp.pelderen.unifiedban.model.ServerStatus;

/**
 * BanRepository over the PHP storage API: each call is one signed POST of
 * {"action": method name, "data": its arguments by name}, answered with {"ok":true,"data":...}.
 */
public final class HttpBanRepository implements BanRepository {
    /**
     * Gson is thread-safe, so one instance serves every repository and thread.
     */
    private static final Gson GSON = new Gson();
    private final ApiSettings settings;
    private final HttpClient client;

    public HttpBanRepository(ApiSettings settings) {
        this.settings = settings;
        client = ServerPairingClient.httpClient(settings);
    }

    /** Fails when the API cannot be reached or its clock differs from ours by more than storage.clock-skew-seconds. */
    public void ping() throws SQLException {
        JsonElement data = call("ping");
        // serverTime is read only from object data; null data, non-object data or a missing field
        // all end as null and the error below.
        Long serverTime = data != null && data.isJsonObject() ? read(data.getAsJsonObject().get("serverTime"), Long.class) : null;
        if (serverTime == null) {
            throw new SQLException("PHP APIの応答に時刻がありません");
        }
        // Both sides are epoch seconds, e.g. server 1000 and local 1130 give skew 130, which fails
        // against the default limit of 120.
        long skew = Math.abs(serverTime - Instant.now().getEpochSecond());
        if (skew > settings.clockSkewSeconds()) {
            throw new SQLException("PHP APIサーバーとの時刻差が" + skew + "秒あります（許容" + settings.clockSkewSeconds() + "秒）。両サーバーの時刻を確認してください");
        }
    }

    @Override
    public String resolveOrCreate(IdentitySnapshot identity) throws SQLException {
        return required(call("resolveOrCreate", "identity", identity), String.class);
    }

    @Override
    public Optional<String> resolveTarget(String input, boolean allowRegister) throws SQLException {
        // No data means no match and becomes an empty Optional rather than an error.
        return Optional.ofNullable(read(call("resolveTarget", "input", input, "allowRegister", allowRegister), String.class));
    }

    @Override
    public String preRegisterBedrock(String bedrockInput, String javaInput) throws SQLException {
        return required(call("preRegisterBedrock", "bedrockInput", bedrockInput, "javaInput", javaInput), String.class);
    }

    @Override
    public String merge(String targetInput, String sourceInput, String staff) throws SQLException {
        return required(call("merge", "targetInput", targetInput, "sourceInput", sourceInput, "staff", staff), String.class);
    }

    @Override
    public BanRecord createBan(String identityId, String reason, String staff, Long expiresAt) throws SQLException {
        return required(call("createBan", "identityId", identityId, "reason", reason, "staff", staff, "expiresAt", expiresAt), BanRecord.class);
    }

    @Override
    public boolean revokeActiveBan(String identityId, String staff, String reason) throws SQLException {
        return required(call("revokeActiveBan", "identityId", identityId, "staff", staff, "reason", reason), Boolean.class);
    }

    @Override
    public Optional<BanRecord> findActiveBan(String identityId, long now) throws SQLException {
        return Optional.ofNullable(read(call("findActiveBan", "identityId", identityId, "now", now), BanRecord.class));
    }

    @Override
    public Map<UUID, BanRecord> findActiveBansByAccountUuids(List<UUID> accountUuids, long now) throws SQLException {
        // Anonymous TypeToken subclasses keep the generic type so Gson builds UUID keys and
        // BanRecord values.
        return required(call("findActiveBansByAccountUuids", "accountUuids", accountUuids, "now", now),
                new TypeToken<Map<UUID, BanRecord>>() { }.getType());
    }

    @Override
    public AccessDecision checkAccess(String identityId, long now) throws SQLException {
        return required(call("checkAccess", "identityId", identityId, "now", now), AccessDecision.class);
    }

    @Override
    public Map<UUID, AccessDecision> checkAccessByAccountUuids(List<UUID> accountUuids, long now) throws SQLException {
        return required(call("checkAccessByAccountUuids", "accountUuids", accountUuids, "now", now),
                new TypeToken<Map<UUID, AccessDecision>>() { }.getType());
    }

    @Override
    public Optional<PersonInfo> findInfo(String identityId, long now) throws SQLException {
        return Optional.ofNullable(read(call("findInfo", "identityId", identityId, "now", now), PersonInfo.class));
    }

    @Override
    public List<BanRecord> history(String identityId, int limit) throws SQLException {
        return required(call("history", "identityId", identityId, "limit", limit), new TypeToken<List<BanRecord>>() { }.getType());
    }

    @Override
    public List<IdentityKey> identities(String identityId) throws SQLException {
        return required(call("identities", "identityId", identityId), new TypeToken<List<IdentityKey>>() { }.getType());
    }

    @Override
    public DashboardStats dashboardStats(long now, int recentBanLimit) throws SQLException {
        return required(call("dashboardStats", "now", now, "recentBanLimit", recentBanLimit), DashboardStats.class);
    }

    @Override
    public void publishServerStatus(ServerStatus status) throws SQLException {
        // The answer is ignored; only a refused or failed exchange matters, surfacing as an
        // exception.
        call("publishServerStatus", "status", status);
    }

    /** The arguments come as name, value pairs; the answer's data, or null when it has none. */
    private JsonElement call(String action, Object... arguments) throws SQLException {
        Map<String, Object> data = new LinkedHashMap<>();
        // Arguments must alternate name and value, e.g. call("history", "identityId", id, "limit",
        // 10) yields {identityId: id, limit: 10}; an odd count fails on the last index.
        for (int i = 0; i < arguments.length; i += 2) {
            data.put((String) arguments[i], arguments[i + 1]);
        }
        // Signs with the client ID and shared secret and uses the given text when the API refuses;
        // only the reply's data member is returned, and an absent one comes back as null.
        return ServerPairingClient.exchange(client, settings, settings.clientId(), settings.sharedSecret(), "UnifiedBan/2.4.2",
                action, GSON.toJsonTree(data).getAsJsonObject(), "PHP APIが要求を拒否しました").get("data");
    }

    /**
     * For results a caller cannot do without, e.g. createBan with no data throws instead of
     * returning null.
     */
    private static <T> T required(JsonElement data, Type type) throws SQLException {
        T value = read(data, type);
        if (value == null) {
            throw new SQLException("PHP APIの応答に結果がありません");
        }
        return value;
    }

    /**
     * Any Gson runtime failure, such as a type mismatch, is wrapped so callers handle only
     * SQLException.
     */
    private static <T> T read(JsonElement data, Type type) throws SQLException {
        try {
            return data == null ? null : GSON.fromJson(data, type);
        } catch (RuntimeException exception) {
            throw new SQLException("PHP APIのJSON応答が不正です", exception);
        }
    }
}
