package eu.soltenex.smartcoachmobile.BLE;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity bound to MyBLEService for its whole life. service stays null until the binding is
 * made; onServiceReady is called once it is, so subclasses start their Bluetooth work there.
 */
public class BLEActivity extends AppCompatActivity {

    /**
     * Null before onServiceConnected and again after onServiceDisconnected, so check it before use
     * outside onServiceReady.
     */
    public MyBLEService service;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MyBLEService.LocalBinder) binder).getService();
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process is lost, not on unbindService, so
            // a plain unbind leaves service set.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is asynchronous, so service is still null when onCreate returns.
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent(this, MyBLEService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called on the main thread once the service is bound.
     */
    public void onServiceReady() {
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate; without it the connection outlives the activity.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
