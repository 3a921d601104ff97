// Stand-in for the BluFi library (blufi.espressif, not on any reachable registry): the callbacks
// BlufiClient reports to, in the forms the app overrides; every method does nothing by default.
package blufi.espressif;

import android.bluetooth.BluetoothGatt;

import blufi.espressif.response.BlufiStatusResponse;

public abstract class BlufiCallback {
    /** Status 0: the BluFi service is ready for configure / status requests. */
    public void onGattPrepared(BlufiClient client, int status, BluetoothGatt gatt) {
    }

    public void onPostConfigureParams(BlufiClient client, int status) {
    }

    public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
    }

    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
    }

    public void onError(BlufiClient client, int errCode) {
    }
}
