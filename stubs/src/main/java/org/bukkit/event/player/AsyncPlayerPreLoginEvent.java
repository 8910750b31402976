// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

/** Fired off the main thread before a player is let in. */
public class AsyncPlayerPreLoginEvent {
    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    public enum Result {
        ALLOWED,
        KICK_BANNED,
        KICK_OTHER
    }
}
