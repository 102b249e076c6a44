package eu.soltenex.smartcoachmobile.Utilities;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Xml;

import eu.soltenex.core.SolteNexExercise;
import eu.soltenex.smartcoachmobile.DB.Reps;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class provides various static utility methods that are needed in multiple places.
 */
public class Utilities {

    /** Method to return a list of SolteNexExercise from an InputStream */
    public static List<SolteNexExercise> getExercisesFromFile(InputStream is) throws XmlPullParserException, IOException {

        // Returns the exercises in document order.
        List<SolteNexExercise> exercises = new LinkedList<>();

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        parser.setInput(is, null);
        parser.nextTag();
        // Fails with an exception unless the root element is Exercises.
        parser.require(XmlPullParser.START_TAG, ns, "Exercises");

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Matches Exercise start tags at any depth.
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Exercise")) {
                try {
                    exercises.add(new SolteNexExercise(parser));
                } catch (SolteNexExercise.SolteNexExerciseNotSupported solteNexExerciseNotSupported) {
                    // unsupported exercises are skipped
                }
            }
        }

        return exercises;
    }

    /**
     * A null namespace lets require() accept any namespace.
     */
    private static final String ns = null;

    /**
     * This method is used to transform dp to px. One fix (not dynamic) scale is used.
     * @param dp DP value (integer)
     * @return PX value (integer)
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Truncates toward zero: at density 2.75, 10 dp gives 27 px.
        return (int) (dp * displayMetrics.density);
    }

    /**
     * This method is used to return the media and the mean standard deviation of a list of Reps.
     * @param reps List of Reps
     * @return Pair <Media, Standard Deviation>
     */
    public static Pair<Double, Double> getMediaDeviazionePower(List<Reps> reps) {
        double media = 0;
        for (Reps mRep: reps) {
            media += mRep.getPowerCON();
        }
        media /= reps.size();

        double deviazione_standard = 0;
        for (Reps mRep: reps) {
            deviazione_standard += Math.pow(mRep.getPowerCON() - media, 2);
        }
        // A single repetition has no spread: its deviation stays 0.
        if (reps.size() > 1)
            deviazione_standard /= (reps.size() - 1);
        deviazione_standard = Math.sqrt(deviazione_standard);

        return new Pair<>(media, deviazione_standard);
    }

    /**
     * This method is used to return the media and the mean standard deviation of a list of Double.
     * @param values List of Double
     * @return Pair <Media, Standard Deviation>
     */
    public static Pair<Double, Double> getMediaDeviazioneValues(List<Double> values) {
        double media = 0;
        for (Double mValue: values) {
            media += mValue;
        }
        media /= values.size();

        double deviazione_standard = 0;
        for (Double mValue: values) {
            deviazione_standard += Math.pow(mValue - media, 2);
        }
        // A single value has no spread: its deviation stays 0.
        if (values.size() > 1)
            deviazione_standard /= (values.size() - 1);
        deviazione_standard = Math.sqrt(deviazione_standard);

        return new Pair<>(media, deviazione_standard);
    }


    /**
     * This method is used to return a boolean that indicates the network status.
     * @param context Context predisposed to check the available Network
     * @return Boolean of the Network availability
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // This is null when there is no default network, which counts as unavailable.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }
}
