/**
 * Makes Error Prone flag ignored return values from this package's methods by default.
 */
@CheckReturnValue
package jp.pelderen.unifiedban.lib.gson.annotations;

import com.google.errorprone.annotations.CheckReturnValue;
