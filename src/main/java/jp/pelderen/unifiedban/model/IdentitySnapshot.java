/*
 * Holds a player's name, whether they play the Bedrock edition, and the identity keys used to find
 * their person record. The builder always starts with the account UUID key. It skips null or blank
 * values and ignores duplicates while keeping first-added order. For non-Bedrock players it also
 * adds the account UUID as a Java UUID key.
 */
package jp.pelderen.unifiedban.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** A player's current name, edition and stable identity keys. */
public record IdentitySnapshot(
    String currentName,
    boolean bedrock,
    List<IdentityKey> keys
) {
    /**
     * The name must be non-blank and at most 64 characters. Keys become an unmodifiable, non-empty
     * copy, and a null element makes List.copyOf throw.
     */
    public IdentitySnapshot {
        Objects.requireNonNull(currentName, "currentName");
        if (currentName.isBlank() || currentName.length() > 64) {
            throw new IllegalArgumentException("currentName must contain 1-64 characters");
        }
        keys = List.copyOf(keys);
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("at least one stable identity key is required");
        }
    }

    public static Builder builder(UUID accountUuid, String name) {
        return new Builder(accountUuid, name);
    }

    public static final class Builder {
        private final String name;
        private final Set<IdentityKey> keys = new LinkedHashSet<>();
        private boolean bedrock;

        private Builder(UUID accountUuid, String name) {
            this.name = Objects.requireNonNull(name, "name");
            add(IdentityKey.Kind.ACCOUNT_UUID, Objects.requireNonNull(accountUuid, "accountUuid").toString());
        }

        public Builder bedrock(boolean value) {
            this.bedrock = value;
            return this;
        }

        public Builder add(IdentityKey.Kind kind, Object value) {
            // The value is stored as its toString form, so adding null or a blank string leaves
            // the keys unchanged.
            if (value != null && !value.toString().isBlank()) {
                keys.add(new IdentityKey(kind, value.toString()));
            }
            return this;
        }

        public IdentitySnapshot build() {
            // orElseThrow cannot fail because the constructor always adds the account key.
            // Example: a Java player with account UUID u gets the keys [ACCOUNT_UUID u, JAVA_UUID
            // u].
            if (!bedrock) {
                IdentityKey account = keys.stream()
                    .filter(key -> key.kind() == IdentityKey.Kind.ACCOUNT_UUID)
                    .findFirst()
                    .orElseThrow();
                add(IdentityKey.Kind.JAVA_UUID, account.value());
            }
            return new IdentitySnapshot(
                name,
                bedrock,
                List.copyOf(keys)
            );
        }
    }
}
