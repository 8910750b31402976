// Stand-in for the Floodgate API: the members UnifiedBan reflects on, and the stand-in server's
// registry of the Bedrock players it lets in.
package org.geysermc.floodgate.api.player;

import java.util.UUID;

import org.geysermc.floodgate.util.LinkedPlayer;

public final class FloodgatePlayer {
    private final UUID javaUniqueId;
    private final String xuid;
    private final LinkedPlayer linkedPlayer;

    /** linkedPlayer is null when the Bedrock account is linked to no Java account. */
    public FloodgatePlayer(UUID javaUniqueId, String xuid, LinkedPlayer linkedPlayer) {
        this.javaUniqueId = javaUniqueId;
        this.xuid = xuid;
        this.linkedPlayer = linkedPlayer;
    }

    public UUID getJavaUniqueId() {
        return javaUniqueId;
    }

    public String getXuid() {
        return xuid;
    }

    public LinkedPlayer getLinkedPlayer() {
        return linkedPlayer;
    }
}
