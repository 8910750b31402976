// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
