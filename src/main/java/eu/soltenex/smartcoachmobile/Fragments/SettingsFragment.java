/*
 * Drives the exercise settings screen: the user picks an exercise type, a group within that type,
 * an exercise from a horizontal strip of icons, a load and a target mode, and each choice is
 * written to the shared ApplicationDataHolder. onCreateView finds the views, builds the list of
 * types the connected module's hardware allows, restores the saved type, group and exercise, then
 * calls selectType, which rebuilds group_list, and selectGroup, which redraws the icon strip
 * through drawExercisesOfGroup. The type and group spinner listeners are attached only inside a
 * posted Runnable, after the restored positions have been applied. A holder callback, registered
 * in onCreateView and removed in onDestroyView, keeps the load box, label and favorite button in
 * step when the holder's exercise is set or unset. current_exercise_type, current_exercise_group
 * and current_exercise are the state that every helper reads and updates.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.soltenex.core.SolteNexExercise;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.UI.AddRemValues;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;
import eu.soltenex.smartcoachmobile.Utilities.License;
import eu.soltenex.smartcoachmobile.Utilities.Utilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * One shared instance is handed out by getIstance, but all of its view fields are assigned again
 * on every onCreateView.
 */
public class SettingsFragment extends Fragment {
    /**
     * Created eagerly when the class loads; getIstance always returns this same object.
     */
    static SettingsFragment singleton = new SettingsFragment();

    private RelativeLayout page;                            // Pagina
    private HorizontalScrollView exerciseScrollView;        // Exercise ScrollView
    private LinearLayout exerciseContainer;                 // Exercise Container
    private TextView settings_exercise_value_label;         // Exercise Label
    private AddRemValues settings_load;                     // Load Selection
    private Spinner settings_exercise_type;                 // Spinner Type
    private Spinner settings_group;                         // Spinner Group
    private Spinner settings_target_type;                   // Spinner Target Type
    private AddRemValues settings_target_reps;              // Target Reps

    private FloatingActionButton fab_add_favorite;          // FAB to add an exercise to favorites

    private SolteNexExercise.ExerciseType current_exercise_type;      // Exercise type del gruppo corrente
    private String current_exercise_group;                              // Gruppo corrente
    /**
     * Null means no exercise is chosen: setCurrentExerciseFavorite then hides the favorite button
     * and the label is emptied.
     */
    private SolteNexExercise current_exercise;                        // Esercizio selezionato

    private List<SolteNexExercise> exercises;                         // Lista degli esercizi
    /**
     * Backs group_adapter by reference, so selectType clears and refills this same list and then
     * notifies the adapter instead of replacing it.
     */
    List<String> group_list;                                            // Lista dei gruppi in base al tipo di esercizio selezionato
    private ArrayAdapter<String> group_adapter;                         // Adapter della lista i cui elementi sono i gruppi

    private ApplicationDataHolder mHolder;                              // Singleton in cui appoggiare i dati
    /**
     * Kept in lockstep with the type spinner's strings, so spinner position i maps to
     * exercisesEnabled.get(i); index 0 is always Favorites.
     */
    private ArrayList<SolteNexExercise.ExerciseType> exercisesEnabled;          // Lista dei tipi di esercizi abilitati

    public static SettingsFragment getIstance() {
        return singleton;
    }

    // onCreateView
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assegna la pagina
        page = (RelativeLayout) inflater.inflate(R.layout.fragment_settings, container, false);

        // Legge i dati dal layout
        exerciseScrollView = (HorizontalScrollView) page.findViewById(R.id.exerciseScrollView);
        exerciseContainer = (LinearLayout) page.findViewById(R.id.exerciseContainer);
        settings_exercise_value_label = (TextView) page.findViewById(R.id.settings_exercise_value_label);
        settings_load = (AddRemValues) page.findViewById(R.id.settings_load);
        settings_exercise_type = (Spinner) page.findViewById(R.id.settings_exercise_type);
        settings_group = (Spinner) page.findViewById(R.id.settings_group);
        settings_target_type = (Spinner) page.findViewById(R.id.settings_target_type);
        settings_target_reps = (AddRemValues) page.findViewById(R.id.settings_target_reps);

        // The favorite button belongs to the hosting activity's layout, not to page, so it is
        // looked up through getActivity.
        fab_add_favorite = (FloatingActionButton) getActivity().findViewById(R.id.fab_add_favorite);

        // Legge l'istanza di ApplicationDataHolder
        mHolder = ApplicationDataHolder.getInstance(getContext());

        // Legge le informazioni sul modulo corrente
        ApplicationDataHolder.ModuleInfo moduleInfo = mHolder.getModuleInfo();

        // Costruisce la lista degli esercizi abilitati e una lista per lo spinner degli esercizi abilitati
        exercisesEnabled = new ArrayList<>();
        // Each enabled type appends one label here and one enum value to exercisesEnabled, in the
        // same order, so spinner positions and list indexes match.
        List<String> exerciseTypeSource = new ArrayList<>();

        exerciseTypeSource.add(getActivity().getResources().getString(R.string.settings_exercise_type_favorites) + " \u2665");
        exercisesEnabled.add(SolteNexExercise.ExerciseType.Favorites);

        // When the module info is not loaded yet, every type is offered; otherwise Weight and
        // Isoinertial need an Encoder, Multichannel, EncoderLite or Accelerometer module.
        if (!moduleInfo.loaded || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.Encoder || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.Multichannel || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.EncoderLite || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.Accelerometer) {
            exercisesEnabled.add(SolteNexExercise.ExerciseType.Weight);
            exerciseTypeSource.add(getActivity().getResources().getString(R.string.settings_exercise_type_weight));
        }

        if (!moduleInfo.loaded || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.Encoder || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.Multichannel || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.EncoderLite || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.Accelerometer) {
            exercisesEnabled.add(SolteNexExercise.ExerciseType.Isoinertial);
            exerciseTypeSource.add(getActivity().getResources().getString(R.string.settings_exercise_type_isoinertial));
        }

        // Spring uses the same hardware list minus Accelerometer; for an Accelerometer module the
        // spinner shows Favorites, Weight and Isoinertial.
        if (!moduleInfo.loaded || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.Encoder || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.Multichannel || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.EncoderLite) {
            exercisesEnabled.add(SolteNexExercise.ExerciseType.Spring);
            exerciseTypeSource.add(getActivity().getResources().getString(R.string.settings_exercise_type_constant_spring));
        }

        // ConstantForce is offered only for a Keiser module, so a Keiser module yields just
        // Favorites and ConstantForce.
        if (!moduleInfo.loaded || moduleInfo.type == ApplicationDataHolder.ModuleInfo.HardwareType.Keiser) {
            exercisesEnabled.add(SolteNexExercise.ExerciseType.ConstantForce);
            exerciseTypeSource.add(getActivity().getResources().getString(R.string.settings_exercise_type_constant_force));
        }

        // Assegna la lista di stringhe allo spinner dei tipi di esercizio (Weight, Isoinertial, ...)
        settings_exercise_type.setAdapter(new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_dropdown_item, exerciseTypeSource));

        // Assegna gli array di stringhe agli spinner del tipo target
        settings_target_type.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[]{
                getActivity().getResources().getString(R.string.settings_target_type_no_target),
                getActivity().getResources().getString(R.string.settings_target_type_average_of),
                getActivity().getResources().getString(R.string.settings_target_type_best_of),
        }));

        // Imposta il valore del carico e abilita/disabilita di conseguenza la relativa casella
        if (mHolder.hasExercise()) {
            // The load is restored and editable only while the holder has an exercise; otherwise
            // the box is disabled and emptied.
            settings_load.setValue(mHolder.getLoad());
            settings_load.setEnabled(true);
        } else {
            settings_load.setEnabled(false);
            settings_load.clear();
        }

        // Intercetta il cambio del tipo di target
        settings_target_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the no-target entry, so the reps box is hidden; positions 1 and 2
                // (average of, best of) show it.
                if (i == 0) {
                    settings_target_reps.setVisibility(View.GONE);
                }
                else {
                    settings_target_reps.setVisibility(View.VISIBLE);
                }

                // Falls back to 3 when the reps box does not parse as an integer; the exception is
                // swallowed so the target type is still stored.
                int reps = 3;
                try {
                    reps = Integer.parseInt(settings_target_reps.getValue());
                } catch (Exception e) {

                }

                mHolder.setTargetType(i, reps);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Intercetta la modifica del numero di ripetizioni
        settings_target_reps.addOnChange(new AddRemValues.AddRemChangeCallback() {
            @Override
            public void onChange(String value) {
                // Same fallback of 3 as the target type listener, so an unparsable reps value
                // never stops the holder from being updated.
                int reps = 3;
                try {
                    reps = Integer.parseInt(settings_target_reps.getValue());
                } catch (Exception e) {
                }

                mHolder.setTargetReps(reps);
            }
        });

        settings_load.addOnChange(new AddRemValues.AddRemChangeCallback() {
            @Override
            public void onChange(String value) {
                // Each load change is passed through getLoad, so the holder receives the
                // unit-converted value rather than the raw text.
                mHolder.setLoad(getLoad());
            }
        });

        // Crea la lista dei gruppi da cui attinge lo spinner dei gruppi
        group_list = new ArrayList<>();
        // The adapter keeps a reference to group_list, which is still empty here and is filled by
        // selectType.
        group_adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item, group_list);
        settings_group.setAdapter(group_adapter);

        // Legge il tipo di esercizio salvato
        current_exercise_type = mHolder.getExerciseType();

        // Legge l'esercizio corrente
        current_exercise = mHolder.getExercise();

        // Legge la lista degli esercizi dell'holder
        exercises = mHolder.getExercises(getContext());

        // Se il tipo di esercizio corrente non e' consentito lo reimposta con il primo consentito
        if (!exercisesEnabled.contains(current_exercise_type)) {
            // A saved type the current module does not allow is replaced by index 0, which is
            // always Favorites, and the group and exercise are cleared with it.
            current_exercise_type = exercisesEnabled.get(0);
            current_exercise_group = "";
            current_exercise = null;
        }

        // Se l'utente ha scelto favoriti ma non ha selezionato nessun favorito, scegli il successivo tipo
        if (current_exercise_type == SolteNexExercise.ExerciseType.Favorites && !hasFavoritesToShow() && exercisesEnabled.size() > 1) {
            // Favorites with no favorite of an enabled type falls back to index 1, the first
            // hardware type, but only when at least one such type is enabled.
            current_exercise_type = exercisesEnabled.get(1);
        }

        // Seleziona il tipo di esercizio
        selectType(current_exercise_type, false);


        // The saved group is read only after selectType has rebuilt group_list, so it can be
        // checked against the groups of the restored type.
        current_exercise_group = mHolder.getGroup();

        // A saved group that the rebuilt list lacks is blanked; for example a saved "Legs" against
        // ["Arms", "Back"] becomes "" and then "Arms".
        if (!group_list.contains(current_exercise_group))
            current_exercise_group = "";

        // An empty group takes the first listed group; when the list is empty as well, the group
        // stays empty and selectGroup below draws nothing.
        if (current_exercise_group.isEmpty() && group_list.size() > 0)
            current_exercise_group = group_list.get(0);
        else if (current_exercise_group.isEmpty())
            current_exercise_group = "";

        // Seleziona il gruppo corrente
        selectGroup(getGroupIndex(current_exercise_group), false, current_exercise_type == SolteNexExercise.ExerciseType.Favorites);

        // Sets the favorite button icon and the label for the exercise restored from the holder.
        setCurrentExerciseFavorite();

        // Posticipa l'assegnazione dei callbacks
        settings_exercise_type.post(new Runnable() {
            // Runs on a later pass of the main thread: the restored positions are applied with
            // animation off while neither spinner has a listener yet, and only afterwards are the
            // listeners attached.
            @Override
            public void run() {
                // Assegna il tipo di esercizio
                settings_exercise_type.setSelection(exercisesEnabled.indexOf(current_exercise_type), false);

                // Seleziona il gruppo
                settings_group.setSelection(getGroupIndex(current_exercise_group), false);

                // Intercetta la selezione del tipo ed il cambio di esercizio
                settings_exercise_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // A type chosen by the user passes autoselectGroup as true, so selectType
                        // also selects group 0 and unsets the current exercise.
                        selectType(exercisesEnabled.get(i), true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                settings_group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // A group chosen by the user always unsets the holder's exercise before
                        // the icon strip is redrawn for that group.
                        selectGroup(position, true, current_exercise_type == SolteNexExercise.ExerciseType.Favorites);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // With no group selected, the empty group is stored and the strip is
                        // redrawn without favorites, so only exercises of the current type whose
                        // group is empty can match.
                        current_exercise_group = "";
                        mHolder.setGroup(current_exercise_group);
                        drawExercisesOfGroup(false);
                    }
                });
            }
        });

        settings_group.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        // The same callback object is removed in onDestroyView, so the holder stops calling into
        // this fragment's views once they are gone.
        mHolder.addOnExerciseSetCallback(onExerciseSet);

        // Carica i valori salvati
        settings_target_reps.setValue(mHolder.getTargetReps());
        // The reps value is set just before this, so if the target type listener fires it reads
        // the restored reps and not the default of 3.
        settings_target_type.setSelection(mHolder.getTargetType());
        // Written after the group selection, so this saved load replaces the default load that
        // updateLoadStep put in the box while the strip was drawn.
        settings_load.setValue(mHolder.getLoad());

        fab_add_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favorite state of the current exercise's ID; the button is only
                // shown while current_exercise is not null.
                if (mHolder.isFavoriteExercise(current_exercise.ID)) {
                    mHolder.remFavoriteExercise(current_exercise.ID);
                }
                else {
                    mHolder.addFavoriteExercise(current_exercise.ID);
                }

                // Refreshes the button icon and the heart in the label to match the new favorite
                // state.
                setCurrentExerciseFavorite();
            }
        });

        // Visualizza i dati
        return page;
    }

    /**
     * Registered on the holder so that outside changes to the chosen exercise are reflected here.
     */
    private ApplicationDataHolder.ExerciseChangeCallback onExerciseSet = new ApplicationDataHolder.ExerciseChangeCallback() {
        @Override
        public void onExerciseSet() {
            settings_load.setEnabled(true);
        }

        @Override
        public void onExerciseUnset() {
            // Clearing the exercise hides the favorite button and empties the label, the load box
            // is disabled and emptied, and a snackbar asks the user to select an exercise.
            current_exercise = null;

            setCurrentExerciseFavorite();

            // Disabilita la casella del carico
            settings_load.setEnabled(false);
            settings_load.clear();

            setCurrentExerciseLabel();

            Snackbar.make(page, getResources().getString(R.string.select_exercise), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Called after onCreateView; if restoring left no current exercise, the holder is told to
        // unset its own so both sides agree.
        if (current_exercise == null)
            mHolder.unsetExercise();
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super keeps the holder from calling back into views that are being
        // torn down.
        mHolder.removeOnExerciseSetCallback(onExerciseSet);
        super.onDestroyView();
    }

    /**
     * Parses the load box text and returns it unchanged unless the exercise has MachineType 1, is
     * of type Weight and imperial units are set; then it multiplies by 2.20462, so "10" becomes
     * 22.0462. It needs a non-null current_exercise and text that parses as a float.
     */
    private float getLoad() {
        float weightMoltiplicator = 1.0f;

        if (current_exercise.MachineType == 1 && current_exercise.exerciseType == SolteNexExercise.ExerciseType.Weight && mHolder.getUnits() == ApplicationDataHolder.UnitsType.IMPERIAL)
                weightMoltiplicator = 2.20462f;

        return Float.parseFloat(settings_load.getValue()) * weightMoltiplicator;
    }

    // Disegna gli esercizi del gruppo selezionato
    private void drawExercisesOfGroup(boolean drawFavorites) {
        // Rimuove tutti i bottoni con le immagini
        exerciseContainer.removeAllViews();

        // Lista che mantiene le immagini visualizzate per azzerare la selezione se si sceglie un altro esercizio
        final List<ImageView> images = new LinkedList<>();

        // Crea i bottoni degli esercizi
        for (int i=0; i< exercises.size(); i++) {
            // An exercise is drawn if it belongs to the current type and group, or, in favorites
            // mode, if it is a favorite whose type is enabled for this module; in favorites mode
            // the group is the single favorites label, so only the second test matches.
            if (!(exercises.get(i).exerciseType == current_exercise_type && exercises.get(i).getGroup().equals(current_exercise_group)) && !(drawFavorites && mHolder.isFavoriteExercise(exercises.get(i).getID()) && exercisesEnabled.contains(exercises.get(i).exerciseType)))
                continue;

            // Cattura l'indice
            final int index = i;

            // Carica l'immagine
            Bitmap myBitmap = BitmapFactory.decodeFile(getActivity().getFilesDir() + "/Images/" + exercises.get(i).Icon);

            // Assegna l'immagine all'imageview
            final ImageView exercise_image = new ImageView(getContext());
            // Each drawn exercise becomes an icon wrapped in a CardView that is appended to the
            // horizontal container.
            final CardView exercise_card = new CardView(getContext());

            exercise_image.setImageBitmap(myBitmap);

            // Imposta i margini della card
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 5 dp margin, converted to pixels, goes on every side of the card.
            int padding = Utilities.dpToPx(5);
            params.setMargins(padding, padding, padding, padding);
            exercise_card.setLayoutParams(params);

            // Rende le dimensioni uguali con quella minima
            int min_value = (int) getActivity().getResources().getDimension(R.dimen.min_exercise_icon_size);
            // The same minimum is set for width and height so the icons are at least square at
            // that size.
            exercise_image.setMinimumHeight(min_value);
            exercise_image.setMinimumWidth(min_value);

            // Aggiunge la card alla view
            exerciseContainer.addView(exercise_card);
            exercise_card.addView(exercise_image);

            // The listener captures the images list, which is filled by the end of the loop, so at
            // click time it holds every icon drawn by this call and all of their highlights can be
            // cleared.
            exercise_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Imposta l'esercizio corrente
                    current_exercise = exercises.get(index);
                    setCurrentExerciseFavorite();
                    // Modifica il carico per adattarlo all'esercizio
                    updateLoadStep();
                    // Imposta l'etichetta
                    settings_load.setLabel(current_exercise.getWeightUnit(getContext(), mHolder.getUnits() == ApplicationDataHolder.UnitsType.IMPERIAL));

                    // Deseleziona tutte le immagini
                    for (int j=0; j<images.size(); j++) {
                        images.get(j).setBackgroundColor(Color.TRANSPARENT);
                    }

                    // Only the clicked icon is highlighted after every other highlight has been
                    // cleared.
                    exercise_image.setBackgroundColor(Color.parseColor("#dfb2bbdb"));

                    // updateLoadStep has already put the exercise's default into the load box, so
                    // the load computed right after this comes from the newly chosen exercise.
                    mHolder.setExercise(current_exercise);
                    mHolder.setLoad(getLoad());
                }
            });

            // Se l'immagine corrisponde all'esercizio selezionato
            if (current_exercise != null && current_exercise.equals(exercises.get(i))) {
                // The icon matching the restored exercise is highlighted, and its load range, step
                // and default value are applied without the holder being changed.
                exercise_image.setBackgroundColor(Color.parseColor("#dfb2bbdb"));
                // Modifica il carico per adattarlo all'esercizio
                updateLoadStep();
                // Imposta l'etichetta
                settings_load.setLabel(current_exercise.getWeightUnit(getContext(), mHolder.getUnits() == ApplicationDataHolder.UnitsType.IMPERIAL));

                setCurrentExerciseLabel();

                // Richiede di scrollare l'esercizio corrente
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so the card has been laid out and getLeft gives its real position
                        // before the strip scrolls to it.
                        exerciseScrollView.smoothScrollTo(exercise_card.getLeft(), 0);
                    }
                });
            }

            // Added after the listener is set up; the list only drives clearing of highlights.
            images.add(exercise_image);
        }

    }

    // Assegna l'immagine del cuore o di rimozione dal cuore in base all'esercizio selezionato
    private void setCurrentExerciseFavorite() {
        // With no exercise chosen there is nothing to add or remove, so the button is hidden.
        if (current_exercise == null) {
            fab_add_favorite.hide();
        }
        else {
            fab_add_favorite.show();
            boolean is_favorite = mHolder.isFavoriteExercise(current_exercise.ID);
            if (is_favorite) {
                fab_add_favorite.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fab_rem_favorite));
            }
            else {
                fab_add_favorite.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fab_add_favorite));
            }
        }

        // The label shows the same favorite state, so it is refreshed with every change of the
        // button.
        setCurrentExerciseLabel();
    }

    // Aggiorna l'etichetta dell'esercizio corrente
    private void setCurrentExerciseLabel() {
        if (current_exercise != null) {
            boolean is_favorite = mHolder.isFavoriteExercise(current_exercise.ID);

            // A favorite named "Squat" reads " ♥ Squat"; any other reads " Squat".
            settings_exercise_value_label.setText((is_favorite ? " \u2665 " : " ") + current_exercise.getName());
        }
        else {
            settings_exercise_value_label.setText("");
        }
    }

    // Aggiorna le impostazioni dell'incremento di carico in funzione del tipo di esercizio corrente
    private void updateLoadStep() {
        // Isoinertial exercises take range, step and value from their inertia fields and
        // ConstantForce from their resistance fields; every other type gets step 1, range 1 to 999
        // and the exercise's own Load.
        if (current_exercise.exerciseType == SolteNexExercise.ExerciseType.Isoinertial) {
            settings_load.setStepIncrement(current_exercise.InertiaResolution);
            settings_load.setMinVal(current_exercise.InertiaMin);
            settings_load.setMaxVal(current_exercise.InertiaMax);
            settings_load.setValue(current_exercise.Inertia);
        }
        else if (current_exercise.exerciseType == SolteNexExercise.ExerciseType.ConstantForce) {
            settings_load.setStepIncrement(current_exercise.ResistanceStep);
            settings_load.setMinVal(current_exercise.ResistanceMin);
            settings_load.setMaxVal(current_exercise.ResistanceMax);
            settings_load.setValue((float)current_exercise.Resistance_default);
        }
        else {
            settings_load.setStepIncrement(1);
            settings_load.setMinVal(1.0f);
            settings_load.setMaxVal(999.0f);
            settings_load.setValue(current_exercise.Load);
        }
    }

    // Trova l'indice del gruppo passato
    private int getGroupIndex(String search_group) {
        // Returns 0 when the group is not found, so an unknown or empty group maps to the first
        // entry.
        for (int i = 0; i<group_list.size(); i++) {
            if (group_list.get(i).equals(search_group))
                return i;
        }

        return 0;
    }

    // Trova se ci sono dei preferiti da mostrare:
    private boolean hasFavoritesToShow() {
        // Uses the same favorite test as drawExercisesOfGroup, so it is true exactly when
        // favorites mode would draw at least one icon.
        for (int i=0; i<exercises.size(); i++) {
            if (mHolder.isFavoriteExercise(exercises.get(i).getID()) && exercisesEnabled.contains(exercises.get(i).exerciseType))
                return true;
        }

        return false;
    }

    // Seleziona un certo gruppo
    private void selectGroup(int index, boolean unsetExercise, boolean drawFavorites) {
        // The exercise is unset even when the index is out of range and nothing else changes.
        if (unsetExercise)
            mHolder.unsetExercise();

        // An index past the list, for example 0 on an empty list, leaves the group and the icon
        // strip as they were.
        if (index < group_list.size()) {
            current_exercise_group = group_list.get(index);
            mHolder.setGroup(current_exercise_group);

            drawExercisesOfGroup(drawFavorites);
        }
    }

    // Seleziona il tipo di esercizio
    private void selectType(SolteNexExercise.ExerciseType exerciseType, boolean autoselectGroup) {
        // Cambia il tipo di esercizio corrente
        current_exercise_type = exerciseType;
        // The type is stored in the holder before the license check, so a type blocked by the
        // license is still saved.
        mHolder.setExerciseType(current_exercise_type);

        // Svuota la lista dei gruppi
        group_list.clear();

        // Weight needs license module D3, Isoinertial D4, and Spring or ConstantForce D5;
        // Favorites needs none. When a module is missing, a toast is shown, the group list stays
        // empty and no group is selected.
        License currentLicense = mHolder.getLicense();

        if (current_exercise_type == SolteNexExercise.ExerciseType.Weight && !currentLicense.hasModule(License.Modules.D3)) {
            Toast.makeText(getContext(), getResources().getString(R.string.settings_license_not_allowed), Toast.LENGTH_LONG).show();
        }
        else if (current_exercise_type == SolteNexExercise.ExerciseType.Isoinertial && !currentLicense.hasModule(License.Modules.D4)) {
            Toast.makeText(getContext(), getResources().getString(R.string.settings_license_not_allowed), Toast.LENGTH_LONG).show();
        }
        else if ((current_exercise_type == SolteNexExercise.ExerciseType.Spring || current_exercise_type == SolteNexExercise.ExerciseType.ConstantForce) && !currentLicense.hasModule(License.Modules.D5)) {
            Toast.makeText(getContext(), getResources().getString(R.string.settings_license_not_allowed), Toast.LENGTH_LONG).show();
        }
        else {
            if (current_exercise_type != SolteNexExercise.ExerciseType.Favorites) {
                // Ricostruisci la lista dei gruppi
                for (SolteNexExercise exercise : exercises) {
                    // Collects the distinct groups of the current type in order of first
                    // appearance; groups "Arms", "Back", "Arms" give ["Arms", "Back"].
                    if (exercise.exerciseType == current_exercise_type && !group_list.contains(exercise.getGroup()))
                        group_list.add(exercise.getGroup());
                }
            }
            else {
                // Favorites gets one group, this label, which no exercise's group matches, so
                // drawExercisesOfGroup shows favorites only through its drawFavorites test.
                group_list.add(getActivity().getResources().getString(R.string.settings_favorites_group));
            }

            // group_list was changed in place, so the adapter must be told before the spinner
            // shows the new entries.
            group_adapter.notifyDataSetChanged();

            // onCreateView passes false here and selects the restored group itself; only a user
            // change of type selects group 0 and unsets the exercise.
            if (group_list.size() > 0 && autoselectGroup)
                selectGroup(0, true, current_exercise_type == SolteNexExercise.ExerciseType.Favorites);
        }
    }
}
