package jp.pelderen.unifiedban.lib.gson.internal.bind;

import jp.pelderen.unifiedban.lib.gson.TypeAdapter;

/**
 * A type adapter that exposes the type adapter it delegates serialization to.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

    /**
     * Returns the type adapter that will be used for serializing.
     */
    public abstract TypeAdapter<T> getSerializationDelegate();
}
