package jp.pelderen.unifiedban.lib.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom deserializer for Json. You should write a custom deserializer, if
 * you are not happy with the default deserialization done by Gson. You will also need to register
 * this deserializer with {@link GsonBuilder}.
 *
 * <p>Let us look at example where defining a deserializer will be useful. The {@code Id} class
 * defined below has two fields containing the ids from {@code MyObject} and {@code MyOtherObject}
 * classes respectively.
 *
 * <pre>{@code
 * public class Id<T> {
 *   private final Class<T> clazz;
 *   private final long value;
 *   public Id(Class<T> clazz, long value) {
 *     this.clazz = clazz;
 *     this.value = value;
 *   }
 *   public long getValue() {
 *     return value;
 *   }
 * }
 * }</pre>
 *
 * <p>The Id class defined above has a generic type and thus its type information is lost when using
 * a default serialization. Suppose we would like to serialize {@code Id} class with the id field
 * containing the complete class name and value, e.g. {@code Id(com.foo.MyObject, 32)} should be
 * serialized to {@code 0.32} and {@code Id(com.foo.MyOtherObject, 11)} should be serialized to
 * {@code 1.11}.
 *
 * <pre>{@code
 * public class IdDeserializer implements JsonDeserializer<Id> {
 *   public Id deserialize(JsonElement json, Type typeOfT,
 *       JsonDeserializationContext context) throws JsonParseException {
 *     String idString = json.getAsString();
 *     int index = idString.indexOf('.');
 *     String className = idString.substring(0, index);
 *     long value = Long.parseLong(idString.substring(index+1));
 *     Class<?> clazz = Class.forName(className);
 *     return new Id(clazz, value);
 *   }
 * }
 * }</pre>
 *
 * and then register the deserializer with Gson as:
 *
 * <pre>{@code
 * Gson gson = new GsonBuilder()
 *     .registerTypeAdapter(Id.class, new IdDeserializer())
 *     .create();
 * }</pre>
 *
 * <p>This custom deserializer can be used to deserialize the serialized form of the Id instance:
 * <br>
 * {@code Id id = gson.fromJson("id": "0.32"}, and it would be equivalent to <br>
 *
 * <pre>{@code Id id = new Id(MyObject.class, 32); }</pre>
 *
 * or <br>
 * {@code Id id = gson.fromJson("id": "1.11"}, and it would be equivalent to: <br>
 *
 * <pre>{@code Id id = new Id(MyOtherObject.class, 11); }</pre>
 */
public interface JsonDeserializer<T> {

  /**
   * Gson invokes this call-back method during deserialization when it encounters a field of the
   * specified type. <p>In the implementation of this call-back method, you should consider
   * invoking {@link JsonDeserializationContext#deserialize(JsonElement, Type)} method to create
   * objects for any non-trivial field of the returned object. However, you should never invoke it
   * on the the same type passing {@code json} since that will cause an infinite loop (Gson will
   * call your call-back method again). </p>
   *
   * @param json The Json data being deserialized
   * @param typeOfT The type of the Object to deserialize to
   * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
   * @throws JsonParseException if json is not in the expected format of {@code typeofT}
   */
  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
