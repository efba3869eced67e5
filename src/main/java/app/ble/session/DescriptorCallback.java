/*
 * Receives the outcome of a descriptor operation on a GATT device, for API level 18.
 */
package app.ble.session;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattDescriptor;

@TargetApi(18)
public interface DescriptorCallback {
    void onDescriptorResult(GattDevice device, BluetoothGattDescriptor descriptor, OperationResult result );
}
