package com.amazonaws.ivs.broadcast;

/**
 * An object that holds native resources until release() is called.
 */
public interface Releasable {
    /**
     * Called once the holder is done, and the native resources go with it.
     */
    void release();
}
