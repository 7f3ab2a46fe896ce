package functions;

import lambda.BaseFunction;

/**
 * A three-argument function with untyped arguments and an untyped result.
 */
public interface TriFunction extends BaseFunction {
    Object apply(Object v1, Object v2, Object v3);
}
