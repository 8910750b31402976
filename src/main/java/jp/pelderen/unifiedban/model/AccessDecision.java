/*
 * Result of a login check: an optional active ban, a reputation of 0 to 20, and an optional
 * threshold of 0 to 19. The constructor rejects a reputationBlocked flag that disagrees with those
 * values.
 */
package jp.pelderen.unifiedban.model;

public record AccessDecision(
    BanRecord ban,
    int reputation,
    Integer minimumReputation,
    boolean reputationBlocked
) {
    public AccessDecision {
        if (reputation < 0 || reputation > 20) {
            throw new IllegalArgumentException("reputation must be between 0 and 20");
        }
        if (minimumReputation != null && (minimumReputation < 0 || minimumReputation > 19)) {
            throw new IllegalArgumentException("minimumReputation must be null or between 0 and 19");
        }
        // Blocked exactly when a threshold exists and reputation is at or below it: 5 with
        // threshold 5 is blocked, 6 is not, and a null threshold never blocks.
        boolean expected = minimumReputation != null && reputation <= minimumReputation;
        if (reputationBlocked != expected) {
            throw new IllegalArgumentException("reputationBlocked does not match the supplied values");
        }
    }

    public boolean denied() {
        return ban != null || reputationBlocked;
    }
}
