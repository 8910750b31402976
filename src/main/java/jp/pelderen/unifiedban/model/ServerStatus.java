/*
 * State of this server. The constructor requires a non-blank version of at most 32 characters, a
 * positive start time, and non-negative counts. It also rejects more Bedrock players than online
 * players, so 3 Bedrock with 2 online throws.
 */
package jp.pelderen.unifiedban.model;

import java.util.Objects;

/** このサーバーの状態。 */
public record ServerStatus(
    String pluginVersion,
    long startedAt,
    boolean floodgateAvailable,
    boolean geyserAvailable,
    int onlinePlayers,
    int bedrockPlayers,
    int pendingIdentities
) {
    public ServerStatus {
        Objects.requireNonNull(pluginVersion, "pluginVersion");
        if (pluginVersion.isBlank() || pluginVersion.length() > 32) {
            throw new IllegalArgumentException("プラグインバージョンが不正です");
        }
        if (startedAt <= 0) {
            throw new IllegalArgumentException("起動時刻が不正です");
        }
        if (onlinePlayers < 0 || bedrockPlayers < 0 || pendingIdentities < 0) {
            throw new IllegalArgumentException("サーバー状態の人数が不正です");
        }
        if (bedrockPlayers > onlinePlayers) {
            throw new IllegalArgumentException("統合版人数がオンライン人数を超えています");
        }
    }
}
