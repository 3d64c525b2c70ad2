/*
 * Receives the result of starting Bluetooth LE advertising and mirrors it into the controller's
 * advertising flag.
 */
package app.bluetooth;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class AdvertiseResultCallback extends AdvertiseCallback {
    public final BluetoothController manager;

    public AdvertiseResultCallback(BluetoothController manager) {
        this.manager = manager;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        BluetoothController manager = this.manager;
        manager.advertising = false;
        manager.advertiser = null;
        // Mode 7 has no case of its own, so the task takes its default branch and calls
        // restartScanIfIdle.
        manager.mainHandler.post(new BluetoothActionTask(manager, 7));
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settings) {
        this.manager.advertising = true;
    }
}
