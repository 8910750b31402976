// Stand-in for the Floodgate API: the members UnifiedBan reflects on, and the stand-in server's
// registry of the Bedrock players it lets in.
package org.geysermc.floodgate.util;

import java.util.UUID;

public final class LinkedPlayer {
    private final UUID javaUniqueId;

    public LinkedPlayer(UUID javaUniqueId) {
        this.javaUniqueId = javaUniqueId;
    }

    public UUID getJavaUniqueId() {
        return javaUniqueId;
    }
}
