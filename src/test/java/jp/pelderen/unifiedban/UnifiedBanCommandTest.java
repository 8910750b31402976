/*
 * Types every /ub subcommand at the console of one stub server shared by the whole class and
 * checks the replies, kicks and refusals it prints. The per-class lifecycle lets a non-static
 * @BeforeAll start the server and connect it to the API once. The tests share the plug-in, the API
 * data and the output cursor, so each uses its own player names. Some tests change shared state,
 * such as the config file and the paired credentials, and leave it in a working form.
 */
package jp.pelderen.unifiedban;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each subcommand typed at the stand-in server's console, against the storage API stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UnifiedBanCommandTest {
    private TestServer server;

    @BeforeAll
    void start(@TempDir Path folder) throws Exception {
        // The API is up before enable, so the plug-in connects at once.
        server = new TestServer(folder).withApi(null).start();
        // Every test relies on the API connection message being printed before it runs.
        server.expect("API接続済み");
    }

    @AfterAll
    void stop() {
        server.close();
    }

    @Test
    void banKicksTheTargetOnlineAndRefusesTheirNextLogin() throws Exception {
        server.console("join Steve");
        server.expect("Steve joined the game");
        server.console("ub ban Steve griefing");
        server.expect("Steve をBANしました（ID: ");
        // The ban screen template set in TestServer.start fills in reason, expiry and id; a ban
        // with no end shows 無期限 as the expiry.
        server.expect("Steve was kicked: BANNED reason=griefing expires=無期限 id=");
        server.console("join Steve");
        server.expect("Steve was refused: BANNED reason=griefing");
    }

    @Test
    void tempbanTakesADurationAndABadOneChangesNothing() throws Exception {
        // An unknown unit is rejected with the duration format message.
        server.console("ub tempban Alex 5x");
        server.expect("期間は30m、12h、7d、1w3dの形式で指定してください");
        // In milliseconds this is 9223372036854775000, just under Long.MAX_VALUE, so adding the
        // current time would leave the long range. The test expects the same format message rather
        // than a ban.
        server.console("ub tempban Alex 9223372036854775s x");
        server.expect("期間は30m、12h、7d、1w3dの形式で指定してください");
        // With no duration at all, the usage text is printed instead.
        server.console("ub tempban Alex");
        server.expect("UnifiedBan コマンド:");
        server.console("join Alex");
        server.expect("Alex joined the game");
        server.console("ub tempban Alex 1h spam");
        server.expect("Alex was kicked: BANNED reason=spam expires=2");
        assertTrue(!server.output().contains("reason=spam expires=無期限"));
    }

    @Test
    void unbanLiftsTheActiveBan() throws Exception {
        // Joining once lets the plug-in record Carl, so the later ban works while he is offline.
        server.console("join Carl");
        server.console("quit Carl");
        server.console("ub ban Carl");
        server.expect("Carl をBANしました");
        server.console("ub unban Carl appeal");
        server.expect("Carl のBANを解除しました");
        // A second unban finds nothing active and says so.
        server.console("ub unban Carl");
        server.expect("Carl に有効なBANはありません");
        server.console("join Carl");
        server.expect("Carl joined the game");
    }

    @Test
    void infoHistoryAndIdsDescribeThePerson() throws Exception {
        server.console("join Dave");
        server.console("quit Dave");
        server.console("ub ban Dave xray");
        server.expect("Dave をBANしました");
        server.console("ub info Dave");
        server.expect("名前: Dave");
        server.expect("有効なBAN: ID: ");
        // These are the counts and the reputation out of threshold that the plug-in reports for
        // one ban when the API stub was given no minimum.
        server.expect("BAN回数: 1 評価: 15/20");
        // The trailing 1 is the number of history entries asked for.
        server.console("ub history Dave 1");
        server.expect("Dave のBAN履歴: 1件");
        server.expect("有効 ID: ");
        server.console("ub ids Dave");
        server.expect("JAVA_UUID: ");
        // An unknown name gets the not-found reply.
        server.console("ub info Nobody");
        server.expect("プレイヤーが見つかりません: Nobody");
    }

    @Test
    void linkPreRegistersBedrockAndMergeJoinsPeople() throws Exception {
        server.console("join Erin");
        server.console("quit Erin");
        // The XUID is tied to Erin before any Bedrock player with it has joined.
        server.console("ub link 2535400000000011 Erin");
        server.expect("XUID 2535400000000011 を Erin に事前登録しました");
        server.console("ub ban Erin");
        server.expect("Erin をBANしました");
        // The "name - xuid" join form is a Bedrock login; it is refused because the XUID already
        // belongs to the banned person.
        server.console("join Pocket - 2535400000000011");
        server.expect("Pocket was refused: BANNED");
        server.console("join Frank");
        server.console("quit Frank");
        // After the merge Frank is the same person as Erin and carries Erin's ban.
        server.console("ub merge Erin Frank");
        server.expect("Frank を Erin へ統合しました");
        server.console("join Frank");
        server.expect("Frank was refused: BANNED");
    }

    @Test
    void statusReportsTheApiBedrockApisAndDashboard() throws Exception {
        server.console("ub status");
        server.expect("UnifiedBan 2.4.2");
        server.expect("/unifiedban.php 接続OK");
        server.expect("Floodgate: 有効 Geyser: 有効");
        // start() does not enable the web dashboard, so status reports it off.
        server.expect("Webダッシュボード: 無効");
    }

    @Test
    void reloadReportsABadConfigAndKeepsRunning() throws Exception {
        // 1 is below the allowed 5 to 3600 range, so the reload reports the error and the running
        // settings and connection stay in use.
        server.configure("storage-reconnect-seconds", 1);
        server.console("ub reload");
        server.expect("config.ymlを読み込めません: storage-reconnect-seconds は5～3600で指定してください");
        server.console("ub status");
        server.expect("接続OK");
        // Restored before the next reload because the server and its config are shared with the
        // other tests.
        server.configure("storage-reconnect-seconds", 5);
        server.console("ub reload");
        server.expect("設定を再読み込みし、PHP APIへ接続しました");
    }

    @Test
    void pairSavesTheSiteCredentialsAndReconnects() throws Exception {
        server.console("ub pair UB2-short");
        server.expect("連携コードの形式が不正です");
        // The API stub issues a real pairing code; pairing writes the new client id to config.yml
        // and reconnects with it.
        server.console("ub pair " + server.api.issuePairingCode());
        server.expect("Server 2 と連携し、PHP APIへ接続しました");
        assertEquals("server-2", server.savedConfig().getString("storage.client-id"));
        server.console("ub status");
        server.expect("接続OK");
    }

    @Test
    void tabCompletesSubcommandsThenOnlinePlayers() throws Exception {
        // Completions are asked of the command object directly, as the console only prints.
        PluginCommand command = server.plugin.getCommand("unifiedban");
        CommandSender console = server.server.consoleSender();
        // Only tempban starts with "te".
        assertEquals(List.of("tempban"), command.tabComplete(console, "ub", new String[] {"te"}));
        server.console("join Gina");
        server.expect("Gina joined the game");
        // The second argument is completed from online players; "gi" matches Gina even though the
        // case differs.
        assertEquals(List.of("Gina"), command.tabComplete(console, "ub", new String[] {"ban", "gi"}));
    }

    @Test
    void subcommandsNeedTheirPermission() {
        List<String> messages = new ArrayList<>();
        // A sender that holds only unifiedban.info and records every message as plain text.
        CommandSender helper = new CommandSender() {
            @Override
            public String getName() {
                return "Helper";
            }

            @Override
            public boolean hasPermission(String permission) {
                return permission.equals("unifiedban.info");
            }

            @Override
            public void sendMessage(Component message) {
                messages.add(PlainTextComponentSerializer.plainText().serialize(message));
            }
        };
        PluginCommand command = server.plugin.getCommand("unifiedban");
        // ban needs a permission this sender lacks, so only the refusal is sent.
        command.execute(helper, "ub", new String[] {"ban", "Steve"});
        assertEquals(List.of("このコマンドを実行する権限がありません"), messages);
        // Completion lists just the subcommands this sender may run: info, history and ids.
        assertEquals(List.of("info", "history", "ids"), command.tabComplete(helper, "ub", new String[] {""}));
    }
}
