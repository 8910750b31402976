package jp.pelderen.unifiedban.lib.gson.stream;

/** A structure, name, or value type in a JSON-encoded string. */
public enum JsonToken {

    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    /**
     * Reported once the input has no more tokens after the last top-level value.
     */
    END_DOCUMENT
}
