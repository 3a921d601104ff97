// Stand-in for the BluFi library (blufi.espressif, not on any reachable registry): connects to the
// device's BluFi GATT service through Android's BluetoothGatt, hands every GATT callback on to the
// app's BluetoothGattCallback and speaks a simple framing with the device.
// Each frame written to the write characteristic, or notified on the notify one, is
// [type][more][chunk...]; a message is the chunks of its frames up to the frame whose more is 0.
// App to device: 0x01 configure (opMode, SSID length, SSID bytes, password UTF-8), 0x02 status
// request. Device to app: 0x81 configure result (status byte), 0x82 status (JSON object, see
// BlufiStatusResponse), 0x83 custom data (raw bytes), 0x84 error (code byte).
package blufi.espressif;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiStatusResponse;

@SuppressLint("MissingPermission")
public class BlufiClient {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int TYPE_CONFIGURE = 0x01;
    public static final int TYPE_STATUS_REQUEST = 0x02;
    public static final int TYPE_CONFIGURE_RESULT = 0x81;
    public static final int TYPE_STATUS = 0x82;
    public static final int TYPE_CUSTOM_DATA = 0x83;
    public static final int TYPE_ERROR = 0x84;

    public static final int CODE_GATT_SERVICE_MISSING = 1;
    public static final int CODE_GATT_WRITE_FAILED = 2;
    public static final int CODE_GATT_WRITE_TIMEOUT = 3;
    public static final int CODE_INVALID_DATA = 4;

    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> pendingFrames = new ArrayDeque<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final Runnable writeTimeout = () -> reportError(CODE_GATT_WRITE_TIMEOUT);
    private int packageLengthLimit = 20;
    private long gattWriteTimeoutMillis = 5_000L;
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() { };
    private BlufiCallback blufiCallback = new BlufiCallback() { };
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean writing;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setPostPackageLengthLimit(int limit) {
        packageLengthLimit = Math.max(limit, 3);
    }

    public void setGattWriteTimeout(long timeoutMillis) {
        gattWriteTimeoutMillis = timeoutMillis;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        gattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        blufiCallback = callback;
    }

    public synchronized void connect() {
        gatt = device.connectGatt(context, false, innerCallback);
    }

    public synchronized void requestCloseConnection() {
        if (gatt != null) gatt.disconnect();
    }

    public synchronized void close() {
        handler.removeCallbacks(writeTimeout);
        pendingFrames.clear();
        writing = false;
        writeCharacteristic = null;
        if (gatt != null) gatt.close();
        gatt = null;
    }

    public void requestDeviceStatus() {
        send(TYPE_STATUS_REQUEST, new byte[0]);
    }

    /**
     * The real BluFi library sends op mode, SSID and password as separate typed frames; this stub
     * packs them into one message as opMode, SSID length, SSID bytes, then password.
     */
    public void configure(BlufiConfigureParams params) {
        byte[] ssid = params.getStaSSIDBytes() != null ? params.getStaSSIDBytes() : new byte[0];
        String password = params.getStaPassword() != null ? params.getStaPassword() : "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(params.getOpMode());
        out.write(ssid.length);
        out.write(ssid, 0, ssid.length);
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        out.write(passwordBytes, 0, passwordBytes.length);
        send(TYPE_CONFIGURE, out.toByteArray());
    }

    /**
     * Frames here hold only a type byte and a more flag; the real BluFi library's frames also
     * carry a frame-control byte, a sequence number and a data length, with an optional checksum
     * and encryption.
     */
    private synchronized void send(int type, byte[] payload) {
        int chunkSize = packageLengthLimit - 2;
        int offset = 0;
        do {
            int end = Math.min(payload.length, offset + chunkSize);
            byte[] frame = new byte[2 + end - offset];
            frame[0] = (byte) type;
            frame[1] = (byte) (end < payload.length ? 1 : 0);
            System.arraycopy(payload, offset, frame, 2, end - offset);
            pendingFrames.addLast(frame);
            offset = end;
        } while (offset < payload.length);
        writeNext();
    }

    private synchronized void writeNext() {
        if (writing || pendingFrames.isEmpty()) return;
        if (gatt == null || writeCharacteristic == null) {
            pendingFrames.clear();
            reportError(CODE_GATT_WRITE_FAILED);
            return;
        }
        writing = true;
        handler.postDelayed(writeTimeout, gattWriteTimeoutMillis);
        writeCharacteristic.setValue(pendingFrames.removeFirst());
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            handler.removeCallbacks(writeTimeout);
            writing = false;
            pendingFrames.clear();
            reportError(CODE_GATT_WRITE_FAILED);
        }
    }

    private synchronized void onFrameWritten(int status) {
        handler.removeCallbacks(writeTimeout);
        writing = false;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            pendingFrames.clear();
            reportError(CODE_GATT_WRITE_FAILED);
            return;
        }
        writeNext();
    }

    private void onFrameReceived(byte[] frame) {
        if (frame == null || frame.length < 2) {
            reportError(CODE_INVALID_DATA);
            return;
        }
        byte[] message;
        synchronized (this) {
            incoming.write(frame, 2, frame.length - 2);
            if (frame[1] != 0) return;
            message = incoming.toByteArray();
            incoming.reset();
        }
        switch (frame[0] & 0xFF) {
            case TYPE_CONFIGURE_RESULT:
                blufiCallback.onPostConfigureParams(this, message.length > 0 ? message[0] : 0);
                break;
            case TYPE_STATUS:
                try {
                    JSONObject json = new JSONObject(new String(message, StandardCharsets.UTF_8));
                    blufiCallback.onDeviceStatusResponse(this, 0, new BlufiStatusResponse(json));
                } catch (Exception e) {
                    reportError(CODE_INVALID_DATA);
                }
                break;
            case TYPE_CUSTOM_DATA:
                blufiCallback.onReceiveCustomData(this, 0, message);
                break;
            case TYPE_ERROR:
                reportError(message.length > 0 ? message[0] : CODE_INVALID_DATA);
                break;
            default:
                reportError(CODE_INVALID_DATA);
        }
    }

    private void reportError(int code) {
        blufiCallback.onError(this, code);
    }

    private void prepared(BluetoothGatt gatt, int status) {
        blufiCallback.onGattPrepared(this, status, gatt);
    }

    private final BluetoothGattCallback innerCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gattCallback.onConnectionStateChange(g, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                synchronized (BlufiClient.this) {
                    handler.removeCallbacks(writeTimeout);
                    pendingFrames.clear();
                    writing = false;
                    writeCharacteristic = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            gattCallback.onServicesDiscovered(g, status);
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic write = service != null ? service.getCharacteristic(WRITE_UUID) : null;
            BluetoothGattCharacteristic notify = service != null ? service.getCharacteristic(NOTIFY_UUID) : null;
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || notify == null) {
                prepared(g, status != BluetoothGatt.GATT_SUCCESS ? status : CODE_GATT_SERVICE_MISSING);
                return;
            }
            synchronized (BlufiClient.this) {
                writeCharacteristic = write;
            }
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            if (cccd == null) {
                prepared(g, BluetoothGatt.GATT_SUCCESS);
                return;
            }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(cccd)) prepared(g, CODE_GATT_WRITE_FAILED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            gattCallback.onDescriptorWrite(g, descriptor, status);
            if (CCCD_UUID.equals(descriptor.getUuid())) prepared(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            gattCallback.onCharacteristicWrite(g, characteristic, status);
            if (WRITE_UUID.equals(characteristic.getUuid())) onFrameWritten(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            gattCallback.onCharacteristicChanged(g, characteristic);
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                onFrameReceived(value != null ? Arrays.copyOf(value, value.length) : null);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            gattCallback.onMtuChanged(g, mtu, status);
        }
    };
}
