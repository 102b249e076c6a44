/*
 * A bound Android service that finds BLE peripherals advertising one service UUID, connects to
 * them through BLEInterface, and passes that object's connection, service-available, disconnection
 * and data broadcasts on to registered listener lists. A search starts in getDeviceList, which
 * clears the result list and either scans at once or first waits on a state-change receiver for
 * Bluetooth to switch on. It ends after SCAN_PERIOD or on stopScan, and each search listener gets
 * onStopSearch once and is then dropped. Connection state is kept in flags that intentReceiver
 * sets from the broadcasts. Message and byte listeners sit in pending lists until the next data
 * broadcast moves them into the active lists.
 */
package eu.soltenex.smartcoachmobile.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import eu.soltenex.smartcoachmobile.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class MyBLEService extends Service {


    /**
     * Scan length in milliseconds: each search stops itself 10 seconds after startScan posts
     * stopScanRunnable.
     */
    private static final long SCAN_PERIOD = 10000;
    BLEInterface bleInterface;
    private final IBinder mBinder = new LocalBinder();
    private boolean serviceAvailable;
    /**
     * Set by askToDisconnect so that the next disconnect broadcast is reported to listeners as
     * requested here; broadcastDisconnected clears it after notifying them.
     */
    private boolean disconnectedByMe;

    /**
     * Returns an empty string instead of null when there is no BLEInterface or no current device,
     * though BluetoothDevice.getName itself can still return null.
     */
    public String getDeviceName() {
        if (bleInterface == null || bleInterface.getCurrentDevice() == null) return "";
        return bleInterface.getCurrentDevice().getName();
    }

    /**
     * Returned by onBind; a client in the same process casts the IBinder to this type and calls
     * getService to reach the public methods.
     */
    class LocalBinder extends Binder {
        MyBLEService getService() {
            // Return this instance so clients can call public methods
            return MyBLEService.this;
        }
    }
    public BluetoothDevice getDevice(){
        if (bleInterface == null || bleInterface.getCurrentDevice() == null) return null;
        return bleInterface.getCurrentDevice();
    }
    /**
     * Checks only BLEInterface's current device, not the connectedToDevice flag set by broadcasts.
     */
    public boolean hasDevice(){
        return (getDevice()!=null);
    }
    /**
     * Set true by the service-available broadcast and false again in broadcastDisconnected.
     */
    public boolean isServiceAvailable(){
        return serviceAvailable;
    }


    //BLE
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Fetched anew by each startScan on API 21 and up, and used by stopScanRunnable to stop that
     * same scan.
     */
    private BluetoothLeScanner bleScanner;
    private boolean connectedToDevice;
    private boolean scanning;
    private BluetoothAdapter.LeScanCallback onLeScanCallbackOld;
    private ScanCallback onLeScanCallbackNew;
    /**
     * Results of the current search, kept unique by hardware address and cleared when
     * getDeviceList starts a new search; listeners receive this same list instance.
     */
    private List<BLEDevice> scanDevices;
    private Handler stopScanHandler;
    private Runnable stopScanRunnable;
    /**
     * Search listeners; endSearch removes each one after its onStopSearch, so a listener hears
     * about one search only.
     */
    private List<DeviceListListener> deviceListListeners;
    // True while a search waits for Bluetooth to switch on, with its receiver registered.
    private boolean waitingForBluetooth;
    /**
     * Only the three methods below read or write this flag; the scan and connection code does not
     * use it.
     */
    private boolean inTrain;
    //**main Training event flow**//
    //activity trained
    public void startTrain(){
        inTrain=true;
    }
    public void stopTrain(){
        inTrain=false;
    }
    public boolean isInTrain(){
        return inTrain;
    }



//Listener

    public interface NotifyListener{    public void action(); }
    /**
     * The flag tells the listener whether askToDisconnect came before this disconnection.
     */
    public interface NotifyDisconnectionListener{    public void action(boolean disconnectedByMe); }
    /**
     * All listener lists are notified from the last entry to the first.
     */
    ArrayList<NotifyListener> onConnectListener = new ArrayList<>();
    ArrayList<NotifyListener> onServiceAvailableListener = new ArrayList<>();
    ArrayList<NotifyDisconnectionListener> onDisconnectListener = new ArrayList<>();


    public interface DeviceListListener{
        void onStartSearch();
        void onStopSearch(boolean success);
        void onListUpdated(List<BLEDevice> devices);
        void onError(String Message);
    }
    public interface MessageListener{
        void onMessageReceiver(String message);
    }
    public interface BytesListener{
        void onBytesReceiver(byte[] message);
    }

    //disconnect events

    private void broadcastDisconnected() {
        // The guard makes this run once per connection: a repeated disconnect broadcast, or
        // onDestroy after one, finds connectedToDevice false and does nothing.
        if (isConnectedToDevice()) {
            connectedToDevice=false;
            serviceAvailable=false;
            // Walking backwards lets a listener unregister itself in its callback without a later
            // one being skipped, since only already-visited entries shift.
            for (int i = onDisconnectListener.size() - 1; i >= 0; i--) {
                onDisconnectListener.get(i).action(disconnectedByMe);
            }
            // Cleared so that a later disconnect started by the device is reported as false.
            disconnectedByMe=false;
        }

    }

    ArrayList<MessageListener> onMessageListener = new ArrayList<>();
    ArrayList<BytesListener> onBytesListener = new ArrayList<>();
    /**
     * Pending lists fed by registerOnMessageListener and registerOnBytesListener; a listener added
     * during a data callback therefore does not receive the packet being delivered.
     */
    ArrayList<MessageListener> onPostMessageListener = new ArrayList<>();
    ArrayList<BytesListener> onPostBytesListener = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("SCM", "Create service");

        // Created before the adapter check, so onUnbind and the device getters can use it even
        // with no Bluetooth adapter.
        bleInterface = new BLEInterface(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter none of the scan state, callbacks or receivers is set up, and
        // scanDevices and deviceListListeners stay null.
        if (bluetoothAdapter != null) {
            connectedToDevice=false;
            scanning=false;
            scanDevices=new LinkedList<>();
            deviceListListeners = new LinkedList<>();

            stopScanHandler = new Handler();

            // Only the callback matching the running API level is built; startScan and
            // stopScanRunnable branch on the same level test, so they always use the one that
            // exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                onLeScanCallbackOld=new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                        checkIfNewBleDevice(device);
                    }
                };
            }else {
                onLeScanCallbackNew=new ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            checkIfNewBleDevice(result.getDevice());
                        }
                    }
                };
            }

            if (bleInterface.initialize()){

            }
            // From API 33 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
            // keeps broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(intentReceiver, BLEInterface.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(intentReceiver, BLEInterface.getIntentFilter());
            }
        }}


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("SCM", "Destroy service");

        if (bluetoothAdapter != null) {
            // Mirrors onCreate, which registered intentReceiver only when an adapter exists;
            // unregistering a receiver that is not registered throws IllegalArgumentException.
            unregisterReceiver(intentReceiver);
            // A search still waiting for Bluetooth lets go of its receiver too.
            if (waitingForBluetooth) {
                unregisterReceiver(intentBluetoothOnReceiver);
            }
        }
        // Tells disconnection listeners right away instead of waiting for a broadcast, passing
        // disconnectedByMe as it stands.
        if (isConnectedToDevice()){
            bleInterface.disconnect();
            broadcastDisconnected();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  Here close() is
        // invoked when the UI is disconnected from the Service.
        bleInterface.close();
        return super.onUnbind(intent);
    }

    public boolean isConnectedToDevice() {
        return connectedToDevice;
    }

    public boolean isScanning() {
        return scanning;
    }

    private void setScanning(boolean value) {
        scanning=value;
    }

    public boolean isBluetoothEnabled() {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * BluetoothAdapter.enable returns true once switching on has started, not when it is on, which
     * is why getDeviceList waits for the STATE_ON broadcast.
     */
    public boolean enableBluetooth() {
        return (bluetoothAdapter != null && bluetoothAdapter.enable());
    }

    private void startScan(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Both branches filter on BLEInterface.UUID_SERVICE, so only peripherals advertising
            // that service reach checkIfNewBleDevice.
            bluetoothAdapter.startLeScan(new UUID[]{BLEInterface.UUID_SERVICE},onLeScanCallbackOld);
        }else {
            bleScanner=bluetoothAdapter.getBluetoothLeScanner();
            List <ScanFilter> filtersBluetooth=new ArrayList<>();
            ScanFilter filterBluetooth=new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BLEInterface.UUID_SERVICE)).build();
            filtersBluetooth.add(filterBluetooth);
            ScanSettings.Builder scanSettingsBuilder= new ScanSettings.Builder();
            bleScanner.startScan(filtersBluetooth,scanSettingsBuilder.build(),onLeScanCallbackNew);
        }
        // This runnable is both the timeout and the manual stop: stopScan cancels the posted copy
        // and runs it directly, so the scan is stopped and endSearch(true) runs once either way.
        stopScanRunnable = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.stopLeScan(onLeScanCallbackOld);
                }else {
                    bleScanner.stopScan(onLeScanCallbackNew);
                }
                endSearch(true);
            }
        };
        stopScanHandler.postDelayed(stopScanRunnable, SCAN_PERIOD);

    }
    /**
     * Clears the scanning flag before notifying, then removes each listener through the iterator
     * right after its onStopSearch, leaving the list empty for the next search.
     */
    private void endSearch(boolean success) {
        setScanning(false);
        for (Iterator<DeviceListListener> i = deviceListListeners.iterator(); i.hasNext(); ) {
            i.next().onStopSearch(success);
            i.remove();
        }
    }
    /**
     * Compares hardware addresses one by one: results for A, B, then A again give the list [A, B]
     * and two onListUpdated calls, since a repeat adds nothing and notifies nobody.
     */
    private void checkIfNewBleDevice(final BluetoothDevice device) {
                        boolean found=false;
                        for (BLEDevice device_tmp :scanDevices) {
                            if (device_tmp.getDevice().getAddress().equals(device.getAddress())){
                                found=true;
                            }
                        }

                        if (!found) {
                            scanDevices.add(new BLEDevice(device));

                            for (DeviceListListener listener :deviceListListeners) {
                                listener.onListUpdated(scanDevices);
                            }
                        }
    }

    /**
     * Example with Bluetooth off: onStartSearch runs, the state receiver is registered and
     * enabling is requested; on STATE_ON the scan starts, and 10 seconds later onStopSearch(true)
     * arrives.
     */
    public void getDeviceList(DeviceListListener callback) {
        // A call made while a scan is running is ignored, including its callback. That callback
        // never gets onStartSearch or any result.
        if (!isScanning()) {
            setScanning(true);
            scanDevices.clear();
            callback.onStartSearch();
            deviceListListeners.add(callback);
            if (!isBluetoothEnabled()) {
                final IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                registerReceiver(intentBluetoothOnReceiver, intentFilter);
                waitingForBluetooth = true;

                // If enabling fails, the search ends here: the callback, told already, is dropped,
                // and stopScan releases the state-change receiver and allows a new search.
                if (!enableBluetooth()) {
                    callback.onError(getResources().getString(R.string.bluetooth_scan_not_go_on));
                    callback.onStopSearch(false);
                    deviceListListeners.remove(callback);
                    // The callback is removed before this call, so the endSearch(false) inside
                    // stopScan does not notify it a second time.
                    stopScan();
                }
            }else{
                startScan();
            }
        }
    }
    public void stopScan(){
        // With no search running this does nothing, so a repeated call has no effect.
        if (isScanning()) {
            if (waitingForBluetooth) {
                // No scan has started yet: the wait for Bluetooth is given up and the search
                // ends as failed.
                unregisterReceiver(intentBluetoothOnReceiver);
                waitingForBluetooth = false;
                endSearch(false);
                return;
            }
            // Removing the delayed copy keeps the timeout from stopping the scan and ending the
            // search a second time.
            stopScanHandler.removeCallbacks(stopScanRunnable);
            stopScanRunnable.run();
        }
    }

    public boolean connect(BLEDevice deviceSelected){

        // Short-circuits to false for a null BLEDevice or a null wrapped device without calling
        // BLEInterface.
        return deviceSelected!=null && deviceSelected.getDevice()!=null && bleInterface.connect(deviceSelected.getDevice().getAddress());
    }
    public boolean connect(String address){
        return bleInterface.connect(address);
    }

    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // The constant is the receiver of equals, so a broadcast without an action matches no
            // branch.
            if ("com.rfduino.ACTION_CONNECTED".equals(action)) {
                connectedToDevice=true;
                for (int i = onConnectListener.size() - 1; i >= 0; i--) {
                    onConnectListener.get(i).action();
                }
            } else if ("com.rfduino.ACTION_SERVICE_AVAILABLE".equals(action)) {
                serviceAvailable=true;
                for (int i = onServiceAvailableListener.size() - 1; i >= 0; i--) {
                    onServiceAvailableListener.get(i).action();
                }
            } else if ("com.rfduino.ACTION_DISCONNECTED".equals(action)) {
                // Shares the one-per-connection guard in broadcastDisconnected with onDestroy.
                broadcastDisconnected();
            } else if ("com.rfduino.ACTION_DATA_AVAILABLE".equals(action)) {

                // Pending listeners are moved in first, so anything registered since the last
                // packet receives this one.
                for (int i = onPostBytesListener.size() - 1; i >= 0; i--) {
                    onBytesListener.add(onPostBytesListener.get(i));
                    onPostBytesListener.remove(i);
                }
                for (int i = onPostMessageListener.size() - 1; i >= 0; i--) {
                    onMessageListener.add(onPostMessageListener.get(i));
                    onPostMessageListener.remove(i);
                }

                // The same byte array goes to byte listeners, then is decoded with the platform
                // default charset for message listeners.
                byte[] bytes = intent.getByteArrayExtra("com.rfduino.EXTRA_DATA");
                String data = new String(bytes);


                for (int i = onBytesListener.size() - 1; i >= 0; i--) {
                    onBytesListener.get(i).onBytesReceiver(bytes);
                }
                for (int i = onMessageListener.size() - 1; i >= 0; i--) {
                    onMessageListener.get(i).onMessageReceiver(data);
                }

            }
        }
    };


    public void askToDisconnect(){
        // Set before disconnecting so the resulting broadcast reports true; broadcastDisconnected
        // clears it only when a connection was recorded.
        disconnectedByMe=true;
        bleInterface.disconnect();
    }

    public boolean sendMessage(String message){//Send string in bytes over BLE
        // Encodes with the platform default charset, the same one used to decode incoming data in
        // intentReceiver.
        return bleInterface.send(message.getBytes());
    }

    public void registerOnConnectionListener(NotifyListener listener){
        onConnectListener.add( listener);
    }
    public void unregisterOnConnectionListener(NotifyListener listener){
        onConnectListener.remove( listener);
    }

    public void registerOnServiceAvailableListener(NotifyListener listener){
        onServiceAvailableListener.add( listener);
    }
    public void unregisterOnServiceAvailableListener(NotifyListener listener){
        onServiceAvailableListener.remove( listener);
    }

    public void registerOnDisconnectionListener(NotifyDisconnectionListener listener){
        onDisconnectListener.add( listener);
    }
    public void unregisterOnDisconnectionListener(NotifyDisconnectionListener listener){
        onDisconnectListener.remove( listener);
    }

    /**
     * Registration goes to the pending list while unregistration works on the active list; a
     * listener becomes active at the next data broadcast.
     */
    public void registerOnMessageListener(MessageListener listener){
        onPostMessageListener.add( listener);
    }
    /**
     * Acts only on the active list, so a listener still pending when this is called is moved to
     * the active list at the next data broadcast.
     */
    public void unregisterOnMessageListener(MessageListener listener){
        onMessageListener.remove( listener);
    }

    public void registerOnBytesListener(BytesListener listener){
        onPostBytesListener.add( listener);
    }
    public void unregisterOnBytesListener(BytesListener listener){
        onBytesListener.remove( listener);
    }




    // Starts the pending scan once Bluetooth has been switched on
    private final BroadcastReceiver intentBluetoothOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Registered in getDeviceList for ACTION_STATE_CHANGED only.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // The scan starts before the receiver unregisters itself; STATE_OFF and
                        // intermediate states are ignored, so the search keeps waiting, still
                        // marked as scanning, until STATE_ON arrives or stopScan is called.
                        startScan();
                        unregisterReceiver(intentBluetoothOnReceiver);
                        waitingForBluetooth = false;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        break;
                }

            }


        }
    };
}
