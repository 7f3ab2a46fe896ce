/*
 * Untyped one-argument function contract, convert Object to Object, typed as a Kotlin Function.
 */
package functions;

import kotlin.Function;

public interface Converter extends Function {
    Object convert(Object object);
}
