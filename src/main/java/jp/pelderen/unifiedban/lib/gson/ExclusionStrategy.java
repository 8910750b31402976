package jp.pelderen.unifiedban.lib.gson;

/**
 * Defines a strategy to determine if the field/class is eligible to be serialized or deserialized by Gson. The
 * strategy can be applied to all objects that are serialized or deserialized by Gson, or it can be applied to one
 * specific field on target objects.
 *
 * <p>In some cases, you may not want ALL your fields or classes of a specific type to be serialized or deserialized;
 * you can tell Gson which fields or top-level types to skip when doing serialization or deserialization. To achieve
 * this, Gson provides this {@link ExclusionStrategy} interface that can either be registered:
 *
 * <ul>
 *   <li>Globally into your Gson object using
 *       {@link GsonBuilder#addSerializationExclusionStrategy(ExclusionStrategy)} and {@link GsonBuilder#addDeserializationExclusionStrategy(ExclusionStrategy)}.
 *   <li>Only on specific classes by using the {@link Expose} annotation.
 *       {@link GsonBuilder#excludeFieldsWithoutExposeAnnotation()}.
 * </ul>
 *
 * @see FieldAttributes
 */
public interface ExclusionStrategy {
  /**
   * Implementers can choose to exclude/skip serialization or deserialization of classes.
   *
   * @param clazz the {@code Class} that Gson is either serializing or deserializing
   * @return true if the class should be skipped; otherwise return false.
   */
  public boolean shouldSkipClass(Class<?> clazz);

  /**
   * Implementers can choose to exclude/skip serialization or deserialization of fields.
   *
   * @param f the {@code FieldAttributes} for the field to check
   * @return true if the field should be ignored; otherwise false
   */
  public boolean shouldSkipField(FieldAttributes f);
}
