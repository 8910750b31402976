/*
 * Parses a compact duration such as 1w3d into a Duration. The input is trimmed and lower-cased,
 * then read part by part, where each part is a number followed by one unit letter: s, m, h, d or
 * w. The parts are summed as seconds. Words meaning permanent are rejected with their own message.
 * Any other malformed, zero or overflowing input becomes the one IllegalArgumentException built by
 * invalid().
 */
package jp.pelderen.unifiedban.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
    /**
     * The pattern allows no sign, so each amount is zero or more and never negative.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])", Pattern.CASE_INSENSITIVE);

    private DurationParser() {
    }

    public static Duration parse(String input) {
        String value = input.trim().toLowerCase(Locale.ROOT);
        if (value.equals("permanent") || value.equals("perm") || value.equals("無期限")) {
            throw new IllegalArgumentException("無期限はbanコマンドを使用してください");
        }
        try {
            Matcher matcher = PART.matcher(value);
            long seconds = 0L;
            int cursor = 0;
            // For "1w3d", the loop matches 1w at 0..2 and then 3d at 2..4, giving 604800 + 259200
            // = 864000 seconds, and the cursor ends at 4.
            while (matcher.find()) {
                // Parts must follow one another with nothing in between
                if (matcher.start() != cursor) {
                    throw invalid();
                }
                // A digit run too long for a long throws NumberFormatException, which the catch
                // below turns into invalid().
                long amount = Long.parseLong(matcher.group(1));
                long multiplier = switch (matcher.group(2)) {
                    case "s" -> 1L;
                    case "m" -> 60L;
                    case "h" -> 3600L;
                    case "d" -> 86400L;
                    case "w" -> 604800L;
                    // After lower-casing, the pattern lets through only these five letters.
                    default -> throw invalid();
                };
                // On overflow the exact arithmetic throws ArithmeticException instead of wrapping,
                // and the catch rejects the input.
                seconds = Math.addExact(seconds, Math.multiplyExact(amount, multiplier));
                cursor = matcher.end();
            }
            // This rejects trailing text after the last part, input with no part at all (the
            // cursor stays 0) and totals of zero such as "0m".
            if (cursor != value.length() || seconds <= 0L) {
                throw invalid();
            }
            // A ban's expiry, now plus the total in milliseconds, must fit a long as well.
            Math.addExact(System.currentTimeMillis(), Math.multiplyExact(seconds, 1000L));
            return Duration.ofSeconds(seconds);
        } catch (ArithmeticException | NumberFormatException exception) {
            throw invalid();
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("期間は30m、12h、7d、1w3dの形式で指定してください");
    }
}
