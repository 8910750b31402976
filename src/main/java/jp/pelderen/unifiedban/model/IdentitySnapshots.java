/*
 * Merges two snapshots of the same player. Keys from both are unioned in order, previous first,
 * and the result takes the latest name.
 */
package jp.pelderen.unifiedban.model;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class IdentitySnapshots {
    private IdentitySnapshots() {
    }

    public static IdentitySnapshot merge(
        IdentitySnapshot previous,
        IdentitySnapshot latest
    ) {
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(latest, "latest");
        Set<IdentityKey> keys = new LinkedHashSet<>(previous.keys());
        keys.addAll(latest.keys());
        // One Bedrock snapshot makes the merged snapshot Bedrock.
        boolean bedrock = previous.bedrock() || latest.bedrock();
        if (bedrock) {
            // 統合版スナップショットに含まれるJava UUIDだけを残し、
            // Java版スナップショット由来のJava UUIDは除外する。
            Set<IdentityKey> linkedJavaKeys = new LinkedHashSet<>();
            addLinkedJavaKeys(previous, linkedJavaKeys);
            addLinkedJavaKeys(latest, linkedJavaKeys);
            // Example: previous Java keys [ACCOUNT_UUID a, JAVA_UUID a] merged with latest Bedrock
            // keys [ACCOUNT_UUID b] gives [ACCOUNT_UUID a, ACCOUNT_UUID b].
            keys.removeIf(key -> key.kind() == IdentityKey.Kind.JAVA_UUID
                && !linkedJavaKeys.contains(key));
        }
        return new IdentitySnapshot(latest.currentName(), bedrock, keys.stream().toList());
    }

    private static void addLinkedJavaKeys(
        IdentitySnapshot snapshot,
        Set<IdentityKey> destination
    ) {
        // Java snapshots contribute no linked keys.
        if (!snapshot.bedrock()) {
            return;
        }
        snapshot.keys().stream()
            .filter(key -> key.kind() == IdentityKey.Kind.JAVA_UUID)
            .forEach(destination::add);
    }
}
