/*
 * Dashboard counters plus recent bans. Every counter must be zero or more, and the ban list is
 * kept as an unmodifiable copy.
 */
package jp.pelderen.unifiedban.model;

import java.util.List;

public record DashboardStats(
    long totalPeople,
    long javaPeople,
    long bedrockPeople,
    long activeBans,
    long totalBans,
    List<DashboardBanEntry> recentBans
) {
    public DashboardStats {
        if (totalPeople < 0
            || javaPeople < 0
            || bedrockPeople < 0
            || activeBans < 0
            || totalBans < 0) {
            throw new IllegalArgumentException("dashboard counters cannot be negative");
        }
        // List.copyOf throws on a null list or a null element.
        recentBans = List.copyOf(recentBans);
    }

    /**
     * All counters zero and no recent bans.
     */
    public static DashboardStats empty() {
        return new DashboardStats(0, 0, 0, 0, 0, List.of());
    }
}
