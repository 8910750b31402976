package jp.pelderen.unifiedban.lib.gson;

import jp.pelderen.unifiedban.lib.gson.reflect.TypeToken;

/**
 * Creates type adapters for set of related types. Type adapter factories are useful when an
 * annotation or other metadata is needed to create a type adapter.
 *
 * <p>Suppose we want the names of primitive booleans to be quoted in JSON even though they're
 * normally not. This factory will create {@code isFoo}, a quoting boolean type adapter. We then
 * register the factory so Gson will use it for all boolean fields.
 *
 * <pre>{@code
 * public class QuotedBooleans implements TypeAdapterFactory {
 *   public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
 *     Class<T> rawType = type.getRawType();
 *     if (rawType != boolean.class && rawType != Boolean.class) {
 *       return null;
 *     }
 *     @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
 *     TypeAdapter<T> booleanAdapter = (TypeAdapter<T>) isFoo;
 *     return booleanAdapter;
 *   }
 * };
 *
 * TypeAdapter<Boolean> isFoo = new TypeAdapter<Boolean>() {
 *   public Boolean read(JsonReader in) throws IOException {
 *     return Boolean.parseBoolean(in.nextString());
 *   }
 *   public void write(JsonWriter out, Boolean value) throws IOException {
 *     out.value(Boolean.toString(value));
 *   }
 * };
 *
 * Gson gson = new GsonBuilder()
 *     .registerTypeAdapterFactory(new QuotedBooleans())
 *     .create();
 * }</pre>
 *
 * <p>The type adapter above is used both to serialize and deserialize JSON, however it may be
 * used for just one direction by extending {@code TypeAdapter} instead of implementing this
 * interface, and throwing {@link java.lang.UnsupportedOperationException} for the other direction.
 *
 * <p>Alternatively this same functionality can be implemented using annotations. To do this,
 * register a {@linkplain JsonAdapter JSON adapter}:
 *
 * <pre>{@code
 * @JsonAdapter(BooleanJsonDeserializer.class)
 * public class Foo {
 *   ...
 * }
 *
 * public class BooleanJsonDeserializer implements JsonDeserializer<Boolean>  {
 *   public Boolean deserialize(JsonElement json,
 *       Type typeOfT, JsonDeserializationContext context)
 *       throws JsonParseException {
 *         Class<?> rawType = (Class<?>) typeOfT;
 *         return json.getAsBoolean();
 *   }
 * }
 * }</pre>
 *
 * This annotation based approach is more declarative, and the special type can be handled at the
 * same time as the class it is used on. The approaches can be combined, such as if the annotated
 * class has static fields of the same type as itself.
 *
 */
public interface TypeAdapterFactory {

  /**
   * Returns a type adapter for {@code type}, or null if this factory doesn't support {@code type}.
   */
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
