package app.backend;

/**
 * Holds either the value or the error of a background request.
 */
public class Result<T> {

    private Exception error;
    private T value;

    public Result(Exception error) {
        this.error = error;
    }

    public Result(T value) {
        this.value = value;
    }

    public Exception getError() {
        return error;
    }

    public T getValue() {
        return value;
    }

    /**
     * A Result built with a null value reports no value, just like an error Result.
     */
    public boolean hasValue() {
        return value != null;
    }
}
