// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** sendMessage(Component) comes from Audience, as on Paper. */
public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);
}
