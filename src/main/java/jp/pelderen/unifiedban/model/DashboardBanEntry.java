/*
 * A ban row for the dashboard, carrying the person's display name. The constructor rejects a null
 * id, personId, reason or actor, while displayName and expiresAt may be null.
 */
package jp.pelderen.unifiedban.model;

import java.util.Objects;

public record DashboardBanEntry(
    String id,
    String personId,
    String displayName,
    String reason,
    String actor,
    long createdAt,
    Long expiresAt,
    boolean active
) {
    public DashboardBanEntry {
        id = Objects.requireNonNull(id, "id");
        personId = Objects.requireNonNull(personId, "personId");
        reason = Objects.requireNonNull(reason, "reason");
        actor = Objects.requireNonNull(actor, "actor");
    }
}
