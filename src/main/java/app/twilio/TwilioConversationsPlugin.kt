package app.twilio

import android.content.Context
import android.util.Log
import app.twilio.bridge.ClientEventListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationListener
import com.twilio.conversations.ConversationsClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** TwilioConversationsPlugin */
class TwilioConversationsPlugin : FlutterPlugin {
    /// The MethodChannel that carries the communication between Flutter and native Android
    ///
    /// Its handler is set when the plugin is attached to the Flutter Engine and cleared
    /// when the plugin is detached from it
    private lateinit var channel: MethodChannel

    /// The EventChannel that will listen to Twilio broadcast events
    private lateinit var conversationChannel: EventChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val context: Context = flutterPluginBinding.applicationContext
        val handler = ConversationsMethodHandler(context)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "twilio_conversations")
        channel.setMethodCallHandler(handler)

        // The messenger is kept in the companion, and the event channel below is built from it.
        messenger = flutterPluginBinding.binaryMessenger
        conversationChannel =
            EventChannel(messenger, "twilio_conversations/conversation")
        // Any earlier stream handler is cleared before the new one is set.
        conversationChannel.setStreamHandler(null)
        conversationChannel.setStreamHandler(ConversationStreamHandler())
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        client?.removeAllListeners()
        // Without a client listener there is nothing to detach, and the stream handler is still cleared.
        clientListener?.setEvents(null)
        conversationChannel.setStreamHandler(null)
    }

    class ConversationStreamHandler internal constructor() : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            // Without a client listener the listen request is ignored, and none is added to the client.
            if (clientListener == null) {
                return
            }
            clientListener!!.setEvents(events)
            // Removing all listeners first keeps repeated listens from adding the sink twice.
            client?.removeAllListeners()
            client?.addListener(clientListener!!)
            log("Events attached to conversation event channel.")
        }

        override fun onCancel(arguments: Any?) {
            // Client listeners are removed even when no client listener is set.
            client?.removeAllListeners()
            if (clientListener == null) {
                return
            }
            clientListener!!.setEvents(null)
            log("Events detached from conversation event channel.")
        }
    }

    /**
     * This state lives in the companion, so it is shared by all plugin instances and outlives a
     * detach.
     */
    companion object {
        var client: ConversationsClient? = null
        var clientListener: ClientEventListener? = null
        val conversationListeners = HashMap<String, ConversationListener?>()
        val conversations = HashMap<String, Conversation?>()
        val conversationChannels = HashMap<String, EventChannel?>()
        lateinit var messenger: BinaryMessenger

        fun log(message: String) {
            Log.d("TwilioConversation", message)
        }
    }
}
