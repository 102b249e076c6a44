/*
 * Shows the guide layout as it is inflated; the one shared instance from getIstance carries no
 * state.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.soltenex.smartcoachmobile.R;

/**
 * The app's guide: a short text in a scrolling view.
 */
public class GuideFragment extends Fragment {
    static GuideFragment singleton = new GuideFragment();

    public static GuideFragment getIstance() {
        return singleton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the fragment manager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_guide, container, false);
    }
}
