/*
 * Tracks, per InterfaceType, whether the plug-in supports it, whether it was activated, and the
 * last state it reported. activate sends the request through SdkCore and records the type only
 * once that call succeeds. setState drops a type from the activated set when it reports INACTIVE.
 * isActive combines that set with the enabled flag. Every change to this state is synchronized on
 * the instance.
 */
package v7;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import app.prilevo.CodecUtils;
import app.prilevo.ResultCode;
import app.prilevo.SdkCore;
import app.prilevo.StateException;
import ca.InterfaceSet;
import files.DeployableFile;
import g9.InterfaceType;
import g9.StateKind;
import lib.AidMode;

/** Which interfaces the plug-in supports, which are activated, and the state each reported last. */
public class InterfaceManager {
    private final SdkCore sdk;
    private InterfaceSet supported = new InterfaceSet(false, false);
    private final EnumSet<InterfaceType> activated = EnumSet.noneOf(InterfaceType.class);
    private final Map<InterfaceType, StateKind> states = new EnumMap<>(InterfaceType.class);
    private boolean enabled = true;

    public InterfaceManager(SdkCore sdk) {
        this.sdk = sdk;
    }

    private boolean supports(InterfaceType type) {
        // Every type other than BLE is answered by the NFC flag.
        return type == InterfaceType.BLE ? supported.hasBle() : supported.hasNfc();
    }

    private void requireSupported(InterfaceType type) throws InterfaceException {
        if (!supports(type)) {
            // The type is checked first, so an unsupported interface never reaches the plug-in.
            throw new InterfaceException(CodecUtils.buildCoreError(ResultCode.WRONG_PARAMETER, type + " is not supported"));
        }
    }

    /** Forgets the activations. */
    public synchronized void clearActivations() {
        activated.clear();
    }

    /** Activates the interface for this id through the plug-in. */
    public void activate(long id, AidMode mode, InterfaceType type) throws InterfaceException {
        requireSupported(type);
        try {
            // The plug-in call runs outside the lock; only the set update below holds it.
            sdk.activateService(id, mode, type);
        } catch (StateException e) {
            // The plug-in's error record is kept, so the caller sees its kind and status.
            throw new InterfaceException(e.getError());
        }
        synchronized (this) {
            // Added only after activateService returned without a StateException.
            activated.add(type);
        }
    }

    public synchronized void setSupported(InterfaceSet supportedSet) {
        supported = supportedSet;
    }

    /** Records the state an interface reported; an interface that became INACTIVE is no longer activated. */
    public synchronized void setState(InterfaceType type, StateKind state) {
        states.put(type, state);
        if (state == StateKind.INACTIVE) {
            activated.remove(type);
        }
    }

    /** Hands a deployed or withdrawn file to the plug-in while an interface runs. */
    public void updateFile(DeployableFile file) {
        try {
            // No exception leaves this method, so callers never learn whether the plug-in took the
            // file.
            sdk.updatePluginFile(file);
        } catch (StateException ignore) {
            // the plug-in keeps the file's earlier state
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized boolean isActivated(InterfaceType type) throws InterfaceException {
        requireSupported(type);
        // An unsupported type throws here instead of answering false.
        return activated.contains(type);
    }

    /** Whether settings of this interface apply, that is whether the plug-in supports it. */
    public synchronized boolean isSupported(InterfaceType type) throws InterfaceException {
        // Answers false for an unsupported type rather than throwing as isActivated does.
        return supports(type);
    }

    /** Whether an interface is activated and the interfaces are enabled. */
    public synchronized boolean isActive() {
        // Disabling hides the activations without clearing them, so enabling again restores a true
        // answer.
        return enabled && !activated.isEmpty();
    }
}
