package jp.pelderen.unifiedban.lib.gson;

/** Strictness enumeration which specifies how strict a reader or writer should behave with regards to the spec, currently followed versions are:
 * <ul>
 *   <li>RFC 8259 - default strictness of {@link Gson}
 *   <li>RFC 7159
 *  </ul> */
public enum Strictness {
    /** Lenient parsing. Also parses the following complementary to strict parsing: 
     * <ul>
     *  <li>Top-level values of any type
     *  <li>Documents which contain only white-space after the first JSON value
     *  <li>Numbers given in exponential form
     *  <li>Numbers starting with leading zeros
     * </ul>
     * This strictness is also used if lenient is enabled and the legacy strictness is <i>not</i>. In that case, in addition the following is allowed:
     * <ul>
     *  <li>Various number formats, like {@code .}{@code 1}, {@code 1.}, {@code Infinity}, {@code NaN}
     * </ul> */
  LENIENT,
  /** Legacy behavior, equivalent to {@link #LENIENT} except for number formats: In this strictness numbers are parsed just like
   * in {@link #STRICT}. In lenient mode numbers are technically also parsed leniently, but the underlying parser has limited lenient support 
   * for numbers. */
  LEGACY_STRICT,
  /** Strict parsing; parse exactly according to the specification. */
  STRICT
}
