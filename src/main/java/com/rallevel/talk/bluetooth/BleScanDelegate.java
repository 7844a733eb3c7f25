/*
 * Singleton that runs at most one Bluetooth LE scan at a time for a caller's ScanCallback. An
 * atomic flag gates both calls: startScan proceeds only when it flips the flag from false to true,
 * and stopScan only when it flips it from true to false, so repeated starts or stops are ignored.
 * The scan reports devices that match either a manufacturer-data pattern or the YK2 base service
 * UUID. The platform identifies a scan by its callback, so stopScan must be given the same
 * callback that startScan used.
 */
package com.rallevel.talk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleScanDelegate {

    public static final BleScanDelegate INSTANCE = new BleScanDelegate();
    /**
     * Shared by every caller through INSTANCE; setScanning writes it directly and so bypasses the
     * compare-and-set gate.
     */
    private AtomicBoolean isScanning = new AtomicBoolean(false);
    private final String TAG = "BleScanDelegate";

    private BleScanDelegate() {
    }

    public void setScanning(Boolean isScanning) {
        this.isScanning.set(isScanning);
    }

    public void startScan(final Context context, ScanCallback callback) {
        if (!isScanning.compareAndSet(false, true)) {
            return;
        }

        // If anything below fails, for example the scanner is missing while Bluetooth is off, the
        // exception is logged and isScanning is cleared, so a later startScan tries again.
        try {
            BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            List<ScanFilter> scanFilters = new ArrayList<>();
            // Matches manufacturer id 0x00FF data whose first byte is 0xEC; the mask byte 0x00
            // makes the second byte a don't-care.
            ScanFilter manufactureDataFilter = new ScanFilter.Builder().setManufacturerData(0x00FF, new byte[]{(byte) 0xEC, (byte) 0x64}, new byte[]{(byte) 0xFF, (byte) 0x00}).build();
            ScanFilter serviceUuidFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(Common.YYUN_YK2_BASE_SERVICE_UUID)).build();
            scanFilters.add(manufactureDataFilter);
            scanFilters.add(serviceUuidFilter);
            // Filters in a list are alternatives, so a device matching either one is reported.
            ScanSettings.Builder setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // Match mode and callback type can only be set from API 23 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setting.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                setting.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }
            ScanSettings scanSetting = setting.build();
            mBluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSetting, callback);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            isScanning.set(false);
        }
    }

    public void stopScan(Context context, ScanCallback callback) {
        // The flag is cleared before the platform call, so it already reads false even if the code
        // below throws.
        if (!isScanning.compareAndSet(true, false)) {
            return;
        }

        Log.d(TAG, "stopScan");
        // With Bluetooth off there is no scanner, and no scan left to stop.
        BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }
}
