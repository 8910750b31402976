/*
 * Resolves the ban identity keys for a connecting account by reaching the Floodgate and Geyser
 * APIs only through reflection, so neither has to be on the classpath. The constructor probes both
 * APIs once and records which of them answered. resolve then asks Floodgate first and Geyser
 * second, and otherwise records the account UUID as a Java identity. Both lookups normalize the
 * XUID and rebuild the Floodgate UUID from it, so a Bedrock player gets the same pair of keys from
 * either source. Every reflection failure shares one warning flag, which is set on the first
 * failure.
 */
package jp.pelderen.unifiedban.identity;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.pelderen.unifiedban.model.IdentityKey;
import jp.pelderen.unifiedban.model.IdentitySnapshot;
import jp.pelderen.unifiedban.util.FloodgateUuid;

/** Prefers Floodgate and falls back to Geyser without requiring either dependency at compile time. */
public final class GeyserFloodgateIdentityProvider implements BedrockIdentityProvider {
    private final Logger logger;
    /**
     * Set by the first warnOnce call; after that, failures from probing and from resolving are no
     * longer logged.
     */
    private volatile boolean reflectionWarningLogged;
    /**
     * Set by probeApis, then set to true again whenever a resolve reaches a non-null API instance;
     * after construction it is never set back to false.
     */
    private volatile boolean floodgateAvailable;
    private volatile boolean geyserAvailable;

    @SuppressFBWarnings(
            value = "EI_EXPOSE_REP2",
            justification = "java.util.logging.Logger is an intentionally shared server service.")
    public GeyserFloodgateIdentityProvider(Logger logger) {
        this.logger = logger;
        // Because probing runs here, availability reports what the APIs answered before any
        // resolve call.
        probeApis();
    }

    @Override
    public IdentitySnapshot resolve(UUID accountUuid, String currentName) {
        IdentitySnapshot.Builder builder = IdentitySnapshot.builder(accountUuid, currentName);
        // Geyser is asked only when Floodgate added no Bedrock identity, whether Floodgate is
        // absent, failed or did not recognize the player.
        if (resolveFloodgate(builder, accountUuid)) {
            return builder.bedrock(true).build();
        }
        if (resolveGeyser(builder, accountUuid)) {
            return builder.bedrock(true).build();
        }
        // Neither API identified a Bedrock player, so the account UUID is added as the Java UUID
        // key.
        return builder.add(IdentityKey.Kind.JAVA_UUID, accountUuid).build();
    }

    @Override
    public ApiAvailability availability() {
        return new ApiAvailability(floodgateAvailable, geyserAvailable);
    }

    /**
     * Returns true only when an XUID was found and both the XUID and Floodgate UUID keys were
     * added. A known player is read directly; when getPlayer returns null, the account UUID itself
     * is tested as a Floodgate id.
     */
    private boolean resolveFloodgate(IdentitySnapshot.Builder builder, UUID accountUuid) {
        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            if (api == null) return false;
            floodgateAvailable = true;
            Object player = apiClass.getMethod("getPlayer", UUID.class).invoke(api, accountUuid);
            if (player != null) {
                UUID floodgateUuid = asUuid(invoke(player, "getJavaUniqueId"));
                String normalizedXuid = normalizeApiXuid(invoke(player, "getXuid"), "Floodgate");
                // When the player reports no usable XUID, it is derived from the player's Java
                // UUID, but only if Floodgate confirms that UUID is a Floodgate id.
                if (normalizedXuid == null && floodgateUuid != null
                        && (boolean) apiClass.getMethod("isFloodgateId", UUID.class).invoke(api, floodgateUuid)) {
                    normalizedXuid = FloodgateUuid.toXuid(floodgateUuid);
                }
                if (normalizedXuid == null) return false;
                // The Floodgate UUID is rebuilt from the normalized XUID, so both lookup paths
                // produce the same key for the same XUID.
                builder.add(IdentityKey.Kind.BEDROCK_XUID, normalizedXuid)
                        .add(IdentityKey.Kind.FLOODGATE_UUID, FloodgateUuid.fromXuid(normalizedXuid));
                // A linked Java account adds that account's UUID as a further Java key beside the
                // Bedrock keys.
                Object linked = invoke(player, "getLinkedPlayer");
                if (linked != null) builder.add(IdentityKey.Kind.JAVA_UUID, invoke(linked, "getJavaUniqueId"));
                return true;
            }
            boolean floodgateId = (boolean) apiClass.getMethod("isFloodgateId", UUID.class).invoke(api, accountUuid);
            if (!floodgateId) return false;
            builder.add(IdentityKey.Kind.BEDROCK_XUID, FloodgateUuid.toXuid(accountUuid))
                    .add(IdentityKey.Kind.FLOODGATE_UUID, accountUuid);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            warnOnce("Floodgate APIから統合版IDを取得できませんでした", exception);
            return false;
        }
    }

    /**
     * Tries each listed API class name in order: a missing class or method moves on to the next
     * name, and any other failure ends the search. Returns true only when a connection with a
     * valid XUID was found.
     */
    private boolean resolveGeyser(IdentitySnapshot.Builder builder, UUID accountUuid) {
        for (String className : new String[] {"org.geysermc.geyser.api.GeyserApi", "org.geysermc.api.GeyserApi"}) {
            try {
                Class<?> apiClass = Class.forName(className);
                Object api = apiClass.getMethod("api").invoke(null);
                if (api == null) return false;
                geyserAvailable = true;
                Object connection = apiClass.getMethod("connectionByUuid", UUID.class).invoke(api, accountUuid);
                // When the direct lookup misses, online connections are scanned for one whose
                // javaUuid equals the account UUID; asUuid accepts either a UUID or its string
                // form.
                if (connection == null) {
                    Object online = apiClass.getMethod("onlineConnections").invoke(api);
                    if (online instanceof Iterable<?> connections) {
                        for (Object candidate : connections) {
                            if (candidate != null && accountUuid.equals(asUuid(invoke(candidate, "javaUuid")))) {
                                connection = candidate;
                                break;
                            }
                        }
                    }
                }
                if (connection == null) return false;
                String normalizedXuid = normalizeApiXuid(invoke(connection, "xuid"), "Geyser");
                // Unlike the Floodgate path, this path adds no linked Java UUID.
                if (normalizedXuid == null) return false;
                builder.add(IdentityKey.Kind.BEDROCK_XUID, normalizedXuid)
                        .add(IdentityKey.Kind.FLOODGATE_UUID, FloodgateUuid.fromXuid(normalizedXuid));
                return true;
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                // Try the next supported Geyser API revision.
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                warnOnce("Geyser APIから統合版IDを取得できませんでした", exception);
                return false;
            }
        }
        return false;
    }

    /**
     * Calls a no-argument method by name. When the resolved method is declared on a non-public
     * class, an interface declaration of the same method is used instead, because reflective
     * invocation through a non-public declaring class can throw IllegalAccessException.
     */
    private static Object invoke(Object target, String method)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method reflected = target.getClass().getMethod(method);
        if (!Modifier.isPublic(reflected.getDeclaringClass().getModifiers())) {
            reflected = publicInterfaceMethod(target.getClass(), method);
        }
        return reflected.invoke(target);
    }

    private static Method publicInterfaceMethod(Class<?> type, String name) throws NoSuchMethodException {
        Method method = findPublicInterfaceMethod(type, name);
        if (method != null) return method;
        throw new NoSuchMethodException(name);
    }

    /**
     * Depth-first search through each directly implemented interface and its superinterfaces, then
     * up the superclass chain; returns the first no-argument method with the name, or null.
     */
    private static Method findPublicInterfaceMethod(Class<?> type, String name) {
        for (Class<?> candidate : type.getInterfaces()) {
            for (Method method : candidate.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) return method;
            }
            Method inherited = findPublicInterfaceMethod(candidate, name);
            if (inherited != null) return inherited;
        }
        Class<?> parent = type.getSuperclass();
        return parent == null ? null : findPublicInterfaceMethod(parent, name);
    }

    /**
     * Returns null for null input or for text that UUID.fromString rejects, so callers treat a
     * malformed value as no id.
     */
    private static UUID asUuid(Object value) {
        if (value instanceof UUID uuid) return uuid;
        if (value == null) return null;
        try {
            return UUID.fromString(value.toString());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Only the first call from probing or resolving logs; the exception is attached to that log
     * record.
     */
    private void warnOnce(String message, Throwable exception) {
        if (!reflectionWarningLogged) {
            reflectionWarningLogged = true;
            logger.log(Level.WARNING, message + "。接続UUIDによる照合は継続します。", exception);
        }
    }

    /**
     * Null or blank values are raised as IllegalArgumentException so they take the same warning
     * path as values that normalizeXuid rejects; both cases return null.
     */
    private String normalizeApiXuid(Object value, String source) {
        try {
            if (value == null || value.toString().isBlank()) throw new IllegalArgumentException("empty XUID");
            return FloodgateUuid.normalizeXuid(value.toString());
        } catch (IllegalArgumentException exception) {
            warnOnce(source + " APIが有効なXUIDを返しませんでした", exception);
            return null;
        }
    }

    /**
     * Each API is checked by calling one lookup method with a probe UUID and discarding the
     * result; a successful call shows that the class, its static accessor and that method all
     * resolve.
     */
    private void probeApis() {
        boolean floodgate = false;
        boolean geyser = false;
        UUID probeId = new UUID(0L, 0L);
        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            // A null instance is thrown so that it reaches the warning branch and is not counted
            // as available.
            if (api == null) throw new IllegalStateException("Floodgate API is not ready");
            apiClass.getMethod("isFloodgatePlayer", UUID.class).invoke(api, probeId);
            floodgate = true;
        } catch (ClassNotFoundException ignored) {
            // Floodgate is not installed.
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            warnOnce("Floodgate APIの互換性確認に失敗しました", exception);
        }
        for (String className : new String[] {"org.geysermc.geyser.api.GeyserApi", "org.geysermc.api.GeyserApi"}) {
            try {
                Class<?> apiClass = Class.forName(className);
                Object api = apiClass.getMethod("api").invoke(null);
                if (api == null) throw new IllegalStateException("Geyser API is not ready");
                apiClass.getMethod("connectionByUuid", UUID.class).invoke(api, probeId);
                geyser = true;
                break;
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                // Try the next supported Geyser API revision.
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                warnOnce("Geyser APIの互換性確認に失敗しました", exception);
                // A failure other than a missing class or method stops probing, without trying the
                // second class name.
                break;
            }
        }
        logger.info("Bedrock identity APIs: Floodgate=" + floodgate + ", Geyser=" + geyser);
        floodgateAvailable = floodgate;
        geyserAvailable = geyser;
        // With neither API, resolve yields only Java UUID keys; with Geyser alone, an extra
        // warning recommends installing Floodgate.
        if (!floodgate && !geyser) {
            logger.warning("Floodgate/Geyser APIが見つかりません。Java版BANは機能しますが、統合版XUIDの取得と名前変更をまたぐBAN照合は利用できません");
        } else if (!floodgate) {
            logger.warning("Floodgate APIが見つからないためGeyser APIでXUIDを取得します。プロキシ/Standalone Geyserではバックエンドから" +
                    "APIが見えないため、同じPaperサーバーへFloodgateを導入してください");
        }
    }
}
