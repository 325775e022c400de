// Stand-in for the Twilio Conversations SDK (its SDK and cloud service can't be had here): a small
// in-memory replacement of the members this project calls.
package com.twilio.conversations;

import java.util.ArrayList;
import java.util.List;

/** A conversation of the in-memory client: what is done to it is told to its listeners and to the client's. */
public final class Conversation {
    private final ConversationsClient client;
    private final String sid;
    private String friendlyName;
    private final List<ConversationListener> listeners = new ArrayList<>();
    private int messages;
    private int participants;

    Conversation(ConversationsClient client, String sid, String friendlyName) {
        this.client = client;
        this.sid = sid;
        this.friendlyName = friendlyName;
    }

    public String getSid() {
        return sid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void addListener(ConversationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConversationListener listener) {
        listeners.remove(listener);
    }

    public void setFriendlyName(String friendlyName, StatusListener listener) {
        this.friendlyName = friendlyName;
        // Listeners run at once on the calling thread, before this method returns, whereas the
        // Twilio SDK calls back later, after its service answers.
        listener.onSuccess();
        for (ConversationsClientListener clientListener : client.listeners()) {
            clientListener.onConversationUpdated(this, UpdateReason.FRIENDLY_NAME);
        }
    }

    public void sendMessage(String author, String body) {
        Message message = new Message("IM" + sid + "-" + (++messages), author, body);
        for (ConversationListener listener : new ArrayList<>(listeners)) {
            listener.onMessageAdded(message);
        }
    }

    public void addParticipantByIdentity(String identity, StatusListener listener) {
        Participant participant = new Participant("MB" + sid + "-" + (++participants), identity);
        listener.onSuccess();
        for (ConversationListener conversationListener : new ArrayList<>(listeners)) {
            conversationListener.onParticipantAdded(participant);
        }
    }

    public void destroy(StatusListener listener) {
        client.remove(this);
        listener.onSuccess();
    }

    public enum UpdateReason { FRIENDLY_NAME, ATTRIBUTES, LAST_MESSAGE }
}
