package functions;

import lambda.BaseFunction;

/**
 * A one-argument function over untyped values, so implementations check types themselves.
 */
public interface Converter extends BaseFunction {
    Object convert(Object object);
}
