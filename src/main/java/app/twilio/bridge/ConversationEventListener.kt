/*
 * Forwards one conversation's SDK callbacks for messages, participants, synchronization and typing
 * to Flutter through the event sink given at construction. Each callback logs and then calls emit,
 * which sends a map of name, data and error in the same shape ClientEventListener uses. Unlike
 * that class, the sink here is required and fixed, so events are sent whenever a callback fires.
 * Participant additions are the one asynchronous path: the event waits until the participant's
 * user has been fetched and subscribed.
 */
package app.twilio.bridge

import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationListener
import com.twilio.conversations.ErrorInfo
import com.twilio.conversations.Message
import com.twilio.conversations.Participant
import com.twilio.conversations.User
import app.twilio.ConversationSerializers.serializeConversation
import app.twilio.ConversationSerializers.serializeError
import app.twilio.ConversationSerializers.serializeMessage
import app.twilio.ConversationSerializers.serializeParticipant
import app.twilio.TwilioConversationsPlugin.Companion.log
import io.flutter.plugin.common.EventChannel

class ConversationEventListener(private val events: EventChannel.EventSink) : ConversationListener {

    /**
     * The error field is always an empty map here, since no callback in this class passes an
     * ErrorInfo. The parameter keeps the payload shape matching the client-wide events.
     */
    private fun emit(name: String, data: Any?, error: ErrorInfo? = null) {
        events.success(
            mapOf(
                "name" to name,
                "data" to data,
                "error" to (error?.let { serializeError(it) } ?: emptyMap())
            )
        )
    }

    override fun onMessageAdded(message: Message) {
        log("TwilioConversationListener.onMessageAdded => messageSid = ${message.sid}")
        emit("messageAdded", mapOf("message" to serializeMessage(message)))
    }

    override fun onMessageDeleted(message: Message) {
        log("TwilioConversationListener.onMessageDeleted => messageSid = ${message.sid}")
        emit("messageDeleted", mapOf("message" to serializeMessage(message)))
    }

    override fun onMessageUpdated(message: Message, reason: Message.UpdateReason) {
        log("TwilioConversationListener.onMessageUpdated => messageSid = ${message.sid}, reason = $reason")
        // Update reasons are tagged with type message so Dart can route them the same way as
        // conversation, participant and user reasons.
        emit(
            "messageUpdated",
            mapOf(
                "message" to serializeMessage(message),
                "reason" to mapOf("type" to "message", "value" to reason.toString())
            )
        )
    }

    override fun onParticipantAdded(participant: Participant?) {
        // A null participant is logged and dropped without an event.
        if (participant === null) {
            return log("No participant found.")
        }
        log("TwilioConversationListener.onParticipantAdded => participantSid = ${participant.sid}")
        // The participantAdded event is sent only after this lookup completes, whether it succeeds
        // or fails. It therefore goes out later than the callback that triggered it.
        participant.getAndSubscribeUser(object : CallbackListener<User?> {
            override fun onSuccess(user: User?) {
                // The fetched user is not used directly; only the participant is serialized, once
                // the lookup has finished.
                emit("participantAdded", mapOf("participant" to serializeParticipant(participant)))
            }

            override fun onError(errorInfo: ErrorInfo?) {
                // Attempt to get the user failed, but we can still emit the participant
                emit("participantAdded", mapOf("participant" to serializeParticipant(participant)))
            }
        })
    }

    override fun onParticipantDeleted(participant: Participant) {
        log("TwilioConversationListener.onParticipantDeleted => participantSid = ${participant.sid}")
        // Deletions are sent immediately, without the user lookup that additions wait for.
        emit("participantDeleted", mapOf("participant" to serializeParticipant(participant)))
    }

    override fun onParticipantUpdated(participant: Participant, reason: Participant.UpdateReason) {
        log("TwilioConversationListener.onParticipantUpdated => participantSid = ${participant.sid}, reason = $reason")
        // The reason is tagged with type participant, matching the shape of the other update
        // events.
        emit(
            "participantUpdated",
            mapOf(
                "participant" to serializeParticipant(participant),
                "reason" to mapOf("type" to "participant", "value" to reason.toString())
            )
        )
    }

    override fun onSynchronizationChanged(conversation: Conversation) {
        log("TwilioConversationListener.onSynchronizationChanged => conversationSid = ${conversation.sid}")
        // Carries the whole serialized conversation so Dart can read its new synchronization state
        // from the payload.
        emit("synchronizationChanged", mapOf("conversation" to serializeConversation(conversation)))
    }

    override fun onTypingEnded(conversation: Conversation, participant: Participant) {
        log("TwilioConversationListener.onTypingEnded => conversationSid = ${conversation.sid}, participantSid = ${participant.sid}")
        // Typing events carry both the conversation and the participant, so Dart can tell who is
        // typing in which conversation from the payload alone.
        emit(
            "typingEnded", mapOf(
                "conversation" to serializeConversation(conversation),
                "participant" to serializeParticipant(participant)
            )
        )
    }

    override fun onTypingStarted(conversation: Conversation, participant: Participant) {
        log("TwilioConversationListener.onTypingStarted => conversationSid = ${conversation.sid}, participantSid = ${participant.sid}")
        emit(
            "typingStarted", mapOf(
                "conversation" to serializeConversation(conversation),
                "participant" to serializeParticipant(participant)
            )
        )
    }
}
