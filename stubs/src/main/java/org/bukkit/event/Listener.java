// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package org.bukkit.event;

public interface Listener {
}
