package jp.pelderen.unifiedban.lib.gson.internal;

/** Build constants of the bundled Gson. */
public final class GsonBuildConfig {

    private GsonBuildConfig() {}

    /**
     * A compile-time constant, so code that reads it inlines the value and must be recompiled if
     * it changes.
     */
    public static final String VERSION = "2.14.0";
}
