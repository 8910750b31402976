package jp.pelderen.unifiedban.lib.gson.internal;

import java.io.IOException;

import jp.pelderen.unifiedban.lib.gson.stream.JsonReader;

/**
 * Internal-access bridge to {@link JsonReader} for the other Gson packages.
 */
public abstract class JsonReaderInternalAccess {

    /**
     * Volatile, so a value assigned on one thread is visible to readers on other threads without
     * locking.
     */
    public static volatile JsonReaderInternalAccess INSTANCE;

    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
