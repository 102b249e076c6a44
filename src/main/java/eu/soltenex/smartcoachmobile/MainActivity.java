/*
 * Hosts the app's navigation shell: a drawer menu, a fragment area, two floating buttons and two
 * action-bar items kept in step with the Bluetooth device connection, the loaded exercise and the
 * license. When the Bluetooth service is ready it chooses the first screen, checking the license
 * online when possible. It also registers listeners that read module info, start a ten-second
 * battery poll and react to disconnects. openFragment tags every fragment with its class name,
 * which goBack relies on. Module identifiers from NFC tags are connected to at once, or held until
 * the service exists.
 */
package eu.soltenex.smartcoachmobile;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.orm.SugarContext;

import eu.soltenex.smartcoachmobile.BLE.BLEActivity;
import eu.soltenex.smartcoachmobile.BLE.MyBLEService;
import eu.soltenex.smartcoachmobile.Fragments.ActivateFragment;
import eu.soltenex.smartcoachmobile.Fragments.AdvancesSettingsFragment;
import eu.soltenex.smartcoachmobile.Fragments.AnalyzeExerciseDataFragment;
import eu.soltenex.smartcoachmobile.Fragments.AnalyzeExerciseDateFragment;
import eu.soltenex.smartcoachmobile.Fragments.AnalyzeExerciseDatesFragment;
import eu.soltenex.smartcoachmobile.Fragments.AnalyzeExerciseFragment;
import eu.soltenex.smartcoachmobile.Fragments.AnalyzeFragment;
import eu.soltenex.smartcoachmobile.Fragments.ConnectFragment;
import eu.soltenex.smartcoachmobile.Fragments.DeviceInfoFragment;
import eu.soltenex.smartcoachmobile.Fragments.GuideFragment;
import eu.soltenex.smartcoachmobile.Fragments.SettingsFragment;
import eu.soltenex.smartcoachmobile.Fragments.TrainingFragment;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;
import eu.soltenex.smartcoachmobile.Utilities.AsyncJsonRequest;
import eu.soltenex.smartcoachmobile.Utilities.License;
import eu.soltenex.smartcoachmobile.Utilities.Utilities;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends BLEActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private NavigationView navigationView;
    ApplicationDataHolder mHolder;
    /**
     * The fragment currently shown, set by openFragment and goBack and read by updateGUIComponents
     * to decide which drawer item is checked and which buttons show. It stays null until the first
     * fragment opens.
     */
    private Fragment actual_fragment;
    private FloatingActionButton fab_start_exercise, fab_add_favorite;
    /**
     * Action-bar items that exist only after onCreateOptionsMenu runs, which is why every use
     * checks them for null.
     */
    private MenuItem menu_item_battery,share_exercise_menu;
    /**
     * Module identifier read from an NFC tag while the service did not exist yet. onServiceReady
     * connects to it and resets it to an empty string, which the later checks treat as nothing
     * pending.
     */
    private String moduleToConnect;

    /**
     * Both flags are recomputed by updateGUIComponents from the current fragment class and only
     * steer whether the start-exercise button shows.
     */
    private boolean in_training;
    private boolean in_connection;

    /**
     * Registered with the shared data holder in onCreate and removed in onDestroy. Setting or
     * unsetting the exercise refreshes the menu and buttons.
     */
    ApplicationDataHolder.ExerciseChangeCallback onExerciseSet = new ApplicationDataHolder.ExerciseChangeCallback() {
        @Override
        public void onExerciseSet() {
            updateGUIComponents();
        }

        @Override
        public void onExerciseUnset() {
            updateGUIComponents();
        }
    };

    /**
     * Recomputes drawer items, action-bar items and floating buttons from the device connection,
     * the loaded exercise, the license and the current fragment class, and does nothing while
     * service is null. Example: with a device connected, an exercise loaded and the connect screen
     * open, in_connection becomes true and the start button is hidden. Switching to the settings
     * screen then shows the start button.
     */
    private void updateGUIComponents(){
        if (service != null) {
            Menu nav_men = navigationView.getMenu();

            // Every check is cleared first, so at most one item ends up checked by the branches
            // below.
            menuUncheckAll();
            License currentLicense = mHolder.getLicense();
            // Training needs all three: a device connection, a loaded exercise and the M1 license
            // module.
            nav_men.findItem(R.id.nav_training).setEnabled(service.isConnectedToDevice() && mHolder.hasExercise() && currentLicense.hasModule(License.Modules.M1));
            nav_men.findItem(R.id.nav_settings).setEnabled(service.isConnectedToDevice());
            nav_men.findItem(R.id.nav_device_info).setVisible(service.isConnectedToDevice());

            // The battery item is only hidden here; the battery poll shows it again when a reading
            // arrives.
            if (!service.isConnectedToDevice() && menu_item_battery != null) {
                menu_item_battery.setVisible(false);
            }

            in_training = false;
            in_connection = false;
            if (share_exercise_menu != null){
                share_exercise_menu.setVisible(false);
            }

            // Fragments map to drawer items by exact class. The advanced settings screen, opened
            // from the action bar, matches no item, so nothing is checked for it.
            Class<? extends Fragment> currentClass = actual_fragment != null ? actual_fragment.getClass() : null;
            if (actual_fragment != null){
                if (currentClass == TrainingFragment.class) {
                    in_training = true;
                    nav_men.findItem(R.id.nav_training).setChecked(true);
                }else if (currentClass == SettingsFragment.class) {
                    nav_men.findItem(R.id.nav_settings).setChecked(true);
                }else if (currentClass == ConnectFragment.class) {
                    in_connection = true;
                    nav_men.findItem(R.id.nav_connect).setChecked(true);
                }else if (currentClass != AdvancesSettingsFragment.class){
                    if (currentClass == AnalyzeFragment.class || currentClass == AnalyzeExerciseFragment.class
                            || currentClass == AnalyzeExerciseDatesFragment.class || currentClass == AnalyzeExerciseDateFragment.class
                            || currentClass == AnalyzeExerciseDataFragment.class){
                        nav_men.findItem(R.id.nav_analyze).setChecked(true);
                        // Share is offered only on the single-exercise analysis screen.
                        if (currentClass == AnalyzeExerciseFragment.class && share_exercise_menu != null){
                            share_exercise_menu.setVisible(true);
                        }
                    }else if(currentClass == GuideFragment.class) {
                        nav_men.findItem(R.id.nav_guide).setChecked(true);
                    }
                }
            }else{
                // With no fragment yet, the connect item is shown as selected, matching the
                // initial check set in onCreate.
                nav_men.findItem(R.id.nav_connect).setChecked(true);
            }

            // The favorite button is hidden unless settings is the current screen; this class only
            // ever hides it.
            if (actual_fragment == null || (currentClass != SettingsFragment.class && fab_add_favorite.getVisibility() == View.VISIBLE)){
                fab_add_favorite.hide();
            }

            // Checking the current visibility first avoids repeating show or hide calls. The
            // button shows only when connected, an exercise is loaded and neither the connect nor
            // the training screen is open. For example, opening training sets in_training, which
            // takes the second branch and hides it.
            if ((fab_start_exercise.getVisibility() == View.GONE && mHolder.hasExercise() &&
                    !in_connection && !in_training && service.isConnectedToDevice())){
                fab_start_exercise.show();
            }else if (fab_start_exercise.getVisibility() == View.VISIBLE && (in_connection || in_training
                    || !service.isConnectedToDevice() || !mHolder.hasExercise())){
                fab_start_exercise.hide();
             }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's menu icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_connect);

        // Shared instance from the holder class; the callback added next makes exercise changes
        // refresh this screen.
        mHolder = ApplicationDataHolder.getInstance(this);

        mHolder.addOnExerciseSetCallback(onExerciseSet);


        fab_start_exercise = (FloatingActionButton) findViewById(R.id.fab_start_exercise);
        fab_add_favorite = (FloatingActionButton) findViewById(R.id.fab_add_favorite);

        fab_start_exercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                License currentLicense = mHolder.getLicense();
                // The license is checked again on each click, not only when the button was shown,
                // so a license change in between is respected.
                if (currentLicense.hasModule(License.Modules.M1)){
                    openFragment(TrainingFragment.getIstance());
                }else{
                    Toast.makeText(getBaseContext(), MainActivity.this.getResources().getString(R.string.train_license_not_allowed), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The button starts hidden, and updateGUIComponents shows it once its conditions hold.
        fab_start_exercise.hide();

        // Training and settings stay disabled until updateGUIComponents sees a connected device.
        navigationView.getMenu().findItem(R.id.nav_training).setEnabled(false);
        navigationView.getMenu().findItem(R.id.nav_settings).setEnabled(false);

        SugarContext.init(this);
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a later press navigates.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            goBack();
        }
    }

    /**
     * Pops one screen. openFragment names each back-stack entry and tags each fragment with the
     * same class name, so the new top entry's name finds the fragment now shown. With one entry
     * left, Back closes the activity instead, and with no fragment tracked it does nothing.
     */
    public void goBack(){
        if (actual_fragment != null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 1){
                FragmentTransaction trans = fragmentManager.beginTransaction();
                // The current fragment is removed before the pop, and executePendingTransactions
                // runs both at once so the back-stack count read next is current.
                trans.remove(actual_fragment);
                trans.commit();

                fragmentManager.popBackStack();
                fragmentManager.executePendingTransactions();
                actual_fragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
                updateGUIComponents();
            }else{
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Both items start hidden and are kept as fields so updateGUIComponents can toggle them
        // later.
        share_exercise_menu = menu.findItem(R.id.menu_item_share);
        share_exercise_menu.setVisible(false);
        menu_item_battery = menu.findItem(R.id.menu_item_battery);
        menu_item_battery.setVisible(false);
        share_exercise_menu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AnalyzeExerciseFragment.shareExercise(MainActivity.this);
                // Returning false lets normal menu handling continue, so the click also reaches
                // onOptionsItemSelected.
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean return_value = false;
        if (item.getItemId() == R.id.action_advanced_settings){
            // Advanced settings is not a drawer entry, so no drawer item should stay checked.
            menuUncheckAll();

            openFragment(AdvancesSettingsFragment.getIstance());
            return_value = true;
        }else{
            return_value = super.onOptionsItemSelected(item);
        }

        return return_value;
    }

    /**
     * Also clears in_training; updateGUIComponents sets it again when training is the current
     * screen.
     */
    private void menuUncheckAll(){
        Menu nav_men = navigationView.getMenu();
        for (int i = 0; i < nav_men.size(); i++){
            if (nav_men.getItem(i).isChecked()){
                nav_men.getItem(i).setChecked(false);
            }
        }
        in_training = false;
    }

    /**
     * Posted to the UI thread so it can be called from Bluetooth or network callbacks.
     */
    public void closeDrawer(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Shows a fragment on the UI thread. If it is the instance already shown, detaching and
     * reattaching rebuilds its view without a new back-stack entry or a GUI refresh. Otherwise it
     * replaces the content, is pushed on the back stack under its class name, becomes
     * actual_fragment, and the menu and buttons are refreshed.
     */
    public void openFragment(final Fragment fragment){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The favorite button is hidden on every switch, including a reload of the same
                // screen.
                fab_add_favorite.hide();
                FragmentManager fragmentManager = getSupportFragmentManager();

                FragmentTransaction ft = fragmentManager.beginTransaction();

                if (actual_fragment != null && actual_fragment.equals(fragment)){
                    ft.detach(fragment).attach(fragment).commit();
                }else{
                    // The class name used as tag is what goBack uses to look the fragment up again
                    // from the back-stack entry name.
                    ft.replace(R.id.fragment_destination, fragment, fragment.getClass().getName());
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.addToBackStack(fragment.getClass().getName());
                    Log.d("OPEN_FRAGMENT", fragment.getClass().getName());

                    ft.commit();
                    actual_fragment = fragment;
                    updateGUIComponents();
                }
            }
        });
    }

    /**
     * Rebuilds the current fragment's view in place and needs a fragment to be shown already.
     * Unlike openFragment, it runs on the calling thread.
     */
    public void refreshCurrentFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.detach(actual_fragment).attach(actual_fragment).commit();

    }

    /**
     * Maps drawer items to screens. Training requires license module M1 and analysis requires M2;
     * without them a toast explains and the screen stays. The drawer is closed and true is
     * returned for every item, which marks the tapped item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_settings) {

            openFragment(SettingsFragment.getIstance());
        } else if (id == R.id.nav_connect) {
            openFragment(ConnectFragment.getIstance());
        } else if (id == R.id.nav_training) {
            License currentLicense = mHolder.getLicense();
            if (currentLicense.hasModule(License.Modules.M1)) {
                openFragment(TrainingFragment.getIstance());
            }else{
                Toast.makeText(getBaseContext(), MainActivity.this.getResources().getString(R.string.train_license_not_allowed), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_analyze) {
            License currentLicense = mHolder.getLicense();
            if (currentLicense.hasModule(License.Modules.M2)) {
                openFragment(AnalyzeFragment.getIstance());
            }else{
                Toast.makeText(getBaseContext(), MainActivity.this.getResources().getString(R.string.analyze_license_not_allowed), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_guide) {
            openFragment(GuideFragment.getIstance());
        } else if (id == R.id.nav_tutorial) {
            // Tutorial restarts the intro and finishes this activity, so Done or Skip there opens
            // a fresh main activity.
            Intent mainIntent = new Intent(this, IntroActivity.class);
            startActivity(mainIntent);
            finish();
        } else if (id == R.id.nav_activate) {
            openFragment(ActivateFragment.getIstance());
        } else if (id == R.id.nav_device_info) {
            openFragment(DeviceInfoFragment.getIstance());
        }

        closeDrawer();
        return true;
    }

    /**
     * Takes over once the Bluetooth service is ready. It chooses the first screen, connects any
     * module pending from NFC, and registers the connection, disconnection and service-available
     * listeners.
     */
    @Override
    public void onServiceReady(){
        FragmentManager fragmentManager = getSupportFragmentManager();

        // With no fragment tracked yet, any fragments the FragmentManager still holds, such as
        // ones restored after the activity was recreated, are removed so they cannot sit under the
        // first screen opened below.
        if (actual_fragment == null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment frag : fragments) {
                    fragmentManager.beginTransaction().remove(frag).commit();
                }
            }
        }


        // An empty back stack means no screen was opened yet. The drawer opens and the first
        // screen is chosen from the license state.
        if (fragmentManager.getBackStackEntryCount() == 0 ) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);

            final License currentLicense = mHolder.getLicense();
            if (currentLicense.isLoaded() && currentLicense.isActive()) {
                // The online check runs only with a network and when the stored activation code
                // differs from the fixed code compared here. Otherwise the stored license decides
                // and connect opens.
                if (Utilities.isNetworkAvailable(MainActivity.this) && !mHolder.getActivationCode().equals("999999")) {
                    AsyncJsonRequest getLicenseStatus = new AsyncJsonRequest(new AsyncJsonRequest.JsonCallback() {
                        @Override
                        public void postResult(final JSONObject response) {
                            // The response arrives off the UI thread, so it is handled in a posted
                            // runnable. If Load rejects the response, no screen is opened and the
                            // drawer stays open.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reload the license from the json
                                    if (currentLicense.Load(response)) {
                                        mHolder.setLicense(currentLicense);

                                        // If the license is not active for soltenex application
                                        if (!currentLicense.isActive()) {
                                            openFragment(ActivateFragment.getIstance());
                                        } else {
                                            openFragment(ConnectFragment.getIstance());
                                        }
                                    }
                                }
                            });
                        }
                    });
                    getLicenseStatus.execute("http://license-server.example/rest.php/applicense/getLicenseInfo/?ActivationCode=" + mHolder.getActivationCode());
                } else {
                    openFragment(ConnectFragment.getIstance());
                }
            } else {
                openFragment(ActivateFragment.getIstance());
            }
        }else{
            updateGUIComponents();
        }

        // Connects to a module read from an NFC tag before the service existed. Resetting it to an
        // empty string marks it as handled.
        if (!service.isConnectedToDevice() && moduleToConnect != null && !moduleToConnect.isEmpty()){
            service.connect(moduleToConnect);
            moduleToConnect = "";
        }

        // On disconnect, the toast appears only when the user did not disconnect manually. The
        // battery item is then hidden and the poll stopped; nulling timer lets the next
        // module-info reply create a fresh one.
        service.registerOnDisconnectionListener(new MyBLEService.NotifyDisconnectionListener() {
            @Override
            public void action(boolean manualDisconnection) {
                if (!manualDisconnection) {
                    Toast.makeText(getBaseContext(), MainActivity.this.getResources().getString(R.string.device_disconnected), Toast.LENGTH_LONG).show();
                }
                updateGUIComponents();
                if (menu_item_battery != null) {
                    menu_item_battery.setVisible(false);
                }

                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

            }
        });

        service.registerOnConnectionListener(new MyBLEService.NotifyListener() {
            @Override
            public void action() {
                // Scanning stops once a device is connected.
                service.stopScan();

            }
        });

        service.registerOnServiceAvailableListener(new MyBLEService.NotifyListener() {
            @Override
            public void action() {
                // Old module info is cleared before asking the device again, so screens do not
                // show the previous module's data.
                mHolder.unsetModuleInfo();
                // One-shot listener: it handles the first bytes after the "i" request and then
                // unregisters itself. It is registered before sending, so the reply cannot arrive
                // with no listener in place.
                service.registerOnBytesListener(new MyBLEService.BytesListener() {
                    @Override
                    public void onBytesReceiver(byte[] value) {
                        mHolder.setModuleInfo(value,100);

                        service.unregisterOnBytesListener(this);

                        // A repeated service-available event replaces the battery poll, it does
                        // not add a second one.
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = new Timer();
                        // Polling starts at once and repeats every 10000 ms, that is every ten
                        // seconds, on the timer's own thread.
                        timer.schedule(new MyTimerTask(), 0, 10000);

                        // Settings is the screen shown once a module has been identified.
                        openFragment(SettingsFragment.getIstance());
                        closeDrawer();
                    }
                });
                service.sendMessage("i");
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; MyTimerTask uses it to leave the timer thread.
     */
    final Handler handler = new Handler();
    /**
     * Battery poll, replaced on each module-info reply and cancelled on disconnect and in
     * onDestroy.
     */
    Timer timer;

    /**
     * Runs every ten seconds on the timer thread and posts the battery request to the main thread.
     * runOnUiThread runs at once when already on the main thread, so exceptions inside
     * UpdateBattery's runnable are also caught and dropped here.
     */
    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        UpdateBattery();
                    } catch (Exception e) {
                    }
                }
            });
        }

    }

    /**
     * Asks the device for its battery level by sending "b" and handles one reply. Nothing is sent
     * when the service is missing, not connected, or reports isInTrain.
     */
    public void UpdateBattery(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (service != null && service.isConnectedToDevice() && ! service.isInTrain()) {
                    service.registerOnMessageListener(new MyBLEService.MessageListener() {
                        @Override
                        public void onMessageReceiver(final String value) {
                            // Kept so the posted runnable can unregister this exact listener after
                            // the first message.
                            final MyBLEService.MessageListener listener = this;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A reply is one character whose char code is the percentage.
                                    // For example, code 70 gives 70 and the full icon, 40 the
                                    // two-thirds icon, 10 the one-third icon and 3 the empty icon.
                                    // Code 101 selects the charging icon, and longer messages are
                                    // ignored.
                                    if (value.length() == 1) {
                                        int percentage = value.charAt(0);
                                        mHolder.getModuleInfo().setBatteryPercentage(percentage);

                                        if (menu_item_battery != null) {
                                            if (percentage == 101) {
                                                menu_item_battery.setIcon(R.drawable.menu_item_battery_charge);
                                            } else if (percentage >= 66) {
                                                menu_item_battery.setIcon(R.drawable.menu_item_battery100);
                                            } else if (percentage >= 33) {
                                                menu_item_battery.setIcon(R.drawable.menu_item_battery066);
                                            } else if (percentage >= 5) {
                                                menu_item_battery.setIcon(R.drawable.menu_item_battery033);
                                            } else {
                                                menu_item_battery.setIcon(R.drawable.menu_item_battery000);
                                            }
                                            menu_item_battery.setTitle(getResources().getString(R.string.battery_percentage, percentage));
                                            menu_item_battery.setVisible(true);
                                            updateGUIComponents();
                                        }
                                    }

                                    // The listener is removed after any reply, valid or not, so
                                    // each poll handles exactly one message.
                                    service.unregisterOnMessageListener(listener);
                                }
                            });
                        }
                    });

                    service.sendMessage("b");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // NFC state is read on every resume, so switching NFC on or off in system settings takes
        // effect when the app returns.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mHolder.setNFCEnabled(nfcAdapter != null && nfcAdapter.isEnabled());
        if (mHolder.isNFCEnabled()) {
            // Foreground dispatch sends tags to this activity while it is in front.
            // FLAG_ACTIVITY_SINGLE_TOP delivers them to onNewIntent of this instance instead of
            // starting a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            // The launch intent is checked too, for the case where a tag started the activity.
            extractIntent(getIntent());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Foreground dispatch has to be turned off before the activity leaves the foreground; the
        // same NFC flag that enabled it in onResume guards this call.
        if (mHolder.isNFCEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Reads a module identifier from the first record of the first NDEF message. It connects to
     * that module at once, or stores it in moduleToConnect until the service exists. Intents with
     * another action are left untouched.
     */
    private void extractIntent(Intent intent) {
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            NdefMessage[] msgs = null;
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            if (msgs != null && msgs.length > 0) {
                NdefRecord[] records = msgs[0].getRecords();
                NdefRecord firstRecord = records[0];
                byte[] payloadData = firstRecord.getPayload();
                // The payload bytes are decoded with the platform default charset.
                String module = new String(payloadData);

                moduleToConnect = module;
                if (service != null) {
                    service.connect(moduleToConnect);
                    moduleToConnect = "";
                }
            }

            // Set the intent to empty
            intent.replaceExtras(new Bundle());
            // Clearing the handled intent stops onResume, which reads getIntent() again, from
            // reconnecting on every resume.
            intent.setAction("");
            intent.setData(null);
            intent.setFlags(0);
        }
    }

    /**
     * Tags arriving while this activity is already on top come here through the single-top pending
     * intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        extractIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The holder outlives this activity: drop its callback and stop the battery poll.
        mHolder.removeOnExerciseSetCallback(onExerciseSet);
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

}
