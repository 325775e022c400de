/*
 * Serves two Flutter method calls against the shared Conversations client: creating a conversation
 * by friendly name and refreshing the access token. Each call checks its argument first and
 * answers with error code 404 when it is missing or empty. It then calls the client with a
 * callback that replies through result once the SDK finishes. A created conversation is put into
 * ConversationStore before its serialized form is returned, so later lookups can find it.
 */
package app.twilio.bridge

import com.twilio.conversations.CallbackListener
import com.twilio.conversations.Conversation
import com.twilio.conversations.ErrorInfo
import com.twilio.conversations.StatusListener
import app.twilio.ConversationSerializers.serializeConversation
import app.twilio.ConversationSerializers.serializeError
import app.twilio.ErrorHandler
import app.twilio.TwilioConversationsPlugin.Companion.client
import app.twilio.TwilioConversationsPlugin.Companion.log
import app.twilio.store.ConversationStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ConversationHandlers {
    companion object {
        fun createConversation(call: MethodCall, result: MethodChannel.Result) {
            log("Create conversation: ${call.arguments}")
            // A missing key yields null, which the check below rejects the same way as an empty
            // string.
            val friendlyName = call.argument<String?>("friendlyName")
            if (friendlyName.isNullOrEmpty()) {
                result.error("404", "Friendly name is required.", null);
            } else {
                // Only the call made inside runSafely is wrapped. The callbacks below run later and
                // reply through result themselves.
                ErrorHandler.runSafely(result) {
                    client?.createConversation(friendlyName, object : CallbackListener<Conversation?> {
                        override fun onSuccess(conversation: Conversation?) {
                            if (conversation == null) {
                                // A success callback without a conversation is still answered as
                                // an error, so the Dart caller never receives a null result.
                                result.error("404", "No conversation found.", null)
                            } else {
                                log("Conversation with friendly name: $friendlyName created.")
                                // The conversation is stored before replying, so Dart code acting
                                // on the returned map can rely on the store already having it.
                                ConversationStore.add(conversation)
                                result.success(serializeConversation(conversation))
                            }
                        }

                        override fun onError(errorInfo: ErrorInfo?) {
                            log("Error creating conversation with friendly name: $friendlyName.")
                            // The serialized ErrorInfo goes in the details argument; when the SDK
                            // gives none, details is null.
                            result.error("500", "Can not create conversation", errorInfo?.let { serializeError(it) })
                        }
                    })
                }
            }
        }

        fun updateToken(call: MethodCall, result: MethodChannel.Result) {
            log("Update token.")
            val token = call.argument<String?>("token")
            if (token.isNullOrEmpty()) {
                result.error("404", "Token name is required.", null);
            } else {
                // This call is made directly, without ErrorHandler.runSafely, and the listener
                // answers result once, with either true or an error.
                client?.updateToken(token!!, object : StatusListener {
                    override fun onSuccess() {
                        log("Token updated successfully.")
                        result.success(true)
                    }

                    override fun onError(errorInfo: ErrorInfo?) {
                        log("Error updating token.")
                        result.error("500", "Can not update token.", errorInfo?.let { serializeError(it) })
                    }
                })
            }
        }
    }
}
