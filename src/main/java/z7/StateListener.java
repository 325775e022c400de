/*
 * Its one method has no default body, so every implementer must define it.
 */
package z7;

import g9.InterfaceType;
import g9.StateKind;

public interface StateListener {

    void onInterfaceStateChanged(InterfaceType type, StateKind state);
}
