package jp.pelderen.unifiedban.lib.gson;

import java.io.IOException;

import jp.pelderen.unifiedban.lib.gson.stream.JsonReader;

/**
 * A strategy that is used for reading Number instances.
 *
 */
public interface ToNumberStrategy {
  /**
   * Returns a deserialized number in the specified object reader.
   * @param in the reader to use for deserialization
   * @return a deserialized number in the specified object reader.
   * @throws IOException
   * @throws JsonParseException
   */
  public Number readNumber(JsonReader in) throws IOException;
}
