package jp.pelderen.unifiedban.lib.gson;

import java.lang.reflect.Type;

/**
 * Creates instances of a particular type.
 *
 * @param <T> the instance type that the creator returns
 *     <p>A use case for implementing an instance creator is when working with objects that lack
 *     usable no-argument constructors. For example, immutable objects can have a tricky instance
 *     creation. In those cases, an instance creator can be used to encapsulate the construction
 *     logic and create the instance of the object.
 */
public interface InstanceCreator<T> {

  /**
   * Creates an instance of type {@code T}; the {@code type} parameter specifies the
   * generic type such as <code>Constraint&lt;BigDecimal&gt;</code>; however, {@code
   * T} would be {@code Constraint&lt;?&gt;}.
   *
   * <p>The method should <b>not</b> put the new instance into the object tree; Gson automatically
   * does that. If the method does put the instance in the object tree, parts of it might get
   * overwritten, as the expected instance to be returned is based on the original object tree
   * instances.
   *
   * <p>For example, for the type <code>Toy.class</code>: <code>
   * Toy createInstance(Type type) {
   *   return new Toy();
   * }
   * </code>
   *
   * @param type the parameterized type of the object that should be created
   * @return a default object instance. Must not be {@code null} in case of non-abstract types.
   *     Neither {@code null} nor an incompatible object must be returned in case of abstract
   *     types.
   */
  public T createInstance(Type type);
}
