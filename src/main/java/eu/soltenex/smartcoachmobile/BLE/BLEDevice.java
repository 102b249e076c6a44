package eu.soltenex.smartcoachmobile.BLE;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, as listed on the connect screen.
 */
public class BLEDevice {

    private final BluetoothDevice device;

    public BLEDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The row text: the advertised name above the address.
     */
    public String getDescription() {
        // getName() is null when the name is unknown, and the concatenation then shows the text
        // "null".
        return device.getName() + "\n" + device.getAddress();
    }
}
