/*
 * The single destination, HOST, that LcMessage puts in its endpoint field.
 */
package j9;

/** Who an LC message goes to. */
public enum Endpoint {
    HOST
}
