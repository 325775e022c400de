/*
 * An immutable, timestamped log line; toString writes epoch milliseconds, then the message, so
 * 1000 ms and "x" give "1000 x".
 */
package data;

import java.util.Date;

/** One line of the service's session log. */
public class LogEntry {
    private final Date date;
    private final String message;

    public LogEntry(Date date, String message) {
        this.date = date;
        this.message = message;
    }

    @Override
    public String toString() {
        return date.getTime() + " " + message;
    }
}
