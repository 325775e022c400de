import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.twilio.TwilioConversationsPlugin;
import java.util.Map;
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

    @Test
    public void twilioConversationsPlugin() {
        new TwilioConversationsPlugin().onAttachedToEngine(binding);
        call("twilio_conversations", "updateToken", Map.of("token", "token-1"));
        System.out.println("-> listen twilio_conversations/conversation");
        messenger.listen("twilio_conversations/conversation", null, event -> System.out.println("<- event " + event));
        call("twilio_conversations", "createConversation", Map.of("friendlyName", "Lobby"));
        String sid = TwilioConversationsPlugin.Companion.getConversations().keySet().iterator().next();
        System.out.println("-> listen twilio_conversations/conversation/" + sid);
        messenger.listen("twilio_conversations/conversation/" + sid, null, event -> System.out.println("<- event " + event));
        System.out.println("(the service delivers a message from ann)");
        TwilioConversationsPlugin.Companion.getConversations().get(sid).sendMessage("ann", "hello");
        call("twilio_conversations", "createConversation", Map.of());
    }
}
