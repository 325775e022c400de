/*
 * Plays the Flutter engine for three plug-ins, one test each, and prints every Dart-side call and
 * reply. Each test attaches a plug-in to a shared binding built on a local messenger. It then
 * calls methods through that messenger, listens on event channels and sometimes fakes the outside
 * world, such as a delivered message or a lock-service broadcast. Robolectric supplies the
 * application, the activity, the Bluetooth adapter and the main looper.
 */
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.twilio.TwilioConversationsPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import miwa.lock.MiwaLockPlugin;
import org.robolectric.Robolectric;
import java.util.Map;
import sollavia.platform.PlatformVersionPlugin;

/** Plays the Flutter engine: attaches the plug-ins to a messenger, calls them as Dart would and prints the replies. */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh messenger and
     * binding.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);

    /**
     * The request is printed first. Whichever of the three Result outcomes the handler picks is
     * then printed as the reply.
     */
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
        // The first updateToken finds no client yet, so ConversationsMethodHandler creates one and
        // answers from the SDK's callback.
        call("twilio_conversations", "updateToken", Map.of("token", "token-1"));
        System.out.println("-> listen twilio_conversations/conversation");
        // Listening before createConversation means the client-wide events of that creation are
        // printed as well.
        messenger.listen("twilio_conversations/conversation", null, event -> System.out.println("<- event " + event));
        call("twilio_conversations", "createConversation", Map.of("friendlyName", "Lobby"));
        // This takes the first sid in the plug-in's shared conversations map, which
        // ConversationStore.add fills. With one conversation created so far, that sid is the new
        // one.
        String sid = TwilioConversationsPlugin.Companion.getConversations().keySet().iterator().next();
        System.out.println("-> listen twilio_conversations/conversation/" + sid);
        // Listening on the per-conversation channel runs ConversationStore's onListen, which
        // attaches a ConversationEventListener to that sid.
        messenger.listen("twilio_conversations/conversation/" + sid, null, event -> System.out.println("<- event " + event));
        System.out.println("(the service delivers a message from ann)");
        TwilioConversationsPlugin.Companion.getConversations().get(sid).sendMessage("ann", "hello");
        // This sends no friendlyName, to show the reply when the argument is missing.
        call("twilio_conversations", "createConversation", Map.of());
    }

    @Test
    public void miwaLockPlugin() {
        MiwaLockPlugin plugin = new MiwaLockPlugin();
        plugin.onAttachedToEngine(binding);
        plugin.onAttachedToActivity(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).setup().get()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The listener is registered before startAuth, so the result broadcast below reaches Dart.
        messenger.listen("miwa_lock_plugin/receive_result", null, event -> System.out.println("<- receive_result " + event));
        // ext1 is 96 hex characters, made of "AB" repeated 48 times. ext2 is sent empty.
        call("miwa_lock_plugin/methods", "addKey", Map.of("basic", "000001F5", "ext1", "AB".repeat(48), "ext2", "",
                "name", "Room 501", "room", 501, "checkInMillis", 0L, "checkOutMillis", 4_102_444_800_000L));
        call("miwa_lock_plugin/methods", "loadKeyData", null);
        call("miwa_lock_plugin/methods", "startAuth", Map.of("keyId", 1));
        // The shadow application records every service started. This takes the next one, expected
        // to be the one startAuth started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("   (lock service started: " + started.getAction() + " " + started.getExtras() + ")");
        System.out.println("(the lock service broadcasts result 0)");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zallania.miwasppservice.action_notify")
                .putExtra("ext_notify_type", 100).putExtra("ext_result", 0));
        // Robolectric delivers broadcasts through the main looper, so idling it runs the plug-in's
        // receiver before getNgInfo is called.
        shadowOf(Looper.getMainLooper()).idle();
        call("miwa_lock_plugin/methods", "getNgInfo", null);
        call("miwa_lock_plugin/methods", "stopService", null);
    }
}
