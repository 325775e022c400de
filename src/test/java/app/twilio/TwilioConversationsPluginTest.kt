/*
 * Tests TwilioConversationsPlugin through a BinaryMessenger that delivers method calls and
 * event-channel listens in process, with Robolectric supplying the application. The plugin keeps
 * its client, client listener and the conversations, channels and listeners maps as state on the
 * class itself. That state is shared across instances, so @Before clears it before attaching.
 * call() sends a method on "twilio_conversations" and turns the reply into a value, "error <code>"
 * or "notImplemented". listen() subscribes a sink to an event channel. Tests then drive
 * Conversation and client objects directly and check what reached the sinks.
 */
package app.twilio

import com.twilio.conversations.Conversation
import com.twilio.conversations.StatusListener
import com.twilio.conversations.ErrorInfo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TwilioConversationsPluginTest {
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    private val plugin = TwilioConversationsPlugin()
    private val clientEvents = mutableListOf<Map<*, *>>()
    /**
     * A no-op listener for the Conversation calls whose completion the tests ignore.
     */
    private val done = object : StatusListener {
        override fun onSuccess() {}
        override fun onError(errorInfo: ErrorInfo?) {}
    }

    @Before
    fun attach() {
        TwilioConversationsPlugin.client = null
        TwilioConversationsPlugin.clientListener = null
        TwilioConversationsPlugin.conversations.clear()
        TwilioConversationsPlugin.conversationChannels.clear()
        TwilioConversationsPlugin.conversationListeners.clear()
        plugin.onAttachedToEngine(binding)
    }

    /** Calls a method as Dart does and returns what came back: the value, or "error <code>", or "notImplemented". */
    private fun call(method: String, arguments: Map<String, Any?>?): Any? {
        // Starts as "no reply" and is read right after invokeMethod returns, so only an answer
        // given during the call counts.
        var reply: Any? = "no reply"
        messenger.invokeMethod("twilio_conversations", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    /**
     * Returns the messenger's boolean, which the tests treat as whether a stream handler exists
     * for the channel. Each event must be a Map, or the cast throws.
     */
    private fun listen(channel: String, into: MutableList<Map<*, *>>) =
        messenger.listen(channel, null, EventChannel.EventSink { into.add(it as Map<*, *>) })

    /**
     * Needs a client, so updateToken must have run first. The sid from the reply is used to fetch
     * the stored Conversation.
     */
    private fun conversation(name: String): Conversation {
        val sid = (call("createConversation", mapOf("friendlyName" to name)) as Map<*, *>)["sid"] as String
        return TwilioConversationsPlugin.conversations[sid]!!
    }

    @Test
    fun theFirstTokenCreatesTheClientAndLaterOnesUpdateIt() {
        // An empty token gives error 500 and leaves no client. The first real token creates the
        // client, the second only updates its token, and a missing token key gives error 404.
        assertEquals("error 500", call("updateToken", mapOf("token" to "")))
        assertNull(TwilioConversationsPlugin.client)
        assertEquals(true, call("updateToken", mapOf("token" to "t1")))
        assertEquals(true, call("updateToken", mapOf("token" to "t2")))
        assertEquals("t2", TwilioConversationsPlugin.client!!.token)
        assertEquals("error 404", call("updateToken", mapOf<String, Any?>()))
        assertEquals("notImplemented", call("join", null))
    }

    @Test
    fun createConversationStoresItAndNeedsAFriendlyName() {
        call("updateToken", mapOf("token" to "t1"))
        val created = call("createConversation", mapOf("friendlyName" to "Lobby")) as Map<*, *>
        assertEquals("Lobby", created["friendlyName"])
        assertEquals("Lobby", TwilioConversationsPlugin.conversations[created["sid"]]!!.friendlyName)
        // An empty friendly name is refused with error 404.
        assertEquals("error 404", call("createConversation", mapOf("friendlyName" to "")))
    }

    @Test
    fun clientEventsReachTheEventChannelAndTheStoreFollows() {
        call("updateToken", mapOf("token" to "t1"))
        assertTrue(listen("twilio_conversations/conversation", clientEvents))
        val lobby = conversation("Lobby")
        lobby.setFriendlyName("Hall", done)
        lobby.destroy(done)
        // Create, rename and destroy must arrive in that order. The update carries the sid and the
        // new name "Hall".
        assertEquals(listOf("conversationAdded", "conversationUpdated", "conversationDeleted"), clientEvents.map { it["name"] })
        assertEquals(mapOf("sid" to lobby.sid, "friendlyName" to "Hall"), (clientEvents[1]["data"] as Map<*, *>)["conversation"])
        // After deletion the conversation leaves the store, and its per-conversation channel no
        // longer has a handler.
        assertFalse(TwilioConversationsPlugin.conversations.containsKey(lobby.sid))
        assertFalse(listen("twilio_conversations/conversation/${lobby.sid}", mutableListOf()))
    }

    @Test
    fun aStoredConversationsEventsReachDart() {
        call("updateToken", mapOf("token" to "t1"))
        val lobby = conversation("Lobby")
        val events = mutableListOf<Map<*, *>>()
        assertTrue(listen("twilio_conversations/conversation/${lobby.sid}", events))
        lobby.sendMessage("ann", "hello")
        lobby.addParticipantByIdentity("bob", done)
        // Message events come first, then participant events, with an empty error map on success.
        assertEquals("messageAdded", events[0]["name"])
        assertEquals("hello", ((events[0]["data"] as Map<*, *>)["message"] as Map<*, *>)["body"])
        assertEquals("participantAdded", events[1]["name"])
        assertEquals("bob", ((events[1]["data"] as Map<*, *>)["participant"] as Map<*, *>)["identity"])
        assertEquals(emptyMap<String, Any>(), events[1]["error"])

        // After cancelling, further messages must not reach the list, so it keeps its 2 events.
        messenger.cancel("twilio_conversations/conversation/${lobby.sid}", null)
        lobby.sendMessage("ann", "gone")
        assertEquals(2, events.size)
    }

    @Test
    fun detachingStopsCallsAndClientEvents() {
        call("updateToken", mapOf("token" to "t1"))
        listen("twilio_conversations/conversation", clientEvents)
        // After detaching, method calls answer notImplemented. A conversation created directly on
        // the client produces no event on the client channel.
        plugin.onDetachedFromEngine(binding)
        assertEquals("notImplemented", call("createConversation", mapOf("friendlyName" to "Lobby")))
        TwilioConversationsPlugin.client!!.createConversation("Lobby", object : com.twilio.conversations.CallbackListener<Conversation> {
            override fun onSuccess(result: Conversation) {}
            override fun onError(errorInfo: ErrorInfo?) {}
        })
        assertTrue(clientEvents.isEmpty())
    }

    @Test
    fun detachingBeforeAnyClientStillClearsTheStreamHandler() {
        // Detaching with no client ever created must still remove the client channel's handler, so
        // listen returns false.
        plugin.onDetachedFromEngine(binding)
        assertFalse(listen("twilio_conversations/conversation", clientEvents))
    }
}
