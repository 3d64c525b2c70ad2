/*
 * Feeds every non-null device from BLE scan results, single or batched, into the controller
 * through addFoundDevice.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.Iterator;
import java.util.List;

public final class ScanResultCallback extends ScanCallback {
    public final BluetoothController manager;

    public ScanResultCallback(BluetoothController manager) {
        this.manager = manager;
    }

    @Override
    public final void onBatchScanResults(List results) {
        Iterator iterator = results.iterator();
        while (iterator.hasNext()) {
            // Batched results reuse the single-result path with callback type 1, which that path
            // does not read.
            onScanResult(1, (ScanResult) iterator.next());
        }
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        // Results without a device are skipped.
        if (result != null && result.getDevice() != null) {
            BluetoothDevice device = result.getDevice();
            BluetoothController.addFoundDevice(this.manager, device);
        }
    }
}
