/*
 * A compound view that shows a number between add and remove buttons, with a label, and keeps it
 * as one float clamped to a minimum and an optional maximum. The float is shown either as a float
 * or as a truncated integer. The buttons step the value. Typed text is committed only when the
 * field loses focus, which pressing Enter forces. Every change goes through setValueAndValidate
 * and then updateValue, which rewrites the text and notifies the registered callbacks unless the
 * view is disabled or the trigger_changes flag is off. The setValue overloads turn that flag off,
 * so they never notify.
 */
package eu.soltenex.smartcoachmobile.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.soltenex.smartcoachmobile.R;

import java.util.ArrayList;
import java.util.List;

public class AddRemValues extends LinearLayout {

    private Button add_button;
    private Button rem_button;
    private TextView txt_value, txt_label;
    /**
     * min_val bounds every stored value from below; max_val acts as a bound only when nonzero, so
     * its default 0 means no maximum.
     */
    float min_val = 0;
    float max_val = 0;
    /**
     * Amount added or removed per button press.
     */
    float step_increment = 1;
    float current_val = 0;
    private String label = "";
    /**
     * Created in init, so the constructors have always built it before addOnChange can be called;
     * no duplicate check, so a callback added twice is notified twice.
     */
    private List<AddRemChangeCallback> onChangeCallbacks;
    /**
     * Chooses the display format in getValue; set only from the layout attribute or from restored
     * state.
     */
    private boolean is_float;

    public interface AddRemChangeCallback
    {
        void onChange(String value);
    }

    public void addOnChange(AddRemChangeCallback callback)
    {
        onChangeCallbacks.add(callback);
    }

    public void performChange ()
    {
        // Each callback receives the displayed string rather than the float, so in integer mode a
        // stored 2.9 arrives as "2".
        for(AddRemChangeCallback callback : onChangeCallbacks)
            callback.onChange(getValue());
    }

    public void setLabel(String label)
    {
        // The field is kept so onSaveInstanceState can store it; txt_label must already be found,
        // which is why init calls this only after its lookup.
        this.label = label;
        txt_label.setText(label);
    }

    public void setStepIncrement(int step_increment)
    {
        this.step_increment = step_increment;
    }

    public void setStepIncrement(float step_increment)
    {
        this.step_increment = step_increment;
    }


    /**
     * Changing a bound does not re-clamp the current value; it applies from the next change
     * onward.
     */
    public void setMinVal(float min_val)
    {
        this.min_val = min_val;
    }

    public void setMaxVal(float max_val)
    {
        this.max_val = max_val;
    }

    /**
     * When false, updateValue rewrites the text without notifying; callers save and restore it
     * around each write so an outer caller's setting survives.
     */
    private boolean trigger_changes;

    private void parseAndSet ()
    {
        float value = 0;

        try
        {
            // Empty or unparseable text becomes 0 before clamping, so with min_val 5 an empty
            // field commits 5; in integer mode "3.7" is stored as 3.7 but shown as "3".
            value = Float.parseFloat(txt_value.getText().toString());
        }
        catch (NumberFormatException e)
        {
            value = 0;
        }

        setValueAndValidate(value);
        updateValue();
    }

    private void init(Context context) {

        trigger_changes = true;
        onChangeCallbacks = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view lets the findViewById calls below find the inflated children.
        inflater.inflate(R.layout.add_rem_values, this, true);

        txt_value = (TextView)findViewById(R.id.add_rem_value);
        add_button = (Button)findViewById(R.id.add_rem_button_add);
        add_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increment();
            }
        });

        rem_button = (Button)findViewById(R.id.add_rem_button_rem);
        rem_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement();
            }
        });



        txt_value.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                // Only the key-down of Enter is consumed; every other event returns false so the
                // field handles it as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // Dropping focus fires the focus listener below, which commits the typed text.
                    txt_value.clearFocus();
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    res = true;
                }
                return res;
            }
        });

        txt_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Committing on focus loss covers both Enter and taps elsewhere.
                if(!hasFocus)
                    parseAndSet();
            }
        });

        txt_label = (TextView)findViewById(R.id.add_rem_label);
        setLabel(label);
        // The initial text is written silently; no callbacks run during construction.
        trigger_changes = false;
        txt_value.setText(getValue());
        trigger_changes = true;
    }

    public AddRemValues(Context context)
    {
        // The two-argument constructor calls init, which inflates the layout once.
        this(context, null);
    }

    public AddRemValues(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AddRemValues, 0, 0);
        // Bounds and step are read with getInt while current_val uses getFloat, and the initial
        // value is not clamped here.
        min_val = a.getInt(R.styleable.AddRemValues_min_val, 0);
        max_val = a.getInt(R.styleable.AddRemValues_max_val, 0);
        current_val = a.getFloat(R.styleable.AddRemValues_current_val, 0);
        step_increment = a.getInt(R.styleable.AddRemValues_step_increment, 1);
        label = a.getString(R.styleable.AddRemValues_label);
        is_float = a.getBoolean(R.styleable.AddRemValues_is_float, false);
        a.recycle();
        // init runs after the attributes are read because it displays current_val and the label.
        init(context);
    }

    public void increment()
    {
        // With current 9, step 2 and max 10, the sum 11 is clamped to 10; a further press stays at
        // 10 but still notifies.
        setValueAndValidate(current_val + step_increment);
        updateValue();
    }

    public void decrement()
    {
        // With min 0, current 1 and step 2, the result -1 is clamped to 0.
        setValueAndValidate(current_val - step_increment);
        updateValue();
    }

    private void updateValue()
    {
        boolean last_state = trigger_changes;
        trigger_changes = false;
        txt_value.setText(getValue());
        trigger_changes = last_state;
        // Callbacks run only when the view is enabled and the flag was on before this call.
        if(isEnabled() && trigger_changes)
            performChange();
    }

    public String getValue()
    {
        // Float mode shows the float's own shortest form, so 0.1 shows as "0.1".
        // Integer mode truncates toward zero, so 2.9 shows as "2".
        return is_float ? Float.toString(current_val) : String.format("%d", (int)current_val);
    }

    private void setValueAndValidate(float value)
    {
        // The maximum is checked first and the minimum only in the else branch; with max 0 and min
        // 0, 500 stays 500 while -3 becomes 0.
        if(max_val != 0 && value > max_val)
            value = max_val;
        else
        if(value < min_val)
            value = min_val;

        current_val = value;
    }

    /**
     * Clamps and shows the value but never notifies, because updateValue sees the flag off.
     */
    public void setValue(int value)
    {
        setValueAndValidate(value);
        boolean last_state = trigger_changes;
        trigger_changes = false;
        updateValue();
        trigger_changes = last_state;
    }

    public void setValue(float value)
    {
        setValueAndValidate(value);
        boolean last_state = trigger_changes;
        trigger_changes = false;
        updateValue();
        trigger_changes = last_state;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        add_button.setEnabled(enabled);
        rem_button.setEnabled(enabled);
        // The children are switched too; a disabled view also skips notifications in updateValue.
        txt_value.setEnabled(enabled);
    }

    public void clear ()
    {
        // setValue(0) still clamps, so with min_val 5 the field shows 5, without notifying.
        setValue(0);
        setLabel("");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // All six settings are saved, not just the value, because setters may have changed them
        // after inflation.
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);

        ss.min_val = this.min_val;
        ss.max_val = this.max_val;
        ss.step_increment = this.step_increment;
        ss.current_val = this.current_val;
        ss.label = this.label;
        ss.is_float = this.is_float;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state this view did not write is passed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.min_val = ss.min_val;
        this.max_val = ss.max_val;
        this.step_increment = ss.step_increment;
        this.current_val = ss.current_val;
        this.label = ss.label;
        this.is_float = ss.is_float;

        // The restored value is shown silently, so a restore never notifies.
        boolean last_state = trigger_changes;
        trigger_changes = false;
        txt_value.setText(getValue());
        trigger_changes = last_state;
        txt_label.setText(label);
    }

    /**
     * The Parcel constructor must read the fields in exactly the order writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {

        float min_val;
        float max_val;
        float step_increment;
        float current_val;
        String label;
        boolean is_float;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            this.min_val = in.readFloat();
            this.max_val = in.readFloat();
            this.step_increment = in.readFloat();
            this.current_val = in.readFloat();
            this.label = in.readString();
            this.is_float = in.readByte() != 0;

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeFloat(this.min_val);
            out.writeFloat(this.max_val);
            out.writeFloat(this.step_increment);
            out.writeFloat(this.current_val);
            out.writeString(this.label);
            // The boolean travels as one byte, 1 or 0.
            out.writeByte((byte)(this.is_float ? 1 : 0));

        }

        /**
         * The Parcelable contract requires this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
