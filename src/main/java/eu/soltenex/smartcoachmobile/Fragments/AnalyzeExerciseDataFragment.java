/*
 * Loads the saved set whose ID was given through setSetID and turns each of its repetitions into
 * one formatted row, numbered from 1. The rows appear under the exercise name plus the set's date
 * and time, in AnalyzeFragment's shared list layout, and they are not clickable.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.soltenex.smartcoachmobile.DB.Exercise;
import eu.soltenex.smartcoachmobile.DB.Reps;
import eu.soltenex.smartcoachmobile.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The repetitions of one saved set, in the order they were done: CON and ECC mean and peak power
 * and mean speeds.
 */
public class AnalyzeExerciseDataFragment extends Fragment {
    /**
     * The one shared instance. setSetID must be called before the fragment is shown, because
     * onCreateView reads setID.
     */
    static AnalyzeExerciseDataFragment singleton = new AnalyzeExerciseDataFragment();

    private long setID;             // ID of the DB.Exercise record shown

    public static AnalyzeExerciseDataFragment getIstance() {
        return singleton;
    }

    public AnalyzeExerciseDataFragment setSetID(long setID) {
        this.setID = setID;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Exercise set = Exercise.findById(Exercise.class, setID);
        List<String> rows = new ArrayList<>();
        int rep = 0;
        for (Reps r : set.getReps()) {
            // ++rep numbers the rows 1, 2, 3 in the order getReps returns the repetitions.
            rows.add(getString(R.string.analyze_rep_row, ++rep, r.getPowerCON(), r.getPowerPeakCON(), r.getSpeedCON(),
                    r.getPowerECC(), r.getPowerPeakECC(), r.getSpeedECC()));
        }

        String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(set.execution));
        return AnalyzeFragment.showList(inflater, container, getString(R.string.analyze_name_with, AnalyzeFragment.name(getContext(), set.id_name), when), rows, null);
    }
}
