/*
 * Keeps the plug-in's shared maps of conversations, event channels and listeners, all keyed by
 * sid, in step. add is idempotent per sid for the channel but always stores the latest
 * Conversation object. remove detaches the listener, drops the handler and forgets the
 * conversation.
 */
package app.twilio.store

import app.twilio.TwilioConversationsPlugin.Companion.conversationChannels
import app.twilio.TwilioConversationsPlugin.Companion.conversationListeners
import app.twilio.TwilioConversationsPlugin.Companion.conversations
import app.twilio.TwilioConversationsPlugin.Companion.log
import app.twilio.TwilioConversationsPlugin.Companion.messenger
import app.twilio.bridge.ConversationEventListener
import com.twilio.conversations.Conversation
import io.flutter.plugin.common.EventChannel

/**
 * The conversations known to the plug-in, by sid. Each has the event channel
 * "twilio_conversations/conversation/<sid>": while Dart listens, a ConversationEventListener
 * forwards that conversation's events to it.
 */
object ConversationStore {

    fun add(conversation: Conversation) {
        val sid = conversation.sid
        conversations[sid] = conversation
        // A second add for a known sid keeps the existing channel. Its handler looks the
        // conversation up at listen time, so it uses the replaced object.
        if (conversationChannels.containsKey(sid)) {
            return
        }
        val channel = EventChannel(messenger, "twilio_conversations/conversation/$sid")
        channel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                val listener = ConversationEventListener(events)
                // put returns any listener from an earlier listen, which is removed so that
                // repeated listens never leave two listeners attached.
                conversationListeners.put(sid, listener)?.let { conversations[sid]?.removeListener(it) }
                conversations[sid]?.addListener(listener)
                log("Events attached to conversation $sid.")
            }

            override fun onCancel(arguments: Any?) {
                conversationListeners.remove(sid)?.let { conversations[sid]?.removeListener(it) }
            }
        })
        conversationChannels[sid] = channel
    }

    fun remove(conversation: Conversation) {
        val sid = conversation.sid
        // The listener is removed from the Conversation passed in, not from the one stored in the
        // map.
        conversationListeners.remove(sid)?.let { conversation.removeListener(it) }
        // Clearing the handler means later listens on this channel attach nothing.
        conversationChannels.remove(sid)?.setStreamHandler(null)
        conversations.remove(sid)
    }
}
