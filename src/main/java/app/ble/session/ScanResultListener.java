/*
 * Receives API 21 scan callbacks and forwards them to the client. Each single result goes to
 * onDeviceDiscovered, and a failure goes to onScanFailed without its error code. Batch results are
 * only logged, and only for devices that report a name.
 */
package app.ble.session;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.List;

@TargetApi(21)
class ScanResultListener extends ScanCallback {
    private AndroidBluetoothClient listener;

    public ScanResultListener(AndroidBluetoothClient listener) {
        this.listener = listener;
        BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).getDevice().getName() != null) {
                Log.i("onBatchScanResults", results.get(i).getDevice().getName());
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.i("Test", "onScanFailed: ");
        listener.onScanFailed();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result.getDevice().getName() != null) {
            Log.i("onScanResult", result.getDevice().getName());
        }
        // Unlike LeScanner, repeated results for one address are forwarded each time.
        listener.onDeviceDiscovered(result.getDevice());
    }
}
