// Stand-in for the Flutter engine's plug-in registry types (the engine is not served).
package io.flutter.plugin.common;

/**
 * Far smaller than Flutter's interface.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
