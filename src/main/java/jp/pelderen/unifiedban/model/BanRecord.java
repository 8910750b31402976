/*
 * A ban on a person; a null expiresAt means the ban never expires.
 */
package jp.pelderen.unifiedban.model;

public record BanRecord(
    String id,
    String personId,
    String reason,
    String actor,
    long createdAt,
    Long expiresAt,
    boolean active
) {
    public boolean permanent() {
        return expiresAt == null;
    }
}
