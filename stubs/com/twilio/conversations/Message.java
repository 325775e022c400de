// Stand-in for the Twilio Conversations SDK (its SDK and cloud service can't be had here): a small
// in-memory replacement of the members this project calls.
package com.twilio.conversations;

public final class Message {
    private final String sid;
    private final String author;
    private final String body;

    Message(String sid, String author, String body) {
        this.sid = sid;
        this.author = author;
        this.body = body;
    }

    public String getSid() {
        return sid;
    }

    public String getAuthor() {
        return author;
    }

    public String getBody() {
        return body;
    }

    public enum UpdateReason { BODY, ATTRIBUTES }
}
