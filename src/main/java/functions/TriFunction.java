/*
 * Untyped three-argument function contract returning Object, typed as a Kotlin Function.
 */
package functions;

import kotlin.Function;

public interface TriFunction extends Function {
    Object apply(Object v1, Object v2, Object v3);
}
