// Stand-in for the Twilio Conversations SDK (its SDK and cloud service can't be had here): a small
// in-memory replacement of the members this project calls.
package com.twilio.conversations;

/** A member of a conversation; its user is looked up when asked for. */
public final class Participant {
    private final String sid;
    private final String identity;

    Participant(String sid, String identity) {
        this.sid = sid;
        this.identity = identity;
    }

    public String getSid() {
        return sid;
    }

    public String getIdentity() {
        return identity;
    }

    public void getAndSubscribeUser(CallbackListener<User> listener) {
        // The friendly name here is just the identity, whereas the SDK fetches the user's own from
        // its service.
        listener.onSuccess(new User(identity, identity));
    }

    public enum UpdateReason { ATTRIBUTES, LAST_READ_MESSAGE_INDEX }
}
