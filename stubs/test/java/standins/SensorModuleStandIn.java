/*
 * Stand-in for the sensor module, which can't be had: a Bluetooth LE peripheral played through
 * Robolectric's Bluetooth shadows. It shows up in scans advertising the module's service (0x2220),
 * takes the GATT connection the app opens, offers the service (0x2221 notify with its 0x2902
 * descriptor, 0x2222 write, 0x2223 disconnect) and, once the app has switched notifications on,
 * answers what the app writes to 0x2222:
 *   "i"       -> hardware type (1..5), version major, version minor, 0;
 *   "b"       -> the battery percentage in one byte, 101 while charging;
 *   "0" / "1" -> (linear / rotary machine) velocity samples in mm/s, 4 hex digits each, negatives
 *                in two's complement, five to a notification, at 100 Hz / 25 Hz, shaped as
 *                repetitions, until "s".
 * It runs on the main looper: tests move time on with ShadowLooper.idleFor.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class SensorModuleStandIn {

    private static final UUID SERVICE = UUID.fromString("00002220-0000-1000-8000-00805f9b34fb");
    private static final UUID RECEIVE = UUID.fromString("00002221-0000-1000-8000-00805f9b34fb");
    private static final UUID SEND = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb");
    private static final UUID DISCONNECT = UUID.fromString("00002223-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int SAMPLES_PER_NOTIFICATION = 5; // 20 bytes, one BLE payload
    private static final double REPETITION_SECONDS = 3.3;

    private final String address;
    private final int hardwareType, versionMajor, versionMinor;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic receive = new BluetoothGattCharacteristic(RECEIVE,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int battery = 100;
    private boolean charging;
    private int repetitions = 3;
    private int peakVelocity = 1500;

    private int connections; // GATT clients the app has opened to the module so far
    private BluetoothGatt gatt; // the link in use
    private BluetoothGattCallback app;
    private boolean notifying;
    private boolean rotary;
    private int sampleIndex;

    public SensorModuleStandIn(String name, String address, int hardwareType, int versionMajor, int versionMinor) {
        this.address = address;
        this.hardwareType = hardwareType;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);

        receive.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(receive);
        service.addCharacteristic(new BluetoothGattCharacteristic(SEND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(DISCONNECT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        // Advertising data: flags, the 16-bit service UUID 0x2220, the complete local name.
        byte[] nameBytes = name.getBytes();
        byte[] advertising = Arrays.copyOf(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x20, 0x22,
                (byte) (nameBytes.length + 1), 0x09}, 9 + nameBytes.length);
        System.arraycopy(nameBytes, 0, advertising, 9, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertising), -60, SystemClock.elapsedRealtimeNanos()));
        handler.post(listen);
    }

    /**
     * The percentage "b" reports while not charging.
     */
    public void setBattery(int percentage) {
        battery = percentage;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    /**
     * The repetitions of each set the module streams, and their peak velocity in mm/s.
     */
    public void setRepetitions(int repetitions, int peakVelocity) {
        this.repetitions = repetitions;
        this.peakVelocity = peakVelocity;
    }

    // The module keeps listening for connection requests and takes the newest GATT client the app
    // has opened; a new one replaces the link in use, as when the app has closed that.
    private final Runnable listen = new Runnable() {
        @Override
        public void run() {
            List<BluetoothGatt> clients = shadowOf(device).getBluetoothGatts();
            if (clients.size() > connections) {
                connections = clients.size();
                handler.removeCallbacks(stream);
                notifying = false;
                gatt = clients.get(connections - 1);
                ShadowBluetoothGatt link = shadowOf(gatt);
                app = link.getGattCallback();
                link.setGattCallback(radio);
                link.addDiscoverableService(service);
                link.allowCharacteristicNotification(receive);
                link.notifyConnection(address);
            }
            handler.postDelayed(this, 20);
        }
    };

    // Sits between the GATT shadow and the app's callback: passes every event on and sees what the
    // app writes.
    private final BluetoothGattCallback radio = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.removeCallbacks(stream);
                notifying = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            if (characteristic.getUuid().equals(SEND)) {
                received(new String(characteristic.getValue()));
            }
        }
    };

    private void received(String command) {
        if (command.equals("i")) {
            answer(new byte[] {(byte) hardwareType, (byte) versionMajor, (byte) versionMinor, 0});
        } else if (command.equals("b")) {
            answer(new byte[] {(byte) (charging ? 101 : battery)});
        } else if (command.equals("0") || command.equals("1")) {
            rotary = command.equals("1");
            sampleIndex = 0;
            handler.removeCallbacks(stream);
            handler.postDelayed(stream, period());
        } else if (command.equals("s")) {
            handler.removeCallbacks(stream);
        }
    }

    private void answer(final byte[] value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyApp(value);
            }
        });
    }

    private void notifyApp(byte[] value) {
        if (notifying) {
            receive.setValue(value);
            app.onCharacteristicChanged(gatt, receive);
        }
    }

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            StringBuilder chunk = new StringBuilder();
            for (int i = 0; i < SAMPLES_PER_NOTIFICATION; i++) {
                chunk.append(String.format(Locale.ROOT, "%04X", velocity(sampleIndex++) & 0xFFFF));
            }
            notifyApp(chunk.toString().getBytes());
            handler.postDelayed(this, period());
        }
    };

    private long period() {
        return 1000L * SAMPLES_PER_NOTIFICATION / (rotary ? 25 : 100);
    }

    /**
     * Velocity of sample n in mm/s. A repetition takes 3.3 s and starts with 0.5 s still. On a
     * linear machine the bar then goes up for 1 s (half sine to the peak), rests 0.3 s and comes
     * down in 1.5 s at two thirds of the peak, back where it started. On a rotary (flywheel)
     * machine the flywheel speeds up for 1 s and slows down for 1 s, then 0.8 s still; the
     * flywheel is first set going by one pull that is not a repetition. After the last
     * repetition the module stays still and sends zeros.
     */
    private int velocity(int n) {
        double t = n / (rotary ? 25.0 : 100.0);
        int repetition = (int) (t / REPETITION_SECONDS);
        double s = t - repetition * REPETITION_SECONDS;
        if (repetition >= repetitions + (rotary ? 1 : 0) || s < 0.5) {
            return 0;
        }
        if (rotary) {
            return s < 2.5 ? (int) Math.round(peakVelocity * Math.sin(Math.PI * (s - 0.5) / 2)) : 0;
        }
        if (s < 1.5) {
            return (int) Math.round(peakVelocity * Math.sin(Math.PI * (s - 0.5)));
        }
        return s < 1.8 ? 0 : (int) Math.round(-peakVelocity * 2 / 3.0 * Math.sin(Math.PI * (s - 1.8) / 1.5));
    }
}
