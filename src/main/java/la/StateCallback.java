/*
 * Gives every lock-session step an empty default, so a handler overrides only the steps it uses
 * and any other event is ignored. The result steps receive the lock's answer as a byte array
 * together with a length.
 */
package la;

/**
 * The steps of one lock session, called by the service as the lock answers; each session's
 * handler overrides the steps it takes part in. cancel ends the session, for the handler itself.
 */
public abstract class StateCallback {

    public void onConnect() {
    }

    public void onTxEnd() {
    }

    public void onAuditRequest(byte[] value, int length) {
    }

    public void onAuthRes(byte[] value, int length) {
    }

    public void onKeyExResult(byte[] value, int length) {
    }

    public void onKeyLoadResult(byte[] value, int length) {
    }

    public void onCardResult(byte[] value, int length) {
    }

    public void onKeyCardResult(byte[] value, int length) {
    }

    protected void cancel() {
    }
}
