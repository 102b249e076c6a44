/*
 * Shows the connected module's details by reading ModuleInfo from the shared ApplicationDataHolder
 * once, when the view is created, and writing type, version and battery into the layout's text
 * views. A later change to the module info is not reflected until the view is built again.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;

public class DeviceInfoFragment extends Fragment {

    private ApplicationDataHolder mHolder;
    private ApplicationDataHolder.ModuleInfo moduleInfo;
    /**
     * One instance is created when the class loads, and getIstance hands out that same object
     * every time.
     */
    static DeviceInfoFragment singleton = new DeviceInfoFragment();


    public static DeviceInfoFragment getIstance(){

        return singleton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_info, container, false);

        mHolder = ApplicationDataHolder.getInstance(getContext());

        moduleInfo = mHolder.getModuleInfo();

        // When the info is null or not yet loaded, the text views keep whatever the layout
        // defines.
        if(moduleInfo != null && moduleInfo.loaded){
            ((TextView) rootView.findViewById(R.id.di_type)).setText(moduleInfo.type.getDescription());
            ((TextView) rootView.findViewById(R.id.di_version)).setText(moduleInfo.getVersion());
            // Any other value is shown as a number with a percent sign, so 57 becomes "57%".
            if(moduleInfo.getBatteryPercentage() == (101)) { //101 marks the "charging" state
                ((TextView) rootView.findViewById(R.id.di_battery)).setText(getString(R.string.battery_charging));
            } else {
                ((TextView) rootView.findViewById(R.id.di_battery)).setText(Integer.toString(moduleInfo.getBatteryPercentage()) + "%");
            }
        }

        return rootView;
    }

}
