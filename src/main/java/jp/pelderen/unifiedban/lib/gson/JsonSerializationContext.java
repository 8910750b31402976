package jp.pelderen.unifiedban.lib.gson;

import java.lang.reflect.Type;

/** Context for serialization that is passed to a custom serializer during invocation of its
 * {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)} method.
 */
public interface JsonSerializationContext {
  /**
   * Invokes default serialization on the specified object and its fields.
   * 
   * @param src the object that needs to be serialized.
   * @return a tree of {@link JsonElement}s corresponding to the serialized form of {@code src}.
   */
  public JsonElement serialize(Object src);
  
  /**
   * Invokes default serialization on the specified object and its fields.
   * 
   * @param src the object that needs to be serialized.
   * @param typeOfSrc The specific genericized type of src. You can obtain this type by using the
   *     {@link TypeToken} class. For example, to get the type for {@code Collection<Foo>}, you
   *     should use:
   *     <pre>
   *     Type typeOfSrc = new TypeToken&lt;Collection&lt;Foo&gt;&gt;(){}.getType();
   *     </pre>
   * @return a tree of {@link JsonElement}s corresponding to the serialized form of {@code src}.
   */
  public JsonElement serialize(Object src, Type typeOfSrc);
}
