import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollavia.platform.PlatformVersionPlugin;

/** Plays the Flutter engine: attaches the plug-ins to a messenger, calls them as Dart would and prints the replies. */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);

    private void call(String channel, String method, Object arguments) {
        System.out.println("-> " + channel + " " + method + " " + arguments);
        messenger.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object value) { System.out.println("<- success " + value); }
            @Override public void error(String code, String message, Object details) {
                System.out.println("<- error " + code + " " + message + " " + details);
            }
            @Override public void notImplemented() { System.out.println("<- notImplemented"); }
        });
    }

    @Test
    public void platformVersionPlugin() {
        new PlatformVersionPlugin().onAttachedToEngine(binding);
        call("sollavia_platform_interface", "getPlatformVersion", null);
        call("sollavia_platform_interface", "getBatteryLevel", null);
    }
}
