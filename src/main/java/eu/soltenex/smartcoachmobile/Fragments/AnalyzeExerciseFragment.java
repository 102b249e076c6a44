/*
 * Collects every saved set of the exercise given through setExerciseID, plus all their
 * repetitions. It shows four fixed rows: set count, repetition count, power mean with deviation,
 * and a link row. Any row opens AnalyzeExerciseDatesFragment for the same exercise. shareExercise
 * reads the shared instance's exerciseID, so it exports whichever exercise was set there last.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.app.Activity;
import android.content.Intent;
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
import java.util.Arrays;
import java.util.List;

/**
 * One exercise: its sets, repetitions and the mean ± standard deviation of the concentric power
 * over all its repetitions. Any row opens the days it was trained.
 */
public class AnalyzeExerciseFragment extends Fragment {
    /**
     * setExerciseID on this shared instance decides both what the view shows and what
     * shareExercise exports.
     */
    static AnalyzeExerciseFragment singleton = new AnalyzeExerciseFragment();

    private String exerciseID;      // id_name of the exercise shown

    public static AnalyzeExerciseFragment getIstance() {
        return singleton;
    }

    public AnalyzeExerciseFragment setExerciseID(String exerciseID) {
        this.exerciseID = exerciseID;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Exercise> sets = AnalyzeFragment.sets(exerciseID);
        List<Reps> reps = new ArrayList<>();
        for (Exercise set : sets) {
            reps.addAll(set.getReps());
        }
        Pair<Double, Double> power = Utilities.getMediaDeviazionePower(reps);

        // The row order is fixed, and the click listener ignores the position.
        List<String> rows = Arrays.asList(
                getString(R.string.analyze_sets, sets.size()),
                getString(R.string.analyze_reps, reps.size()),
                getString(R.string.analyze_power, power.first, power.second),
                getString(R.string.analyze_dates));

        return AnalyzeFragment.showList(inflater, container, AnalyzeFragment.name(getContext(), exerciseID), rows, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).openFragment(AnalyzeExerciseDatesFragment.getIstance().setExerciseID(exerciseID));
            }
        });
    }

    /**
     * Sends the sets and repetitions of the exercise shown as semicolon-separated text, one line a
     * repetition; sets are numbered within their day, repetitions within their set.
     */
    public static void shareExercise(Activity activity) {
        // The header columns follow the order in which each line appends its values.
        StringBuilder strbul = new StringBuilder("Date;Load;Set;Rep;Power CON;Power ECC;Speed CON;Speed ECC\n");
        String day = "";
        // day and set carry over from one set to the next. A set on the same day as the previous
        // one gets the next number, and a new day restarts at 1; for example, days A, A, B give
        // sets 1, 2, 1.
        int set = 0;
        for (Exercise e : AnalyzeFragment.sets(singleton.exerciseID)) {
            set = AnalyzeFragment.day(e.execution).equals(day) ? set + 1 : 1;
            day = AnalyzeFragment.day(e.execution);
            // rep restarts for each set, so repetitions are numbered 1, 2, and so on within their
            // set.
            int rep = 0;
            for (Reps r : e.getReps()) {
                strbul.append(day).append(";").append(e.load).append(";").append(set).append(";").append(++rep).append(";")
                        .append(r.getPowerCON()).append(";").append(r.getPowerECC()).append(";")
                        .append(r.getSpeedCON()).append(";").append(r.getSpeedECC()).append("\n");
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, AnalyzeFragment.name(activity, singleton.exerciseID));
        intent.putExtra(Intent.EXTRA_TEXT, strbul.toString());
        // createChooser lets the user pick the app that receives the text.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.analyze_share)));
    }
}
