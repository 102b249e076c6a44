/*
 * Groups the exercise's saved sets, oldest first, by their formatted day. Each day becomes one
 * row: the day, its set count, and the mean and standard deviation of power over all repetitions
 * in that day's sets. Rows and the list of day keys share the same order, so a tap passes the day
 * at that position to AnalyzeExerciseDateFragment.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import eu.soltenex.smartcoachmobile.DB.Exercise;
import eu.soltenex.smartcoachmobile.DB.Reps;
import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.Utilities.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The days an exercise was trained, oldest first, each with its number of sets and the mean ±
 * standard deviation of the concentric power over that day's repetitions.
 */
public class AnalyzeExerciseDatesFragment extends Fragment {
    static AnalyzeExerciseDatesFragment singleton = new AnalyzeExerciseDatesFragment();

    private String exerciseID;      // id_name of the exercise shown

    public static AnalyzeExerciseDatesFragment getIstance() {
        return singleton;
    }

    public AnalyzeExerciseDatesFragment setExerciseID(String exerciseID) {
        this.exerciseID = exerciseID;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A LinkedHashMap keeps days in first-seen order, and sets arrive oldest first, so the
        // days are oldest first too. For example, sets on days A, A, B give {A: 2 sets, B: 1 set}.
        LinkedHashMap<String, List<Exercise>> days = new LinkedHashMap<>();
        for (Exercise set : AnalyzeFragment.sets(exerciseID)) {
            String day = AnalyzeFragment.day(set.execution);
            if (!days.containsKey(day)) {
                days.put(day, new ArrayList<Exercise>());
            }
            days.get(day).add(set);
        }

        // Copied into a list so the click listener can look up the day at a row position.
        final List<String> keys = new ArrayList<>(days.keySet());
        List<String> rows = new ArrayList<>();
        for (String day : keys) {
            List<Reps> reps = new ArrayList<>();
            for (Exercise set : days.get(day)) {
                reps.addAll(set.getReps());
            }
            Pair<Double, Double> power = Utilities.getMediaDeviazionePower(reps);
            rows.add(getString(R.string.analyze_date_row, day, days.get(day).size(), power.first, power.second));
        }

        return AnalyzeFragment.showList(inflater, container, AnalyzeFragment.name(getContext(), exerciseID), rows, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).openFragment(AnalyzeExerciseDateFragment.getIstance().setDay(exerciseID, keys.get(position)));
            }
        });
    }
}
