package jp.pelderen.unifiedban.lib.gson.internal.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker that exempts the annotated element from JRE requirement checks.
 */
@Retention(RetentionPolicy.CLASS)
@Target({
  // Class retention keeps the marker in bytecode for build-time checking tools, but it cannot be
  // seen through reflection at runtime.
  ElementType.METHOD,
  ElementType.CONSTRUCTOR,
  ElementType.TYPE,
  ElementType.FIELD
})
@interface IgnoreJRERequirement {}
