// Stand-in for the Twilio Conversations SDK (its SDK and cloud service can't be had here): a small
// in-memory replacement of the members this project calls.
package com.twilio.conversations;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An in-memory client made from a token: it keeps its token and conversations and tells its listeners what it does. */
public final class ConversationsClient {
    private String token;
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<ConversationsClientListener> listeners = new ArrayList<>();
    private int created;

    private ConversationsClient(String token) {
        this.token = token;
    }

    /** A client for the token; an empty token is refused. */
    public static void create(Context context, String token, CallbackListener<ConversationsClient> listener) {
        // The Twilio SDK's create also takes a Properties argument and connects to its service
        // before answering. Here the client is handed back at once, and the token is checked only
        // for being empty.
        if (token == null || token.isEmpty()) {
            listener.onError(new ErrorInfo(401, "Access token is empty"));
        } else {
            listener.onSuccess(new ConversationsClient(token));
        }
    }

    public String getToken() {
        return token;
    }

    public void updateToken(String token, StatusListener listener) {
        if (token.isEmpty()) {
            listener.onError(new ErrorInfo(401, "Access token is empty"));
            return;
        }
        this.token = token;
        listener.onSuccess();
    }

    public void createConversation(String friendlyName, CallbackListener<Conversation> listener) {
        Conversation conversation = new Conversation(this, String.format("CH%032d", ++created), friendlyName);
        conversations.put(conversation.getSid(), conversation);
        listener.onSuccess(conversation);
        for (ConversationsClientListener clientListener : listeners()) {
            clientListener.onConversationAdded(conversation);
        }
    }

    void remove(Conversation conversation) {
        conversations.remove(conversation.getSid());
        for (ConversationsClientListener clientListener : listeners()) {
            clientListener.onConversationDeleted(conversation);
        }
    }

    List<ConversationsClientListener> listeners() {
        return new ArrayList<>(listeners);
    }

    public void addListener(ConversationsClientListener listener) {
        listeners.add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public enum SynchronizationStatus { STARTED, CONVERSATIONS_COMPLETED, COMPLETED, FAILED }

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DENIED, ERROR, FATAL_ERROR }
}
