// Stand-in for the Twilio Conversations SDK (its SDK and cloud service can't be had here): a small
// in-memory replacement of the members this project calls.
package com.twilio.conversations;

public final class User {
    private final String identity;
    private final String friendlyName;

    User(String identity, String friendlyName) {
        this.identity = identity;
        this.friendlyName = friendlyName;
    }

    public String getIdentity() {
        return identity;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public enum UpdateReason { FRIENDLY_NAME, ATTRIBUTES }
}
