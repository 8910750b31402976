// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package org.bukkit.scheduler;

/** Returned by the scheduler, as on the server; UnifiedBan keeps no handle. */
public interface BukkitTask {
}
