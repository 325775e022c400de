/*
 * Names the two scopes in which a file can be the default.
 */
package scope;

/** Where a file is the default: for all projects or for its own. */
public enum DefaultScope {
    GLOBAL_DEFAULT,
    PROJECT_DEFAULT
}
