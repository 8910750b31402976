/*
 * Person summary with names, identity keys, any active ban, ban count and reputation. Both lists
 * are copied as unmodifiable, and reputation must be 0 to 20.
 */
package jp.pelderen.unifiedban.model;

import java.util.List;

public record PersonInfo(
    String personId,
    List<String> names,
    List<IdentityKey> identities,
    BanRecord activeBan,
    int totalBans,
    int reputation
) {
    public PersonInfo {
        names = List.copyOf(names);
        identities = List.copyOf(identities);
        if (reputation < 0 || reputation > 20) {
            throw new IllegalArgumentException("invalid reputation");
        }
    }
}
