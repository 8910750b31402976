// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    @Override
    String getName();

    void kick(Component message);
}
