/*
 * Takes the exercise's saved sets, oldest first, and keeps those whose formatted day equals the
 * day given through setDay. Each kept set becomes one row: its time, load, repetition count and
 * the first value of the power statistics. The load is formatted through the catalogue exercise in
 * the user's units, or printed raw when the exercise is no longer in the catalogue. A parallel
 * list of set IDs maps a tapped row to AnalyzeExerciseDataFragment.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import eu.soltenex.core.SolteNexExercise;
import eu.soltenex.smartcoachmobile.DB.Exercise;
import eu.soltenex.smartcoachmobile.DB.Reps;
import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;
import eu.soltenex.smartcoachmobile.Utilities.Utilities;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The sets of one exercise on one day: time, load with its unit, repetitions and mean concentric
 * power. A row opens that set's repetitions.
 */
public class AnalyzeExerciseDateFragment extends Fragment {
    /**
     * Shared instance; setDay must be called before it is shown.
     */
    static AnalyzeExerciseDateFragment singleton = new AnalyzeExerciseDateFragment();

    private String exerciseID;      // id_name of the exercise shown
    /**
     * Compared as text with AnalyzeFragment.day, so it only matches if it came from that same
     * method.
     */
    private String day;             // day as given by AnalyzeFragment.day

    public static AnalyzeExerciseDateFragment getIstance() {
        return singleton;
    }

    public AnalyzeExerciseDateFragment setDay(String exerciseID, String day) {
        this.exerciseID = exerciseID;
        this.day = day;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationDataHolder mHolder = ApplicationDataHolder.getInstance(getContext());
        SolteNexExercise exercise = mHolder.getExerciseByID(exerciseID);
        boolean imperial = mHolder.getUnits() == ApplicationDataHolder.UnitsType.IMPERIAL;

        // ids and rows are filled together, so row n shows set ids.get(n). For example, sets 4 and
        // 7 on that day give ids [4, 7], and tapping the second row opens set 7.
        final List<Long> ids = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (Exercise set : AnalyzeFragment.sets(exerciseID)) {
            if (AnalyzeFragment.day(set.execution).equals(day)) {
                List<Reps> reps = set.getReps();
                ids.add(set.getId());
                rows.add(getString(R.string.analyze_set_row,
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(set.execution)),
                        exercise != null ? exercise.getWeightUnitValue(getContext(), set.load, imperial) : Double.toString(set.load),
                        reps.size(),
                        Utilities.getMediaDeviazionePower(reps).first));
            }
        }

        return AnalyzeFragment.showList(inflater, container, getString(R.string.analyze_name_with, AnalyzeFragment.name(getContext(), exerciseID), day), rows, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).openFragment(AnalyzeExerciseDataFragment.getIstance().setSetID(ids.get(position)));
            }
        });
    }
}
