/*
 * Routes "twilio_conversations" method calls by name and answers any other name with
 * notImplemented. updateToken checks the plug-in's shared static client. When there is none, it
 * creates one asynchronously and replies from the SDK callback. Later calls go to
 * ConversationHandlers, as createConversation does.
 */
package app.twilio

import android.content.Context
import app.twilio.ConversationSerializers.serializeError
import app.twilio.TwilioConversationsPlugin.Companion.log
import app.twilio.bridge.ClientEventListener
import app.twilio.bridge.ConversationHandlers
import com.twilio.conversations.CallbackListener
import com.twilio.conversations.ConversationsClient
import com.twilio.conversations.ErrorInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Dispatches the calls of channel "twilio_conversations". The first updateToken creates the
 * client from its token, with the client-wide listener whose sink the event channel sets.
 */
class ConversationsMethodHandler(private val context: Context) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "createConversation" -> ConversationHandlers.createConversation(call, result)
            "updateToken" ->
                if (TwilioConversationsPlugin.client == null) createClient(call, result)
                else ConversationHandlers.updateToken(call, result)
            else -> result.notImplemented()
        }
    }

    private fun createClient(call: MethodCall, result: MethodChannel.Result) {
        // A missing "token" argument is passed on as null.
        ConversationsClient.create(context, call.argument<String?>("token"), object : CallbackListener<ConversationsClient> {
            override fun onSuccess(client: ConversationsClient) {
                log("Client created.")
                val listener = ClientEventListener()
                // The listener is added and stored before the client is published, so whenever
                // client is non-null its listener is already set.
                client.addListener(listener)
                TwilioConversationsPlugin.clientListener = listener
                TwilioConversationsPlugin.client = client
                result.success(true)
            }

            override fun onError(errorInfo: ErrorInfo?) {
                // Failures answer with code "500". The details are the serialised ErrorInfo, or
                // null when the SDK gives none.
                result.error("500", "Can not create client.", errorInfo?.let { serializeError(it) })
            }
        })
    }
}
