/*
 * Holds a queue of DeviceInfo requests and at most one in flight, guarded by this object's lock.
 * sendNext moves the head of the queue into inFlight and uploads it, takeAnswered clears it when
 * the answer comes, and requeue puts a failed request back at the front. Only one upload is out at
 * a time, and order is kept. getCurrent builds the info from the live device and SDK, and
 * getStored builds it from what storage holds.
 */
package fa;

import android.os.Build;

import java.util.ArrayDeque;

import app.prilevo.SdkCore;
import app.prilevo.StateException;
import g9.DeviceInfo;

/** Queues the device infos for the backend and sends one at a time while the device is registered. */
public class DeviceInfoManager {
    private final SdkCore sdk;
    private final ArrayDeque<DeviceInfo> queue = new ArrayDeque<>();
    /**
     * The request uploaded and not yet answered; null lets a new send start.
     */
    private DeviceInfo inFlight;

    public DeviceInfoManager(SdkCore sdk) {
        this.sdk = sdk;
    }

    /** Forgets the queue and the send in flight. */
    public synchronized void clear() {
        queue.clear();
        inFlight = null;
    }

    public synchronized void enqueue(DeviceInfo request) {
        // Duplicates are kept, and each enqueued request becomes its own upload.
        queue.add(request);
    }

    /** The device as it is now. */
    public DeviceInfo getCurrent() throws DeviceInfoException {
        try {
            // The OS release and model come from Build, and the rest from SdkCore.
            return new DeviceInfo(Build.VERSION.RELEASE, Build.MODEL, sdk.readSerialNumber(), sdk.getSdkVersion(), sdk.readDeviceType(),
                    sdk.readPushToken(), sdk.getSupportedInterfaces(), sdk.readOsType(), sdk.loadSecurityCategory());
        } catch (StateException e) {
            throw new DeviceInfoException(e.getError());
        }
    }

    /** A request that failed goes back to the front of the queue. */
    public synchronized void requeue(DeviceInfo request) {
        // Goes to the front, not the back, so the failed request is sent again before newer ones.
        queue.addFirst(request);
        // Clearing inFlight lets the next sendNext resend it.
        inFlight = null;
    }

    /** The device info as last sent and stored. */
    public DeviceInfo getStored() throws DeviceInfoException {
        try {
            // Same fields as getCurrent, but the OS version, model, SDK version and interfaces are
            // read from storage.
            return new DeviceInfo(sdk.readOsVersion(), sdk.readModel(), sdk.readSerialNumber(), sdk.readSdkVersion(), sdk.readDeviceType(),
                    sdk.readPushToken(), sdk.readRfInterfaces(), sdk.readOsType(), sdk.loadSecurityCategory());
        } catch (StateException e) {
            throw new DeviceInfoException(e.getError());
        }
    }

    /** Takes the request whose answer has come. */
    public synchronized DeviceInfo takeAnswered() {
        // Returns null when nothing was in flight, for example after clear.
        DeviceInfo request = inFlight;
        inFlight = null;
        return request;
    }

    /** Sends the next request, unless one is in flight or the device is not registered. */
    public void sendNext() throws DeviceInfoException {
        DeviceInfo next;
        synchronized (this) {
            // Nothing is sent while an answer is awaited, the queue is empty or the session is
            // unregistered, and any queued requests stay queued.
            if (inFlight != null || queue.isEmpty() || !sdk.isSessionRegistered()) {
                return;
            }
            next = queue.poll();
            inFlight = next;
        }
        // The upload runs outside the lock, so enqueue and takeAnswered are not blocked by it. If
        // it throws, inFlight stays set until takeAnswered or requeue clears it.
        try {
            sdk.uploadDeviceInfo(next);
        } catch (StateException e) {
            throw new DeviceInfoException(e.getError());
        }
    }
}
