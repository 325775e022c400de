/*
 * Builds explicit intents for Alv2Service, each with an action and the serial under "ext_serial",
 * and starts the service with them. unlock and receiveKey use
 * ContextCompat.startForegroundService, and on newer Android the service must then call
 * startForeground promptly. stop uses plain startService, because it only delivers the stop action
 * to the service.
 */
package com.zallania.alv2core.ble;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Starts the lock service for an app with its licence serial. */
public class Alv2ServiceStarter {
    private final Context context;
    private final String serial;

    public Alv2ServiceStarter(Context context, String serial) {
        this.context = context;
        this.serial = serial;
    }

    private Intent intent(String action) {
        // Every request carries the serial alongside its own extras.
        return new Intent(context, Alv2Service.class).setAction(action).putExtra("ext_serial", serial);
    }

    /** Unlocks with the stored key of this id. */
    public void unlock(long keyId, int rssiThreshold, int commonRssiThreshold, int scanTimeoutMillis) {
        // Sends the key id, the room and common RSSI thresholds, and the scan timeout in
        // milliseconds with the auth action.
        ContextCompat.startForegroundService(context, intent(Alv2Service.ACTION_AUTH)
                .putExtra(Alv2Service.EXTRA_KEY_ID, keyId)
                .putExtra(Alv2Service.EXTRA_ROOM_RSSI, rssiThreshold)
                .putExtra(Alv2Service.EXTRA_COMMON_RSSI, commonRssiThreshold)
                .putExtra(Alv2Service.EXTRA_MAX, scanTimeoutMillis));
    }

    /** Receives the key of a room from its lock. */
    public void receiveKey(long room, int rssiThreshold, int scanTimeoutMillis) {
        // Sends the room under the literal extra key, one RSSI threshold and the scan timeout with
        // the receive action.
        ContextCompat.startForegroundService(context, intent(Alv2Service.ACTION_RECV)
                .putExtra("ext_recv_room", room)
                .putExtra(Alv2Service.EXTRA_ROOM_RSSI, rssiThreshold)
                .putExtra(Alv2Service.EXTRA_MAX, scanTimeoutMillis));
    }

    /** Stops a running scan or session. */
    public void stop() {
        // Not a foreground start, since it only hands a stop action to the service.
        context.startService(intent(Alv2Service.ACTION_SCAN_STOP));
    }
}
