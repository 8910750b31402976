/*
 * Runs the built plug-in inside a stub Paper server, pointed at a storage API stub on a port
 * chosen up front, and records everything both print into one buffer. The API port is fixed when
 * the object is built, so the config can name it before the API exists and tests can start the API
 * late. Callers chain withApi and start, or call start alone, then drive the server with console
 * commands. expect and expectAbsent scan the shared buffer from a moving cursor, so matches must
 * be asked for in the order they are printed. close stops whichever of the two servers was
 * created.
 */
package jp.pelderen.unifiedban;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;

import jp.pelderen.unifiedban.storage.ApiSettings;
import jp.pelderen.unifiedban.storage.HttpBanRepository;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import stub.paper.StubServer;
import stub.storage.StorageApiStub;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

/** The plug-in from target/classes in the stand-in server, against the storage API stand-in on a port of its own. */
final class TestServer implements AutoCloseable {
    /**
     * Registered with the API stub and written into config.yml, so the plug-in's signed calls are
     * accepted; repository() uses the same pair.
     */
    static final String CLIENT_ID = "paper-1";
    static final String SECRET = "unifiedban-test-secret-0123456789abcdef";
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Autoflush is on, so each line is in the buffer as soon as it is printed and a polling expect
     * can see it.
     */
    final PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    /**
     * Picked at construction so config.yml can point at it even when no API is listening yet.
     */
    final int apiPort = freePort();
    final Path config;
    private final Path folder;
    /**
     * Index in the output just past the last matched text; later expects only search from here.
     */
    private int cursor;
    StorageApiStub api;
    StubServer server;
    JavaPlugin plugin;

    TestServer(Path folder) {
        this.folder = folder;
        this.config = folder.resolve("UnifiedBan/config.yml");
    }

    TestServer withApi(Integer minReputation) throws IOException {
        // A null minimum reputation is passed straight to the stub. This can run after start,
        // bringing the API up on the port the plug-in is already retrying.
        api = new StorageApiStub(apiPort, minReputation, Clock.systemUTC(), out);
        api.addClient(CLIENT_ID, SECRET);
        return this;
    }

    /** Writes config.yml from the shipped one with these path, value pairs on top, then enables the plug-in. */
    TestServer start(Object... settings) throws Exception {
        Files.createDirectories(config.getParent());
        // Files.copy without a replace option fails if the target exists, so start works only once
        // per folder.
        Files.copy(Path.of("src/main/resources/config.yml"), config);
        // The base overrides aim the plug-in at the local API over plain HTTP and use 5-second
        // intervals so reconnects and rechecks happen within a test's wait.
        configure("storage.api-url", "http://127.0.0.1:" + apiPort + "/unifiedban.php", "storage.allow-http", true,
            "storage.shared-secret", SECRET, "storage-reconnect-seconds", 5, "online-recheck-seconds", 5,
            "messages.ban-screen", "BANNED reason={reason} expires={expires} id={ban_id}",
            "messages.reputation-screen", "LOW {reputation}/{threshold}");
        // The caller's pairs go on top, so they can replace any base value, such as the shared
        // secret.
        configure(settings);
        server = new StubServer(out);
        // Classes are loaded from target/classes, so the main code must be compiled first.
        plugin = server.load(Path.of("target/classes"), folder);
        return this;
    }

    void configure(Object... settings) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        // Loading the current file first keeps every key not named. An odd count of arguments
        // fails on the missing value, and a non-String path fails the cast. The running plug-in
        // only sees the change after a reload.
        yaml.load(config);
        for (int i = 0; i < settings.length; i += 2) {
            yaml.set((String) settings[i], settings[i + 1]);
        }
        yaml.save(config);
    }

    YamlConfiguration savedConfig() throws IOException {
        // Reads the file from disk, so it shows what the plug-in itself saved back.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(config);
        return yaml;
    }

    /** Another server's view of the same storage API. */
    HttpBanRepository repository() {
        return new HttpBanRepository(new ApiSettings(URI.create("http://127.0.0.1:" + apiPort + "/unifiedban.php"),
            CLIENT_ID, SECRET, 5000, 10000, 120, true));
    }

    void console(String line) {
        server.console(line);
    }

    /** Waits for the text to appear after the last one expected, and moves past it. */
    void expect(String text) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds. With output "A B A" and the cursor after the
        // first A, expect("A") matches the second one and moves the cursor past it.
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            int found = output().indexOf(text, cursor);
            if (found >= 0) {
                cursor = found + text.length();
                return;
            }
        }
        // Only the text after the cursor is shown, which is what this wait could have matched.
        fail("not seen: " + text + "\n--- output since the last match ---\n" + output().substring(cursor));
    }

    void expectAbsent(String text, long millis) throws InterruptedException {
        // The whole wait is slept, then the output is checked once; the cursor does not move.
        Thread.sleep(millis);
        assertFalse(output().indexOf(text, cursor) >= 0, text);
    }

    String output() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Port 0 lets the operating system pick a free port, whose number is kept after the socket
     * closes.
     */
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public void close() {
        // Either server may never have been created, as when start was skipped or the API was
        // never brought up.
        if (server != null) {
            server.stop();
        }
        if (api != null) {
            api.close();
        }
    }
}
