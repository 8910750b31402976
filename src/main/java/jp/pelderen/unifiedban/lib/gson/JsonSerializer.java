package jp.pelderen.unifiedban.lib.gson;

import java.lang.reflect.Type;

/**
 * Interface for Json serialization. This should be implemented by a custom serializer for the specified type of object when using
 * Gson.
 *
 * <p>The following is a trivial example illustrating how a type adapter can be defined and
 * registered.
 *
 * <pre>{@code
 * // [Serialization] - `Person` object --> `name`
 * public class PersonSerializer implements JsonSerializer<Person> {
 *   public JsonElement serialize(Person src, Type typeOfSrc, JsonSerializationContext context) {
 *     JsonObject result = new JsonObject();
 *     result.add("name", new JsonPrimitive(src.getLastName() + ", " + src.getFirstName()));
 *
 *     return result;
 *   }
 * }
 *
 * Gson gson = new GsonBuilder()
 *     .registerTypeAdapter(Person.class, new PersonSerializer())
 *     .create();
 *
 * // Person[firstName: John, lastName: Doe] --> {"name": "Doe, John"}
 * String json = gson.toJson(new Person("John", "Doe"));
 * }</pre>
 *
 * @param <T> type for which the serializer is being registered. It is possible that a serializer
 *     may be asked to serialize a specific generic type of the T.
 */
public interface JsonSerializer<T> {
  /**
   * Gson invokes this call-back method during serialization when it encounters a field of the
   * specified type.
   *  @param src       the object that needs to be converted to Json.
   * @param typeOfSrc the actual type (fully genericized version) of the source object.
   * @param context   the context of the serialization
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
