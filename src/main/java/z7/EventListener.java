/*
 * Every callback has an empty default body, so an implementer overrides only those it needs. Each
 * names the InterfaceType it concerns, and the retry ones also pass an id and an attempt number.
 */
package z7;

import g9.InterfaceType;
import g9.PayloadType;

/** Data between the SDK and a reader. */
public interface EventListener {

    default void onDataReceived(byte[] data, PayloadType type, InterfaceType from) {
    }

    default void onDataSent(byte[] data, InterfaceType to) {
    }

    default void onEvent(PayloadType type, InterfaceType on) {
    }

    default void onMessageCounter(int counter, InterfaceType on) {
    }

    default void onRetry(long id, int attempt, InterfaceType on) {
    }

    default void onRetryScheduled(long id, int attempt, InterfaceType on) {
    }
}
