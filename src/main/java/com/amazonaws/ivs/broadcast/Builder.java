package com.amazonaws.ivs.broadcast;

/**
 * Edits a configuration object and returns the one to use.
 */
public interface Builder<T> {
    /**
     * An op may edit value and return it, or return a different object. The caller goes by the
     * returned one.
     */
    T op(T value);
}
