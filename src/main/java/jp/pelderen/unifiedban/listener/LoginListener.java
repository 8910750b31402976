/*
 * Enforces bans and minimum-reputation blocks when players connect. At async pre-login it resolves
 * the player's identity, maps it to a person through a leased repository, and refuses the login
 * with a ban or reputation screen when the decision denies access. On failure it logs at most once
 * per 30 seconds, then either refuses the login (fail-closed) or queues the identity for a later
 * retry. After join, players whose snapshot is Bedrock are checked again on a database task, and a
 * denial kicks them on the main thread. Both failure paths share one log timestamp.
 */
package jp.pelderen.unifiedban.listener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import jp.pelderen.unifiedban.UnifiedBanPlugin;
import jp.pelderen.unifiedban.model.AccessDecision;
import jp.pelderen.unifiedban.model.BanRecord;
import jp.pelderen.unifiedban.model.IdentitySnapshot;
import jp.pelderen.unifiedban.storage.BanRepository;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/** Checks bans and reputation at login and rechecks Bedrock players after they join. */
public final class LoginListener implements Listener {
    /**
     * The expiry is shown in the server's default time zone, and the z pattern prints that zone so
     * players can tell which zone the time is in.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm z")
        .withZone(ZoneId.systemDefault());
    /**
     * One throttle window shared by the pre-login and post-join failure logs, so a failure on
     * either path silences the other for 30 seconds.
     */
    private static final long ERROR_LOG_INTERVAL_MS = 30_000L;
    private final UnifiedBanPlugin plugin;
    /**
     * Epoch millis of the last logged failure; it starts at 0, so the first failure always passes
     * the 30-second check.
     */
    private final AtomicLong lastErrorLog = new AtomicLong();
    /**
     * Set by every failed pre-login check and cleared by compareAndSet on the next success, so the
     * recovery message is logged once per outage.
     */
    private final AtomicBoolean databaseFailing = new AtomicBoolean();

    @SuppressFBWarnings(
        value = "EI_EXPOSE_REP2",
        justification = "The listener intentionally shares its owning JavaPlugin lifecycle instance."
    )
    public LoginListener(UnifiedBanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower-priority handlers, so this verdict overrides theirs; the event is
     * delivered off the main thread, so the blocking repository calls here do not stall the
     * server.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Declared outside the try so the catch can tell whether resolving got far enough to queue
        // a retry.
        IdentitySnapshot snapshot = null;
        try {
            snapshot = plugin.identityProvider().resolve(event.getUniqueId(), event.getName());
            try (UnifiedBanPlugin.RepositoryLease lease = plugin.acquireRepository()) {
                BanRepository repository = lease.repository();
                String personId = repository.resolveOrCreate(snapshot);
                AccessDecision decision = repository.checkAccess(personId, System.currentTimeMillis());
                if (decision.denied()) {
                    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, accessMessage(decision));
                }
            }
            // Reached for allowed and denied players alike, but only after the repository calls
            // succeeded and the lease was closed.
            plugin.identityResolved(event.getUniqueId());
            if (databaseFailing.compareAndSet(true, false)) {
                plugin.getLogger().info("PHP APIへの接続が復旧し、ログイン時BAN判定を再開しました");
            }
        } catch (Exception exception) {
            databaseFailing.set(true);
            logFailure(event, exception);
            // Fail-closed refuses the login outright; otherwise the player is let in, and the
            // identity is queued for retry only if resolve returned a snapshot.
            if (plugin.failClosed()) {
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, plugin.storageErrorMessage());
            } else if (snapshot != null) {
                plugin.retryIdentityLater(event.getUniqueId(), snapshot);
            }
        }
    }

    /**
     * MONITOR runs after every other handler; the identity is resolved again here, and only
     * Bedrock snapshots go on to a database recheck.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        final IdentitySnapshot snapshot;
        try {
            snapshot = plugin.identityProvider().resolve(
                event.getPlayer().getUniqueId(),
                event.getPlayer().getName()
            );
        } catch (Exception exception) {
            plugin.getLogger().log(
                Level.WARNING,
                "参加直後の統合版ID再確認に失敗しました: " + event.getPlayer().getName(),
                exception
            );
            return;
        }
        if (!snapshot.bedrock()) {
            return;
        }
        // A false result means the task was not accepted, so the snapshot is queued for retry
        // instead of being dropped.
        if (!plugin.submitDatabaseTask(() -> recheckJoinedBedrockPlayer(
            event.getPlayer().getUniqueId(),
            snapshot
        ))) {
            plugin.retryIdentityLater(event.getPlayer().getUniqueId(), snapshot);
        }
    }

    /**
     * Runs on a database task; identityResolved is called only after both repository calls
     * succeed, and any kick is handed back to the main thread through the scheduler.
     */
    private void recheckJoinedBedrockPlayer(UUID accountUuid, IdentitySnapshot snapshot) {
        try (UnifiedBanPlugin.RepositoryLease lease = plugin.acquireRepository()) {
            BanRepository repository = lease.repository();
            String personId = repository.resolveOrCreate(snapshot);
            AccessDecision decision = repository.checkAccess(personId, System.currentTimeMillis());
            plugin.identityResolved(accountUuid);
            // The scheduler rejects tasks from a disabled plugin, so the kick is scheduled only
            // while the plugin is enabled.
            if (decision.denied() && plugin.isEnabled()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    Player player = plugin.getServer().getPlayer(accountUuid);
                    // The player may have left while the check ran.
                    if (player != null && player.isOnline()) {
                        player.kick(accessMessage(decision));
                    }
                });
            }
        } catch (Exception exception) {
            // Queued before the throttled log, so every failure gets a retry even when its log
            // line is suppressed.
            plugin.retryIdentityLater(accountUuid, snapshot);
            long now = System.currentTimeMillis();
            long previous = lastErrorLog.get();
            // Both the elapsed time and a successful compareAndSet are needed, so only one of
            // several racing threads logs. Example: with the last log at 100000, a failure at
            // 120000 is skipped; one at 131000 logs and stores 131000.
            if (now - previous >= ERROR_LOG_INTERVAL_MS
                && lastErrorLog.compareAndSet(previous, now)) {
                plugin.getLogger().log(
                    Level.SEVERE,
                    "参加直後のXUID保存・BAN再確認に失敗しました（同種ログは30秒間抑制）: "
                        + snapshot.currentName()
                        + " (" + accountUuid + ")",
                    exception
                );
            }
            // Under fail-closed, a player who already joined is kicked when the recheck cannot
            // complete.
            if (plugin.failClosed() && plugin.isEnabled()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    Player player = plugin.getServer().getPlayer(accountUuid);
                    if (player != null && player.isOnline()) {
                        player.kick(plugin.storageErrorMessage());
                    }
                });
            }
        }
    }

    /**
     * A null expiry shows the permanent label. Reason and expiry are escaped so their text cannot
     * act as MiniMessage tags, and each String.replace fills every occurrence of its placeholder.
     */
    public Component banMessage(BanRecord ban) {
        String expires = ban.expiresAt() == null
            ? plugin.permanentLabel()
            : DATE_FORMAT.format(Instant.ofEpochMilli(ban.expiresAt()));
        MiniMessage mini = plugin.miniMessage();
        return mini.deserialize(
            plugin.banScreenTemplate()
                .replace("{reason}", mini.escapeTags(ban.reason()))
                .replace("{expires}", mini.escapeTags(expires))
                .replace("{ban_id}", ban.id())
        );
    }

    /**
     * A ban takes precedence over the reputation screen. Without a ban, a denied decision is
     * reputation-blocked, and the AccessDecision check guarantees minimumReputation is non-null,
     * so unboxing it here succeeds.
     */
    public Component accessMessage(AccessDecision decision) {
        if (decision.ban() != null) {
            return banMessage(decision.ban());
        }
        MiniMessage mini = plugin.miniMessage();
        return mini.deserialize(plugin.reputationScreenTemplate()
            .replace("{reputation}", Integer.toString(decision.reputation()))
            .replace("{threshold}", Integer.toString(decision.minimumReputation())));
    }

    private void logFailure(AsyncPlayerPreLoginEvent event, Exception exception) {
        long now = System.currentTimeMillis();
        long previous = lastErrorLog.get();
        // The inverse of the post-join throttle: it returns early inside the window or when
        // another thread won the compareAndSet.
        if (now - previous < ERROR_LOG_INTERVAL_MS || !lastErrorLog.compareAndSet(previous, now)) {
            return;
        }
        plugin.getLogger().log(
            Level.SEVERE,
            "ログイン時のBAN判定に失敗しました（同種ログは30秒間抑制）: "
                + event.getName()
                + " (" + event.getUniqueId() + ")",
            exception
        );
    }
}
