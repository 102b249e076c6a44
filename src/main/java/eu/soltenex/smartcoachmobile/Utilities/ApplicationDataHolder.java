/*
 * A process-wide holder, reached through getInstance, for app settings and current session state.
 * Most settings are read from and written to the default SharedPreferences, each under its own
 * key, with a default supplied on read. It also keeps in-memory state: the connected module's
 * info, the engine, an NFC flag, the current exercise and the listeners told when an exercise is
 * set or unset. Exercises are parsed from the files in the app's Exercises folder on first lookup
 * and cached for the rest of the process. Favorites are stored as one pipe-separated string.
 */
package eu.soltenex.smartcoachmobile.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import eu.soltenex.core.SolteNexEngine;
import eu.soltenex.core.SolteNexExercise;
import eu.soltenex.smartcoachmobile.BLE.MyBLEService;
import eu.soltenex.smartcoachmobile.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ApplicationDataHolder
{
    /**
     * Stored by ordinal, so reordering the constants changes the meaning of values already saved.
     */
    public enum UnitsType {
        METRIC,
        IMPERIAL,
    }

    /**
     * Created by the first getInstance call and kept for the process; the context of later calls
     * is ignored.
     */
    private static ApplicationDataHolder holder = null;
    private SharedPreferences preferences;
    private SolteNexEngine engine;
    private SolteNexExercise exercise;
    private List<ExerciseChangeCallback> exerciseSetCallbacks;
    private List<SolteNexExercise> exercises;
    /**
     * Set once after the first load attempt, even if it failed, so no reload is ever tried.
     */
    private boolean exercisesLoaded;
    /**
     * Held in memory only; it starts false on every run.
     */
    private boolean NFCEnabled;
    private final Context context;

    public static class ModuleInfo
    {
        public boolean loaded;
        /**
         * The byte constructor picks a constant by position, so byte 1 maps to the first constant;
         * declaration order must follow the numbers in the value field.
         */
        public enum HardwareType
        {
            Encoder(1, "SolteNex Air"),
            Multichannel(2, "SolteNex Air Multichannel"),
            Keiser(3, "SolteNex Air Keiser"),
            EncoderLite(4, "SolteNex Air Plus"),
            Accelerometer(5, "SolteNex Gravity");

            private final int value;
            private final String description;

            HardwareType(int value, String description) {
                this.value = value;
                this.description = description;
            }

            public String getDescription() {
                return description;
            }
        }

        public HardwareType type;
        private int versionMajor;
        private int versionMinor;
        private int batteryPercentage;

        /**
         * An empty record: loaded is false, type is null and battery is 0.
         */
        public ModuleInfo()
        {
            this.loaded = false;
            this.batteryPercentage = 0;
        }

        public ModuleInfo(byte [] bytes, int batteryPercentage)
        {
            // Arrays of four or more bytes are parsed; shorter ones leave the object unloaded with
            // type null. For example {2, 1, 3, x} gives the second type and version "1.3".
            if(bytes.length > 3)
            {
                // A type byte outside 1 to 5 throws ArrayIndexOutOfBoundsException.
                this.type = HardwareType.values()[bytes[0] - 1];
                this.versionMajor = bytes[1];
                this.versionMinor = bytes[2];
                this.batteryPercentage = batteryPercentage;
                this.loaded = true;
            }
        }

        public int getVersionMajor() {
            return versionMajor;
        }

        public int getVersionMinor() {
            return versionMinor;
        }

        public String getVersion() {
            return Integer.toString(versionMajor) + "." + Integer.toString(versionMinor);
        }

        public int getBatteryPercentage() {
            return batteryPercentage;
        }

        public void setBatteryPercentage(int batteryPercentage) {
            this.batteryPercentage = batteryPercentage;
        }
    }

    private ModuleInfo moduleInfo = new ModuleInfo();

    public void setModuleInfo(byte [] bytes, int batteryPercentage)
    {
        // Replaces the whole object, so a reference taken earlier keeps the old data.
        moduleInfo = new ModuleInfo(bytes, batteryPercentage);
    }

    public ModuleInfo getModuleInfo()
    {
        return moduleInfo;
    }

    public void unsetModuleInfo()
    {
        // Only the flag is cleared; type, version and battery stay readable.
        moduleInfo.loaded = false;
    }

    public static ApplicationDataHolder getInstance(Context context)
    {
        if(holder == null)
            holder = new ApplicationDataHolder(context);
        return holder;
    }

    public ApplicationDataHolder(Context context)
    {
        exerciseSetCallbacks = new ArrayList<>();
        exercises = new ArrayList<>();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }


    /**
     * Each setting below is a getter and setter pair on one preference key. The getter supplies
     * the default when the key is absent, and apply updates the in-memory copy at once, so a read
     * right after a write sees the new value.
     */
    public int getFeedbackType ()
    {
        return preferences.getInt("feedbackType", 0);
    }

    public void setFeedbackType (int feedbackType)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("feedbackType", feedbackType);
        editor.apply();
    }

    public int getSkipNReps ()
    {
        return preferences.getInt("skipNReps", 0);
    }

    public void setSkipNReps(int skipNReps) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("skipNReps", skipNReps);
        editor.apply();
    }

    public int getTimeForFirstStop ()
    {
        return preferences.getInt("timeForFirstStop", 15);
    }

    public void setTimeForFirstStop(int timeForFirstStop) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("timeForFirstStop", timeForFirstStop);
        editor.apply();
    }

    public int getTimeForStop ()
    {
        return preferences.getInt("timeForStop", 5);
    }

    public void setTimeForStop(int timeForStop) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("timeForStop", timeForStop);
        editor.apply();
    }

    public int getResultOfAverage ()
    {
        return preferences.getInt("resultOfAverage", 3);
    }

    public void setResultOfAverage (int resultOfAverage)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("resultOfAverage", resultOfAverage);
        editor.apply();
    }


    public void setFeedbackTolerance (int feedback_tolerance)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("feedback_tolerance", feedback_tolerance);
        editor.apply();
    }

    public int getFeedbackTolerance ()
    {
        return preferences.getInt("feedback_tolerance", 5);
    }

    public void setOverloadTolerance (int overload_tolerance)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("overload_tolerance", overload_tolerance);
        editor.apply();
    }

    public int getOverloadTolerance ()
    {
        return preferences.getInt("overload_tolerance", 5);
    }

    public void setOverload (int overload)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("overload", overload);
        editor.apply();
    }

    public int getOverload ()
    {
        return preferences.getInt("overload", 5);
    }

    public SolteNexExercise.ExerciseType getExerciseType()
    {
        // The stored number is used as a position in values() while the setter stores getValue(),
        // so the two must agree for every type.
        return SolteNexExercise.ExerciseType.values()[preferences.getInt("exercise_type",  0)];
    }

    public void setExerciseType (SolteNexExercise.ExerciseType exercise_type)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("exercise_type", exercise_type.getValue());
        editor.apply();
    }

    public void setNFCEnabled(boolean NFCEnabled) {
        this.NFCEnabled = NFCEnabled;
    }

    public boolean isNFCEnabled() {
        return NFCEnabled;
    }

    public void addOnExerciseSetCallback(ExerciseChangeCallback callback)
    {
        // Duplicates are allowed; removal drops only the first matching entry.
        exerciseSetCallbacks.add(callback);
    }

    public void removeOnExerciseSetCallback(ExerciseChangeCallback callback)
    {
        exerciseSetCallbacks.remove(callback);
    }

    public String getExerciseID()
    {
        return preferences.getString("exercise", "");
    }

    public void setExerciseID(String id)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("exercise", id);
        editor.apply();
    }

    public SolteNexExercise getExercise()
    {
        // Always looks up the stored ID and ignores the in-memory exercise field.
        return getExerciseByID(getExerciseID());
    }

    public void setExercise(SolteNexExercise exercise) {
        this.exercise = exercise;
        // Only a non-null exercise notifies listeners; null clears the stored ID silently, whereas
        // unsetExercise does notify.
        if(exercise != null) {
            setExerciseID(exercise.getID());
            performOnExerciseSetCallback();
        }
        else
        {
            setExerciseID("");
        }
    }

    public float FixLoad(SolteNexExercise exercise, boolean imperial, float current_load)
    {
        float load = current_load;
        // The load is converted only when all three conditions hold; for example 100 becomes about
        // 45.36. Otherwise it is returned unchanged.
        if(exercise != null && exercise.MachineType == 1 &&
                exercise.exerciseType == SolteNexExercise.ExerciseType.Weight &&
                imperial)
             {
                 // inverse
                 load = current_load / 2.20462f;
             }
        return load;
    }

    public double FixLoadDouble(SolteNexExercise exercise, boolean imperial, double current_load)
    {
        double load = current_load;
        if(exercise != null && exercise.MachineType == 1 &&
                exercise.exerciseType == SolteNexExercise.ExerciseType.Weight &&
                imperial)
        {
            // inverse
            load = current_load / 2.20462;
        }
        return load;
    }

    public float getLoad()
    {
        float load = preferences.getFloat("load",  0);
        // Uses the in-memory exercise, which stays null until setExercise or hasExercise fills it;
        // in that case no conversion happens.
        return FixLoad(exercise, getUnits() == ApplicationDataHolder.UnitsType.IMPERIAL, load);
    }

    public void setLoad(float load)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("load",  load);
        editor.apply();
    }

    public void unsetExercise()
    {
        exercise = null;
        // Clears the load and ID before notifying, so listeners already see the cleared state.
        setLoad(0);
        setExerciseID("");
        performOnExerciseUnsetCallback();
    }

    public void performOnExerciseSetCallback()
    {
        // Listeners must not add or remove listeners while this loop runs, or the iterator throws
        // ConcurrentModificationException.
        for(ExerciseChangeCallback callback : exerciseSetCallbacks)
            callback.onExerciseSet();
    }

    public void performOnExerciseUnsetCallback()
    {
        for(ExerciseChangeCallback callback : exerciseSetCallbacks)
            callback.onExerciseUnset();
    }

    public int getTargetType()
    {
        return preferences.getInt("targetType",  0);
    }

    public int getTargetReps()
    {
        return preferences.getInt("targetReps",  3);
    }

    public void setTargetType(int targetType, int targetReps)
    {
        // Both keys go through one editor and one apply.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("targetType", targetType);
        editor.putInt("targetReps", targetReps);
        editor.apply();
    }

    public void setTargetReps(int targetReps)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("targetReps", targetReps);
        editor.apply();
    }

    public String getGroup()
    {
        return preferences.getString("current_exercise_group", "");
    }

    public void setGroup (String current_exercise_group)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_exercise_group", current_exercise_group);
        editor.apply();
    }

    public SolteNexEngine getEngine() {
        return engine;
    }

    public boolean hasEngine ()
    {
        return engine != null;
    }

    public boolean hasExercise ()
    {
        // Refreshes the in-memory exercise from the stored ID as a side effect, which getLoad then
        // relies on.
        exercise = getExercise();
        return exercise != null;
    }

    public void setEngine(SolteNexEngine engine) {
        this.engine = engine;
    }

    public MyBLEService getService(Fragment fragment)
    {
        // The fragment must be attached to a MainActivity, or the cast fails.
        return getMainActivity(fragment).service;
    }


    public MainActivity getMainActivity(Fragment fragment)
    {
        return ((MainActivity)fragment.getActivity());
    }

    public boolean isExercisesLoaded() {
        return exercisesLoaded;
    }

    public List<SolteNexExercise> getExercises(Context context) {
        if(!isExercisesLoaded()) {
            loadExercises(context);
        }
        return exercises;
    }

    public SolteNexExercise getExerciseByID (String exID)
    {
        SolteNexExercise result = null;
        if(!isExercisesLoaded()) {
            // Loads with the context given to the constructor, not a caller's context.
            loadExercises(context);
        }
        for (SolteNexExercise e : exercises) {
            if (e.getID().equals(exID)) {
                result = e;
                break;
            }
        }
        return result;
    }

    private void loadExercises(Context context)
    {
        try {
            File dir = new File(context.getFilesDir() + "/Exercises");
            // listFiles returns null for a missing folder, and then nothing is loaded.
            File[] files = dir.listFiles();
            if(files != null && files.length > 0)
            {
                for(File f : files)
                {
                    try {
                        List<SolteNexExercise> exercises_list = Utilities.getExercisesFromFile(new FileInputStream(f));
                        exercises.addAll(exercises_list);
                    } catch (XmlPullParserException e) {
                        // A file that fails to parse is logged and skipped, but an IOException is
                        // caught outside the loop and ends loading of the remaining files.
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Marked loaded whatever happened above.
        exercisesLoaded = true;
    }

    public List<String> getFavorites()
    {
        // The pipe is escaped because split takes a regular expression; trailing empties are
        // dropped, so "a|b|" yields [a, b]. The result is copied into an ArrayList so callers can
        // modify it.
        return new ArrayList<>(Arrays.asList(preferences.getString("favorites_exercises", "").split("\\|")));
    }

    public void addFavoriteExercise(String exerciseID)
    {
        List<String> favorites = getFavorites();
        boolean found = false;
        for (String favorite: favorites) {
            if (favorite.equals(exerciseID)) {
                found = true;
                break;
            }
        }
        // Only new IDs are added. Empty entries are skipped when rebuilding, so an empty store
        // plus "x" is saved as "x|".
        if (!found) {
            favorites.add(exerciseID);
            StringBuilder builder = new StringBuilder();
            for (String favorite: favorites) {
                if (!favorite.isEmpty()) {
                    builder.append(favorite).append("|");
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("favorites_exercises", builder.toString());
            editor.apply();
        }
    }

    public void remFavoriteExercise(String exerciseID)
    {
        List<String> favorites = getFavorites();
        // Removes the first matching entry, then writes every remaining entry followed by a pipe.
        favorites.remove(exerciseID);
        StringBuilder builder = new StringBuilder();
        for(String favorite : favorites)
            builder.append(favorite).append("|");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("favorites_exercises", builder.toString());
        editor.apply();
    }

    public boolean isFavoriteExercise(String exerciseID)
    {
        List<String> favorites = getFavorites();
        for(String favorite : favorites)
        {
            if(favorite.equals(exerciseID))
                return true;
        }
        return false;
    }

    public interface ExerciseChangeCallback
    {
        void onExerciseSet();
        void onExerciseUnset();
    }

    public UnitsType getUnits() {
        // Defaults to position 0, METRIC.
        return UnitsType.values()[preferences.getInt("units", 0)];
    }

    public void setUnits(UnitsType units) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("units", units.ordinal());
        editor.apply();
    }


    public boolean getDebug()
    {
        return preferences.getBoolean("debug", false);
    }

    public void setDebug(boolean debug)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("debug", debug);
        editor.apply();
    }

    public void setLicense(License license)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // License chooses its own keys; all of them are written with one apply.
        license.save(editor);
        editor.apply();
    }

    public License getLicense()
    {
        // Returns a fresh License filled from preferences on each call.
        License license = new License();
        license.load(preferences);
        return license;
    }

    public void setActivationCode(String activationCode)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("activation_code", activationCode);
        editor.apply();
    }

    public String getActivationCode()
    {
        return preferences.getString("activation_code", "");
    }
}
