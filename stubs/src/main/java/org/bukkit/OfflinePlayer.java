// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
