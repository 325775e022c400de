/*
 * Keeps a numbered queue of messages in SdkCore's storage and turns every StateException from it
 * into an LcMessageException that carries the same error record. add checks the stored count
 * against MAX_MESSAGES, stores the message under the next number, and only then advances the
 * in-memory counter. markPending hands storage the current counter, and removeDelivered drops what
 * a sync sent. A new instance counts from zero, so after a restart restoreCounter has to run
 * before add, or numbering starts again at one.
 */
package c8;

import org.json.JSONArray;
import org.json.JSONException;

import app.prilevo.CodecUtils;
import app.prilevo.ResultCode;
import app.prilevo.SdkCore;
import app.prilevo.StateException;
import core.ErrorRecord;
import core.Status;
import errors.ErrorCode;
import files.FileName;
import g9.InterfaceType;
import j9.Endpoint;
import j9.LcMessage;
import j9.MessageType;

/**
 * Numbers the messages that readers hand over, keeps them in storage until a sync has delivered
 * them, and refuses more than MAX_MESSAGES waiting.
 */
public class LcMessageManager {
    /**
     * The cap is checked before storing: with 99 stored an add goes on and makes 100, and the next
     * add fails with LC_MESSAGE_QUEUE_FULL.
     */
    static final int MAX_MESSAGES = 100;

    private final SdkCore sdk;
    /**
     * Number of the last message added here, or the value loaded by restoreCounter.
     */
    private int counter;

    public LcMessageManager(SdkCore sdk) {
        this.sdk = sdk;
    }

    /**
     * Passes on the store's error record unchanged; the StateException itself is not kept as a
     * cause.
     */
    private static LcMessageException failure(StateException e) {
        return new LcMessageException(e.getError());
    }

    /** Removes the messages that the last sync delivered. */
    public void removeDelivered() throws LcMessageException {
        try {
            sdk.removeSentLcMessages();
        } catch (StateException e) {
            throw failure(e);
        }
    }

    public void add(Endpoint endpoint, MessageType type, FileName file, long mobileAppId, String session, InterfaceType from,
                  byte[] data) throws LcMessageException {
        try {
            if (sdk.loadLcMessages().length() >= MAX_MESSAGES) {
                throw new LcMessageException(new ErrorRecord(ErrorRecord.Kind.CORE_ERROR,
                        new Status(ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode(), "LC message queue full")));
            }
            // The message takes counter + 1 as its number, and the counter moves only after the
            // store succeeds, so a failed store leaves that number for the next try.
            sdk.storeLcMessage(new LcMessage(counter + 1, endpoint, type, file, mobileAppId, session, from, data));
            counter++;
        } catch (StateException e) {
            throw failure(e);
        } catch (JSONException e) {
            // A JSONException becomes a general core error, with the exception attached as its
            // cause.
            throw new LcMessageException(CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, "LC message", e));
        }
    }

    /** The stored messages. */
    public JSONArray getMessages() throws LcMessageException {
        try {
            return sdk.loadLcMessages();
        } catch (StateException e) {
            throw failure(e);
        }
    }

    public int getCounter() {
        return counter;
    }

    /** Continues the counter from storage. */
    public void restoreCounter() throws LcMessageException {
        try {
            // Replaces the in-memory counter with the stored one, so the next add numbers from
            // there.
            counter = sdk.readLcCounter();
        } catch (StateException e) {
            throw failure(e);
        }
    }

    /** Marks every stored message as pending, before a sync sends them. */
    public void markPending() throws LcMessageException {
        try {
            // The counter is the number of the newest message added or restored.
            sdk.markLcMessagesPending(counter);
        } catch (StateException e) {
            throw failure(e);
        }
    }
}
