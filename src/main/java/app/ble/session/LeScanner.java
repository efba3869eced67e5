/*
 * Runs a legacy LE scan on the default adapter and reports each device to the client once per
 * scan. startScan clears the seen addresses and tells the client when the adapter refuses to
 * start. stopScan stops the scan and clears the list, so the next scan reports every device again.
 */
package app.ble.session;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

@TargetApi(18)
public class LeScanner implements BluetoothAdapter.LeScanCallback {

    private ArrayList<String> seenAddresses = new ArrayList<>();
    private AndroidBluetoothClient listener;
    private BluetoothAdapter adapter;

    public LeScanner(AndroidBluetoothClient listener) {
        this.listener = listener;
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (Build.VERSION.SDK_INT >= 21) {
            new ScanResultListener(listener);
        }
    }

    public void startScan() {
        seenAddresses.clear();
        // A null UUID array applies no service filter.
        if (!adapter.startLeScan(null, this)) {
            Log.i("Test", "startBluetoothLEScan: scanFailed");
            listener.onScanFailed();
        }
    }

    public void stopScan() {
        adapter.stopLeScan(this);
        seenAddresses.clear();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        Log.i("onLeScan", " Device name " + device.getName());

        String address = device.getAddress();
        // Only the first report of an address since the last start or stop reaches the client.
        if (!seenAddresses.contains(address)) {
            listener.onDeviceDiscovered(device);
        }
        seenAddresses.add(address);
    }
}
