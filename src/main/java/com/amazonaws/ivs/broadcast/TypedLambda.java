package com.amazonaws.ivs.broadcast;

/**
 * A callback that receives one value of type T.
 */
public interface TypedLambda<T> {
    /**
     * Called once per value, and nothing is returned to the caller.
     */
    void op(T value);
}
