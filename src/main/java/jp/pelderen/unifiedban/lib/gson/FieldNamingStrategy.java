package jp.pelderen.unifiedban.lib.gson;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * An extension that unifies `naming convention` interfaces as {@link FieldNamingPolicy} and {@link SerializedName},
 * into a single interface that returns the serialized name of the field.
 *
 * @see FieldNamingPolicy
 * @see SerializedName
 * @see FieldNamingStrategy#translateName(Field)
 */
public interface FieldNamingStrategy {

  /**
   * Translates the field name into its Json field name representation.
   *
   * @param f the field object that we are translating
   * @return the translated field name.
   */
  String translateName(Field f);

  /**
   * Returns the alternate names of a field. By default no alternate names are provided and an
   * empty list is returned.
   */
  default List<String> alternateNames(Field field) {
    // Collections.emptyList() is immutable, so callers must not add to it. Override to accept
    // extra names when reading.
    return Collections.emptyList();
  }
}
