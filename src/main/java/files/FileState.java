/*
 * Constant names must match the server's state strings exactly, because DeployableFile parses them
 * with valueOf.
 */
package files;

/** The server's state of a file, by the label it sends. */
public enum FileState {
    available,
    deploy_in_progress,
    deployed,
    request_remove,
    remove_in_progress,
    removed
}
