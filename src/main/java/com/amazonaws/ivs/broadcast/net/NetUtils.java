/*
 * Declares an empty final class with no fields or methods.
 */
package com.amazonaws.ivs.broadcast.net;

public final class NetUtils {
}
