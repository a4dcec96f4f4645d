package io.flutter.plugin.platform;

/**
 * Stand-in for the Flutter engine's platform view registry (the engine is not available here).
 */
public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
