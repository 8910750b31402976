package jp.pelderen.unifiedban.identity;

import java.util.UUID;

import jp.pelderen.unifiedban.model.IdentitySnapshot;

/** Isolates optional Floodgate/Geyser APIs from the rest of the plugin. */
public interface BedrockIdentityProvider {
    /**
     * Implementations return a snapshot even when no Bedrock API is installed.
     */
    IdentitySnapshot resolve(UUID accountUuid, String currentName);

    ApiAvailability availability();

    record ApiAvailability(boolean floodgate, boolean geyser) {}
}
