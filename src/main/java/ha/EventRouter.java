/*
 * Forwards SDK events to six optional app listeners, one per concern: registration, sync,
 * interface state, reader presence, data traffic and recording. Each setter replaces the previous
 * listener, and passing null silences that group. Every dispatch checks its listener for null and
 * otherwise does nothing, so events that arrive before a listener is set are lost, not queued.
 */
package ha;

import app.prilevo.SdkCore;
import core.ErrorRecord;
import files.DeployableFile;
import g9.InterfaceType;
import g9.PayloadType;
import g9.StateKind;
import j9.TaskType;
import lib.AidMode;
import z7.AuthListener;
import z7.ConnectionListener;
import z7.EventListener;
import z7.RecorderListener;
import z7.SecurityListener;
import z7.StateListener;

/** Hands each event of the SDK to the listener that the app set for it; without one it is dropped. */
public class EventRouter {
    /**
     * eventListener takes data traffic, plain events, counters and retries; connectionListener
     * takes sync; securityListener takes reader connects; stateListener takes interface states;
     * authListener takes registration; recorderListener takes file changes, tasks, metrics,
     * failures and stop.
     */
    private EventListener eventListener;
    private ConnectionListener connectionListener;
    private SecurityListener securityListener;
    private StateListener stateListener;
    private AuthListener authListener;
    private RecorderListener recorderListener;

    public EventRouter(SdkCore sdk) {
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setSecurityListener(SecurityListener listener) {
        securityListener = listener;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setAuthListener(AuthListener listener) {
        authListener = listener;
    }

    public void setRecorderListener(RecorderListener listener) {
        recorderListener = listener;
    }

    /** Registration step one ended. */
    public void onRegistrationStarted(ErrorRecord result) {
        if (authListener != null) {
            authListener.onRegistrationStarted(result);
        }
    }

    /** Registration confirmed, or the confirmation failed. */
    public void onRegistrationCompleted(ErrorRecord result) {
        if (authListener != null) {
            authListener.onRegistrationCompleted(result);
        }
    }

    /** Unregistration ended. */
    public void onUnregistered(ErrorRecord result) {
        if (authListener != null) {
            authListener.onUnregistered(result);
        }
    }

    /** A synchronisation started. */
    public void onSyncStarted() {
        if (connectionListener != null) {
            connectionListener.onSyncStarted();
        }
    }

    /** A synchronisation ended. */
    public void onSyncFinished(ErrorRecord result) {
        if (connectionListener != null) {
            connectionListener.onSyncFinished(result);
        }
    }

    public void onInterfaceStateChanged(InterfaceType type, StateKind state) {
        if (stateListener != null) {
            stateListener.onInterfaceStateChanged(type, state);
        }
    }

    /**
     * Reader connection events go to the security listener, not the state listener.
     */
    public void onReaderConnected(long id, AidMode mode, InterfaceType type) {
        if (securityListener != null) {
            securityListener.onReaderConnected(id, mode, type);
        }
    }

    public void onReaderDisconnected(long id, AidMode mode, InterfaceType type) {
        if (securityListener != null) {
            securityListener.onReaderDisconnected(id, mode, type);
        }
    }

    /**
     * Here data travels from a reader into the SDK; onDataSent is the reverse direction.
     */
    public void onDataReceived(byte[] data, PayloadType type, InterfaceType from) {
        if (eventListener != null) {
            eventListener.onDataReceived(data, type, from);
        }
    }

    public void onDataSent(byte[] data, InterfaceType to) {
        if (eventListener != null) {
            eventListener.onDataSent(data, to);
        }
    }

    /**
     * Carries no payload, only its kind and interface; PluginBridgeImpl sends one when a BLE
     * device disconnects.
     */
    public void onEvent(PayloadType type, InterfaceType on) {
        if (eventListener != null) {
            eventListener.onEvent(type, on);
        }
    }

    public void onMessageCounter(int counter, InterfaceType on) {
        if (eventListener != null) {
            eventListener.onMessageCounter(counter, on);
        }
    }

    public void onRetry(long id, int attempt, InterfaceType on) {
        if (eventListener != null) {
            eventListener.onRetry(id, attempt, on);
        }
    }

    public void onRetryScheduled(long id, int attempt, InterfaceType on) {
        if (eventListener != null) {
            eventListener.onRetryScheduled(id, attempt, on);
        }
    }

    /**
     * Passes the file object itself, so the listener sees its current flags, not a FileInfo
     * snapshot.
     */
    public void onFileChanged(DeployableFile file) {
        if (recorderListener != null) {
            recorderListener.onFileChanged(file);
        }
    }

    /**
     * Scheduled and posted tasks share RecorderListener.onTask, and the last argument tells them
     * apart: true for scheduled, false for posted.
     */
    public void onTaskScheduled(TaskType task, DeployableFile file, InterfaceType on, long start, long end) {
        if (recorderListener != null) {
            recorderListener.onTask(task, file, on, start, end, true);
        }
    }

    public void onTaskPosted(TaskType task, DeployableFile file, InterfaceType on, long start, long end) {
        if (recorderListener != null) {
            recorderListener.onTask(task, file, on, start, end, false);
        }
    }

    public void onMetric(DeployableFile file, InterfaceType on, long value, long time) {
        if (recorderListener != null) {
            recorderListener.onMetric(file, on, value, time);
        }
    }

    public void onFailure(DeployableFile file, InterfaceType on, long code, long time) {
        if (recorderListener != null) {
            recorderListener.onFailure(file, on, code, time);
        }
    }

    /**
     * Only the recorder listener hears about the stop.
     */
    public void onStopped() {
        if (recorderListener != null) {
            recorderListener.onStopped();
        }
    }
}
