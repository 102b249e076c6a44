/*
 * Keeps one GATT connection to the module at a time: connect closes any earlier connection and
 * opens a new one to the address, and gattCallback handles every later event. On connection it
 * broadcasts connected and starts service discovery. Discovery finds the serial service, keeps the
 * send characteristic and writes the client configuration descriptor so the receive characteristic
 * notifies. A successful descriptor write broadcasts service available, and each notification is
 * broadcast with its bytes. initialize must return true before connect is called, because connect
 * uses the adapter it stores.
 */
package eu.soltenex.smartcoachmobile.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * GATT client for the module's serial service: the module notifies its data on the receive
 * characteristic and takes commands written to the send characteristic. Every event goes out as
 * a broadcast limited to this app's package, for MyBLEService's receiver.
 */
public class BLEInterface {

    /**
     * The module is recognised by these IDs; only UUID_SERVICE is public, the others are used only
     * inside this class.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("00002220-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_RECEIVE = UUID.fromString("00002221-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_SEND = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The receiver only gets the actions listed in getIntentFilter, so a new action must be added
     * there as well.
     */
    private static final String ACTION_CONNECTED = "com.rfduino.ACTION_CONNECTED";
    private static final String ACTION_SERVICE_AVAILABLE = "com.rfduino.ACTION_SERVICE_AVAILABLE";
    private static final String ACTION_DISCONNECTED = "com.rfduino.ACTION_DISCONNECTED";
    private static final String ACTION_DATA_AVAILABLE = "com.rfduino.ACTION_DATA_AVAILABLE";
    /**
     * Only data broadcasts carry this extra; the other actions have none. The receiver must read
     * the same key.
     */
    private static final String EXTRA_DATA = "com.rfduino.EXTRA_DATA";

    private final Context context;
    /**
     * Set by initialize; connect uses it without a null check.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The current connection: null before connect and after close.
     */
    private BluetoothGatt gatt;
    /**
     * Set when discovery finds the service. send refuses to write while it is null, and close
     * clears it along with gatt.
     */
    private BluetoothGattCharacteristic sendCharacteristic;

    public BLEInterface(Context context) {
        this.context = context;
    }

    /**
     * Matches the four actions this class broadcasts, for registering the receiver.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_CONNECTED);
        filter.addAction(ACTION_SERVICE_AVAILABLE);
        filter.addAction(ACTION_DISCONNECTED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        return filter;
    }

    /**
     * Returns false on a device with no Bluetooth adapter.
     */
    public boolean initialize() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }

    public BluetoothDevice getCurrentDevice() {
        return gatt == null ? null : gatt.getDevice();
    }

    /**
     * Any earlier connection is closed first. The result only says whether the attempt started;
     * the outcome arrives as a connected or disconnected broadcast.
     */
    public boolean connect(String address) {
        close();
        // With autoConnect false, connectGatt makes a direct attempt; every event of this
        // connection goes to gattCallback.
        gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    /**
     * Only drops the link. The gatt object stays until close, and the disconnected event arrives
     * through the callback.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Releases the connection and forgets both handles; with nothing open it does nothing.
     */
    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
            sendCharacteristic = null;
        }
    }

    /**
     * Fails until the service has been found on the connected module.
     */
    public boolean send(byte[] data) {
        if (sendCharacteristic == null) {
            return false;
        }
        // The write is queued asynchronously: true means it was accepted for sending, not that the
        // module received it.
        sendCharacteristic.setValue(data);
        return gatt.writeCharacteristic(sendCharacteristic);
    }

    private void broadcast(String action, byte[] data) {
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        context.sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Other states, such as connecting or disconnecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_CONNECTED, null);
                // Discovery starts only after the connected broadcast, so listeners hear of the
                // link before the service is available.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_DISCONNECTED, null);
            }
        }

        /**
         * Switches notifications on for the receive characteristic; the service counts as
         * available once the module has accepted that (onDescriptorWrite).
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A module without the service or its receive characteristic stops here. No
            // service-available broadcast follows, and send keeps returning false.
            BluetoothGattService service = g.getService(UUID_SERVICE);
            BluetoothGattCharacteristic receive = service == null ? null : service.getCharacteristic(UUID_RECEIVE);
            if (receive == null) {
                return;
            }
            // sendCharacteristic is set before notifications are switched on, so send can work
            // before the service-available broadcast arrives.
            sendCharacteristic = service.getCharacteristic(UUID_SEND);
            // Notifications need both this local switch and the descriptor write to the module;
            // either one alone delivers nothing.
            g.setCharacteristicNotification(receive, true);
            BluetoothGattDescriptor configuration = receive.getDescriptor(UUID_CLIENT_CONFIGURATION);
            configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(configuration);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // This class writes only one descriptor, so a success here means notifications are on.
            // A failed write broadcasts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_SERVICE_AVAILABLE, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // getValue holds the bytes of this notification.
            broadcast(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };
}
