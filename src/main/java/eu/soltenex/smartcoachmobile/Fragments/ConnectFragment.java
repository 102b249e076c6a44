package eu.soltenex.smartcoachmobile.Fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.soltenex.smartcoachmobile.BLE.BLEDevice;
import eu.soltenex.smartcoachmobile.BLE.MyBLEService;
import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;

import java.util.LinkedList;
import java.util.List;

/**
 * This class implements the fragment for management the connection with the module by BLE
 */
public class ConnectFragment extends Fragment {

    /**
     * One instance is shared by every caller of getIstance, so its fields (views, selection, found
     * devices) carry over between uses and are reassigned each time the view is created.
     */
    static ConnectFragment singleton = new ConnectFragment();
    private Class<?> activity = MainActivity.class;

    // Data Holder of the application
    private ApplicationDataHolder mHolder;

    /* These are all the graphical objects used by the fragment */
    private RelativeLayout page;
    private Button search, connect, disconnect;
    private TextView connect_intro, connect_status;
    private ListView list_devices;
    /* List of all the devices found */
    private List<BLEDevice> devicesFound;
    /* Device selected by the user on list devices */
    private BLEDevice deviceSelected;

    // Listener method that get executed when the application get connected to a new device
    private MyBLEService.NotifyListener onConnectionListner = new MyBLEService.NotifyListener() {
        @Override
        public void action() {
            // Whenever new connection get estabilished, the updateCurrentlyConnectedTo method get called
            updateCurrentlyConnectedTo();
        }
    };

    // Listener method that get executed when the application get disconnected from a device
    private MyBLEService.NotifyDisconnectionListener onDisconnectionListener = new MyBLEService.NotifyDisconnectionListener() {
        @Override
        public void action(boolean manualDisconnect) {
            // Whenever the application get disconnected by a device, the updateCurrentlyConnectedTo is called
            updateCurrentlyConnectedTo();
        }
    };

    /**
     * Enable the other classes to get the reference to an Istance of the Fragment.
     * This allow to implement the singleton pattern to have one only istance of the fragment on every setting
     */
    public static ConnectFragment getIstance(){

        return singleton;
    }

    /**
     * OnCrateView get called when the fragment is created and draw on the canvas the page graphically
     * Automatically get called by Android
     * @param inflater the manager for the layout
     * @return the page that was generated
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Creates the page and link all the xml components to the java objects */
        page = (RelativeLayout) inflater.inflate(R.layout.fragment_connect, container, false);
        connect_intro = (TextView) page.findViewById(R.id.connect_intro);

        /* Get the reference to the data holder */
        mHolder = ApplicationDataHolder.getInstance(getContext());

        // The location permission request happens only in this branch; when NFC is off, the
        // permission is neither checked nor requested here.
        if(mHolder.isNFCEnabled()) {
            /* If the NFC is enabled, ask for the location permission if needed and update the text message */
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The request is made only when no rationale needs showing; if the user has
                // refused before and a rationale is due, nothing is asked and no rationale is
                // shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    // 0x01 is the request code returned to the activity's permission result
                    // callback, not to this fragment.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0x01);
                }
            }
            connect_intro.setText(getResources().getString(R.string.connect_intro_NFC));
        }
        list_devices = (ListView) page.findViewById(R.id.list_devices);
        connect_status = (TextView) page.findViewById(R.id.connect_status);
        connect = (Button) page.findViewById((R.id.connect));
        disconnect = (Button) page.findViewById(R.id.disconnect);

        /* The search button is enabled and the connect button disabled on creation */
        search = (Button) page.findViewById(R.id.search);
        // Connect stays disabled until an item in the list is clicked, so a connection attempt
        // always has a chosen device.
        search.setEnabled(true);
        connect.setEnabled(false);

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* If the search button was pressed the search for new devices should start */
                start_search();
            }
        });

        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Prevent to push the buttons twice for connection / disconnection */
                connect.setEnabled(false);
                disconnect.setEnabled(false);

                /* Get the reference to BLE service to manage the connection with the peripheral */
                MyBLEService myService = mHolder.getService(ConnectFragment.this);
                // On success, connect stays disabled and the disconnect button is re-enabled by
                // the connection listener through updateCurrentlyConnectedTo.
                if(!myService.connect(deviceSelected)){
                    /* If the connection with the device fails, the connect button is enable again
                     * and the selected device is kept for the next attempt */
                    connect.setEnabled(true);
                } else {
                    /* The device selected for the connection is cleared */
                    deviceSelected = null;
                }
            }
        });

        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Disable the buttons to prevent to push the disconnect button twice */
                connect.setEnabled(false);
                disconnect.setEnabled(false);
                /* Get the reference to BLE service to manage the disconnection */
                MyBLEService myService = mHolder.getService(ConnectFragment.this);
                // Both buttons stay disabled until the disconnection listener refreshes the state;
                // connect returns only after a new list selection.
                myService.askToDisconnect();
            }
        });

        list_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // devicesFound is replaced together with the adapter, so a row's index is the
                // index of its device. Before the first update devicesFound is null and size()
                // would throw.
                if(i >= 0 && i < devicesFound.size()){
                    /* If the item pushed on the list is in the values enabled, the device was found
                    * and the connect button is enabled */
                    deviceSelected = devicesFound.get(i);
                    connect.setEnabled(true);
                    disconnect.setEnabled((mHolder.getService(ConnectFragment.this).isConnectedToDevice()));
                }else{
                    /* Otherwise, if any, the previous choice get removed */
                    connect.setEnabled(false);
                    disconnect.setEnabled((mHolder.getService(ConnectFragment.this).isConnectedToDevice()));
                    deviceSelected = null;
                }
            }
        });

        /* After this, update the current connected device, if any */
        updateCurrentlyConnectedTo();
        // Listeners are registered after the first status refresh and are removed in
        // onDestroyView, so each created view adds exactly one pair.
        mHolder.getService(this).registerOnConnectionListener(onConnectionListner);
        mHolder.getService(this).registerOnDisconnectionListener(onDisconnectionListener);
        /* Return the created page to be visualised */
        return page;
    }

    /**
     * Write the name of the device to which the application is currently connected
     * or a message when the device is not connected to any device
     */
    private void updateCurrentlyConnectedTo(){
        // Called from BLE listener callbacks as well as onCreateView; it touches views directly,
        // so it relies on the caller's thread being able to update them.
        if(mHolder.getService(this).isConnectedToDevice()){
            connect_status.setText(mHolder.getService(this).getDeviceName());
            disconnect.setEnabled(true);
        }
        else {
            connect_status.setText(getResources().getString(R.string.connect_status_not_connected));
            disconnect.setEnabled(false);
        }
    }

    /**
     * This method get called whenever the user leave the fragment, so stop the ongoing search,
     * if any, and stop receive notification from the BLE on connection and disconnection
     */
    @Override
    public void onDestroyView() {

        // Stopping the scan here keeps later list and stop callbacks from reaching views that no
        // longer exist; onStopSearch also checks isAdded for that reason.
        mHolder.getService(this).stopScan();
        mHolder.getService(this).unregisterOnConnectionListener(onConnectionListner);
        mHolder.getService(this).unregisterOnDisconnectionListener(onDisconnectionListener);

        super.onDestroyView();
    }

    /**
     * This method is automatically called when the activity get created
     * In this case in start immidiatelly itself the search
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The search starts here rather than in onCreateView so getActivity() is available to the
        // callbacks, which post to the UI thread.
        start_search();
    }

    /**
     * Start search performs the search of the device from the BLE network and pass the list
     * to the graphical objects to be visualised
     */
    private void start_search(){
        /* No item was selected by the user in the list */
        deviceSelected = null;

        /* Start asking the list to the BLe service */
        mHolder.getService(this).getDeviceList(new MyBLEService.DeviceListListener() {
            @Override
            public void onListUpdated(final List<BLEDevice> devices) {
                // the devcies found where updated

                // The service's list is live, so the UI thread takes a copy of it, builds the names
                // from that copy and keeps it as devicesFound together with the adapter; clicks then
                // always index the list shown.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            /* Extract the descriptions of the device that were found */
                            List<BLEDevice> shown = new LinkedList<>(devices);
                            List<String> names = new LinkedList<>();
                            for (BLEDevice d : shown) {
                                names.add(d.getDescription());
                            }
                            /* This is a special object of Android that is visualise a list of items with
                            * give graphical characteristics */
                            ArrayAdapter<String> list = new ArrayAdapter<String>(getContext(),
                                    android.R.layout.simple_list_item_single_choice, names);
                             /* Write the new array in the corresponding graphical list */
                            list_devices.setAdapter(list);
                            /* update the global variable */
                            devicesFound = shown;
                        }catch(Exception e){
                            // Failures such as getContext() returning null after detaching are
                            // only logged; the list and devicesFound both keep their previous
                            // contents.
                            Log.e("Lista devices", e.toString());
                        }

                    }
                });
            }

            @Override
            public void onStartSearch() {
                // Start of the new search is completed
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        /* Disabled the search button and delete the current list during the search
                         * status of the devices */
                        search.setText(getResources().getString(R.string.on_searching));
                        search.setEnabled(false);
                        // Clearing the adapter while devicesFound keeps its old value means rows
                        // and indexes stay out of step until the next update arrives.
                        list_devices.setAdapter(null);
                    }
                });
            }

            @Override
            public void onError(String error) {
                /* Any error occurred in the BLE service is visualised through snack bar */
                Snackbar.make(page, error, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                // Unlike the other callbacks this one updates views directly without runOnUiThread
                // or an isAdded check.
                search.setText(getResources().getString(R.string.start_search));
                search.setEnabled(true);
            }

            @Override
            public void onStopSearch(boolean ok) {
                if(ConnectFragment.this.isAdded()) {
                    /* The search has stopped */
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            /* Write again on the search button */
                            search.setText(getResources().getString(R.string.start_search));
                            search.setEnabled(true);
                            /* Connect is enabled only if the search succeeded and a device is selected */
                            connect.setEnabled(ok && deviceSelected != null);
                        }
                    });
                }
            }
        });
    }
}
