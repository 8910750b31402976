package jp.pelderen.unifiedban.lib.gson.internal;

/** Implemented by classes that construct an object of a specific class. */
public interface ObjectConstructor<T> {
    /**
     * Builds and returns an object of type T on each call.
     */
    public T construct();
}
