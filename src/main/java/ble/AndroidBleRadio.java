/*
 * Drives the Android LE scanner and advertiser obtained through a BleAdapterWrapper, tracks
 * whether a scan or an advertisement is running, and forwards platform callbacks to an optional
 * BleAdvertiseListener. startScanning stores its UUID list so that restartScanning can later stop
 * and start again with the same list. startAdvertising builds connectable, low-latency, no-timeout
 * settings and a data set holding every given service UUID. The advertising and starting flags are
 * written under lock because the advertise callbacks also update them; the scanning flag has no
 * lock.
 */
package ble;

import android.annotation.TargetApi;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AndroidBleRadio implements BleRadio {

    /**
     * scanUuids keeps the list from the last startScanning call, even one that returned false,
     * because it is stored before the scanner check; restartScanning needs it to be non-null.
     */
    private ArrayList<UUID> scanUuids, advertiseUuids;
    private final BleAdvertiseListener listener;
    private final BleAdapterWrapper adapterWrapper;
    private boolean scanning = false;
    private boolean advertising = false;
    /**
     * True from the moment startAdvertising commits until onStartSuccess or onStartFailure clears
     * it; stopAdvertising reads it without taking the lock.
     */
    private boolean starting;
    private ScanCallback scanCallback = null;
    private AdvertiseCallback advertiseCallback = null;
    private final Object lock;

    static {
        // Calls SharedInstance.getInstance() once, when the class is loaded and before any
        // instance is built.
        SharedInstance.getInstance();
    }

    public AndroidBleRadio (BleAdapterWrapper adapterWrapper, BleAdvertiseListener listener) {
        this.adapterWrapper = adapterWrapper;
        this.listener = listener;
        this.lock = new Object();
        starting = false;

        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // An already-started failure means a scan with this callback is still running, so
                // the flag is set true and a later stopScanning will still call stopScan.
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    scanning = true;
                }
                if (listener != null) {
                    listener.onScanFailed(errorCode);
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (listener != null) {
                    // Forwards only the device, the RSSI and the raw scan record bytes, null when the
                    // result has no scan record.
                    listener.onScanResult(result.getDevice(), result.getRssi(),
                            result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }
        };
        this.advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                synchronized (lock) {
                    starting = false;
                    advertising = false;
                    // Too-many-advertisers, already-started and any code numerically above
                    // ADVERTISE_FAILED_FEATURE_UNSUPPORTED leave advertising true, so a later
                    // stopAdvertising still reaches the platform. Data-too-large, internal-error
                    // and feature-unsupported leave it false.
                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                        advertising = true;
                    }
                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                        advertising = true;
                    }
                    if (errorCode > AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                        advertising = true;
                    }
                }
                // The listener is notified only after the lock has been released.
                if (listener == null) {
                    return;
                }
                listener.onAdvertiseFailed(errorCode);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                synchronized (lock) {
                    starting = false;
                }
                if (listener != null) {
                    listener.onAdvertiseStarted(settingsInEffect);
                }
            }
        };
    }

    @Override
    public boolean restartScanning () {
        // Until startScanning has been called once there is nothing to restart, so the scanner is
        // not touched.
        if (scanUuids == null) {
            return false;
        }
        // The stop result is ignored, so the restart goes ahead even when no scan was running.
        stopScanning();
        return startScanning(this.scanUuids);
    }

    @Override
    public boolean stopScanning () {
        BluetoothLeScanner scanner = adapterWrapper.getLeScanner();
        if (scanner == null) {
            return false;
        }
        // Without a running scan (started here, or reported as already started) stopScan is not
        // called and false is returned.
        if (!scanning) {
            return false;
        }
        scanner.stopScan(scanCallback);
        this.scanning = false;
        return true;
    }

    @Override
    public boolean stopAdvertising () {
        // While a start is pending this returns true without stopping, so the advertisement begun
        // by that start keeps running and advertising stays true.
        if (starting) {
            return true; // no use of trying, starting radio.
        }
        BluetoothLeAdvertiser advertiser = adapterWrapper.getLeAdvertiser();
        // advertising is cleared before the advertiser is null-checked, so a null advertiser
        // returns false with the flag already cleared.
        synchronized (lock) {
            if (!advertising) {
                return false;
            }
            advertising = false;
        }
        if (advertiser == null) {
            return false;
        }
        advertiser.stopAdvertising(this.advertiseCallback);
        return true;
    }

    @Override
    public boolean startAdvertising (ArrayList<UUID> serviceUuids, PowerLevel powerLevel) {
        BluetoothLeAdvertiser advertiser = adapterWrapper.getLeAdvertiser(); //Gets the Bluetooth Advertiser
        if (advertiser == null) {
            return false;
        }
        synchronized (lock) {
            // A second start while advertising returns false. Setting starting inside the same
            // lock holds off stopAdvertising until a callback reports.
            if (advertising) {
                return false;
            }
            starting = true;
        }
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder(); //Starts creating the advertising set
        // Keeps the caller's list reference; the loop below reads that stored list.
        this.advertiseUuids = serviceUuids;

        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(true);
        settingsBuilder.setTxPowerLevel(powerLevel.getLevel());
        settingsBuilder.setTimeout(0); // no timeout

        for (UUID id : advertiseUuids) {
            dataBuilder.addServiceUuid(new ParcelUuid(id)); //Adds the currently-broadcasted service UUID to the data set
        }
        dataBuilder.setIncludeTxPowerLevel(true); //Sets whether the transmission power level should be included in the advertise packet.
        advertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), advertiseCallback); //Starts advertising with specified callbacks and settings, and data set above.
        // The flag is set as soon as the request is issued, before any callback; onStartFailure
        // corrects it afterwards.
        synchronized (lock) {
            this.advertising = true;
            return true;
        }
    }

    @Override
    public boolean startScanning (ArrayList<UUID> uuids) {
        // The list is stored before the scanner check, so restartScanning can retry later even if
        // this call fails.
        this.scanUuids = uuids;
        BluetoothLeScanner scanner = adapterWrapper.getLeScanner();
        if (scanner == null) {
            return false;
        }
        // A report delay of 0 delivers each result separately through onScanResult rather than in
        // batches, and onBatchScanResults only calls super.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
        List<ScanFilter> scanFilters = new ArrayList<>(1);
        // An empty list starts an unfiltered scan. With three UUIDs, only the first becomes a
        // filter.
        if (!uuids.isEmpty()) {
            // add at most 1 service
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(this.scanUuids.get(0))).build());
        }
        scanner.startScan(scanFilters, scanSettings, scanCallback);
        // Set without waiting for confirmation; onScanFailed only changes it for the
        // already-started case.
        this.scanning = true;
        return true;
    }
}
