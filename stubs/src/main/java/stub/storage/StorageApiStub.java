// Stand-in for the UnifiedBan PHP storage API that storage.api-url points at: a small HTTP server
// on loopback that holds everything in memory. It checks each request's signature and timestamp
// and signs each answer, in the form that ServerPairingClient and HttpBanRepository use.
// Reputation: 20 less 5 for every ban a person has received, never below 0. A person at or below
// --min-reputation is blocked; without that option nobody is.
package stub.storage;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Started with --port N, and optionally --client-id ID --secret S and --min-reputation N. */
public final class StorageApiStub implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long TIMESTAMP_WINDOW_SECONDS = 300L;
    private static final int BAN_PENALTY = 5;

    private final HttpServer server;
    private final Integer minReputation;
    private final Clock clock;
    private final PrintStream out;
    private final Set<String> pairingCodes = new HashSet<>();
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, JsonElement> statuses = new HashMap<>();
    private final List<Person> people = new ArrayList<>();
    /** Newest first. */
    private final List<Ban> bans = new ArrayList<>();
    private long sequence;

    public StorageApiStub(int port, Integer minReputation, Clock clock, PrintStream out) throws IOException {
        this.minReputation = minReputation;
        this.clock = clock;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        String minimum = options.get("--min-reputation");
        StorageApiStub api = new StorageApiStub(Integer.parseInt(options.getOrDefault("--port", "8080")),
            minimum == null ? null : Integer.valueOf(minimum), Clock.systemUTC(), System.out);
        if (options.containsKey("--client-id")) {
            api.addClient(options.get("--client-id"), options.get("--secret"));
        }
        System.out.println("Storage API stand-in: " + api.endpoint());
        System.out.println("Pairing code: " + api.issuePairingCode());
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/unifiedban.php";
    }

    /** A code is good for one pairing. */
    public synchronized String issuePairingCode() {
        String code = "UB2-" + randomToken(24);
        pairingCodes.add(code);
        return code;
    }

    public synchronized void addClient(String clientId, String secret) {
        secrets.put(clientId, Objects.requireNonNull(secret, "--secret"));
    }

    public void close() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readNBytes(1 << 20);
            String client = exchange.getRequestHeaders().getFirst("X-UnifiedBan-Client");
            String timestamp = exchange.getRequestHeaders().getFirst("X-UnifiedBan-Timestamp");
            String nonce = exchange.getRequestHeaders().getFirst("X-UnifiedBan-Nonce");
            String signature = exchange.getRequestHeaders().getFirst("X-UnifiedBan-Signature");
            JsonObject request;
            String key;
            try {
                request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                key = "pairing".equals(client) ? request.getAsJsonObject("data").get("pairingCode").getAsString() : secrets.get(client);
            } catch (RuntimeException exception) {
                key = null;
                request = null;
            }
            String canonical = "POST\n" + exchange.getRequestURI().getRawPath() + "\n" + timestamp + "\n" + nonce + "\n" + sha256(body);
            if (key == null || nonce == null || signature == null || !fresh(timestamp)
                    || !MessageDigest.isEqual(hmac(canonical, key).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                answer(exchange, 401, failure("署名または時刻が不正です"), null, null);
                return;
            }
            String action = request.get("action").getAsString();
            JsonObject data = request.has("data") ? request.getAsJsonObject("data") : new JsonObject();
            JsonObject answer = new JsonObject();
            int status = 200;
            try {
                Object result = "pairing".equals(client) ? pair(action, data) : dispatch(action, data, client);
                answer.addProperty("ok", true);
                answer.add("data", GSON.toJsonTree(result));
            } catch (RuntimeException exception) {
                answer = failure(String.valueOf(exception.getMessage()));
                status = 400;
            }
            answer(exchange, status, answer, nonce, key);
        }
    }

    private Object pair(String action, JsonObject data) {
        if (!action.equals("pairServer") || !pairingCodes.remove(data.get("pairingCode").getAsString())) {
            throw new IllegalArgumentException("連携コードが無効か使用済みです");
        }
        String clientId = "server-" + (secrets.size() + 1);
        String secret = randomToken(32);
        secrets.put(clientId, secret);
        String serverName = "Server " + secrets.size();
        out.println("Paired " + clientId + " (" + serverName + ", instance " + text(data, "instanceId") + ")");
        return Map.of("serverId", UUID.randomUUID().toString(), "serverName", serverName, "clientId", clientId, "sharedSecret", secret);
    }

    private Object dispatch(String action, JsonObject data, String client) {
        long now = data.has("now") ? data.get("now").getAsLong() : clock.millis();
        return switch (action) {
            case "ping" -> Map.of("serverTime", clock.instant().getEpochSecond());
            case "resolveOrCreate" -> resolveOrCreate(data.getAsJsonObject("identity")).id;
            case "resolveTarget" -> {
                Person person = find(text(data, "input"), data.get("allowRegister").getAsBoolean());
                yield person == null ? null : person.id;
            }
            case "preRegisterBedrock" -> preRegisterBedrock(text(data, "bedrockInput"), text(data, "javaInput"));
            case "merge" -> merge(text(data, "targetInput"), text(data, "sourceInput"));
            case "createBan" -> createBan(person(text(data, "identityId")), data, now);
            case "revokeActiveBan" -> revoke(person(text(data, "identityId")), text(data, "staff"), text(data, "reason"), now);
            case "findActiveBan" -> activeBan(person(text(data, "identityId")), now);
            case "findActiveBansByAccountUuids", "checkAccessByAccountUuids" -> {
                Map<String, Object> results = new LinkedHashMap<>();
                for (JsonElement uuid : data.getAsJsonArray("accountUuids")) {
                    Person person = holder(new Key("ACCOUNT_UUID", uuid.getAsString()));
                    Object result = person == null ? null : action.startsWith("check") ? decision(person, now) : activeBan(person, now);
                    if (result != null) {
                        results.put(uuid.getAsString(), result);
                    }
                }
                yield results;
            }
            case "checkAccess" -> decision(person(text(data, "identityId")), now);
            case "findInfo" -> people.stream().filter(person -> person.id.equals(text(data, "identityId"))).findFirst()
                .map(person -> info(person, now)).orElse(null);
            case "history" -> bansOf(person(text(data, "identityId"))).stream().limit(data.get("limit").getAsInt())
                .map(ban -> view(ban, now)).toList();
            case "identities" -> person(text(data, "identityId")).keys;
            case "dashboardStats" -> dashboard(now, data.get("recentBanLimit").getAsInt());
            case "publishServerStatus" -> {
                statuses.put(client, data.get("status"));
                out.println("[status] " + client + ": " + data.get("status"));
                yield null;
            }
            default -> throw new IllegalArgumentException("不明な操作です: " + action);
        };
    }

    /**
     * The people holding any of the snapshot's keys are one player: the others are merged into the
     * first in the snapshot's order, which gets the keys nobody holds.
     */
    private Person resolveOrCreate(JsonObject identity) {
        List<Key> keys = new ArrayList<>();
        identity.getAsJsonArray("keys").forEach(key -> keys.add(GSON.fromJson(key, Key.class)));
        List<Person> holders = keys.stream().map(this::holder).filter(Objects::nonNull).distinct().toList();
        Person person = holders.isEmpty() ? register(new Person()) : holders.get(0);
        holders.stream().skip(1).forEach(other -> absorb(person, other));
        keys.stream().filter(key -> holder(key) == null).forEach(person.keys::add);
        String name = text(identity, "currentName");
        person.names.remove(name);
        person.names.add(0, name);
        keys.stream().filter(key -> key.kind().equals("ACCOUNT_UUID")).forEach(key -> person.accountNames.put(key.value(), name));
        person.seen = ++sequence;
        return person;
    }

    /**
     * Person id, any UUID key, XUID, or an account's last known name, in that order. An unknown
     * UUID or XUID makes a new person only when register is set.
     */
    private Person find(String input, boolean register) {
        String value = input.trim();
        for (Person person : people) {
            if (person.id.equalsIgnoreCase(value)) {
                return person;
            }
        }
        UUID uuid = uuid(value);
        if (uuid != null) {
            Person holder = people.stream().filter(person -> person.keys.stream()
                .anyMatch(key -> key.kind().endsWith("UUID") && key.value().equals(uuid.toString()))).findFirst().orElse(null);
            if (holder != null || !register) {
                return holder;
            }
            return uuid.getMostSignificantBits() == 0L ? newBedrockPerson(Long.toUnsignedString(uuid.getLeastSignificantBits()))
                : register(new Person(), new Key("JAVA_UUID", uuid.toString()));
        }
        String xuid = xuid(value);
        Person holder = xuid == null ? null : holder(new Key("BEDROCK_XUID", xuid));
        if (holder != null) {
            return holder;
        }
        Person named = people.stream().filter(person -> person.accountNames.values().stream().anyMatch(value::equalsIgnoreCase))
            .max(Comparator.comparingLong(person -> person.seen)).orElse(null);
        return named != null || xuid == null || !register ? named : newBedrockPerson(xuid);
    }

    private String preRegisterBedrock(String bedrockInput, String javaInput) {
        String xuid = xuid(bedrockInput);
        if (xuid == null) {
            throw new IllegalArgumentException("XUIDの形式が不正です: " + bedrockInput);
        }
        Person java = find(javaInput, true);
        if (java == null) {
            throw new IllegalArgumentException("Java版プレイヤーが見つかりません: " + javaInput);
        }
        Person holder = holder(new Key("BEDROCK_XUID", xuid));
        if (holder != null && holder != java) {
            throw new IllegalArgumentException("このXUIDは別の人物に登録済みです。mergeを使用してください");
        }
        for (Key key : bedrockKeys(xuid)) {
            if (holder(key) == null) {
                java.keys.add(key);
            }
        }
        return java.id;
    }

    /** The source's keys, names and bans move to the target, and the source is removed. */
    private String merge(String targetInput, String sourceInput) {
        Person target = find(targetInput, false);
        Person source = find(sourceInput, false);
        if (target == null || source == null) {
            throw new IllegalArgumentException("統合する人物が見つかりません");
        }
        if (target == source) {
            throw new IllegalArgumentException("同じ人物は統合できません");
        }
        absorb(target, source);
        return target.id;
    }

    private void absorb(Person target, Person source) {
        target.keys.addAll(source.keys);
        source.names.stream().filter(name -> !target.names.contains(name)).forEach(target.names::add);
        target.accountNames.putAll(source.accountNames);
        bans.stream().filter(ban -> ban.personId.equals(source.id)).forEach(ban -> ban.personId = target.id);
        people.remove(source);
    }

    private JsonObject createBan(Person person, JsonObject data, long now) {
        Ban ban = new Ban();
        ban.id = randomToken(6);
        ban.personId = person.id;
        ban.reason = text(data, "reason");
        ban.actor = text(data, "staff");
        ban.createdAt = clock.millis();
        ban.expiresAt = data.has("expiresAt") && !data.get("expiresAt").isJsonNull() ? data.get("expiresAt").getAsLong() : null;
        ban.active = true;
        bans.add(0, ban);
        return view(ban, now);
    }

    private boolean revoke(Person person, String staff, String reason, long now) {
        List<Ban> active = bansOf(person).stream().filter(ban -> active(ban, now)).toList();
        for (Ban ban : active) {
            ban.active = false;
            ban.revokedBy = staff;
            ban.revokeReason = reason;
        }
        return !active.isEmpty();
    }

    private JsonObject activeBan(Person person, long now) {
        return bansOf(person).stream().filter(ban -> active(ban, now)).findFirst().map(ban -> view(ban, now)).orElse(null);
    }

    private Map<String, Object> decision(Person person, long now) {
        int reputation = reputation(person);
        Map<String, Object> decision = new HashMap<>();
        decision.put("ban", activeBan(person, now));
        decision.put("reputation", reputation);
        decision.put("minimumReputation", minReputation);
        decision.put("reputationBlocked", minReputation != null && reputation <= minReputation);
        return decision;
    }

    private Map<String, Object> info(Person person, long now) {
        Map<String, Object> info = new HashMap<>();
        info.put("personId", person.id);
        info.put("names", person.names);
        info.put("identities", person.keys);
        info.put("activeBan", activeBan(person, now));
        info.put("totalBans", bansOf(person).size());
        info.put("reputation", reputation(person));
        return info;
    }

    private Map<String, Object> dashboard(long now, int recentBanLimit) {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalPeople", people.size());
        stats.put("javaPeople", people.stream().filter(person -> has(person, "JAVA_UUID")).count());
        stats.put("bedrockPeople", people.stream().filter(person -> has(person, "BEDROCK_XUID")).count());
        stats.put("activeBans", bans.stream().filter(ban -> active(ban, now)).count());
        stats.put("totalBans", bans.size());
        stats.put("recentBans", bans.stream().limit(recentBanLimit).map(ban -> {
            JsonObject entry = view(ban, now);
            people.stream().filter(person -> person.id.equals(ban.personId) && !person.names.isEmpty()).findFirst()
                .ifPresent(person -> entry.addProperty("displayName", person.names.get(0)));
            return entry;
        }).toList());
        return stats;
    }

    private Person person(String id) {
        return people.stream().filter(person -> person.id.equals(id)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("人物が見つかりません: " + id));
    }

    private Person holder(Key key) {
        return people.stream().filter(person -> person.keys.contains(key)).findFirst().orElse(null);
    }

    private Person newBedrockPerson(String xuid) {
        return register(new Person(), bedrockKeys(xuid).toArray(Key[]::new));
    }

    private Person register(Person person, Key... keys) {
        person.keys.addAll(List.of(keys));
        people.add(person);
        return person;
    }

    private List<Ban> bansOf(Person person) {
        return bans.stream().filter(ban -> ban.personId.equals(person.id)).toList();
    }

    private int reputation(Person person) {
        return Math.max(0, 20 - BAN_PENALTY * bansOf(person).size());
    }

    private static boolean has(Person person, String kind) {
        return person.keys.stream().anyMatch(key -> key.kind().equals(kind));
    }

    private static boolean active(Ban ban, long now) {
        return ban.active && (ban.expiresAt == null || ban.expiresAt > now);
    }

    private static JsonObject view(Ban ban, long now) {
        JsonObject view = GSON.toJsonTree(ban).getAsJsonObject();
        view.addProperty("active", active(ban, now));
        return view;
    }

    private static List<Key> bedrockKeys(String xuid) {
        return List.of(new Key("BEDROCK_XUID", xuid),
            new Key("FLOODGATE_UUID", new UUID(0L, Long.parseUnsignedLong(xuid)).toString()));
    }

    private static UUID uuid(String value) {
        try {
            return value.length() == 36 ? UUID.fromString(value) : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /** Decimal, 0x-prefixed hex or bare hex, as decimal; null for anything else. */
    private static String xuid(String raw) {
        String value = raw.trim().toLowerCase(Locale.ROOT);
        try {
            BigInteger xuid = value.startsWith("0x") ? new BigInteger(value.substring(2), 16)
                : value.matches("[0-9]+") ? new BigInteger(value) : value.matches("[0-9a-f]+") ? new BigInteger(value, 16) : null;
            return xuid == null || xuid.signum() <= 0 || xuid.bitLength() > 64 ? null : xuid.toString();
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private boolean fresh(String timestamp) {
        try {
            return Math.abs(clock.instant().getEpochSecond() - Long.parseLong(timestamp)) <= TIMESTAMP_WINDOW_SECONDS;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private static String text(JsonObject data, String name) {
        return data.has(name) && !data.get(name).isJsonNull() ? data.get(name).getAsString() : null;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", false);
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        answer.add("error", error);
        return answer;
    }

    /** Signs the answer with the request's key and nonce; without a key it goes out unsigned. */
    private static void answer(HttpExchange exchange, int status, JsonObject answer, String nonce, String key) throws IOException {
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (key != null) {
            exchange.getResponseHeaders().set("X-UnifiedBan-Response-Signature", hmac(status + "\n" + nonce + "\n" + sha256(body), key));
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String randomToken(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    private static String hmac(String value, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String sha256(byte[] value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private record Key(String kind, String value) {}

    private static final class Person {
        private final String id = UUID.randomUUID().toString();
        private final List<Key> keys = new ArrayList<>();
        /** Newest first. */
        private final List<String> names = new ArrayList<>();
        private final Map<String, String> accountNames = new HashMap<>();
        private long seen;
    }

    private static final class Ban {
        private String id;
        private String personId;
        private String reason;
        private String actor;
        private long createdAt;
        private Long expiresAt;
        private boolean active;
        private String revokedBy;
        private String revokeReason;
    }
}
