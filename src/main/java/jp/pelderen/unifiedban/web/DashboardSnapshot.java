/*
 * Holds an immutable picture of dashboard state at one moment: timestamps, plugin version,
 * availability of the database, Floodgate and Geyser, runtime player counters and ban stats. The
 * compact constructor rejects a null version or null stats. It also rejects negative counters and
 * a Bedrock player count larger than the online player count.
 */
package jp.pelderen.unifiedban.web;

import java.util.Objects;

import jp.pelderen.unifiedban.model.DashboardStats;

public record DashboardSnapshot(long generatedAt,
                                long startedAt,
                                String pluginVersion,
                                boolean databaseAvailable,
                                long databaseUpdatedAt,
                                boolean floodgateAvailable,
                                boolean geyserAvailable,
                                int onlinePlayers,
                                int bedrockPlayers,
                                int pendingIdentities,
                                DashboardStats stats) {
    public DashboardSnapshot {
        Objects.requireNonNull(pluginVersion, "pluginVersion");
        Objects.requireNonNull(stats, "stats");
        if (onlinePlayers < 0 || bedrockPlayers < 0 || bedrockPlayers > onlinePlayers
                || pendingIdentities < 0) {
            throw new IllegalArgumentException("invalid dashboard runtime counters");
        }
    }

    /**
     * Builds the starting snapshot for use before any data is gathered: everything is marked
     * unavailable, the counters and database time are zero and the stats are empty, while
     * generatedAt is stamped with the current time.
     */
    public static DashboardSnapshot initial(String pluginVersion, long startedAt) {
        return new DashboardSnapshot(System.currentTimeMillis(), startedAt, pluginVersion,
                false, 0L, false, false, 0, 0, 0, DashboardStats.empty());
    }
}
