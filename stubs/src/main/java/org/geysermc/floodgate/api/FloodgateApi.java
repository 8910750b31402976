// Stand-in for the Floodgate API: the members UnifiedBan reflects on, and the stand-in server's
// registry of the Bedrock players it lets in.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();
    private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public FloodgatePlayer getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return players.containsKey(uuid);
    }

    /** Floodgate UUIDs hold the XUID in the lower 64 bits and zero in the upper ones. */
    public boolean isFloodgateId(UUID uuid) {
        return uuid.getMostSignificantBits() == 0L;
    }

    public void addPlayer(FloodgatePlayer player) {
        players.put(player.getJavaUniqueId(), player);
    }

    public void removePlayer(UUID uuid) {
        players.remove(uuid);
    }
}
