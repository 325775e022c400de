// Stand-in for the Twilio Conversations SDK (its SDK and cloud service can't be had here): a small
// in-memory replacement of the members this project calls.
package com.twilio.conversations;

public interface CallbackListener<T> {
    void onSuccess(T result);

    void onError(ErrorInfo errorInfo);
}
