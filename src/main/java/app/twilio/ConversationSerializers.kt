/*
 * Turns Conversations SDK objects into small string-keyed maps for a method or event channel to
 * Dart. Each map copies two or three properties directly, and the values are Any?, so a missing
 * property travels as null instead of being left out.
 */
package app.twilio

import com.twilio.conversations.Conversation
import com.twilio.conversations.ErrorInfo
import com.twilio.conversations.Message
import com.twilio.conversations.Participant
import com.twilio.conversations.User

/** The SDK's objects as the maps that travel to Dart. */
object ConversationSerializers {

    fun serializeConversation(conversation: Conversation): Map<String, Any?> =
        mapOf("sid" to conversation.sid, "friendlyName" to conversation.friendlyName)

    fun serializeError(errorInfo: ErrorInfo): Map<String, Any?> =
        mapOf("code" to errorInfo.code, "message" to errorInfo.message)

    fun serializeUser(user: User): Map<String, Any?> =
        mapOf("identity" to user.identity, "friendlyName" to user.friendlyName)

    fun serializeMessage(message: Message): Map<String, Any?> =
        mapOf("sid" to message.sid, "author" to message.author, "body" to message.body)

    fun serializeParticipant(participant: Participant): Map<String, Any?> =
        mapOf("sid" to participant.sid, "identity" to participant.identity)
}
