/**
 * Makes Error Prone flag ignored return values from this package's methods by default.
 */
@CheckReturnValue
package jp.pelderen.unifiedban.lib.gson.stream;

import com.google.errorprone.annotations.CheckReturnValue;
