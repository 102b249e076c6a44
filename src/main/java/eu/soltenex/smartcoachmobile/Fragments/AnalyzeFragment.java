package eu.soltenex.smartcoachmobile.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.soltenex.core.SolteNexExercise;
import eu.soltenex.smartcoachmobile.DB.Exercise;
import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * First level of the analyse section: one row for every exercise with saved sets, most recently
 * trained first. The static helpers below are shared by the other Analyze fragments.
 */
public class AnalyzeFragment extends Fragment {
    /**
     * One shared instance returned by getIstance.
     */
    static AnalyzeFragment singleton = new AnalyzeFragment();

    public static AnalyzeFragment getIstance() {
        return singleton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<String> ids = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        // One record per exercise ID (GROUP BY idname, Sugar's column for id_name), its sets counted apart
        for (Exercise e : Exercise.find(Exercise.class, null, null, "idname", "MAX(execution) DESC", null)) {
            // ids follows rows index by index, so a clicked position gives the exercise ID.
            ids.add(e.id_name);
            // One count query per exercise gives its number of saved sets.
            rows.add(getString(R.string.analyze_exercise_row, name(getContext(), e.id_name),
                    Exercise.count(Exercise.class, "idname = ?", new String[]{e.id_name})));
        }

        return showList(inflater, container, getString(R.string.analyze_title), rows, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).openFragment(AnalyzeExerciseFragment.getIstance().setExerciseID(ids.get(position)));
            }
        });
    }

    /** Inflates the list layout shared by the five Analyze fragments; onClick may be null. */
    static View showList(LayoutInflater inflater, ViewGroup container, String header, List<String> rows, AdapterView.OnItemClickListener onClick) {
        // attachToRoot is false because the fragment manager adds the view itself.
        View rootView = inflater.inflate(R.layout.fragment_analyze, container, false);
        ((TextView) rootView.findViewById(R.id.analyze_header)).setText(header);
        ListView list = (ListView) rootView.findViewById(R.id.analyze_list);
        list.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        // A null listener leaves the rows without a click action.
        list.setOnItemClickListener(onClick);
        return rootView;
    }

    /** Catalogue name of a saved exercise; saved sets can outlive the catalogue entry, then the ID is shown. */
    static String name(Context context, String exerciseID) {
        SolteNexExercise exercise = ApplicationDataHolder.getInstance(context).getExerciseByID(exerciseID);
        return exercise != null ? exercise.getName() : exerciseID;
    }

    /** The saved sets (DB.Exercise records) of one exercise, oldest first. */
    static List<Exercise> sets(String exerciseID) {
        // Ordered by execution ascending; the day grouping and set numbering of the callers depend
        // on this.
        return Exercise.find(Exercise.class, "idname = ?", new String[]{exerciseID}, null, "execution", null);
    }

    /** The day of a set as shown and compared by the Analyze fragments. */
    static String day(long execution) {
        // Default locale and time zone, date only: two sets have equal days when they fall on the
        // same local calendar day.
        return DateFormat.getDateInstance().format(new Date(execution));
    }
}
