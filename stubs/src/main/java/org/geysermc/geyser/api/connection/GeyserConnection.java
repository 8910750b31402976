// Stand-in for the Geyser API: the members UnifiedBan reflects on, and the stand-in server's
// registry of Bedrock players who come through Geyser without Floodgate.
package org.geysermc.geyser.api.connection;

import java.util.UUID;

/** A Bedrock player's session: the Java UUID it plays under and its XUID. */
public record GeyserConnection(UUID javaUuid, String xuid) {
}
