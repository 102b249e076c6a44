/*
 * Builds one exercise description from XML and works out how the app should treat it. Both
 * constructors hand a pull parser to Load. Load first sets defaults for a few tuning values. It
 * then copies the text of each recognised child element into the matching public field, and stops
 * at the closing Exercise tag or at the end of the document. After parsing, MachineType and
 * MachineSubType choose the ExerciseType and the sample rate FSample, and some combinations are
 * rejected with SolteNexExerciseNotSupported. The predicates and unit helpers read exerciseType
 * and MachineType, so they only give meaningful answers after Load has run.
 */
package eu.soltenex.core;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import eu.soltenex.smartcoachmobile.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SolteNexExercise {
    /**
     * Kinds of exercise an instance can be classified as, each with a fixed int code from 0 to 4
     * that getValue returns; Load assigns only the last four, never Favorites.
     */
    public enum ExerciseType {
        Favorites(0),
        Weight(1),
        ConstantForce(2),
        Spring(3),
        Isoinertial(4);

        private final int value;

        ExerciseType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * This is an inner (non-static) class, so it can only be constructed through an existing
     * SolteNexExercise instance.
     */
    public class SolteNexExerciseNotSupported extends Exception{
        public SolteNexExerciseNotSupported() {
        }
        public SolteNexExerciseNotSupported(String errorMessage) {
            super(errorMessage);
        }
    }

    private final String namespace = null;
    // Fields for SolteNex Exercises
    public String ID;
    public String getID() { return ID; }
    /**
     * Localised names and groups, one field per language suffix; getName and getGroup return only
     * the _EN values, and each field stays null if its element is missing.
     */
    public String Name_EN;
    public String Name_ES;
    public String Name_FR;
    public String Name_IT;
    public String Group_EN;
    public String Group_ES;
    public String Group_FR;
    public String Group_IT;
    public String Icon;
    /**
     * Not read from any element: Load derives it from MachineType and MachineSubType, and leaves
     * it unchanged when MachineType is neither 1 nor 2, so on a new object it can stay null.
     */
    public ExerciseType exerciseType;
    /**
     * Read from the XML but kept private; MachineSubType only matters inside Load, and only when
     * MachineType is 1.
     */
    private int EncoderType;
    private int MachineSubType;
    /**
     * Set by Load after parsing: 100 for MachineType 1, 25 for MachineType 2, otherwise left as it
     * was.
     */
    public double FSample;					// Hz
    /**
     * Filled from the SpeedFactor element, whose name differs from the field's, and reset to 1.0
     * at the start of every Load.
     */
    public double SpeedScaleFactor;
    public int FilterSamplesLinear;
    public int FilterSamplesOptical;

    /**
     * Repetition settings copied verbatim from elements of the same names; on a new object they
     * stay 0 or false when their element is absent.
     */
    public double Rep_PthrConMin;
    public double Rep_PthrEccMin;
    public double Rep_PthrConPercent;
    public double Rep_PthrEccPercent;
    public double Rep_MinDeltaL;
    public double Rep_TFuse;
    public boolean Rep_UsePerc;
    public int MachineType;
    public float Load;
    public double MultiplicationFactorSpeed;

    public double ForceScale;
    public double ForceOffset;
    public double K_ConstantMin;
    public double K_ConstantMax;
    public double K_ConstantStep;
    public double K_ConstantRed;
    public double K_ConstantYellow;
    public double K_ConstantGreen;
    public double K_ConstantBlue;
    public double K_ConstantBlack;
    public double K_default;
    public double WeightLoadMin;				// kg
    public double WeightLoadMax;
    public double WeightLoadStep;
    public float ResistanceMin;				// Nm
    public float ResistanceMax;				// Nm
    public float ResistanceStep;			// Nm
    public double Resistance_default;
    public float Inertia;
    @SuppressWarnings("unused")
    public double BaseInertia;				// Kgm^2
    @SuppressWarnings("unused")
    public double StepInertia;				// Kgm^2
    public float InertiaMin;				// Kgm^2
    public float InertiaMax;				// Kgm^2
    public float InertiaResolution;			// Kgm^2
    public int EncoderPulses;
    public int ShaftDiameter;
    /**
     * Only a MachineType 1 exercise classified as Weight gets a real mass unit, chosen by
     * imperialMode. Every other case, including ConstantForce or Spring on the same machine type,
     * gets the nu_weight string.
     */
    public String getWeightUnit(Context context, boolean imperialMode) {
        String units;

        if (MachineType == 1 && exerciseType == ExerciseType.Weight) {
            units = imperialMode ?  context.getResources().getString(R.string.imperial_weight) /* Lb */ : context.getResources().getString(R.string.metric_weight) /* Kg */;
        } else units = context.getResources().getString(R.string.nu_weight);

        return units;
    }

    /**
     * Each predicate tests exerciseType alone, so all four return false before Load has classified
     * the exercise or when MachineType was neither 1 nor 2.
     */
    public boolean isLinear() { return (exerciseType == ExerciseType.Weight ); }
    public boolean isRotary() { return (exerciseType == ExerciseType.Isoinertial); }
    public boolean isKaiser() { return (exerciseType == ExerciseType.ConstantForce); }
    public boolean isSpring() { return (exerciseType == ExerciseType.Spring); }

    /**
     * Fills the weight_value resource template with the double first and the unit from
     * getWeightUnit second.
     */
    public String getWeightUnitValue(Context context, double value, boolean imperialMode) {
        return context.getResources().getString(R.string.weight_value,
                value,
                getWeightUnit(context, imperialMode));
    }

    public String getName() {
       return Name_EN;
    }

    public String getGroup() {
        return Group_EN;
    }

    /**
     * Parses a standalone XML string: the text is encoded as UTF-8, nextTag moves the parser onto
     * the root start tag, and Load then reads the children.
     */
    public SolteNexExercise(String sCoachExercise) throws XmlPullParserException, IOException, SolteNexExerciseNotSupported {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getName in Load returns each tag name exactly as written,
        // prefix included.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        InputStream stringAsStream = null;
        // Below KitKat the stream stays null and is handed to setInput as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            stringAsStream = new ByteArrayInputStream(sCoachExercise.getBytes(StandardCharsets.UTF_8));
        }
        // A null encoding lets the parser detect the encoding from the stream itself; the bytes
        // were written as UTF-8.
        parser.setInput(stringAsStream, null);
        parser.nextTag();
        Load(parser);
    }
    /**
     * Reads from a parser the caller has already placed inside an exercise element, for example
     * while walking a larger document; Load leaves the parser on that element's closing Exercise
     * tag.
     */
    public SolteNexExercise(XmlPullParser parser) throws IOException, XmlPullParserException, SolteNexExerciseNotSupported {
        Load(parser);
    }

    /**
     * Public and callable again, but it resets only the defaults below; any other field whose
     * element is missing from the new XML keeps its previous value.
     */
    public void Load(XmlPullParser parser) throws IOException, XmlPullParserException, SolteNexExerciseNotSupported {
        // Default values
        SpeedScaleFactor = 1.0;
        FilterSamplesLinear = 0;
        FilterSamplesOptical = 0;
        WeightLoadMin = 0.5;
        WeightLoadMax = 300.0;
        WeightLoadStep = 0.5;
        MultiplicationFactorSpeed = 1.0;
        // next() advances before anything is checked, so the event the parser sat on when Load
        // began is never examined; the loop ends at the first end tag named Exercise or at the end
        // of the document.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("Exercise"))
                break;
            // An unknown start tag matches no case and is ignored, but the loop still visits its
            // child elements one by one, so a known name nested inside it is still read.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "ID":
                    // nextText returns the element's text and leaves the parser on its end tag; an
                    // element that has child elements makes it throw XmlPullParserException.
                    ID = parser.nextText();
                    break;
                case "Icon":
                    Icon = parser.nextText();
                    break;
                case "Group_EN":
                    Group_EN = parser.nextText();
                    break;
                case "Group_ES":
                    Group_ES = parser.nextText();
                    break;
                case "Group_FR":
                    Group_FR = parser.nextText();
                    break;
                case "Group_IT":
                    Group_IT = parser.nextText();
                    break;
                case "Name_EN":
                    Name_EN = parser.nextText();
                    break;
                case "Name_ES":
                    Name_ES = parser.nextText();
                    break;
                case "Name_FR":
                    Name_FR = parser.nextText();
                    break;
                case "Name_IT":
                    Name_IT = parser.nextText();
                    break;
                case "SpeedFactor":
                    // Numbers use the standard Java parsers, so empty or malformed text throws
                    // NumberFormatException out of Load and out of either constructor.
                    SpeedScaleFactor = Double.parseDouble(parser.nextText());
                    break;
                case "FilterSamplesLinear":
                    FilterSamplesLinear = Integer.parseInt(parser.nextText());
                    break;
                case "FilterSamplesOptical":
                    FilterSamplesOptical = Integer.parseInt(parser.nextText());
                    break;
                case "Rep_MinDeltaL":
                    Rep_MinDeltaL = Double.parseDouble(parser.nextText());
                    break;
                case "Rep_PthrConMin":
                    Rep_PthrConMin = Double.parseDouble(parser.nextText());
                    break;
                case "Rep_PthrEccMin":
                    Rep_PthrEccMin = Double.parseDouble(parser.nextText());
                    break;
                case "Rep_TFuse":
                    Rep_TFuse = Double.parseDouble(parser.nextText());
                    break;
                case "Rep_PthrConPercent":
                    Rep_PthrConPercent = Double.parseDouble(parser.nextText());
                    break;
                case "Rep_PthrEccPercent":
                    Rep_PthrEccPercent = Double.parseDouble(parser.nextText());
                    break;
                case "Rep_UsePerc":
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text gives false.
                    Rep_UsePerc = Boolean.parseBoolean(parser.nextText());
                    break;
                case "MachineType":
                    MachineType = Integer.parseInt(parser.nextText());
                    break;
                case "MachineSubType":
                    MachineSubType = Integer.parseInt(parser.nextText());
                    break;
                case "Load":
                    Load = Float.parseFloat(parser.nextText());
                    break;
                case "MultiplicationFactorSpeed":
                    MultiplicationFactorSpeed = Double.parseDouble(parser.nextText());
                    break;
                case "K_default":
                    K_default = Double.parseDouble(parser.nextText());
                    break;
                case "K_ConstantMin":
                    K_ConstantMin = Double.parseDouble(parser.nextText());
                    break;
                case "K_ConstantMax":
                    K_ConstantMax = Double.parseDouble(parser.nextText());
                    break;
                case "K_ConstantStep":
                    K_ConstantStep = Double.parseDouble(parser.nextText());
                    break;
                case "K_ConstantRed":
                    K_ConstantRed = Double.parseDouble(parser.nextText());
                    break;
                case "K_ConstantYellow":
                    K_ConstantYellow = Double.parseDouble(parser.nextText());
                    break;
                case "K_ConstantGreen":
                    K_ConstantGreen = Double.parseDouble(parser.nextText());
                    break;
                case "K_ConstantBlue":
                    K_ConstantBlue = Double.parseDouble(parser.nextText());
                    break;
                case "K_ConstantBlack":
                    K_ConstantBlack = Double.parseDouble(parser.nextText());
                    break;
                case "ForceScale":
                    ForceScale = Double.parseDouble(parser.nextText());
                    break;
                case "ForceOffset":
                    ForceOffset = Double.parseDouble(parser.nextText());
                    break;
                case "ResistanceMin":
                    ResistanceMin = Float.parseFloat(parser.nextText());
                    break;
                case "ResistanceMax":
                    ResistanceMax = Float.parseFloat(parser.nextText());
                    break;
                case "ResistanceStep":
                    ResistanceStep = Float.parseFloat(parser.nextText());
                    break;
                case "Resistance_default":
                    Resistance_default = Double.parseDouble(parser.nextText());
                    break;
                case "Inertia":
                    Inertia = Float.parseFloat(parser.nextText());
                    break;
                case "BaseInertia":
                    BaseInertia = Double.parseDouble(parser.nextText());
                    break;
                case "StepInertia":
                    StepInertia = Double.parseDouble(parser.nextText());
                    break;
                case "InertiaMin":
                    InertiaMin = Float.parseFloat(parser.nextText());
                    break;
                case "InertiaMax":
                    InertiaMax = Float.parseFloat(parser.nextText());
                    break;
                case "InertiaResolution":
                    InertiaResolution = Float.parseFloat(parser.nextText());
                    break;
                case "EncoderType":
                    EncoderType = Integer.parseInt(parser.nextText());
                    break;
                case "EncoderPulses":
                    EncoderPulses = Integer.parseInt(parser.nextText());
                    break;
                case "ShaftDiameter":
                    ShaftDiameter = Integer.parseInt(parser.nextText());
                    break;
            }
        }
        // Classification runs after parsing, so element order in the XML does not matter. Example:
        // MachineType 1 with MachineSubType 4 gives Spring at 100 Hz, and MachineType 2 gives
        // Isoinertial at 25 Hz whatever its subtype.
        switch (MachineType) {
            case 1:
                // Subtypes 1 and 3 stop the load with an exception; any other value outside 2 and
                // 4, including 0 on a new object without the element, falls to Weight.
                switch (MachineSubType) {
                    case 1:
                    case 3:
                        throw new SolteNexExerciseNotSupported("exerciseType with machineType 1 & machineSubType 1 not supported");
                    case 2: //Kaiser
                        exerciseType = ExerciseType.ConstantForce;
                        break;
                    case 4: //Spring
                        exerciseType = ExerciseType.Spring;
                        break;
                    default: // PesoLibero
                        exerciseType = ExerciseType.Weight;
                        break;
                }
                FSample = 100d;
                break;
            case 2:
                exerciseType = ExerciseType.Isoinertial;
                FSample = 25d;
                break;
        }
    }

    /**
     * Equality compares only the ID, and it throws NullPointerException if this exercise has no
     * ID. hashCode follows the ID too, so equal exercises land in the same hash bucket.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (obj == this)
                return true;
            if (obj instanceof SolteNexExercise) {
                SolteNexExercise sce = (SolteNexExercise) obj;
                return getID().equals(sce.getID());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getID() != null ? getID().hashCode() : 0;
    }
}
