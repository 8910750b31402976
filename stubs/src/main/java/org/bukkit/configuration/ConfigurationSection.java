// Stand-in for the Paper server API: only the members that UnifiedBan uses.
package org.bukkit.configuration;

/** Paths are keys joined with dots, such as "storage.api-url". */
public interface ConfigurationSection {
    String getString(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    void set(String path, Object value);
}
