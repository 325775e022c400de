/*
 * Lazily creates one process-wide instance; getInstance is synchronized, so concurrent first calls
 * get the same object.
 */
package ble;

final public class SharedInstance {

    private static SharedInstance instance;

    protected SharedInstance() {

    }

    public static synchronized SharedInstance getInstance() {
        if (instance == null) {
            instance = new SharedInstance();
        }

        return instance;
    }
}
