package jp.pelderen.unifiedban.model;

/** One stable identifier of a player, such as an account UUID or an XUID, as text. */
public record IdentityKey(Kind kind, String value) {
    public enum Kind {
        ACCOUNT_UUID,
        JAVA_UUID,
        BEDROCK_XUID,
        FLOODGATE_UUID
    }
}
