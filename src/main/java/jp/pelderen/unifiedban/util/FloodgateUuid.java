/*
 * Converts between a Bedrock XUID given as text and a UUID whose upper 64 bits are zero and whose
 * lower 64 bits hold the XUID. normalizeXuid accepts decimal, 0x-prefixed hex or bare hex, checks
 * that the value lies in 1..2^64-1 and returns it in canonical decimal. fromXuid and toXuid both
 * pass through it, so both directions apply the same range rules.
 */
package jp.pelderen.unifiedban.util;

import java.math.BigInteger;
import java.util.Locale;
import java.util.UUID;

public final class FloodgateUuid {
    /**
     * This is 2^64-1, the largest unsigned 64-bit value.
     */
    private static final BigInteger MAX_UNSIGNED_LONG = new BigInteger("18446744073709551615");

    private FloodgateUuid() {
    }

    public static String normalizeXuid(String raw) {
        if (raw == null) {
            throw invalid();
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        final BigInteger xuid;
        try {
            // A bare "0x" skips this branch, fails both patterns below and is rejected.
            if (value.startsWith("0x") && value.length() > 2) {
                xuid = new BigInteger(value.substring(2), 16);
            } else if (value.matches("[0-9]+")) {
                xuid = new BigInteger(value, 10);
            } else if (value.matches("[0-9a-f]+")) {
                xuid = new BigInteger(value, 16);
            } else {
                throw invalid();
            }
        } catch (NumberFormatException exception) {
            throw invalid();
        }
        // Zero is rejected as well as anything wider than 64 bits.
        if (xuid.signum() <= 0 || xuid.compareTo(MAX_UNSIGNED_LONG) > 0) {
            throw new IllegalArgumentException("XUIDが64bitの範囲外です");
        }
        return xuid.toString(10);
    }

    // Floodgate UUIDs have zero upper 64 bits and the XUID in the lower 64 bits
    public static UUID fromXuid(String raw) {
        BigInteger xuid = new BigInteger(normalizeXuid(raw), 10);
        // The value is padded to 16 hex digits and split 4+12; XUID 255 gives
        // 00000000-0000-0000-0000-0000000000ff.
        String hex = String.format("%016x", xuid);
        return UUID.fromString("00000000-0000-0000-" + hex.substring(0, 4) + "-" + hex.substring(4));
    }

    public static String toXuid(UUID floodgateUuid) {
        if (floodgateUuid == null || floodgateUuid.getMostSignificantBits() != 0L) {
            throw new IllegalArgumentException("Floodgate形式のUUIDではありません");
        }
        // Long.toUnsignedString turns XUIDs above Long.MAX_VALUE, held as negative longs, back
        // into positive decimal text.
        return normalizeXuid(Long.toUnsignedString(floodgateUuid.getLeastSignificantBits()));
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("XUIDは10進数または0x付き16進数で指定してください");
    }
}
