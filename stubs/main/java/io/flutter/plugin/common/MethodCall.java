package io.flutter.plugin.common;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call (the engine is not available here): a method name
 * and its arguments, read by key when they are a map.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument under key, or null when there are no arguments; arguments that are not a map
     * have no keys.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // JSONObject arguments throw here; Flutter reads them by key.
        if (!(arguments instanceof Map)) {
            throw new ClassCastException();
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
