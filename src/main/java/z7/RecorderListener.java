/*
 * Callbacks with empty defaults. All but onStopped receive the DeployableFile concerned, and the
 * task, metric and failure ones also receive an InterfaceType and long time values.
 */
package z7;

import files.DeployableFile;
import g9.InterfaceType;
import j9.TaskType;

/** Files changing and the tasks on them. */
public interface RecorderListener {

    default void onFileChanged(DeployableFile file) {
    }

    default void onTask(TaskType task, DeployableFile file, InterfaceType on, long start, long end, boolean scheduled) {
    }

    default void onMetric(DeployableFile file, InterfaceType on, long value, long time) {
    }

    default void onFailure(DeployableFile file, InterfaceType on, long code, long time) {
    }

    default void onStopped() {
    }
}
