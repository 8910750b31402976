// Stand-in for the Geyser API: the members UnifiedBan reflects on, and the stand-in server's
// registry of Bedrock players who come through Geyser without Floodgate.
package org.geysermc.geyser.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.geyser.api.connection.GeyserConnection;

public final class GeyserApi {
    private static final GeyserApi INSTANCE = new GeyserApi();
    private final Map<UUID, GeyserConnection> connections = new ConcurrentHashMap<>();

    private GeyserApi() {
    }

    public static GeyserApi api() {
        return INSTANCE;
    }

    public GeyserConnection connectionByUuid(UUID uuid) {
        return connections.get(uuid);
    }

    public List<GeyserConnection> onlineConnections() {
        return List.copyOf(connections.values());
    }

    public void addConnection(GeyserConnection connection) {
        connections.put(connection.javaUuid(), connection);
    }

    public void removeConnection(UUID uuid) {
        connections.remove(uuid);
    }
}
