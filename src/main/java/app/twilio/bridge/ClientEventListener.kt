/*
 * Relays client-wide Conversations SDK callbacks to Flutter as event maps over an event channel.
 * Each callback logs, then calls emit, which wraps its payload in a map with name, data and error
 * keys and sends it to the sink set through setEvents. The conversation added, synchronization and
 * update callbacks also write the conversation into ConversationStore, and delete removes it,
 * before the event is sent. Dart therefore receives the event only after the store has the change.
 * Until setEvents supplies a sink, or after it is set back to null, events are dropped while
 * logging still happens.
 */
package app.twilio.bridge

import com.twilio.conversations.Conversation
import com.twilio.conversations.ConversationsClient
import com.twilio.conversations.ConversationsClientListener
import com.twilio.conversations.ErrorInfo
import com.twilio.conversations.User
import app.twilio.ConversationSerializers.serializeConversation
import app.twilio.ConversationSerializers.serializeError
import app.twilio.ConversationSerializers.serializeUser
import app.twilio.TwilioConversationsPlugin.Companion.log
import app.twilio.store.ConversationStore
import io.flutter.plugin.common.EventChannel

class ClientEventListener : ConversationsClientListener {

    /**
     * Sink for outgoing events; null until setEvents is called, and emit sends nothing while it is
     * null.
     */
    private var events: EventChannel.EventSink? = null

    /**
     * Every event shares one shape: error is the serialized ErrorInfo when one is given, otherwise
     * an empty map, so Dart never sees a null error field. For example onTokenExpired sends name
     * tokenExpired, data null and error {}.
     */
    private fun emit(name: String, data: Any?, error: ErrorInfo? = null) {
        events?.success(
            mapOf(
                "name" to name,
                "data" to data,
                "error" to (error?.let { serializeError(it) } ?: emptyMap())
            )
        )
    }

    override fun onAddedToConversationNotification(sid: String?) {
        // A null sid produces only a log line and no event, so Dart never receives this event
        // without a sid.
        if (sid === null) {
            return log("Conversation id not found.")
        }
        log("Added to conversation notification: $sid")
        emit("addedToConversationNotification", mapOf("sid" to sid))
    }

    override fun onClientSynchronization(synchronizationStatus: ConversationsClient.SynchronizationStatus) {
        log("TwilioConversationsClientListener.onClientSynchronization => status = $synchronizationStatus")
        // The status enum is sent as its toString text rather than as the enum value itself.
        emit("clientSynchronization", mapOf("status" to synchronizationStatus.toString()))
    }

    override fun onConnectionStateChange(connectionState: ConversationsClient.ConnectionState) {
        log("TwilioConversationsClientListener.onConnectionStateChange => status = $connectionState")
        emit("connectionStateChange", mapOf("state" to connectionState.toString()))
    }

    override fun onConversationAdded(conversation: Conversation?) {
        if (conversation === null) {
            return log("Conversation not found.")
        }
        // The store is updated before emitting, so a Dart handler reacting to this event can
        // already find the conversation there.
        ConversationStore.add(conversation)
        log("Conversation added ${conversation.sid}")
        emit("conversationAdded", mapOf("conversation" to serializeConversation(conversation)))
    }

    override fun onConversationDeleted(conversation: Conversation?) {
        if (conversation === null) {
            return log("Conversation not found.")
        }
        // Removal happens before the event, so by the time Dart sees conversationDeleted the store
        // no longer holds it.
        ConversationStore.remove(conversation)
        log("TwilioConversationsClientListener.onConversationDeleted => sid = ${conversation.sid}")
        emit("conversationDeleted", mapOf("conversation" to serializeConversation(conversation)))
    }

    override fun onConversationSynchronizationChange(conversation: Conversation?) {
        if (conversation === null) {
            return log("Conversation not found.")
        }
        // Synchronization changes pass the conversation to the store again, along with the same
        // serialized payload as an add.
        ConversationStore.add(conversation)
        log("TwilioConversationsClientListener.onConversationSynchronizationChange => sid = ${conversation.sid}")
        emit("conversationSynchronizationChange", mapOf("conversation" to serializeConversation(conversation)))
    }

    override fun onConversationUpdated(conversation: Conversation, reason: Conversation.UpdateReason) {
        ConversationStore.add(conversation)
        log("TwilioConversationsClientListener.onConversationUpdated => conversation '${conversation.sid}' updated, $reason")
        // The reason map carries type conversation so Dart can tell it apart from the user,
        // message and participant reasons sent in the same shape.
        emit(
            "conversationUpdated",
            mapOf(
                "conversation" to serializeConversation(conversation),
                "reason" to mapOf("type" to "conversation", "value" to reason.toString())
            )
        )
    }

    override fun onError(errorInfo: ErrorInfo) {
        // Errors carry no data; the details go only in the error field, and nothing is logged
        // here.
        emit("error", null, errorInfo)
    }

    override fun onNewMessageNotification(sid: String?, messageSid: String?, messageIndex: Long) {
        log("TwilioConversationsClientListener.onNewMessageNotification => sid = $sid, messageSid = $messageSid, messageIndex = $messageIndex")
        // Both sid and messageSid may be null and are passed through as null, unlike
        // onAddedToConversationNotification, which drops a null sid.
        emit(
            "newMessageNotification",
            mapOf("sid" to sid, "messageSid" to messageSid, "messageIndex" to messageIndex)
        )
    }

    override fun onNotificationFailed(errorInfo: ErrorInfo) {
        emit("notificationFailed", null, errorInfo)
    }

    override fun onNotificationSubscribed() {
        log("TwilioConversationsClientListener.onNotificationSubscribed")
        emit("notificationSubscribed", null)
    }

    override fun onRemovedFromConversationNotification(sid: String) {
        log("TwilioConversationsClientListener.onRemovedFromConversationNotification => sid = $sid")
        emit("removedFromConversationNotification", mapOf("sid" to sid))
    }

    override fun onTokenAboutToExpire() {
        log("TwilioConversationsClientListener.onTokenAboutToExpire")
        emit("tokenAboutToExpire", null)
    }

    override fun onTokenExpired() {
        log("TwilioConversationsClientListener.onTokenExpired")
        emit("tokenExpired", null)
    }

    override fun onUserSubscribed(user: User) {
        log("TwilioConversationsClientListener.onUserSubscribed => user '${user.friendlyName}'")
        emit("userSubscribed", mapOf("user" to serializeUser(user)))
    }

    override fun onUserUnsubscribed(user: User) {
        log("TwilioConversationsClientListener.onUserUnsubscribed => user '${user.friendlyName}'")
        emit("userUnsubscribed", mapOf("user" to serializeUser(user)))
    }

    override fun onUserUpdated(user: User, reason: User.UpdateReason) {
        log("TwilioConversationsClientListener.onUserUpdated => user '${user.friendlyName}' updated, $reason")
        emit(
            "userUpdated",
            mapOf(
                "user" to serializeUser(user),
                "reason" to mapOf("type" to "user", "value" to reason.toString())
            )
        )
    }

    /**
     * Attaches or detaches the sink; passing null stops further events from being sent until a new
     * sink is set.
     */
    fun setEvents(events: EventChannel.EventSink?) {
        this.events = events
    }
}
