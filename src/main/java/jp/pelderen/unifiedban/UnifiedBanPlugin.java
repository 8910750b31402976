/*
 * Enforces a shared ban store for a Bukkit server, reached through an HTTP repository built from
 * the storage settings in config.yml, and feeds a local web dashboard. onEnable parses the config
 * into an immutable ReloadSettings, tries to connect, wires the login listener and command, then
 * starts three once-per-second timers on the server thread: reconnect, online recheck and
 * dashboard refresh. Each timer gathers Bukkit data on the server thread and hands blocking
 * repository calls to one database thread, guarded by a due time and a running flag. The live
 * repository sits in a RepositoryState that callers lease, and identities the store could not take
 * wait in pendingIdentities until a recheck writes them.
 */
package jp.pelderen.unifiedban;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import jp.pelderen.unifiedban.command.UnifiedBanCommand;
import jp.pelderen.unifiedban.identity.BedrockIdentityProvider;
import jp.pelderen.unifiedban.identity.GeyserFloodgateIdentityProvider;
import jp.pelderen.unifiedban.listener.LoginListener;
import jp.pelderen.unifiedban.model.AccessDecision;
import jp.pelderen.unifiedban.model.DashboardStats;
import jp.pelderen.unifiedban.model.IdentitySnapshot;
import jp.pelderen.unifiedban.model.IdentitySnapshots;
import jp.pelderen.unifiedban.model.ServerStatus;
import jp.pelderen.unifiedban.storage.ApiSettings;
import jp.pelderen.unifiedban.storage.BanRepository;
import jp.pelderen.unifiedban.storage.HttpBanRepository;
import jp.pelderen.unifiedban.storage.ServerPairingClient;
import jp.pelderen.unifiedban.web.DashboardSnapshot;
import jp.pelderen.unifiedban.web.WebDashboardServer;
import jp.pelderen.unifiedban.web.WebSettings;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class UnifiedBanPlugin extends JavaPlugin {
    /**
     * Pending entries older than this are pruned by the online recheck, but only when their player
     * is no longer online.
     */
    private static final long PENDING_IDENTITY_RETENTION_MS = TimeUnit.HOURS.toMillis(6);
    /**
     * Cap on pendingIdentities; past it, trimPendingIdentities evicts the entry with the oldest
     * updatedAt.
     */
    private static final int MAX_PENDING_IDENTITIES = 10_000;
    /**
     * Source of the 32 random bytes behind a generated placeholder API secret in
     * readConfiguration.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * A single thread means every task passed to submitDatabaseTask runs in submission order and
     * never alongside another; the daemon flag keeps it from holding the JVM open.
     */
    private final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "UnifiedBan-database");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Account UUID mapped to an identity snapshot that still has to be written with
     * resolveOrCreate; filled by retryIdentityLater and drained by checkOnlineBans.
     */
    private final Map<UUID, PendingIdentity> pendingIdentities = new ConcurrentHashMap<>();
    /**
     * Running flags: each is set on the server thread before a task is submitted and cleared in
     * that task's finally, or at once if submission fails, so a slow run never gets a second copy
     * queued behind it.
     */
    private final AtomicBoolean onlineCheckRunning = new AtomicBoolean();
    private final AtomicBoolean databaseReconnectRunning = new AtomicBoolean();
    private final AtomicBoolean dashboardRefreshRunning = new AtomicBoolean();
    /**
     * Next due times in epoch milliseconds; zero means due on the next tick, which is why
     * replaceRepository resets them. Ticks claim a slot with compareAndSet, so only one tick can
     * advance each schedule.
     */
    private final AtomicLong nextOnlineCheck = new AtomicLong();
    private final AtomicLong nextDatabaseReconnect = new AtomicLong();
    private final AtomicLong nextDashboardRefresh = new AtomicLong();
    /**
     * Time of the last logged warning per failure kind; compareAndSet on these limits each kind to
     * one log per 30 or 60 second window, and a reset to zero lets the next failure log at once.
     */
    private final AtomicLong lastOnlineCheckError = new AtomicLong();
    private final AtomicLong lastIdentityRefreshError = new AtomicLong();
    private final AtomicLong lastPendingOverflowWarning = new AtomicLong();
    private final AtomicLong lastDatabaseReconnectError = new AtomicLong();
    private final AtomicLong lastDashboardRefreshError = new AtomicLong();
    private final AtomicLong lastStatusPublishError = new AtomicLong();
    /**
     * Guards webDashboard, which is started or closed from the server thread and, through
     * replaceRepository, from the database thread.
     */
    private final Object webLifecycleLock = new Object();

    /**
     * Null whenever no store is reachable; the reconnect timer acts only then, and
     * acquireRepository throws while it stays null.
     */
    private volatile RepositoryState repositoryState;
    /**
     * Latest parsed configuration, read by the timers, the reconnect task, status text and
     * pairing.
     */
    private volatile ReloadSettings desiredSettings;
    private volatile MessageSettings messageSettings;
    private volatile DashboardStats lastDashboardStats = DashboardStats.empty();
    /**
     * Replaced as a whole object rather than mutated, so the web server's supplier always reads
     * one consistent snapshot.
     */
    private volatile DashboardSnapshot dashboardSnapshot;
    private volatile long lastDashboardDatabaseUpdate;
    /**
     * Set first in onDisable; the timers, submitDatabaseTask, replaceRepository and
     * configureWebDashboard all check it.
     */
    private volatile boolean shuttingDown;
    private long startedAt;
    private BedrockIdentityProvider identityProvider;
    private LoginListener loginListener;
    private WebDashboardServer webDashboard;

    @Override
    public void onEnable() {
        // Captured once so the initial snapshot, later snapshots and published ServerStatus all
        // report the same start time.
        startedAt = System.currentTimeMillis();
        dashboardSnapshot = DashboardSnapshot.initial(getPluginMeta().getVersion(), startedAt);
        // Writes the bundled config only when none exists, so readConfiguration below always has a
        // file to parse.
        saveDefaultConfig();
        final ReloadSettings initialSettings;
        try {
            initialSettings = readConfiguration();
        } catch (final Exception exception) {
            // A config that fails validation disables the plugin instead of running on defaults;
            // for example storage-reconnect-seconds of 2 is rejected by ReloadSettings.
            getLogger().log(Level.SEVERE, "UnifiedBanの設定を読み込めません。config.yml を確認してください", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Stored before the connect attempt so that, if it fails, the reconnect timer still has
        // settings to retry with.
        desiredSettings = initialSettings;
        messageSettings = initialSettings.messages();
        try {
            // identityProvider is still null here, so replaceRepository skips the web setup; the
            // dashboard is configured explicitly further down.
            replaceRepository(initialSettings);
        } catch (final Exception exception) {
            // On failure repositoryState stays null and nextDatabaseReconnect is still zero, so
            // the first reconnect tick retries about a second later.
            getLogger().log(Level.WARNING, "UnifiedBan PHP APIへ接続できません。プラグインを有効のまま保ち、自動再接続します", exception);
        }
        identityProvider = new GeyserFloodgateIdentityProvider(getLogger());
        loginListener = new LoginListener(this);
        getServer().getPluginManager().registerEvents(loginListener, this);
        // Fails fast when the command is not declared in the plugin descriptor, before any timer
        // is started.
        final PluginCommand command = Objects.requireNonNull(getCommand("unifiedban"), "unifiedban command");
        final UnifiedBanCommand handler = new UnifiedBanCommand(this);
        command.setExecutor(handler);
        command.setTabCompleter(handler);
        // Timers start only after identityProvider and loginListener exist, since their ticks call
        // both accessors.
        startDatabaseReconnect();
        startOnlineBanRecheck();
        configureWebDashboard(initialSettings.web());
        startDashboardRefresh();
        getLogger().info("UnifiedBanを有効化しました: 署名付きPHP API / UUID・FUID・XUID照合 / " + (repositoryState == null ? "API再接続待ち" : "API接続済み"));
    }

    /**
     * Must run on the server thread because reloadConfig and readConfiguration change getConfig
     * and may call saveConfig. It only parses; applying the result is left to replaceRepository.
     */
    public ReloadSettings reloadConfiguration() {
        if (!getServer().isPrimaryThread()) {
            throw new IllegalStateException("reloadConfiguration must run on the server thread");
        }
        reloadConfig();
        return readConfiguration();
    }

    /**
     * synchronized serializes the server thread and the reconnect task. The ping runs before any
     * field changes, so a failed connect throws SQLException and leaves the previous repository
     * and settings in place.
     */
    public synchronized void replaceRepository(final ReloadSettings settings) throws SQLException {
        final HttpBanRepository replacement = new HttpBanRepository(settings.api());
        replacement.ping();
        // Checked after the ping, which may block, so a repository built while onDisable runs is
        // not installed after onDisable cleared repositoryState.
        if (shuttingDown) {
            throw new IllegalStateException("plugin is shutting down");
        }
        final RepositoryState old = repositoryState;
        repositoryState = new RepositoryState(replacement);
        desiredSettings = settings;
        messageSettings = settings.messages();
        // Zeroed due times make all three timers run on their next tick against the new
        // repository.
        nextDatabaseReconnect.set(0L);
        nextOnlineCheck.set(0L);
        nextDashboardRefresh.set(0L);
        if (old != null) {
            // Retiring makes acquire fail on the old state, so acquireRepository loops to the new
            // one; leases already held keep the old repository until closed.
            old.retire();
        }
        // A non-null identityProvider means onEnable has passed its wiring; during onEnable the
        // dashboard is configured separately afterwards.
        if (identityProvider != null) {
            configureWebDashboard(settings.web());
        }
    }

    @Override
    public void onDisable() {
        // Set before the executor stops, so timer ticks and late submissions stop queuing work.
        shuttingDown = true;
        stopWebDashboard();
        // shutdown lets queued tasks finish for up to 10 seconds; after that shutdownNow
        // interrupts the running task and returns the never-started ones, whose count is logged.
        databaseExecutor.shutdown();
        try {
            if (!databaseExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                final int discarded = databaseExecutor.shutdownNow().size();
                if (discarded > 0) {
                    getLogger().warning("停止時に未実行のDB管理処理を破棄しました: " + discarded);
                }
            }
        } catch (final InterruptedException exception) {
            // Restores the interrupt flag the wait consumed before forcing shutdown.
            Thread.currentThread().interrupt();
            databaseExecutor.shutdownNow();
        }
        // Cleared only after the executor stopped, so tasks still running could keep leasing until
        // then.
        repositoryState = null;
        pendingIdentities.clear();
    }

    /**
     * Returns false when shutting down or when the executor rejects the task; callers then clear
     * their running flag themselves, because the task's finally block will never run.
     */
    public boolean submitDatabaseTask(final Runnable task) {
        if (shuttingDown) {
            return false;
        }
        try {
            databaseExecutor.execute(task);
            return true;
        } catch (final RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * Hands out the repository without a lease, so it is not counted in RepositoryState.
     */
    public BanRepository repository() {
        final RepositoryState state = repositoryState;
        if (state == null) {
            throw new IllegalStateException("storage API is not available");
        }
        return state.repository();
    }

    /**
     * The loop covers a race with replaceRepository: if the state read here was retired before
     * acquire, the next pass reads the new one. With no store it throws IllegalStateException,
     * which callers catch as a RuntimeException.
     */
    public RepositoryLease acquireRepository() {
        while (true) {
            final RepositoryState state = repositoryState;
            if (state == null) {
                throw new IllegalStateException("storage API is not available");
            }
            if (state.acquire()) {
                return new RepositoryLease(state);
            }
        }
    }

    /**
     * Throws NullPointerException if called before onEnable created the provider.
     */
    public BedrockIdentityProvider identityProvider() {
        return Objects.requireNonNull(identityProvider, "identityProvider");
    }

    public LoginListener loginListener() {
        return Objects.requireNonNull(loginListener, "loginListener");
    }

    public boolean failClosed() {
        return settings().failClosed();
    }

    /**
     * compute is atomic per key: a repeat failure merges the new snapshot into the earlier one
     * with IdentitySnapshots.merge and refreshes the timestamp, so one account keeps one entry,
     * then the map is trimmed.
     */
    public void retryIdentityLater(final UUID accountUuid, final IdentitySnapshot snapshot) {
        final long now = System.currentTimeMillis();
        pendingIdentities.compute(
            accountUuid,
            (ignored, previous) -> new PendingIdentity(
                previous == null ? snapshot : IdentitySnapshots.merge(previous.snapshot(), snapshot),
                now
            )
        );
        trimPendingIdentities(now);
    }

    /**
     * Removes the entry whatever snapshot it holds.
     */
    public void identityResolved(final UUID accountUuid) {
        pendingIdentities.remove(accountUuid);
    }

    public String defaultReason() {
        return settings().defaultReason();
    }

    public String banScreenTemplate() {
        return settings().banScreen();
    }

    public String permanentLabel() {
        return settings().permanent();
    }

    public String reputationScreenTemplate() {
        return settings().reputationScreen();
    }

    public Component storageErrorMessage() {
        final MessageSettings settings = settings();
        // The prefix is joined before parsing, so MiniMessage tags opened in the prefix shape the
        // error text too.
        return miniMessage.deserialize(settings.prefix() + settings.storageError());
    }

    public MiniMessage miniMessage() {
        return miniMessage;
    }

    /**
     * Checks run in order: a non-empty public URL wins even when the local dashboard is enabled,
     * then a disabled dashboard, and an enabled one with no server means its start failed.
     */
    public String webStatusDescription() {
        final ReloadSettings settings = desiredSettings;
        if (settings == null) {
            return "Webダッシュボード: 未設定";
        }
        if (!settings.web().publicUrl().isEmpty()) {
            return "公開Webサイト: " + settings.web().publicUrl() + " （ログインはWebアカウントを使用）";
        }
        if (!settings.web().enabled()) {
            return "Webダッシュボード: 無効";
        }
        // Read under the lock because configureWebDashboard swaps the server under it.
        synchronized (webLifecycleLock) {
            if (webDashboard == null) {
                return "Webダッシュボード: 起動失敗（コンソールを確認してください）";
            }
            return "Webダッシュボード: " + webDashboard.settings().displayAddress()
                + " （トークンはconfig.ymlのweb.access-token）";
        }
    }

    public String storageEndpointDescription() {
        final ReloadSettings current = desiredSettings;
        return current == null ? "未設定" : current.api().redactedEndpoint();
    }

    /**
     * The lease is closed by try-with-resources even when the ping throws SQLException.
     */
    public void verifyStorageConnection() throws SQLException {
        try (RepositoryLease lease = acquireRepository()) {
            final BanRepository repository = lease.repository();
            if (!(repository instanceof HttpBanRepository httpRepository)) {
                throw new IllegalStateException("unexpected repository implementation");
            }
            httpRepository.ping();
        }
    }

    public ServerPairingClient.PairingResult pairServer(final String pairingCode) throws SQLException {
        final ReloadSettings current = Objects.requireNonNull(desiredSettings, "settings");
        // Blocking network call using the current API settings and persistent instance id; throws
        // NullPointerException before settings exist.
        return new ServerPairingClient(current.api()).pair(pairingCode, current.instanceId());
    }

    /**
     * Saves the received credentials into config.yml and re-parses them, but only swaps settings
     * and messages; the live repository keeps its old credentials until replaceRepository is
     * called.
     */
    public ReloadSettings installPairingResult(final ServerPairingClient.PairingResult result) {
        if (!getServer().isPrimaryThread()) {
            throw new IllegalStateException("installPairingResult must run on the server thread");
        }
        getConfig().set("storage.client-id", result.clientId());
        getConfig().set("storage.shared-secret", result.sharedSecret());
        saveConfig();
        final ReloadSettings replacement = readConfiguration();
        desiredSettings = replacement;
        messageSettings = replacement.messages();
        return replacement;
    }

    /**
     * Parses and validates the whole config, writing back generated values. A shared-secret of
     * auto or blank becomes 32 random bytes encoded as URL-safe Base64 without padding, a
     * 43-character string, saved so later reads reuse it.
     */
    private ReloadSettings readConfiguration() {
        final FileConfiguration config = getConfig();
        String apiSecret = text(config, "storage.shared-secret", "auto").trim();
        if (apiSecret.isBlank() || apiSecret.equalsIgnoreCase("auto")) {
            final byte[] random = new byte[32];
            SECURE_RANDOM.nextBytes(random);
            apiSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            config.set("storage.shared-secret", apiSecret);
            saveConfig();
            getLogger().info("連携前の仮API秘密鍵をconfig.ymlへ生成しました。Webサイトの連携コードで置換できます");
        }
        // auto becomes a random UUID that is saved back, so every later read returns the same
        // instance id; any other non-UUID text is rethrown with the config path in the message.
        final String rawInstanceId = text(config, "storage.instance-id", "auto").trim();
        final UUID instanceId;
        try {
            instanceId = rawInstanceId.equalsIgnoreCase("auto") ? null : UUID.fromString(rawInstanceId);
        } catch (final IllegalArgumentException exception) {
            throw new IllegalArgumentException("storage.instance-id はUUIDまたはautoで指定してください", exception);
        }
        final UUID resolvedInstanceId = instanceId == null ? UUID.randomUUID() : instanceId;
        if (instanceId == null) {
            config.set("storage.instance-id", resolvedInstanceId.toString());
            saveConfig();
        }
        // ApiSettings.from reads the remaining storage keys. storage-reconnect-seconds falls back
        // to database-reconnect-seconds, then to 30; the ReloadSettings constructor does the range
        // checks.
        final WebSettings web = readWebSettings(config);
        return new ReloadSettings(
            ApiSettings.from(config),
            resolvedInstanceId,
            config.getBoolean("fail-closed", false),
            config.getLong("storage-reconnect-seconds", config.getLong("database-reconnect-seconds", 30L)),
            config.getLong("online-recheck-seconds", 30L),
            web,
            text(config, "messages.prefix", ""),
            text(config, "messages.default-reason", "運営判断によりBANされました"),
            text(config, "messages.ban-screen", "<red>Banned</red>"),
            text(config, "messages.reputation-screen", "<red>Reputation too low</red>"),
            text(config, "messages.permanent", "無期限"),
            text(config, "messages.storage-error", "BANデータベースを確認できませんでした")
        );
    }

    /**
     * A token is generated only while the dashboard is enabled; a disabled one keeps auto until it
     * is switched on.
     */
    private WebSettings readWebSettings(final FileConfiguration config) {
        final boolean enabled = config.getBoolean("web.enabled", false);
        String token = text(config, "web.access-token", "auto").trim();
        if (enabled && (token.isBlank() || token.equalsIgnoreCase("auto"))) {
            token = WebSettings.generateAccessToken();
            config.set("web.access-token", token);
            saveConfig();
            getLogger().info("Webダッシュボード用アクセストークンをconfig.ymlへ自動生成しました");
        }
        // Defaults bind to the loopback address on port 8765 with a 10 second refresh and 20
        // recent bans.
        return new WebSettings(
            enabled,
            text(config, "web.public-url", "https://unifiedban.example/"),
            text(config, "web.bind-address", "127.0.0.1"),
            config.getInt("web.port", 8765),
            token,
            config.getBoolean("web.secure-cookie", false),
            config.getInt("web.refresh-seconds", 10),
            config.getInt("web.recent-ban-limit", 20)
        );
    }

    /**
     * Throws NullPointerException until the first settings are applied.
     */
    private MessageSettings settings() {
        return Objects.requireNonNull(messageSettings, "messageSettings");
    }

    private void startDatabaseReconnect() {
        // Fires every 20 ticks, about once a second, after a one-second delay. With
        // storageReconnectSeconds 30 and a claim at time T, the next attempt is due at T + 30000
        // ms.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (repositoryState != null || shuttingDown) {
                return;
            }
            final ReloadSettings settings = desiredSettings;
            if (settings == null) {
                return;
            }
            final long now = System.currentTimeMillis();
            final long due = nextDatabaseReconnect.get();
            if (now < due || !nextDatabaseReconnect.compareAndSet(due, now + settings.storageReconnectSeconds() * 1000L)) {
                return;
            }
            // Prevents a second attempt while a slow ping from the previous one is still running.
            if (!databaseReconnectRunning.compareAndSet(false, true)) {
                return;
            }
            // The exact settings object is captured so the task can detect that a reload replaced
            // it.
            if (!submitDatabaseTask(() -> reconnectDatabase(settings))) {
                databaseReconnectRunning.set(false);
            }
        }, 20L, 20L);
    }

    private void reconnectDatabase(final ReloadSettings settings) {
        try {
            // Re-checked on the database thread: another path may have installed a repository, or
            // the settings object changed since the tick, and the attempt is then dropped.
            if (repositoryState != null || desiredSettings != settings) {
                return;
            }
            replaceRepository(settings);
            lastDatabaseReconnectError.set(0L);
            getLogger().info("UnifiedBan PHP APIへ再接続しました: " + settings.api().redactedEndpoint());
        } catch (final SQLException | RuntimeException exception) {
            final long now = System.currentTimeMillis();
            final long previous = lastDatabaseReconnectError.get();
            // Logs at most once per 60 seconds; the reset after a success lets the next failure
            // log at once.
            if (now - previous >= 60_000L && lastDatabaseReconnectError.compareAndSet(previous, now)) {
                getLogger().log(Level.WARNING, "UnifiedBan PHP APIへの自動再接続に失敗しました", exception);
            }
        } finally {
            // Always cleared, including on early return, so the next due tick can try again.
            databaseReconnectRunning.set(false);
        }
    }

    private void startOnlineBanRecheck() {
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // An interval of 0 turns off periodic rechecks, but pending identities are still
            // flushed, using storageReconnectSeconds as the interval.
            final long intervalSeconds = settings().onlineRecheckSeconds();
            final boolean hasPending = !pendingIdentities.isEmpty();
            if (intervalSeconds == 0L && !hasPending) {
                return;
            }
            if (shuttingDown) {
                return;
            }
            final long now = System.currentTimeMillis();
            final long due = nextOnlineCheck.get();
            // For example with online-recheck-seconds 0, storage-reconnect-seconds 30 and pending
            // entries, the tick runs every 30 seconds and skips refreshing identities.
            final long effectiveInterval = intervalSeconds == 0L ? settings().storageReconnectSeconds() : intervalSeconds;
            if (now < due || !nextOnlineCheck.compareAndSet(due, now + effectiveInterval * 1000L)) {
                return;
            }
            if (!onlineCheckRunning.compareAndSet(false, true)) {
                return;
            }
            // Online players are copied on the server thread, since the Bukkit API belongs there,
            // and only immutable lists reach the database thread.
            final List<Player> players = List.copyOf(Bukkit.getOnlinePlayers());
            final List<UUID> online = players.stream().map(OfflinePlayer::getUniqueId).toList();
            final Set<UUID> onlineSet = Set.copyOf(online);
            pendingIdentities.entrySet().removeIf(
                entry -> entry.getValue().updatedAt() < now - PENDING_IDENTITY_RETENTION_MS && !onlineSet.contains(entry.getKey())
            );
            final Map<UUID, IdentitySnapshot> refreshedBedrock = new LinkedHashMap<>();
            // Identities are re-resolved only on periodic rechecks, and only Bedrock snapshots are
            // kept; a failing player is logged and skipped.
            if (intervalSeconds != 0L) {
                for (final Player player : players) {
                    try {
                        final IdentitySnapshot snapshot = identityProvider().resolve(player.getUniqueId(), player.getName());
                        if (snapshot.bedrock()) {
                            refreshedBedrock.put(player.getUniqueId(), snapshot);
                        }
                    } catch (final RuntimeException exception) {
                        logIdentityRefreshFailure(player, exception);
                    }
                }
            }
            // Nothing to write or check, so the flag is cleared here because no task will clear
            // it.
            if (online.isEmpty() && pendingIdentities.isEmpty()) {
                onlineCheckRunning.set(false);
                return;
            }
            if (!submitDatabaseTask(() -> checkOnlineBans(online, refreshedBedrock))) {
                onlineCheckRunning.set(false);
            }
        }, 20L, 20L);
    }

    /**
     * Runs on the database thread. Pending and refreshed identities are written before the access
     * check so it sees them, and pending entries are removed only after both steps succeed; any
     * exception leaves them for the next run.
     */
    private void checkOnlineBans(final List<UUID> online, final Map<UUID, IdentitySnapshot> refreshedBedrock) {
        try (RepositoryLease lease = acquireRepository()) {
            final BanRepository repository = lease.repository();
            final Map<UUID, PendingIdentity> retained = new LinkedHashMap<>();
            final Map<UUID, IdentitySnapshot> identitiesToResolve = new LinkedHashMap<>();
            // Works on a copy; entries added during the run are absent from retained and stay
            // pending.
            for (final Map.Entry<UUID, PendingIdentity> pending : List.copyOf(pendingIdentities.entrySet())) {
                retained.put(pending.getKey(), pending.getValue());
                identitiesToResolve.put(pending.getKey(), pending.getValue().snapshot());
            }
            // A refreshed Bedrock snapshot is merged with a pending one for the same account
            // rather than replacing it.
            refreshedBedrock.forEach((uuid, snapshot) -> identitiesToResolve.merge(uuid, snapshot, IdentitySnapshots::merge));
            for (final Map.Entry<UUID, IdentitySnapshot> identity : identitiesToResolve.entrySet()) {
                repository.resolveOrCreate(identity.getValue());
            }
            final Map<UUID, AccessDecision> decisions = repository.checkAccessByAccountUuids(online, System.currentTimeMillis());
            // Two-argument remove drops an entry only if it still holds the same record; a
            // retryIdentityLater during this run stores a new record, so that newer snapshot
            // survives.
            retained.forEach((uuid, pending) -> pendingIdentities.remove(uuid, pending));
            // Nothing is scheduled once the plugin is disabled.
            if (decisions.isEmpty() || !isEnabled()) {
                return;
            }
            // Kicks run on the server thread, and each player is looked up again because they may
            // have left since the snapshot.
            Bukkit.getScheduler().runTask(this, () -> decisions.forEach((uuid, decision) -> {
                final Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline() && decision.denied()) {
                    player.kick(loginListener().accessMessage(decision));
                }
            }));
        } catch (final SQLException | RuntimeException exception) {
            final long now = System.currentTimeMillis();
            final long previous = lastOnlineCheckError.get();
            if (now - previous >= 30_000L && lastOnlineCheckError.compareAndSet(previous, now)) {
                getLogger().log(Level.WARNING, "オンライン中プレイヤーの共有BAN再確認に失敗しました", exception);
            }
        } finally {
            onlineCheckRunning.set(false);
        }
    }

    private void startDashboardRefresh() {
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Runs even with no store connected, so the snapshot can show the database as
            // unavailable.
            final ReloadSettings currentSettings = desiredSettings;
            if (currentSettings == null || shuttingDown) {
                return;
            }
            final long now = System.currentTimeMillis();
            final long due = nextDashboardRefresh.get();
            if (now < due || !nextDashboardRefresh.compareAndSet(due, now + currentSettings.web().refreshSeconds() * 1000L)) {
                return;
            }
            if (!dashboardRefreshRunning.compareAndSet(false, true)) {
                return;
            }
            int onlinePlayers = 0;
            int bedrockPlayers = 0;
            // Player counts and Bedrock detection are gathered on the server thread; a failed
            // resolve still counts the player as online.
            for (final Player player : Bukkit.getOnlinePlayers()) {
                onlinePlayers++;
                try {
                    if (identityProvider().resolve(player.getUniqueId(), player.getName()).bedrock()) {
                        bedrockPlayers++;
                    }
                } catch (final RuntimeException exception) {
                    logIdentityRefreshFailure(player, exception);
                }
            }
            final BedrockIdentityProvider.ApiAvailability availability = identityProvider().availability();
            final DashboardRuntime runtime = new DashboardRuntime(
                now,
                onlinePlayers,
                bedrockPlayers,
                pendingIdentities.size(),
                availability.floodgate(),
                availability.geyser()
            );
            // The recent-ban limit and enabled flag come from the settings captured at the start
            // of this tick.
            if (!submitDatabaseTask(() -> refreshDashboard(runtime, currentSettings.web().recentBanLimit(), currentSettings.web().enabled()))) {
                dashboardRefreshRunning.set(false);
            }
        }, 20L, 20L);
    }

    /**
     * Starts from the last good stats and update time, so a failed fetch shows stale data with
     * databaseAvailable false.
     */
    private void refreshDashboard(final DashboardRuntime runtime, final int recentBanLimit, final boolean localDashboardEnabled) {
        DashboardStats stats = lastDashboardStats;
        boolean databaseAvailable = false;
        long databaseUpdatedAt = lastDashboardDatabaseUpdate;
        try (RepositoryLease lease = acquireRepository()) {
            final ServerStatus status = new ServerStatus(
                getPluginMeta().getVersion(),
                startedAt,
                runtime.floodgateAvailable(),
                runtime.geyserAvailable(),
                runtime.onlinePlayers(),
                runtime.bedrockPlayers(),
                runtime.pendingIdentities()
            );
            // Publish server status first; local statistics are only fetched
            // when the local dashboard is enabled.
            try {
                lease.repository().publishServerStatus(status);
                lastStatusPublishError.set(0L);
            } catch (final SQLException | RuntimeException exception) {
                logDashboardFailure(lastStatusPublishError, "PHP公開ダッシュボードへサーバー状態を送信できませんでした", exception);
            }
            if (localDashboardEnabled) {
                try {
                    stats = lease.repository().dashboardStats(runtime.capturedAt(), recentBanLimit);
                    lastDashboardStats = stats;
                    databaseUpdatedAt = System.currentTimeMillis();
                    lastDashboardDatabaseUpdate = databaseUpdatedAt;
                    databaseAvailable = true;
                    lastDashboardRefreshError.set(0L);
                } catch (final SQLException | RuntimeException exception) {
                    logDashboardFailure(lastDashboardRefreshError, "Webダッシュボード用のDB統計を更新できませんでした", exception);
                }
            }
        } catch (final RuntimeException exception) {
            // The return still runs the finally block, so the snapshot is replaced with
            // databaseAvailable false and the running flag is cleared.
            logDashboardFailure(lastStatusPublishError, "PHP公開ダッシュボード用のDB接続を取得できませんでした", exception);
            return;
        } finally {
            // The snapshot is rebuilt only when the local dashboard is enabled; status publishing
            // above runs either way.
            if (localDashboardEnabled) {
                dashboardSnapshot = new DashboardSnapshot(
                    System.currentTimeMillis(),
                    startedAt,
                    getPluginMeta().getVersion(),
                    databaseAvailable,
                    databaseUpdatedAt,
                    runtime.floodgateAvailable(),
                    runtime.geyserAvailable(),
                    runtime.onlinePlayers(),
                    runtime.bedrockPlayers(),
                    runtime.pendingIdentities(),
                    stats
                );
            }
            dashboardRefreshRunning.set(false);
        }
    }

    /**
     * Shared 60-second throttle for dashboard failures; each failure kind passes its own timestamp
     * field.
     */
    private void logDashboardFailure(final AtomicLong lastError, final String message, final Exception exception) {
        final long now = System.currentTimeMillis();
        final long previous = lastError.get();
        if (now - previous >= 60_000L && lastError.compareAndSet(previous, now)) {
            getLogger().log(Level.WARNING, message, exception);
        }
    }

    /**
     * A server whose listener settings match is kept and only updated. Otherwise the replacement
     * starts before the old one closes, so a failed start returns and leaves the old server
     * running.
     */
    private void configureWebDashboard(final WebSettings settings) {
        synchronized (webLifecycleLock) {
            // onDisable sets shuttingDown before it takes this lock, so a reconnect that gets here
            // after stopWebDashboard starts no listener that nothing would close.
            if (!settings.enabled() || shuttingDown) {
                closeWebDashboard();
                return;
            }
            if (webDashboard != null && webDashboard.settings().sameListener(settings)) {
                webDashboard.updateSettings(settings);
                return;
            }
            final WebDashboardServer replacement;
            try {
                // The supplier reads the volatile field on each call, so the server always serves
                // the latest snapshot.
                replacement = new WebDashboardServer(settings, () -> dashboardSnapshot, getLogger());
                replacement.start();
            } catch (final IOException | RuntimeException exception) {
                getLogger().log(
                    Level.WARNING,
                    "Webダッシュボードを起動できません: " + settings.displayAddress(),
                    exception
                );
                return;
            }
            final WebDashboardServer old = webDashboard;
            webDashboard = replacement;
            if (old != null) {
                old.close();
            }
            getLogger().info("Web dashboard listening at " + settings.displayAddress() + " (authentication required)");
        }
    }

    private void stopWebDashboard() {
        synchronized (webLifecycleLock) {
            closeWebDashboard();
        }
    }

    /**
     * Caller must hold webLifecycleLock; the field is cleared before close so nothing reads a
     * server being closed.
     */
    private void closeWebDashboard() {
        final WebDashboardServer server = webDashboard;
        webDashboard = null;
        if (server != null) {
            server.close();
        }
    }

    /**
     * Removes at most one entry per call, matching the single entry each retryIdentityLater call
     * can add. The full scan runs only once the cap is exceeded, and a concurrent change to the
     * oldest entry makes remove fail and skip the warning.
     */
    private void trimPendingIdentities(final long now) {
        if (pendingIdentities.size() <= MAX_PENDING_IDENTITIES) {
            return;
        }
        final Map.Entry<UUID, PendingIdentity> oldest = pendingIdentities.entrySet().stream()
            .min(Map.Entry.comparingByValue(Comparator.comparingLong(PendingIdentity::updatedAt)))
            .orElse(null);
        if (oldest == null || !pendingIdentities.remove(oldest.getKey(), oldest.getValue())) {
            return;
        }
        final long previous = lastPendingOverflowWarning.get();
        if (now - previous >= 60_000L && lastPendingOverflowWarning.compareAndSet(previous, now)) {
            getLogger().warning("DB障害中の保留IDが上限" + MAX_PENDING_IDENTITIES + "件を超えたため、最も古い1件を破棄しました");
        }
    }

    /**
     * One 30-second throttle is shared across all players, so only the first failing player in a
     * window is named.
     */
    private void logIdentityRefreshFailure(final Player player, final RuntimeException exception) {
        final long now = System.currentTimeMillis();
        final long previous = lastIdentityRefreshError.get();
        if (now - previous >= 30_000L && lastIdentityRefreshError.compareAndSet(previous, now)) {
            getLogger().log(
                Level.WARNING,
                "オンライン中プレイヤーの統合版ID再取得に失敗しました（同種ログは30秒間抑制）: " + player.getName() + " (" + player.getUniqueId() + ")",
                exception
            );
        }
    }

    /**
     * Returns the fallback whenever getString yields null.
     */
    private static String text(final FileConfiguration config, final String path,
                               final String fallback) {
        final String value = config.getString(path);
        return value == null ? fallback : value;
    }

    /**
     * Handle for one acquired RepositoryState; close releases it once and later calls do nothing,
     * while repository() throws after close.
     */
    public final class RepositoryLease implements AutoCloseable {
        private RepositoryState state;

        private RepositoryLease(final RepositoryState state) {
            this.state = state;
        }

        public BanRepository repository() {
            if (state == null) {
                throw new IllegalStateException("repository lease is closed");
            }
            return state.repository();
        }

        @Override
        public void close() {
            final RepositoryState held = state;
            if (held == null) {
                return;
            }
            state = null;
            held.release();
        }
    }

    /**
     * Counts open leases and, once retired, refuses new ones; all synchronized methods lock the
     * same instance, so acquire and retire cannot interleave.
     */
    private static final class RepositoryState {
        private final BanRepository repository;
        private int users;
        private boolean retired;

        private RepositoryState(final BanRepository repository) {
            this.repository = repository;
        }

        private BanRepository repository() {
            return repository;
        }

        private synchronized boolean acquire() {
            if (retired) {
                return false;
            }
            users++;
            return true;
        }

        private synchronized void retire() {
            retired = true;
        }

        private synchronized void release() {
            // A release with no open lease throws instead of driving the count negative.
            if (users <= 0) {
                throw new IllegalStateException("repository lease underflow");
            }
            users--;
        }
    }

    /**
     * updatedAt is epoch milliseconds from the latest retryIdentityLater, used for retention
     * pruning and overflow trimming.
     */
    private record PendingIdentity(IdentitySnapshot snapshot, long updatedAt) {}

    /**
     * Values captured on the server thread and handed to refreshDashboard on the database thread.
     */
    private record DashboardRuntime(long capturedAt, int onlinePlayers, int bedrockPlayers, int pendingIdentities,
                                    boolean floodgateAvailable, boolean geyserAvailable) {}

    /**
     * Copy of the settings read on hot paths, swapped in as one reference together with
     * desiredSettings.
     */
    private record MessageSettings(boolean failClosed, long storageReconnectSeconds, long onlineRecheckSeconds,
                                   String prefix, String defaultReason, String banScreen,
                                   String reputationScreen, String permanent, String storageError) {}

    /**
     * The compact constructor validates every parsed value; its IllegalArgumentException is what
     * makes onEnable disable the plugin.
     */
    public record ReloadSettings(ApiSettings api, UUID instanceId, boolean failClosed,
                                 long storageReconnectSeconds, long onlineRecheckSeconds, WebSettings web, String prefix,
                                 String defaultReason, String banScreen, String reputationScreen, String permanent,
                                 String storageError) {
        public ReloadSettings {
            Objects.requireNonNull(api, "api");
            Objects.requireNonNull(instanceId, "instanceId");
            Objects.requireNonNull(web, "web");
            prefix = Objects.requireNonNull(prefix, "prefix");
            // Allowed range is 5 to 3600 inclusive, so 4 or 3601 is rejected.
            if (storageReconnectSeconds < 5 || storageReconnectSeconds > 3600) {
                throw new IllegalArgumentException("storage-reconnect-seconds は5～3600で指定してください");
            }
            // Zero is accepted and turns off periodic online rechecks.
            if (onlineRecheckSeconds != 0 && (onlineRecheckSeconds < 5 || onlineRecheckSeconds > 3600)) {
                throw new IllegalArgumentException("online-recheck-seconds は0または5～3600で指定してください");
            }
            // Blank or over-long text is rejected; a permanent label of 129 characters fails the
            // 128 limit.
            defaultReason = requireText(defaultReason, "messages.default-reason", 4000);
            banScreen = requireText(banScreen, "messages.ban-screen", 16000);
            reputationScreen = requireText(reputationScreen, "messages.reputation-screen", 16000);
            permanent = requireText(permanent, "messages.permanent", 128);
            storageError = requireText(storageError, "messages.storage-error", 2000);
        }

        private MessageSettings messages() {
            return new MessageSettings(failClosed, storageReconnectSeconds, onlineRecheckSeconds, prefix, defaultReason,
                banScreen, reputationScreen, permanent, storageError);
        }

        /**
         * null, blank and too-long values share one message naming the config path and its limit.
         */
        private static String requireText(final String value, final String path, final int maximumLength) {
            if (value == null || value.isBlank() || value.length() > maximumLength) {
                throw new IllegalArgumentException(path + " は1～" + maximumLength + "文字で指定してください");
            }
            return value;
        }
    }
}
