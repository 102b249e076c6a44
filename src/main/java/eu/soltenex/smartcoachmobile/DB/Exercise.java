/*
 * Saves one performed exercise as a Sugar ORM row, holding its settings at that moment, its load
 * and a timestamp. The Reps rows that point back to it are fetched by this record's id, so the
 * record must be saved before getReps or getRepsCount is called.
 */
package eu.soltenex.smartcoachmobile.DB;

import com.orm.SugarRecord;

import eu.soltenex.core.SolteNexExercise;

import java.util.Calendar;
import java.util.List;

public class Exercise extends SugarRecord {
    public long execution;
    public int type;
    public String id_name;
    public double load;

    public int target_type;
    public int target_reps;

    public int feedback_type;
    public int skip_n_reps;
    public int feedback_tolerance;
    public int overload;
    public int overload_tolerance;
    public int result_of_average;

    public boolean demo;

    public Exercise() {
    }

    public Exercise(SolteNexExercise exercise, double load, int target_type, int target_reps, int feedback_type, int skip_n_reps, int feedback_tolerance, int overload, int overload_tolerance, int result_of_average, boolean demo) {
        Calendar cal = Calendar.getInstance();
        // Set to milliseconds since the epoch when the object is built, not when it is saved.
        this.execution = cal.getTimeInMillis() ;
        // Stored as the enum ordinal, so the number depends on the declaration order of the
        // exercise type enum, and reordering that enum changes what stored rows mean.
        this.type = exercise.exerciseType.ordinal();
        this.id_name = exercise.getID();
        this.load = load;
        this.target_type = target_type;
        this.target_reps = target_reps;
        this.feedback_type = feedback_type;
        this.skip_n_reps = skip_n_reps;
        this.feedback_tolerance = feedback_tolerance;
        this.overload = overload;
        this.overload_tolerance = overload_tolerance;
        this.result_of_average = result_of_average;
        this.demo = demo;
    }

    public List<Reps> getReps() {
        // Matches Reps rows whose exercise column holds this id. "ID DESC" returns the most
        // recently inserted rep first, and the empty strings leave grouping and limit unset.
        return Reps.find(Reps.class, "exercise = ?", new String[]{Long.toString(this.getId())}, "", "ID DESC", "");
    }

    public long getRepsCount() {
        return Reps.count(Reps.class, "exercise = ?", new String[]{Long.toString(this.getId())});
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Exercise that = (Exercise) obj;
        // Records are equal when id_name matches, even if their row id, time or settings differ.
        return that.id_name.equals(id_name);
    }
}
