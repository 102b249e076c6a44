/*
 * Binds the advanced settings controls to ApplicationDataHolder. Each control is filled from the
 * stored value and then given a listener that writes every change straight back, so there is no
 * separate save step. The feedback spinner also shows or hides the overload fields, which apply
 * only to its fourth option. getIstance hands out one shared instance, and onDestroyView drops the
 * view fields it keeps.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.UI.AddRemValues;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;

public class AdvancesSettingsFragment extends Fragment {
    /**
     * Shared instance whose fields are reassigned by each onCreateView.
     */
    static AdvancesSettingsFragment singleton = new AdvancesSettingsFragment();

    private ApplicationDataHolder mHolder;

    private Spinner feedback;
    private AddRemValues skip_n_reps;
    private Spinner units;

    public static AdvancesSettingsFragment getIstance() {
        return singleton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_advanced_settings, container, false);
        // These views are final so the spinner listener below can toggle their visibility.
        final TextView overload_tolerance_label = (TextView)v.findViewById(R.id.advanced_settings_overload_tolerance_label);
        final AddRemValues overload_tolerance = (AddRemValues)v.findViewById(R.id.advanced_settings_overload_tolerance);
        final TextView overload_label = (TextView)v.findViewById(R.id.advanced_settings_overload_label);
        final AddRemValues overload = (AddRemValues)v.findViewById(R.id.advanced_settings_overload);

        this.mHolder = ApplicationDataHolder.getInstance(getContext());
        this.feedback = (Spinner)v.findViewById(R.id.settings_group);

        // Each entry's position is the feedback type the listener saves, so this order must match
        // the meaning of the stored values.
        ArrayAdapter<String> feedbackAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{
                getActivity().getResources().getString(R.string.advanced_settings_feedback_con_average_power_show_con),
                getActivity().getResources().getString(R.string.advanced_settings_feedback_con_average_power_show_con_ecc),
                getActivity().getResources().getString(R.string.advanced_settings_feedback_ecc_average_power_show_con_ecc),
                getActivity().getResources().getString(R.string.advanced_settings_feedback_ecc_overload)
        });
        this.feedback.setAdapter(feedbackAdapter);
        this.feedback.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mHolder.setFeedbackType(i);
                // Index 3 is the last entry, the overload option. Only then are the overload
                // value, its tolerance and their labels shown.
                if(i==3) {
                    overload_tolerance_label.setVisibility(View.VISIBLE);
                    overload_tolerance.setVisibility(View.VISIBLE);
                    overload_label.setVisibility(View.VISIBLE);
                    overload.setVisibility(View.VISIBLE);
                } else {
                    overload_tolerance_label.setVisibility(View.GONE);
                    overload_tolerance.setVisibility(View.GONE);
                    overload_label.setVisibility(View.GONE);
                    overload.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected, the stored type falls back to 0, the first entry.
                mHolder.setFeedbackType(0);
            }
        });
        // The listener is attached first, so restoring the saved type also runs it and sets the
        // overload fields' visibility to match.
        this.feedback.setSelection(mHolder.getFeedbackType());

        this.skip_n_reps = (AddRemValues)v.findViewById(R.id.advanced_settings_skip_n_reps);
        // The value is set before the change callback is added, so loading it does not go through
        // that callback.
        this.skip_n_reps.setValue(mHolder.getSkipNReps());
        this.skip_n_reps.addOnChange(new AddRemValues.AddRemChangeCallback() {
            @Override
            public void onChange(String ser) {
                // The control reports its value as text, which is parsed to an int before being
                // stored.
                mHolder.setSkipNReps(Integer.parseInt(ser));
            }
        });
        AddRemValues end_if_not_started_within = (AddRemValues)v.findViewById(R.id.advanced_settings_end_if_not_started_within);
        // This control and the ones after it follow the same pattern: load the stored value, then
        // store every change.
        end_if_not_started_within.setValue(this.mHolder.getTimeForFirstStop());
        end_if_not_started_within.addOnChange(new AddRemValues.AddRemChangeCallback() {
            @Override
            public void onChange(String ser) {
                mHolder.setTimeForFirstStop(Integer.parseInt(ser));
            }
        });
        AddRemValues end_set_after = (AddRemValues)v.findViewById(R.id.advanced_settings_end_set_after);
        end_set_after.setValue(this.mHolder.getTimeForStop());
        end_set_after.addOnChange(new AddRemValues.AddRemChangeCallback() {
            @Override
            public void onChange(String ser) {
                mHolder.setTimeForStop(Integer.parseInt(ser));
            }
        });
        AddRemValues results_of_average = (AddRemValues)v.findViewById(R.id.advanced_settings_results_of_average);
        results_of_average.setValue(this.mHolder.getResultOfAverage());
        results_of_average.addOnChange(new AddRemValues.AddRemChangeCallback() {
            @Override
            public void onChange(String ser) {
                mHolder.setResultOfAverage(Integer.parseInt(ser));
            }
        });
        AddRemValues feedback_tolerance = (AddRemValues)v.findViewById(R.id.advanced_settings_feedback_tolerance);
        feedback_tolerance.setValue(this.mHolder.getFeedbackTolerance());
        feedback_tolerance.addOnChange(new AddRemValues.AddRemChangeCallback() {
            @Override
            public void onChange(String ser) {
                mHolder.setFeedbackTolerance(Integer.parseInt(ser));
            }
        });

        // The overload controls are bound even while hidden, so their stored values are kept
        // whichever feedback type is chosen.
        overload.setValue(mHolder.getOverload());
        overload.addOnChange(new AddRemValues.AddRemChangeCallback() {
            @Override
            public void onChange(String ser) {
                mHolder.setOverload(Integer.parseInt(ser));
            }
        });
        overload_tolerance.setValue(mHolder.getOverloadTolerance());
        overload_tolerance.addOnChange(new AddRemValues.AddRemChangeCallback() {
            @Override
            public void onChange(String ser) {
                mHolder.setOverloadTolerance(Integer.parseInt(ser));
            }
        });

        this.units = (Spinner) v.findViewById(R.id.settings_units);
        // The selected position is used as the UnitsType ordinal, so the spinner's entries must be
        // in the same order as the enum.
        this.units.setSelection(mHolder.getUnits().ordinal());
        this.units.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A negative position falls back to METRIC, and any other position indexes
                // values() directly.
                if (position >= 0)
                    mHolder.setUnits(ApplicationDataHolder.UnitsType.values()[position]);
                else
                    mHolder.setUnits(ApplicationDataHolder.UnitsType.METRIC);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Having no selection also resets units to METRIC.
                mHolder.setUnits(ApplicationDataHolder.UnitsType.METRIC);
            }
        });

        CheckBox debug = (CheckBox)v.findViewById(R.id.settings_debug);
        // The checked state is set before the listener is added, so loading it does not write the
        // value back.
        debug.setChecked(mHolder.getDebug());
        debug.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mHolder.setDebug(b);
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The singleton outlives its views, so it lets go of them and of their activity.
        feedback = null;
        skip_n_reps = null;
        units = null;
    }
}
