package app.net;

/**
 * Holder of an out-parameter: the callee sets value.
 */
public final class Argument2<T>
{
    public Object value;
}
