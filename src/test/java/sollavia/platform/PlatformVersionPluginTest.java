/*
 * Checks the plug-in's whole life under Robolectric. Once attached through a binding that carries
 * the test's messenger, it must answer getPlatformVersion on the sollavia_platform_interface
 * channel with "Android" and the device release. It must report an unknown method as not
 * implemented, and give no real answer once it is detached.
 */
package sollavia.platform;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformVersionPluginTest {
    /**
     * Records each reply in the order it arrives: a success value, an error's code, or the word
     * notImplemented. One list comparison can then check all three calls.
     */
    private final List<Object> replies = new ArrayList<>();
    private final MethodChannel.Result result = new MethodChannel.Result() {
        @Override public void success(Object value) { replies.add(value); }
        @Override public void error(String code, String message, Object details) { replies.add(code); }
        @Override public void notImplemented() { replies.add("notImplemented"); }
    };

    @Test
    public void answersPlatformVersionUntilDetached() {
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
        PlatformVersionPlugin plugin = new PlatformVersionPlugin();
        plugin.onAttachedToEngine(binding);
        messenger.invokeMethod("sollavia_platform_interface", "getPlatformVersion", null, result);
        messenger.invokeMethod("sollavia_platform_interface", "getBatteryLevel", null, result);
        plugin.onDetachedFromEngine(binding);
        // Sent after detaching; the test expects notImplemented back, the same reply as for an
        // unknown method.
        messenger.invokeMethod("sollavia_platform_interface", "getPlatformVersion", null, result);
        assertEquals(List.of("Android " + Build.VERSION.RELEASE, "notImplemented", "notImplemented"), replies);
    }
}
