/*
 * Parses /unifiedban arguments, checks a per-subcommand permission, then hands the work to private
 * helpers that queue it on the plugin's database task queue through submit. Target-based
 * subcommands go through withTarget, which resolves a person ID before running its task. Other
 * repository work goes through runDatabase, which leases a repository and turns exceptions into
 * chat messages, while reload and pair use step, which reports failures with a fixed prefix. Every
 * chat line passes through send, and input or stored text is first run through escape so it cannot
 * add MiniMessage tags.
 */
package jp.pelderen.unifiedban.command;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

import jp.pelderen.unifiedban.UnifiedBanPlugin;
import jp.pelderen.unifiedban.identity.BedrockIdentityProvider;
import jp.pelderen.unifiedban.listener.LoginListener;
import jp.pelderen.unifiedban.model.BanRecord;
import jp.pelderen.unifiedban.model.IdentityKey;
import jp.pelderen.unifiedban.model.IdentitySnapshot;
import jp.pelderen.unifiedban.model.PersonInfo;
import jp.pelderen.unifiedban.storage.BanRepository;
import jp.pelderen.unifiedban.storage.ServerPairingClient;
import jp.pelderen.unifiedban.util.DurationParser;
import jp.pelderen.unifiedban.util.FloodgateUuid;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /unifiedban, the operators' interface. Repository calls run on the plugin's database thread,
 * never on the server thread, and kicks go back to the server thread.
 */
public final class UnifiedBanCommand implements CommandExecutor, TabCompleter {
    /**
     * List order is the tab-completion order; anything not in this list, including a missing first
     * argument, prints the usage text instead.
     */
    private static final List<String> SUBCOMMANDS = List.of(
        "ban", "tempban", "unban", "info", "history", "ids", "link", "merge", "status", "reload", "pair");
    /**
     * Printed line by line after the command label whenever the subcommand is unknown or has too
     * few arguments.
     */
    private static final List<String> USAGE = List.of(
        "ban <プレイヤー> [理由] - 無期限BAN",
        "tempban <プレイヤー> <期間> [理由] - 期間付きBAN（例: 30m、12h、7d、1w3d）",
        "unban <プレイヤー> [理由] - BAN解除",
        "info <プレイヤー> - 名前・ID・BAN・評価",
        "history <プレイヤー> [件数] - BAN履歴",
        "ids <プレイヤー> - 登録済みID",
        "link <統合版XUID> <Java版プレイヤー> - 統合版IDを事前登録",
        "merge <統合先> <統合元> - 同一人物を統合",
        "status - 接続状態",
        "reload - config.ymlを再読み込み",
        "pair <連携コード> - Webサイトと連携");
    /**
     * Used by history when no count is given; an explicit count must lie in 1 to 100.
     */
    private static final int DEFAULT_HISTORY_LIMIT = 10;

    private final UnifiedBanPlugin plugin;

    @SuppressFBWarnings(
        value = "EI_EXPOSE_REP2",
        justification = "The command intentionally shares its owning JavaPlugin lifecycle instance."
    )
    public UnifiedBanCommand(UnifiedBanPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lower-cased with Locale.ROOT so subcommand matching does not depend on the server's
        // default locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Minimum argument count including the subcommand itself: tempban needs player and
        // duration, so 3; status and reload need only themselves, so 1.
        int required = switch (sub) {
            case "status", "reload" -> 1;
            case "tempban", "link", "merge" -> 3;
            default -> 2;
        };
        // Usage is checked before permission, so a sender without rights still sees the full usage
        // list.
        if (!SUBCOMMANDS.contains(sub) || args.length < required) {
            send(sender, "<gold>UnifiedBan コマンド:");
            USAGE.forEach(line -> send(sender, "<gray>/" + escape(label) + " " + escape(line)));
            return true;
        }
        if (!sender.hasPermission(permission(sub))) {
            send(sender, "<red>このコマンドを実行する権限がありません");
            return true;
        }
        switch (sub) {
            case "ban" -> ban(sender, args[1], null, joined(args, 2));
            case "tempban" -> {
                final Duration duration;
                try {
                    duration = DurationParser.parse(args[2]);
                } catch (IllegalArgumentException exception) {
                    send(sender, "<red>" + escape(exception.getMessage()));
                    return true;
                }
                // Expiry is an absolute epoch-millisecond time, e.g. 7d at 1,000,000 ms gives
                // 1,000,000 + 604,800,000 = 605,800,000. The reason starts at args[3] because
                // args[2] holds the duration.
                ban(sender, args[1], System.currentTimeMillis() + duration.toMillis(), joined(args, 3));
            }
            // Unban does not register an unknown target (allowRegister false); revokeActiveBan's
            // boolean picks the success message or the no-active-ban message.
            case "unban" -> withTarget(sender, args[1], false, (repository, personId, online) -> send(sender,
                repository.revokeActiveBan(personId, sender.getName(), joined(args, 2))
                    ? "<green>" + escape(args[1]) + " のBANを解除しました"
                    : "<yellow>" + escape(args[1]) + " に有効なBANはありません"));
            case "info" -> withTarget(sender, args[1], false, (repository, personId, online) -> info(sender, args[1],
                repository.findInfo(personId, System.currentTimeMillis())));
            case "history" -> history(sender, args);
            // Lists each identity key of the resolved person as kind: value, after a heading
            // naming the input.
            case "ids" -> withTarget(sender, args[1], false, (repository, personId, online) -> {
                send(sender, "<gold>" + escape(args[1]) + " の登録済みID:");
                repository.identities(personId).forEach(key -> send(sender, "<gray>" + key.kind() + ": <white>" + escape(key.value())));
            });
            case "link" -> {
                final String xuid;
                try {
                    // The XUID is normalized before any database work, so a bad one is reported
                    // without queueing a task; hex such as 0xFF becomes 255.
                    xuid = FloodgateUuid.normalizeXuid(args[1]);
                } catch (IllegalArgumentException exception) {
                    send(sender, "<red>" + escape(exception.getMessage()));
                    return true;
                }
                // The person ID returned by the pre-registration is shown so it can be matched
                // with info output.
                runDatabase(sender, repository -> send(sender, "<green>XUID " + xuid + " を " + escape(args[2])
                    + " に事前登録しました（人物ID: " + escape(repository.preRegisterBedrock(xuid, args[2])) + "）"));
            }
            // args[1] is the person kept and args[2] the one folded into it; an
            // IllegalArgumentException from the repository reaches the sender as its own message
            // through runDatabase.
            case "merge" -> runDatabase(sender, repository -> send(sender, "<green>" + escape(args[2]) + " を " + escape(args[1])
                + " へ統合しました（人物ID: " + escape(repository.merge(args[1], args[2], sender.getName())) + "）"));
            case "status" -> status(sender);
            case "reload" -> reload(sender);
            // Only pair reaches the default branch, since every other entry in SUBCOMMANDS has its
            // own case.
            default -> pair(sender, args[1]);
        }
        // Always true, so Bukkit never adds its generic usage message; this class prints its own.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The last argument is the one being typed, so it is the prefix, compared
        // case-insensitively.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // The first argument completes to subcommands the sender may run; every later argument to
        // online player names, whatever the subcommand.
        Stream<String> candidates = args.length <= 1
            ? SUBCOMMANDS.stream().filter(sub -> sender.hasPermission(permission(sub)))
            : Bukkit.getOnlinePlayers().stream().map(Player::getName);
        return candidates.filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    private void ban(CommandSender sender, String input, Long expiresAt, String reason) {
        // An empty reason, which joined returns when no words follow, falls back to the configured
        // default.
        String banReason = reason.isEmpty() ? plugin.defaultReason() : reason;
        // allowRegister true lets a ban create a person for a name the API does not know yet.
        withTarget(sender, input, true, (repository, personId, online) -> {
            BanRecord ban = repository.createBan(personId, banReason, sender.getName(), expiresAt);
            send(sender, "<green>" + escape(input) + " をBANしました（" + describe(ban) + "）");
            // The kick happens only for a target who was online when the command ran, and is
            // skipped once the plugin is disabled, because Bukkit refuses to schedule tasks for a
            // disabled plugin.
            if (online != null && plugin.isEnabled()) {
                // The kick message is built on the database thread from the new record; only the
                // kick itself needs the server thread.
                Component message = plugin.loginListener().banMessage(ban);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player is looked up again by UUID on the server thread because they may
                    // have left between the command and the kick.
                    Player player = Bukkit.getPlayer(online);
                    if (player != null && player.isOnline()) {
                        player.kick(message);
                    }
                });
            }
        });
    }

    /**
     * An empty result means the person ID resolved but the API returned no info for it.
     */
    private void info(CommandSender sender, String input, Optional<PersonInfo> found) {
        if (found.isEmpty()) {
            send(sender, "<red>プレイヤーが見つかりません: " + escape(input));
            return;
        }
        PersonInfo info = found.get();
        send(sender, "<gold>" + escape(input) + " の情報 <gray>(人物ID: " + escape(info.personId()) + ")");
        send(sender, "<gray>名前: <white>" + escape(String.join(", ", info.names())));
        send(sender, "<gray>ID: <white>" + escape(String.join(", ", info.identities().stream()
            .map(key -> key.kind() + "=" + key.value()).toList())));
        send(sender, "<gray>有効なBAN: <white>" + (info.activeBan() == null ? "なし" : describe(info.activeBan())));
        // Reputation is shown out of 20.
        send(sender, "<gray>BAN回数: <white>" + info.totalBans() + " <gray>評価: <white>" + info.reputation() + "/20");
    }

    private void history(CommandSender sender, String[] args) {
        int limit = DEFAULT_HISTORY_LIMIT;
        try {
            // A missing count keeps 10; a non-numeric one becomes 0 so the range check rejects it,
            // e.g. "abc" gets the same error as 0 or 101.
            limit = args.length > 2 ? Integer.parseInt(args[2]) : limit;
        } catch (NumberFormatException ignored) {
            limit = 0;
        }
        if (limit < 1 || limit > 100) {
            send(sender, "<red>件数は1～100で指定してください");
            return;
        }
        // Copied into an effectively final local so the lambda can capture it.
        int count = limit;
        withTarget(sender, args[1], false, (repository, personId, online) -> {
            List<BanRecord> bans = repository.history(personId, count);
            send(sender, "<gold>" + escape(args[1]) + " のBAN履歴: " + bans.size() + "件");
            bans.forEach(ban -> send(sender, "<gray>" + time(ban.createdAt()) + " " + (ban.active() ? "<red>有効" : "<gray>終了")
                + " <white>" + describe(ban)));
        });
    }

    private void status(CommandSender sender) {
        // Availability and both descriptions are read on the calling thread before queueing; only
        // the connection check runs on the database thread.
        BedrockIdentityProvider.ApiAvailability availability = plugin.identityProvider().availability();
        String endpoint = plugin.storageEndpointDescription();
        String web = plugin.webStatusDescription();
        submit(sender, () -> {
            String connection;
            try {
                // IllegalStateException is caught before the general clause and reported as
                // waiting for reconnect; any other failure shows its message, with String.valueOf
                // covering a null one.
                plugin.verifyStorageConnection();
                connection = "<green>接続OK";
            } catch (IllegalStateException exception) {
                connection = "<red>未接続（自動再接続を待っています）";
            } catch (SQLException | RuntimeException exception) {
                connection = "<red>接続できません: " + escape(String.valueOf(exception.getMessage()));
            }
            send(sender, "<gold>UnifiedBan " + escape(plugin.getPluginMeta().getVersion()));
            send(sender, "<gray>PHP API: <white>" + escape(endpoint) + " " + connection);
            send(sender, "<gray>Floodgate: <white>" + (availability.floodgate() ? "有効" : "無効")
                + " <gray>Geyser: <white>" + (availability.geyser() ? "有効" : "無効"));
            send(sender, "<gray>" + escape(web));
        });
    }

    /** A bad config.yml or an unreachable API leaves the running settings and connection as they were. */
    private void reload(CommandSender sender) {
        final UnifiedBanPlugin.ReloadSettings settings;
        try {
            // Parsing happens on the calling thread; a RuntimeException here stops the reload
            // before any connection attempt.
            settings = plugin.reloadConfiguration();
        } catch (RuntimeException exception) {
            send(sender, "<red>config.ymlを読み込めません: " + escape(String.valueOf(exception.getMessage())));
            return;
        }
        // replaceRepository runs on the database thread; if it throws, the sender sees the fixed
        // prefix followed by the exception text.
        step(sender, "PHP APIへ接続できないため、設定を反映しませんでした: ", () -> {
            plugin.replaceRepository(settings);
            send(sender, "<green>設定を再読み込みし、PHP APIへ接続しました");
        });
    }

    private void pair(CommandSender sender, String code) {
        step(sender, "サーバーを連携できませんでした: ", () -> {
            // Three hops in order: the pairing request on the database thread, installing its
            // result on the server thread, then connecting the new repository on the database
            // thread again.
            ServerPairingClient.PairingResult result = plugin.pairServer(code);
            // Skips the server-thread hop when the plugin was disabled while the request was in
            // flight, since scheduling would then fail.
            if (!plugin.isEnabled()) {
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                final UnifiedBanPlugin.ReloadSettings settings;
                try {
                    // Returns the settings to connect with; if saving fails, replaceRepository is
                    // not reached.
                    settings = plugin.installPairingResult(result);
                } catch (RuntimeException exception) {
                    send(sender, "<red>連携情報を保存できませんでした: " + escape(String.valueOf(exception.getMessage())));
                    return;
                }
                // The pairing data is already saved at this point, so a connection failure is
                // reported as saved but not connected.
                step(sender, "連携情報は保存しましたが、PHP APIへ接続できません: ", () -> {
                    plugin.replaceRepository(settings);
                    send(sender, "<green>" + escape(result.serverName()) + " と連携し、PHP APIへ接続しました");
                });
            });
        });
    }

    /**
     * A player online here is resolved from their current identities, so Bedrock keys are
     * recorded; anyone else by the API from the input.
     */
    private void withTarget(CommandSender sender, String input, boolean allowRegister, TargetTask task) {
        // Exact name match only; any other input goes to the API as text.
        Player player = Bukkit.getPlayerExact(input);
        // The snapshot is built on the calling thread because it needs the live Player.
        IdentitySnapshot snapshot = player == null ? null : plugin.identityProvider().resolve(player.getUniqueId(), player.getName());
        UUID online = player == null ? null : player.getUniqueId();
        runDatabase(sender, repository -> {
            // An online player is resolved or created from the snapshot whatever allowRegister
            // says; other input goes to resolveTarget, which may return empty.
            Optional<String> personId = snapshot != null
                ? Optional.of(repository.resolveOrCreate(snapshot))
                : repository.resolveTarget(input, allowRegister);
            if (personId.isEmpty()) {
                send(sender, "<red>プレイヤーが見つかりません: " + escape(input));
                return;
            }
            // online is null for targets not on this server; only ban makes use of it.
            task.run(repository, personId.get(), online);
        });
    }

    /** The API's refusals show its own message; any other storage failure the storage-error message. */
    private void runDatabase(CommandSender sender, RepositoryTask task) {
        submit(sender, () -> {
            // try-with-resources returns the lease even when the task throws.
            try (UnifiedBanPlugin.RepositoryLease lease = plugin.acquireRepository()) {
                task.run(lease.repository());
            } catch (IllegalArgumentException exception) {
                send(sender, "<red>" + escape(String.valueOf(exception.getMessage())));
            } catch (SQLException | RuntimeException exception) {
                // The full exception goes to the log, while the sender only gets the configured
                // storage error component.
                plugin.getLogger().log(Level.WARNING, "コマンドのPHP API処理に失敗しました", exception);
                sender.sendMessage(plugin.storageErrorMessage());
            }
        });
    }

    /** Runs off the server thread and reports a failure with the exception's message. */
    private void step(CommandSender sender, String failure, Step step) {
        submit(sender, () -> {
            try {
                step.run();
            } catch (SQLException | RuntimeException exception) {
                send(sender, "<red>" + escape(failure + exception.getMessage()));
            }
        });
    }

    /** Queues the task on the database thread; when it cannot be queued, says so as a storage failure. */
    private void submit(CommandSender sender, Runnable task) {
        // false means the task was not queued and will not run, so the sender is told here.
        if (!plugin.submitDatabaseTask(task)) {
            sender.sendMessage(plugin.storageErrorMessage());
        }
    }

    private String describe(BanRecord ban) {
        // A null expiresAt marks a permanent ban and shows the configured permanent label.
        return "ID: " + escape(ban.id()) + " / 理由: " + escape(ban.reason()) + " / 実行者: " + escape(ban.actor())
            + " / 期限: " + (ban.expiresAt() == null ? escape(plugin.permanentLabel()) : time(ban.expiresAt()));
    }

    private static String time(long epochMillis) {
        // Uses the login listener's formatter so chat output and kick messages show times alike.
        return LoginListener.DATE_FORMAT.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * status, reload, link, merge and pair all fall to unifiedban.admin; tab completion uses this
     * same mapping to hide subcommands.
     */
    private static String permission(String sub) {
        return switch (sub) {
            case "ban", "tempban", "unban" -> "unifiedban.ban";
            case "info", "history", "ids" -> "unifiedban.info";
            default -> "unifiedban.admin";
        };
    }

    private static String joined(String[] args, int from) {
        // Empty when from is past the end, e.g. joined(["ban", "Steve"], 2) is ""; otherwise the
        // rest joined with single spaces and trimmed.
        return from >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, from, args.length)).trim();
    }

    private void send(CommandSender sender, String message) {
        // Messages are MiniMessage strings, so input and stored text must pass through escape
        // before reaching here.
        sender.sendMessage(plugin.miniMessage().deserialize(message));
    }

    private String escape(String text) {
        // escapeTags keeps player names, reasons and API text from being parsed as formatting
        // tags.
        return plugin.miniMessage().escapeTags(text);
    }

    @FunctionalInterface
    private interface RepositoryTask {
        /**
         * Like Runnable but allowed to throw SQLException, which runDatabase catches.
         */
        void run(BanRepository repository) throws SQLException;
    }

    @FunctionalInterface
    private interface TargetTask {
        /**
         * online is the UUID of the target if online when the command ran, else null.
         */
        void run(BanRepository repository, String personId, UUID online) throws SQLException;
    }

    @FunctionalInterface
    private interface Step {
        /**
         * Lets reload and pair steps throw SQLException into step's handler.
         */
        void run() throws SQLException;
    }
}
