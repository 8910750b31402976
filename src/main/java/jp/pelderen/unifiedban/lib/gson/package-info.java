/**
 * Applies Error Prone's check-return-value rule to the whole package.
 */
@CheckReturnValue
package jp.pelderen.unifiedban.lib.gson;

import com.google.errorprone.annotations.CheckReturnValue;
