/*
 * A lazily made, process-wide holder of connection counters, the date of the current connection
 * and its log entries. Only getInstance is synchronized; the getters and setters use no lock.
 */
package data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

/** Counters of the lock connections in this process, with the log of the current one. */
public class ConnectionStats {
    /**
     * Lives as long as the process; the counters start at zero and are never written to storage
     * here.
     */
    private static ConnectionStats instance;

    private int connectCount;
    private int ngCount;
    private int errorCount;
    private Date connectDate;
    private ArrayList<LogEntry> logList;

    /**
     * Synchronized, so two first calls cannot create two instances.
     */
    public static synchronized ConnectionStats getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionStats();
        }
        return instance;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    public int getNgCount() {
        return ngCount;
    }

    public void setNgCount(int ngCount) {
        this.ngCount = ngCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setConnectDate(Date connectDate) {
        this.connectDate = connectDate;
    }

    /**
     * Keeps the list the caller gave, not a copy, so later changes by the caller show here.
     */
    public void setLogList(ArrayList<LogEntry> logList) {
        this.logList = logList;
    }
}
