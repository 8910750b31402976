// Stand-in for a Paper server: it loads one plug-in jar and does the host's part for it, a main
// thread ticking 20 times a second, events, the plugin.yml command and console lines, and no more.
package stub.paper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.geysermc.floodgate.util.LinkedPlayer;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;

/**
 * Console lines: {@code join <name> [uuid|-] [xuid] [linked-java-uuid]}, {@code quit <name>},
 * {@code stop}, and anything else as a command. A join with an XUID comes through Floodgate under
 * the XUID's Floodgate UUID; with an XUID and another UUID it comes through Geyser alone, whose
 * connection is known from the join on, not yet at pre-login.
 */
public final class StubServer implements Server, PluginManager, BukkitScheduler {
    private final PrintStream out;
    private final Thread mainThread = new Thread(this::runMainThread, "Server thread");
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<UUID, StubPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = new Sender("CONSOLE", true);
    private volatile boolean running = true;
    private volatile long currentTick;
    private PluginClassLoader loader;

    public StubServer(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
        mainThread.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar unifiedban-stubs-1.0.0-all.jar <plugin.jar>");
            System.exit(2);
        }
        StubServer server = new StubServer(System.out);
        server.load(Path.of(args[0]), Path.of("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plug-in with its data folder under pluginsFolder and enables it on the main thread. */
    public JavaPlugin load(Path pluginFile, Path pluginsFolder) throws Exception {
        loader = new PluginClassLoader(pluginFile, StubServer.class.getClassLoader(), this, pluginsFolder, this::logger);
        out.println("Loading " + loader.pluginName() + " from " + pluginFile);
        onMain(() -> loader.setEnabled(true));
        return loader.plugin();
    }

    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 ? words[2] : "-", words.length > 3 ? words[3] : null,
                    words.length > 4 ? UUID.fromString(words[4]) : null);
                case "quit" -> onMain(() -> quit(words[1]));
                case "stop" -> stop();
                default -> onMain(() -> dispatch(words));
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException exception) {
            out.println("usage: join <name> [uuid|-] [xuid] [linked-java-uuid] | quit <name> | stop | <command>");
        }
    }

    public CommandSender consoleSender() {
        return console;
    }

    /** Disables the plug-in and ends the main thread. */
    public void stop() {
        if (!running) {
            return;
        }
        onMain(() -> {
            if (loader != null) {
                disablePlugin(loader.plugin());
            }
            List.copyOf(players.values()).forEach(this::remove);
        });
        running = false;
        out.println("Server stopped");
    }

    private void join(String name, String rawUuid, String xuid, UUID linkedJavaUuid) {
        UUID floodgateUuid = xuid == null ? null : new UUID(0L, Long.parseUnsignedLong(xuid));
        UUID uuid = !rawUuid.equals("-") ? UUID.fromString(rawUuid) : floodgateUuid != null ? floodgateUuid
            : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        boolean geyser = xuid != null && !uuid.equals(floodgateUuid);
        if (xuid != null && !geyser) {
            FloodgateApi.getInstance().addPlayer(new FloodgatePlayer(uuid, xuid,
                linkedJavaUuid == null ? null : new LinkedPlayer(linkedJavaUuid)));
        }
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, uuid);
        callEvent(event);
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            forgetBedrock(uuid);
            out.println(name + " was refused: " + plain(event.kickMessage()));
            return;
        }
        onMain(() -> {
            if (geyser) {
                GeyserApi.api().addConnection(new GeyserConnection(uuid, xuid));
            }
            StubPlayer player = new StubPlayer(name, uuid);
            players.put(uuid, player);
            out.println(name + " joined the game (" + uuid + ")");
            callEvent(new PlayerJoinEvent(player));
        });
    }

    private void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            out.println(name + " is not online");
        } else {
            // Leaving fires no quit event here, unlike the server.
            remove(player);
            out.println(name + " left the game");
        }
    }

    private void remove(Player player) {
        players.remove(player.getUniqueId());
        forgetBedrock(player.getUniqueId());
    }

    private static void forgetBedrock(UUID uuid) {
        FloodgateApi.getInstance().removePlayer(uuid);
        GeyserApi.api().removeConnection(uuid);
    }

    private void dispatch(String[] words) {
        PluginCommand command = loader == null ? null : loader.labels().get(words[0].toLowerCase());
        if (command == null) {
            out.println("Unknown command: " + words[0]);
            return;
        }
        command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void callEvent(Object event) {
        for (EventListener listener : listeners) {
            if (listener.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.method().invoke(listener.target(), event);
                } catch (InvocationTargetException | IllegalAccessException exception) {
                    out.println("Could not pass " + event.getClass().getSimpleName() + " to " + listener.target());
                    exception.getCause().printStackTrace(out);
                }
            }
        }
    }

    /** Runs the action on the main thread and waits for it. */
    private void onMain(Runnable action) {
        if (isPrimaryThread()) {
            action.run();
            return;
        }
        if (!running) {
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        incoming.add(new Task(null, () -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        }, 0L, 0L));
        done.join();
    }

    private void runMainThread() {
        long next = System.nanoTime();
        while (running) {
            currentTick++;
            for (Task task; (task = incoming.poll()) != null; ) {
                tasks.add(task);
            }
            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                if (!task.cancelled && task.due <= currentTick) {
                    try {
                        task.action.run();
                    } catch (RuntimeException | LinkageError exception) {
                        out.println("A task raised an exception");
                        exception.printStackTrace(out);
                    }
                    task.due = task.period > 0 ? currentTick + task.period : Long.MAX_VALUE;
                    task.cancelled |= task.period <= 0;
                }
            }
            tasks.removeIf(task -> task.cancelled);
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException exception) {
                    return;
                }
            }
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Messages print as logged, with no {0}-style parameters filled in. A thrown
                // exception shows only the toString of each cause in its chain, not a stack trace
                // as on the server.
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                for (Throwable cause = record.getThrown(); cause != null; cause = cause.getCause()) {
                    out.println("  " + cause);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This returns a copy, whereas the server returns a live read-only view.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Handlers are kept in priority order, LOWEST first. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned here; the server also
        // registers the listener class's own non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                listeners.add(new EventListener(plugin, listener, method, handler.priority().ordinal()));
            }
        }
        listeners.sort(Comparator.comparingInt(EventListener::priority));
    }

    /** Stops the plug-in's tasks and listeners too. */
    @Override
    public void disablePlugin(Plugin plugin) {
        // The loaded plug-in is disabled whatever plugin is passed, whereas the server disables
        // the one given.
        loader.setEnabled(false);
        Stream.concat(tasks.stream(), incoming.stream()).filter(task -> task.owner == plugin).forEach(task -> task.cancelled = true);
        listeners.removeIf(listener -> listener.owner() == plugin);
        out.println("Disabled " + loader.pluginName());
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    /** A period of 0 or less runs the task once. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable action, long delay, long period) {
        if (!plugin.isEnabled()) {
            // The server throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // A period of 0 runs the task once here, whereas the server treats 0 as 1 and repeats
        // every tick; there, only a negative period means a single run.
        Task task = new Task(plugin, action, currentTick + Math.max(delay, 1L), period);
        incoming.add(task);
        return task;
    }

    private record EventListener(Plugin owner, Listener target, Method method, int priority) {}

    private static final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable action;
        private final long period;
        private volatile long due;
        private volatile boolean cancelled;

        private Task(Plugin owner, Runnable action, long due, long period) {
            this.owner = owner;
            this.action = action;
            this.due = due;
            this.period = period;
        }
    }

    private class Sender implements CommandSender {
        private final String name;
        private final boolean operator;

        Sender(String name, boolean operator) {
            this.name = name;
            this.operator = operator;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted to the console and refused to players, with none of the
            // server's permission defaults or operator status.
            return operator;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(operator ? plain(message) : "[to " + name + "] " + plain(message));
        }
    }

    private final class StubPlayer extends Sender implements Player {
        private final UUID uuid;

        StubPlayer(String name, UUID uuid) {
            super(name, false);
            this.uuid = uuid;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean isOnline() {
            return players.get(uuid) == this;
        }

        @Override
        public void kick(Component message) {
            // No kick or quit event is fired here, unlike the server.
            remove(this);
            out.println(getName() + " was kicked: " + plain(message));
        }
    }
}
