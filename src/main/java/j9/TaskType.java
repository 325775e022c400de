/*
 * The two actions a file task can take: deploy or remove.
 */
package j9;

/** What a file task does. */
public enum TaskType {
    DEPLOY,
    REMOVE
}
