/*
 * newInstance stores the title, description, image resource and background colour in the arguments
 * bundle. onCreateView reads them back to fill the slide layout.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.soltenex.smartcoachmobile.R;

/**
 * One intro slide: a title, an image and a description on a background colour.
 */
public class SlideFragment extends Fragment {

    public static SlideFragment newInstance(String title, String description, int drawable, int backgroundColor) {
        SlideFragment slide = new SlideFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("drawable", drawable);
        args.putInt("background_color", backgroundColor);
        // Android keeps the arguments when it re-creates the fragment, unlike constructor fields,
        // so a restored slide keeps its content.
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slide, container, false);
        // These keys must match the ones written in newInstance; onCreateView expects a fragment
        // made by that method.
        Bundle args = getArguments();
        ((TextView) rootView.findViewById(R.id.slide_title)).setText(args.getString("title"));
        ((ImageView) rootView.findViewById(R.id.slide_image)).setImageResource(args.getInt("drawable"));
        ((TextView) rootView.findViewById(R.id.slide_description)).setText(args.getString("description"));
        rootView.setBackgroundColor(args.getInt("background_color"));
        return rootView;
    }

}
