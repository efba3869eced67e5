/*
 * Receives the outcome of a characteristic operation on a GATT device.
 */
package app.ble.session;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicCallback {
    void onCharacteristicResult(GattDevice device, BluetoothGattCharacteristic characteristic, OperationResult result);
}
